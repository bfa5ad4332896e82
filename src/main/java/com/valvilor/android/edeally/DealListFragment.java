/*
 * Shows deals fetched from the server, with a left arc menu that sets a category, a right arc menu
 * that sets a general filter, and a pull-down gesture that refreshes. Filter changes and completed
 * pulls call updateDeals. It builds a query from categoryIdFilter, generalFilter, the last known
 * location and userId, shows a blocking dialog on HomeActivity and starts a GetDealsTask that
 * reports back to this fragment. The success or failure callback closes the dialog, updates the
 * adapter and empty state, and resets the loader so the next pull can fire. The adapter is created
 * in onAttach, before the view exists, and listens to location only between onResume and onStop.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.servercom.GetDealsTask;
import com.valvilor.android.edeally.servercom.HandleGetDeals;
import com.valvilor.android.edeally.util.MemoryTools;
import com.valvilor.android.edeally.widget.BounceListView;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.valvilor.android.edeally.widget.OnOverScrollListener;
import com.capricorn.ArcMenu;

import java.util.ArrayList;
import java.util.List;

public class DealListFragment extends Fragment implements HandleGetDeals, AdapterView.OnItemClickListener, OnOverScrollListener {

    public static final String TAG = "DEAL_LIST_FRAGMENT";
    public static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The three category arrays are indexed by menu position and must keep the same length and
     * order: idle image for unselected items, active image for the hint view and the id lookup,
     * red image for the selected item.
     */
    private static final int[] CATEGORY_FILTER_DRAWABLES = {
            R.drawable.picto_entertainment,
            R.drawable.picto_health,
            R.drawable.picto_clothes,
            R.drawable.picto_food,
            R.drawable.picto_sport};

    private static final int[] CATEGORY_FILTER_ACTIVE_DRAWABLES = {
            R.drawable.picto_entertainment_active,
            R.drawable.picto_health_active,
            R.drawable.picto_clothes_active,
            R.drawable.picto_food_active,
            R.drawable.picto_sport_active};

    private static final int[] CATEGORY_FILTER_ACTIVE_RED_DRAWABLES = {
            R.drawable.picto_entertainment_active_red,
            R.drawable.picto_health_active_red,
            R.drawable.picto_clothes_active_red,
            R.drawable.picto_food_active_red,
            R.drawable.picto_sport_active_red};

    /**
     * Same layout for the general filters; position 0, proximity, is the default "near" filter
     * that onCreateView and filter highlight by index.
     */
    private static final int[] GENERAL_FILTER_DRAWABLES = {
            R.drawable.picto_proximity,
            R.drawable.picto_date,
            R.drawable.picto_best_deals,
            R.drawable.picto_shop_bookmarks,
            R.drawable.picto_popular};

    private static final int[] GENERAL_FILTER_ACTIVE_DRAWABLES = {
            R.drawable.picto_proximity_active,
            R.drawable.picto_date_active,
            R.drawable.picto_best_deals_active,
            R.drawable.picto_shop_bookmarks_active,
            R.drawable.picto_popular_active};

    private static final int[] GENERAL_FILTER_ACTIVE_RED_DRAWABLES = {
            R.drawable.picto_proximity_active_red,
            R.drawable.picto_date_active_red,
            R.drawable.picto_best_deals_active_red,
            R.drawable.picto_shop_bookmarks_active_red,
            R.drawable.picto_popular_active_red};

    /**
     * Fraction of the pull range needed to start a refresh; it also scales
     * mMaxYOverscrollDistance.
     */
    private static final double REFRESH_SCROLL_LIMIT_PERCENT = 0.75;
    /**
     * Number of animation frames, read from drawables named load1 to load22.
     */
    private static final int SCROLL_STEPS_NUMBER = 22;

    protected RelativeLayout noResultContainer;
    protected MagicTextView noResultText;
    protected ImageView noResultImage;

    protected ImageView topLoaderView;
    protected BounceListView list;
    private View view;

    private Animation rotateAnimation;

    /**
     * Idle loader height in pixels, 150 dp times 0.75; at density 2 this is 300 * 0.75 = 225.
     */
    private int mMaxYOverscrollDistance;

    /**
     * Server category id, where 0 means all categories; subclasses read it to choose their empty
     * message.
     */
    public int categoryIdFilter = 0;
    public String generalFilter = "near";
    /**
     * -1 means no user, and updateDeals then leaves out id_user.
     */
    public long userId = -1;

    private int elementLimit = 25;

    private int[] loaderImagesID;
    /**
     * Pull distance at which frames start changing, and the loader height while it spins; 60% of
     * mMaxYOverscrollDistance, e.g. 225 gives 135.
     */
    private int loaderHeight = 0;

    /**
     * Created only when null in onAttach, so one fragment instance keeps the same adapter across
     * view recreations.
     */
    public DealListAdapter dealListAdapter = null;

    /**
     * Keeps the latest request so that a newer request or onDetach can cancel it.
     */
    private GetDealsTask getDealsTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MemoryTools.logHeap("create View DealListeFragment");
        view = inflater.inflate(R.layout.fragment_deals_list, container, false);

        list = (BounceListView) view.findViewById(R.id.deal_list_listView);
        // onAttach has already run, so the adapter exists here.
        list.setAdapter(dealListAdapter);
        list.setOnItemClickListener(this);
        list.setOnOverScrollListener(this);

        noResultContainer = (RelativeLayout) view.findViewById(R.id.deal_list_no_result_container);
        noResultText = (MagicTextView) view.findViewById(R.id.deal_list_no_result);
        noResultImage = (ImageView) view.findViewById(R.id.deal_list_no_result_picto);
        noResultImage.setVisibility(View.GONE);

        loaderImagesID = new int[SCROLL_STEPS_NUMBER];

        topLoaderView = (ImageView) view.findViewById(R.id.deal_list_top_loader);
        // Frames are looked up by name; getIdentifier returns 0 for a missing name, and loading
        // resource 0 throws when the frame is drawn.
        for (int i = 0; i < SCROLL_STEPS_NUMBER; i++) {
            int id = getResources().getIdentifier("load" + (i + 1), "drawable", getActivity().getPackageName());
            loaderImagesID[i] = id;
        }

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float density = metrics.density;
        mMaxYOverscrollDistance = (int) ((150 * density) * REFRESH_SCROLL_LIMIT_PERCENT);
        loaderHeight = (int) (mMaxYOverscrollDistance * 0.6);

        ViewGroup.LayoutParams params = topLoaderView.getLayoutParams();
        params.height = mMaxYOverscrollDistance;
        topLoaderView.setLayoutParams(params);
        topLoaderView.setImageDrawable(getResources().getDrawable(loaderImagesID[0]));
        topLoaderView.setVisibility(View.GONE);

        // Every new view starts at all categories and "near", matching the menu highlights set
        // just below.
        categoryIdFilter = 0;
        generalFilter = "near";

        // Left ArcMenu
        final ArcMenu leftmenu = (ArcMenu) view.findViewById(R.id.arc_menu_left);
        leftmenu.mHintView.setImageResource(R.drawable.picto_infinite_active);

        int itemCountLeft = CATEGORY_FILTER_DRAWABLES.length;
        for (int i = 0; i < itemCountLeft; i++) {
            ImageView item = new ImageView(view.getContext());
            // Each listener captures its own copy of the index, so a click maps to that item's
            // slot in the drawable arrays.
            final int position = i;
            leftmenu.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterWithCategory(position);
                }
            });
        }
        // Items are added without images; this gives each its idle picture.
        resetLeftArcMenuItemImages();

        // Right ArcMenu
        final ArcMenu rightmenu = (ArcMenu) view.findViewById(R.id.arc_menu_right);
        rightmenu.mHintView.setImageResource(R.drawable.picto_proximity_active);

        int itemCountRight = GENERAL_FILTER_DRAWABLES.length;
        for (int i = 0; i < itemCountRight; i++) {
            ImageView item = new ImageView(view.getContext());
            final int position = i;
            rightmenu.addItem(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter(position);
                }
            });
        }
        resetRightArcMenuItemImages();

        // Position 0 is the default General filter option (near deals)
        ImageView activeCategoryPicto = rightmenu.getItem(0);
        activeCategoryPicto.setImageResource(GENERAL_FILTER_ACTIVE_RED_DRAWABLES[0]);

        // Starts the first load; subclasses must set userId before calling super.onCreateView for
        // it to be included.
        updateDeals();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (dealListAdapter == null)
            dealListAdapter = new DealListAdapter(getActivity(), new ArrayList<Deal>());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter receives location updates only while resumed; onStop unregisters it.
        MLocationManager.getInstance(getActivity()).activate(dealListAdapter);
    }

    @Override
    public void onStop() {
        super.onStop();

        MLocationManager.getInstance(getActivity()).deactivate(dealListAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent detailsActivity = new Intent(getActivity(), DealDetailActivity.class);
        detailsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // position indexes the adapter directly, and only the deal id is passed, under "dealId".
        detailsActivity.putExtra("dealId", dealListAdapter.getItem(position).getId());
        startActivity(detailsActivity);
    }

    public void resetLeftArcMenuItemImages() {
        // Finds the menu through view, so this needs onCreateView to have run first.
        ArcMenu leftmenu = (ArcMenu) view.findViewById(R.id.arc_menu_left);

        int itemCount = CATEGORY_FILTER_DRAWABLES.length;
        for (int i = 0; i < itemCount; i++) {
            ImageView item = leftmenu.getItem(i);
            item.setImageResource(CATEGORY_FILTER_DRAWABLES[i]);
        }
    }

    /**
     * position is a menu position from 0 to 4. It is mapped through its active drawable to the server
     * category id; for example, position 0 (entertainment) gives 1. Choosing the already-active
     * category toggles back to 0, meaning all categories.
     */
    public void filterWithCategory(int position) {
        ArcMenu leftmenu = (ArcMenu) view.findViewById(R.id.arc_menu_left);
        leftmenu.mHintView.setImageResource(CATEGORY_FILTER_ACTIVE_DRAWABLES[position]);

        int newCategoryIdFilter = 0;
        // The lookup goes by drawable rather than position, so reordering the arrays keeps each
        // picture tied to its server id; with no default case, an unlisted drawable would leave 0.
        switch (CATEGORY_FILTER_ACTIVE_DRAWABLES[position]) {
            case R.drawable.picto_clothes_active:
                newCategoryIdFilter = 3;
                break;
            case R.drawable.picto_entertainment_active:
                newCategoryIdFilter = 1;
                break;
            case R.drawable.picto_food_active:
                newCategoryIdFilter = 4;
                break;
            case R.drawable.picto_health_active:
                newCategoryIdFilter = 2;
                break;
            case R.drawable.picto_sport_active:
                newCategoryIdFilter = 5;
                break;
        }

        // Both branches clear all red highlights first, so at most one category item is red.
        if (newCategoryIdFilter != categoryIdFilter) {
            resetLeftArcMenuItemImages();

            ImageView activeCategoryPicto = leftmenu.getItem(position);
            activeCategoryPicto.setImageResource(CATEGORY_FILTER_ACTIVE_RED_DRAWABLES[position]);

            categoryIdFilter = newCategoryIdFilter;
        } else {
            resetLeftArcMenuItemImages();
            leftmenu.mHintView.setImageResource(R.drawable.picto_infinite_active);

            categoryIdFilter = 0;
        }

        // The adapter gets the new filter before the reload is requested.
        dealListAdapter.setCategoryFilter(categoryIdFilter);
        updateDeals();
    }

    public void resetRightArcMenuItemImages() {
        ArcMenu rightmenu = (ArcMenu) view.findViewById(R.id.arc_menu_right);

        int itemCount = GENERAL_FILTER_DRAWABLES.length;
        for (int i = 0; i < itemCount; i++) {
            ImageView item = rightmenu.getItem(i);
            item.setImageResource(GENERAL_FILTER_DRAWABLES[i]);
        }
    }

    /**
     * position is a menu position from 0 to 4, mapped through its drawable to a server filter
     * name. Choosing the active filter again falls back to "near". Choosing "near" while it is
     * already active just re-highlights it. Every call reloads the deals.
     */
    public void filter(int position) {
        ArcMenu rightmenu = (ArcMenu) view.findViewById(R.id.arc_menu_right);
        rightmenu.mHintView.setImageResource(GENERAL_FILTER_ACTIVE_DRAWABLES[position]);

        // The empty default is not sent, because each of the five active drawables has a case
        // below.
        String newFilter = "";
        switch (GENERAL_FILTER_ACTIVE_DRAWABLES[position]) {
            case R.drawable.picto_best_deals_active:
                newFilter = "best";
                break;
            case R.drawable.picto_date_active:
                newFilter = "expire";
                break;
            case R.drawable.picto_popular_active:
                newFilter = "popular";
                break;
            case R.drawable.picto_proximity_active:
                newFilter = "near";
                break;
            case R.drawable.picto_shop_bookmarks_active:
                newFilter = "favorite";
                break;
        }

        // Example: with "near" active, tapping position 2 sets "best" and colours item 2 red;
        // tapping it again takes the else branch and restores "near" on item 0.
        if (!newFilter.equals(generalFilter)) {
            resetRightArcMenuItemImages();

            ImageView activeCategoryPicto = rightmenu.getItem(position);
            activeCategoryPicto.setImageResource(GENERAL_FILTER_ACTIVE_RED_DRAWABLES[position]);

            generalFilter = newFilter;
        } else {
            resetRightArcMenuItemImages();

            generalFilter = "near";

            // Position 0 is the default General filter option (near deals)
            ImageView activeCategoryPicto = rightmenu.getItem(0);
            activeCategoryPicto.setImageResource(GENERAL_FILTER_ACTIVE_RED_DRAWABLES[0]);
            rightmenu.mHintView.setImageResource(R.drawable.picto_proximity_active);
        }

        dealListAdapter.setGeneralFilter(generalFilter);
        updateDeals();
    }

    public void displayDeals() {
        // Server callbacks can arrive after the fragment has left its activity; getResources would
        // then throw, so the whole refresh is skipped.
        if (isAdded()) {
            if (list.isOverScrollEnabled())
                list.scrollTo(0, 0);

            dealListAdapter.notifyDataSetChanged();

            // Restores the loader from its spinning size, loaderHeight, to full height and the
            // first frame; a repeat count of 0 stops the endless rotation after its current turn.
            ViewGroup.LayoutParams params = topLoaderView.getLayoutParams();
            params.height = mMaxYOverscrollDistance;

            rotateAnimation.setRepeatCount(0);

            topLoaderView.setLayoutParams(params);
            topLoaderView.setImageDrawable(getResources().getDrawable(loaderImagesID[0]));

            list.enableOverScroll();
        }
    }

    public void updateDeals() {
        MLocationManager locManager = MLocationManager.getInstance(getActivity());
        Location loc = locManager.getLocation();

        // Example: category 2, filter "best" and user 7 give
        // "id_activity=2&filter=best&include_all_type=1&id_user=7", with coordinates inserted
        // before id_user when a location is known; values are appended without URL encoding.
        String url = "id_activity=" + categoryIdFilter + "&filter=" + generalFilter + "&include_all_type=1";

        if (loc != null) {
            url += "&user_latitude=" + loc.getLatitude() + "&user_longitude=" + loc.getLongitude();
            Log.d(TAG, "updateDeals - latitude: " + loc.getLatitude() + ", longitude:" + loc.getLongitude());
        }

        if (userId != -1)
            url += "&id_user=" + userId;

        // Any earlier dialog is closed before the new one replaces it in home.progress, so only
        // one is tracked; the new dialog cannot be cancelled and stays until a callback closes it.
        if (getActivity() != null && (getActivity() instanceof HomeActivity)) {
            HomeActivity home = ((HomeActivity) getActivity());
            if (home.progress != null)
                home.progress.dismiss();

            home.progress = new ProgressDialog(getActivity());
            home.progress.setCancelable(false);
            home.progress.setMessage(getActivity().getString(R.string.load_deals_wait));
            home.progress.show();
        }

        // Quick repeated filter taps cancel the previous request, so only the newest one is kept
        // in getDealsTask.
        if (getDealsTask != null)
            getDealsTask.cancel(true);

        getDealsTask = new GetDealsTask(getActivity(), DealListFragment.this, url);
        getDealsTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cancels any pending request once the fragment leaves its activity.
        if (getDealsTask != null)
            getDealsTask.cancel(true);
    }

    @Override
    public void onGetDealsSucceed(List<Deal> deals) {
        Log.d(TAG, "get deals succeed");

        if (getActivity() != null && (getActivity() instanceof HomeActivity)) {
            HomeActivity home = ((HomeActivity) getActivity());
            if (home.progress != null)
                home.progress.dismiss();
        }

        // The adapter holds the new list before visibility changes; displayDeals then tells the
        // list to redraw.
        dealListAdapter.setDeals(deals);

        // With no deals, both the list and the loader are hidden, so no pull can start until a
        // filter change brings results.
        if (deals.size() == 0) {
            if (categoryIdFilter != 0)
                noResultText.setText("Désolé ! Il n'y a pas de bons plan actuellement dans cette catégorie");
            else
                noResultText.setText("Il n'y a pas de bons plan actuellement");
            noResultContainer.setVisibility(View.VISIBLE);

            list.setVisibility(View.GONE);
            topLoaderView.setVisibility(View.GONE);
        } else {
            noResultContainer.setVisibility(View.GONE);

            list.setVisibility(View.VISIBLE);
            topLoaderView.setVisibility(View.VISIBLE);
        }

        displayDeals();
    }

    @Override
    public void onGetDealsFailed(String message) {
        // On failure the list and empty state keep their previous content; only the dialog, a
        // toast and the loader are handled.
        Log.d(TAG, "get deals failed : " + message);

        if (getActivity() != null && (getActivity() instanceof HomeActivity)) {
            HomeActivity home = ((HomeActivity) getActivity());
            if (home.progress != null)
                home.progress.dismiss();
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        // The same reset as displayDeals, so a failed pull can be retried.
        ViewGroup.LayoutParams params = topLoaderView.getLayoutParams();
        params.height = mMaxYOverscrollDistance;

        rotateAnimation.setRepeatCount(0);

        topLoaderView.setLayoutParams(params);
        topLoaderView.setImageDrawable(getResources().getDrawable(loaderImagesID[0]));

        list.enableOverScroll();
    }


    @Override
    public void onOverScroll(View view, int deltaY, int scrollY, int scrollRangeY) {
        // A negative scrollY means the list is pulled down past its top.
        if (scrollY < 0) {
            int move = Math.abs(scrollY);
            // Below the trigger, frames change only after the pull passes loaderHeight; with a
            // range of 225 the trigger is 168.75.
            if (move < (scrollRangeY * REFRESH_SCROLL_LIMIT_PERCENT)) {
                if (move >= loaderHeight) {
                    // The divisor is a double, so the division keeps its fraction. Example: with
                    // scrollRangeY 225 and loaderHeight 135, the divisor is 67.5, so a move of 150
                    // gives 15 * 22 / 67.5 = 4.88, which becomes step 4.
                    int stepId = (int) ((move - loaderHeight) * (SCROLL_STEPS_NUMBER / ((scrollRangeY - loaderHeight) * REFRESH_SCROLL_LIMIT_PERCENT)));
                    // Keeps the index within the 22 frames.
                    if (stepId >= SCROLL_STEPS_NUMBER)
                        stepId = SCROLL_STEPS_NUMBER - 1;
                    topLoaderView.setImageDrawable(getResources().getDrawable(loaderImagesID[stepId]));
                }
            } else {
                // Runs once per pull: disabling overscroll makes this check fail until
                // displayDeals or onGetDealsFailed re-enables it, so one pull starts one request.
                if (list.isOverScrollEnabled() && ((Math.abs(scrollY) >= scrollRangeY * REFRESH_SCROLL_LIMIT_PERCENT))) {
                    list.disableOverScroll();

                    ViewGroup.LayoutParams params = topLoaderView.getLayoutParams();
                    // While loading, the loader shrinks to loaderHeight and shows an endlessly
                    // rotating picture until a callback resets it.
                    params.height = loaderHeight;

                    topLoaderView.setLayoutParams(params);
                    topLoaderView.setImageDrawable(getResources().getDrawable(R.drawable.loading));

                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                    topLoaderView.setAnimation(rotateAnimation);

                    updateDeals();
                }
            }
        }
    }
}
