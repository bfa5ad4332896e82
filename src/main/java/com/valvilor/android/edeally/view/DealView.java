/*
 * Shows one deal as a RelativeLayout that inflates a layout into itself, caches its child views in
 * fields, gives the text views outer shadows and starts a rotation on the reduction label.
 * Constructors without a resource use deal_list_odd_item, while subclasses pass their own layout
 * through the protected or three-argument constructor. setDealInformations then fills title, sign
 * name, credits, reduction, distance and image from a Deal, and can be called again for another
 * deal on the same view.
 */
package com.valvilor.android.edeally.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealType;
import com.valvilor.android.edeally.widget.MagicTextView;

public class DealView extends RelativeLayout {

    /**
     * Package-private and assigned once in initView from the inflated layout.
     */
    MagicTextView dealSignName;
    MagicTextView dealReduction;
    MagicTextView dealCredits;
    MagicTextView dealDistance;
    ImageView dealDistanceImage;
    MagicTextView dealTitle;
    ImageView backgroundImage;
    ImageView dealImage;

    public DealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(R.layout.deal_list_odd_item);
    }

    /**
     * Lets a subclass reuse the same setup with its own layout, as DealDetailView does.
     */
    public DealView(Context context, AttributeSet attrs, final int resource) {
        super(context, attrs);
        initView(resource);
    }

    public DealView(Context context) {
        this(context, R.layout.deal_list_odd_item);
    }

    protected DealView(Context context, final int resource) {
        super(context);
        initView(resource);
    }

    private void initView(final int resource) {
        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its direct content, so the
        // findViewById calls below search them.
        li.inflate(resource, this, true);

        // Every layout passed in must contain deal_list_item, or this line throws a
        // NullPointerException.
        findViewById(R.id.deal_list_item).setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.gray_radial_gradient));

        dealTitle = (MagicTextView) findViewById(R.id.deal_title);
        dealTitle.addOuterShadow(8f, 0, 4f, 0xFF4F4F4F);

        dealSignName = (MagicTextView) findViewById(R.id.deal_sign_name);
        dealSignName.addOuterShadow(1, -1, -1, 0xFF636363);

        dealReduction = (MagicTextView) findViewById(R.id.deal_reduction);
        dealReduction.addOuterShadow(8f, 0, 0f, 0xFF121212);
        // creating the rotation animation for the deal reduction
        RotateAnimation rotation = (RotateAnimation) AnimationUtils.loadAnimation(getContext(), R.anim.reduction_rotation);
        // Started during construction, so the rotation runs before any deal is bound.
        dealReduction.startAnimation(rotation);

        dealDistanceImage = (ImageView) findViewById(R.id.deal_distance_image);

        dealDistance = (MagicTextView) findViewById(R.id.deal_distance);
        dealDistance.addOuterShadow(1, -1, -1, 0xFF787878);

        dealCredits = (MagicTextView) findViewById(R.id.deal_credits);
        dealCredits.addOuterShadow(1, -1, -1, 0xFF787878);

        dealImage = (ImageView) findViewById(R.id.deal_image);

        backgroundImage = (ImageView) findViewById(R.id.deal_background);
    }

    public void setDealInformations(Deal deal) {
        // A null deal leaves every view as it was.
        if (deal != null) {
            dealTitle.setText(deal.getTitle());
            // Reads the sign's name directly, so the deal needs a non-null sign.
            dealSignName.setText(deal.getSign().getName());
            dealCredits.setText(deal.getCreditsString());

            // Fixed-price deals show their reduction string; any other type shows "Offert!".
            if (deal.getType().equals(DealType.FIXED_PRICE.getName())) {
                dealReduction.setText(deal.getReductionString());
            } else {
                dealReduction.setText("Offert!");
            }

            String distance = deal.getDistanceString();
            dealDistance.setText(distance);
            // An empty distance hides the distance icon; the string is dereferenced, so it must
            // not be null.
            dealDistanceImage.setVisibility(distance.isEmpty() ? GONE : VISIBLE);

            // Image fetching and display are handed to the shared ImageManager instance.
            ImageManager.getInstance().loadDealImage(dealImage, deal.getImageUrl());
        }
    }

}
