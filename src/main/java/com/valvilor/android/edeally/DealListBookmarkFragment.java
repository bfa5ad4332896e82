/*
 * The bookmark list reuses the parent deal list, its filter menus and its pull-to-refresh, but
 * sets the signed-in user's id before the parent's view creation starts the first load, so that
 * request already carries it. It hides the top loader and gives the empty state a bookmark
 * picture. While resumed it swaps the activity title bar from image to text. It replaces the
 * empty-list messages with portfolio wording.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.User;
import com.valvilor.android.edeally.servercom.HandleGetDeals;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.widget.MagicTextView;

import java.util.ArrayList;
import java.util.List;

public class DealListBookmarkFragment extends DealListFragment implements HandleGetDeals {

    public static final String TAG = "BOOKMARK_DEAL_LIST_FRAGMENT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id must be set before super.onCreateView, because the parent's onCreateView calls
        // updateDeals, which adds id_user only when userId is not -1; with no signed-in user
        // userId keeps its value.
        User currentUser = SessionManager.getInstance(getActivity()).getCurrentUser();
        if (currentUser != null) {
            userId = currentUser.getId();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        ImageView top = (ImageView) view.findViewById(R.id.deal_list_top_loader);
        top.setVisibility(View.GONE);

        // The parent hides this picture; showing it here makes it appear whenever the no-result
        // container is shown.
        noResultImage.setVisibility(View.VISIBLE);
        noResultImage.setImageResource(R.drawable.portfolio_picto_dark);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Activity lookups return null when the current layout lacks the view, hence the checks;
        // onStop undoes both changes so other screens get the title image back.
        ImageView image = (ImageView) getActivity().findViewById(R.id.titlebar_image);
        if (image != null)
            image.setVisibility(View.GONE);

        MagicTextView textView = (MagicTextView) getActivity().findViewById(R.id.titlebar_text);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("Portefeuille");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        ImageView image = (ImageView) getActivity().findViewById(R.id.titlebar_image);
        if (image != null)
            image.setVisibility(View.VISIBLE);

        MagicTextView textView = (MagicTextView) getActivity().findViewById(R.id.titlebar_text);
        if (textView != null)
            textView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so the adapter knows the user before any deals are
        // shown.
        User currentUser = SessionManager.getInstance(activity).getCurrentUser();
        if (currentUser != null) {
            userId = currentUser.getId();
        }

        // The parent's onAttach has just run, so the adapter may already exist; both branches pass
        // it the current userId.
        if (dealListAdapter == null) {
            dealListAdapter = new DealListAdapter(getActivity(), new ArrayList<Deal>());
            dealListAdapter.setUserId(userId);
        } else {
            dealListAdapter.setUserId(userId);
        }
    }

    @Override
    public void onGetDealsSucceed(List<Deal> deals) {
        Log.d(TAG, "get deals succeed");

        // Closes the blocking dialog that updateDeals opened on HomeActivity.
        if (getActivity() != null && (getActivity() instanceof HomeActivity)) {
            HomeActivity home = ((HomeActivity) getActivity());
            if (home.progress != null)
                home.progress.dismiss();
        }

        dealListAdapter.setDeals(deals);

        // Only the empty-list wording differs from the parent; a non-zero categoryIdFilter means a
        // category is selected, so the category-specific message is chosen.
        if (deals.size() == 0) {
            if (categoryIdFilter != 0)
                noResultText.setText("Ton portefeuille est vide pour cette catégorie");
            else
                noResultText.setText("Ton portefeuille est vide ! Sauvegarde les bons plans pour les retrouver plus facilement");
            noResultContainer.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            topLoaderView.setVisibility(View.GONE);
        } else {
            noResultContainer.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            topLoaderView.setVisibility(View.VISIBLE);
        }

        // Resets the pull loader and re-enables overscroll so another pull can refresh; it does
        // nothing once the fragment is no longer added.
        displayDeals();
    }

}
