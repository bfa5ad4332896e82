/*
 * Fills a deal's detail screen: the constructors hand the deal_details layout to DealView, which
 * inflates it and styles the shared views, and setDealDetails then binds description, prices,
 * stock and conditions from a Deal. Two nested ScrollViews share touches through a pair of touch
 * listeners, so the inner description scrolls only when its content overflows. A one-shot layout
 * listener waits for the description to be laid out, removes the height cap on short text and
 * indents the text by the header's width. The progress bar is swapped for the content as the last
 * step.
 */
package com.valvilor.android.edeally.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.text.style.ParagraphStyle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealType;
import com.valvilor.android.edeally.widget.AutoResizeMagicTextView;
import com.valvilor.android.edeally.widget.MagicTextView;

public class DealDetailView extends DealView {

    /**
     * Inflation happens in DealView.initView, so deal_details must also hold every id that method
     * looks up.
     */
    public DealDetailView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.deal_details);
    }

    public DealDetailView(Context context) {
        super(context, R.layout.deal_details);
    }

    /**
     * Dereferences deal without a null check; the listeners below capture these final locals and
     * keep reading the views after this returns.
     */
    public void setDealDetails(final Deal deal) {
        final LinearLayout descriptionHeader = (LinearLayout) this.findViewById(R.id.deal_detail_description_header);
        final MagicTextView descriptionView = (MagicTextView) this.findViewById(R.id.deal_description);
        descriptionView.setText(deal.getDescription());
        final ScrollView rootScroll = (ScrollView) this.findViewById(R.id.deal_detail_root_scrollview);
        final ScrollView descriptionScroll = (ScrollView) this.findViewById(R.id.deal_detail_description_scrollview);
        // Over-scroll effects appear only when the description is taller than its viewport.
        descriptionScroll.setOverScrollMode(ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        final RelativeLayout descriptionContainer = (RelativeLayout) this.findViewById(R.id.deal_detail_description_container);
        // smart scrolling for "nested" scrollviews
        rootScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // because both are scrollviews, we have to manually decide which one will catch the touch event...
                descriptionScroll.getParent().requestDisallowInterceptTouchEvent(false);
                // Returning false leaves the root ScrollView's normal scrolling in place.
                return false;
            }
        });
        descriptionScroll.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int contentHeight = descriptionContainer.getMeasuredHeight();
                final int scrollHeight = descriptionScroll.getMeasuredHeight();
                // How far the inner content exceeds its viewport: a 600px container in a 400px
                // scroll gives 200, so the inner view claims the gesture, while 400 or less gives
                // zero or below and the root keeps it.
                final int maxScroll = contentHeight - scrollHeight;
                if (maxScroll > 0) {
                    // Asks the ancestors, the root ScrollView among them, not to intercept this
                    // gesture so the description scrolls instead of the page.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // set indent layout
        final ViewTreeObserver viewTreeObserver = descriptionView.getViewTreeObserver();
        // A dead observer throws on addOnGlobalLayoutListener, so the listener is only registered
        // while it is alive.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Unregistering first makes this run once; the setText below triggers a new
                    // layout that would otherwise call it again.
                    descriptionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // The lines are counted here, once the new text has been laid out.
                    final int lineNumber = descriptionView.getLineCount();
                    // if there is not enough text then show all the description (no scrollbar)
                    if (lineNumber <= 5) {
                        // With five lines or fewer, for example three, the scroll wraps its
                        // content so the whole text shows; six or more keep the layout's fixed
                        // height and scroll.
                        final ViewGroup.LayoutParams params = descriptionScroll.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        descriptionScroll.setLayoutParams(params);
                    }

                    // Widths are only known after layout, which is why this is read inside the
                    // callback.
                    final int viewWidth = descriptionHeader.getWidth();

                    final SpannableString ss = new SpannableString(deal.getDescription());
                    // First-line margin of viewWidth, zero for the rest: with a 120px header the
                    // first line starts 120px in and later lines at the left edge.
                    final ParagraphStyle style_para = new LeadingMarginSpan.Standard(viewWidth, 0);
                    // Covering the whole text applies the indent to the first line of every
                    // paragraph in it.
                    ss.setSpan(style_para, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    // set text
                    descriptionView.setText(ss);
                }
            });
        }

        final View dealBoxFooter = findViewById(R.id.deal_item_footer);
        dealBoxFooter.setVisibility(VISIBLE);
        // Only fixed-price deals show prices and stock; any other type hides that whole block.
        if (deal.getType().equals(DealType.FIXED_PRICE.getName())) {
            final AutoResizeMagicTextView originalPriceView = (AutoResizeMagicTextView) this.findViewById(R.id.deal_detail_original_price);
            final AutoResizeMagicTextView priceView = (AutoResizeMagicTextView) this.findViewById(R.id.deal_detail_price);
            // -1 marks an unset price, which leaves the layout's own text; a price of 12.5 shows
            // as "12.5€".
            if (deal.getOriginal_price() != -1.0f) {
                originalPriceView.setText(deal.getOriginal_price() + "€");
            }
            if (deal.getPrice() != -1.0f) {
                priceView.setText(deal.getPrice() + "€");
            }
            final AutoResizeMagicTextView stockView = (AutoResizeMagicTextView) this.findViewById(R.id.deal_detail_stock);
            // -1 stock shows "N.C.", while 3 shows "3 restants".
            if (deal.getMax_deal() != -1) {
                stockView.setText(deal.getMax_deal() + " restants");
            } else {
                stockView.setText("N.C.");
            }
        } else {
            final LinearLayout priceLayout = (LinearLayout) this.findViewById(R.id.deal_detail_price_and_stock);
            priceLayout.setVisibility(GONE);
        }

        final MagicTextView conditionsView = (MagicTextView) this.findViewById(R.id.deal_detail_conditions);
        conditionsView.setText(deal.getConditions());

        final ProgressBar progress = (ProgressBar) findViewById(R.id.deal_detail_progressbar);
        final LinearLayout content = (LinearLayout) findViewById(R.id.deal_detail_container);
        // Runs after all binding, so the content becomes visible already filled.
        progress.setVisibility(GONE);
        content.setVisibility(VISIBLE);
    }

}
