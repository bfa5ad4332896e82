/*
 * Shows the current user's bookmarked shops, with an arc menu that narrows them to one category.
 * On every resume and every category tap, updateShops builds a query from the category id, the
 * general filter, the device location and the user id. It then shows a blocking progress dialog,
 * cancels any earlier GetShopsTask and starts a new one with this fragment as its callback.
 * onGetShopsSucceed rebuilds the bookmark flags in ShopBookmarksManager, switches between the
 * no-result panel and the list, and feeds the shared adapter. The adapter is built in onAttach,
 * before onCreateView binds it to the list, so views and adapter must exist before any response is
 * handled.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopBookmarksManager;
import com.valvilor.android.edeally.servercom.AddShopToBookmarksTask;
import com.valvilor.android.edeally.servercom.GetShopsTask;
import com.valvilor.android.edeally.servercom.HandleGetShops;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.capricorn.ArcMenu;

import java.util.ArrayList;
import java.util.List;

public class ShopListBookmarkFragment extends Fragment implements HandleGetShops, OnItemClickListener {

	public static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * The three arrays run in parallel and are indexed by arc menu position. Index i is the same
	 * category in each, and their length of five sets how many menu items onCreateView adds.
	 */
	private static final int[] CATEGORY_FILTER_DRAWABLES = new int[]{ R.drawable.picto_entertainment,  R.drawable.picto_health,  R.drawable.picto_clothes,  R.drawable.picto_food, R.drawable.picto_sport};
	private static final int[] CATEGORY_FILTER_ACTIVE_DRAWABLES = new int[]{ R.drawable.picto_entertainment_active,  R.drawable.picto_health_active,  R.drawable.picto_clothes_active,  R.drawable.picto_food_active, R.drawable.picto_sport_active};
	private static final int[] CATEGORY_FILTER_ACTIVE_RED_DRAWABLES = new int[]{ R.drawable.picto_entertainment_active_red,  R.drawable.picto_health_active_red,  R.drawable.picto_clothes_active_red,  R.drawable.picto_food_active_red, R.drawable.picto_sport_active_red};
	
	public static final String TAG = "SHOP_BOOKMARKS_LIST_FRAGMENT";
	
	/**
	 * 0 means no category filter. filterWithCategory sets it to 1 to 5, and updateShops sends it
	 * as id_activity.
	 */
	public int categoryIdFilter = 0;
	/**
	 * onCreateView overwrites this default with "near". Requests from this fragment therefore send
	 * "near" unless the field is set from outside after the view is built.
	 */
	public String generalFilter = "best";
	public long userId = 0;


	private View view;
	private AddShopToBookmarksTask addToBookmarksTask = null;
	/**
	 * Holds the only request this fragment keeps running. updateShops cancels and replaces it, and
	 * onDetach cancels it.
	 */
	private GetShopsTask getShopsTask = null;
	
	private ShopListAdapter adapter;
	private ListView list;
	/**
	 * A new dialog is made for each request, and the success or failure callback dismisses it.
	 */
	private ProgressDialog progress;
	private LinearLayout root;
	private RelativeLayout noResultContainer;
	private MagicTextView noResultText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept because resetArcMenuItemImages and filterWithCategory find the
		// arc menu through it, so they can only run after this method.
		view = inflater.inflate(R.layout.fragment_shops_pull_to_refresh, container, false);
		
		root = (LinearLayout)view.findViewById(R.id.bookmark_shop_list_root_container);
		list = (ListView)view.findViewById(R.id.shop_list_listView);
		// The adapter already exists here, because onAttach runs before onCreateView in the
		// fragment lifecycle.
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		noResultContainer = (RelativeLayout)view.findViewById(R.id.shop_list_no_result_container);
		noResultText = (MagicTextView)view.findViewById(R.id.shop_list_no_result_text);

		// Both filters reset whenever the view is rebuilt, so a view restored from the back stack
		// starts unfiltered.
		categoryIdFilter = 0;
		generalFilter = "near";
		final ArcMenu menu = (ArcMenu)view.findViewById(R.id.arc_menu);
		// The hint view shows the "infinite" picto while no category is selected, and
		// filterWithCategory puts it back when a filter is cleared.
		menu.mHintView.setImageResource(R.drawable.picto_infinite_active);
		// Items are added in array order, so menu item i matches drawable index i. position is
		// copied into a final local so that each click listener keeps its own index.
		for(int i=0; i<CATEGORY_FILTER_DRAWABLES.length; i++){
			final int position = i;
			ImageView item = new ImageView(view.getContext());
			menu.addItem(item, new OnClickListener() {
				public void onClick(View v) {
					filterWithCategory(position);
				}
			});
		}
		// The ImageViews are created without an image, and this call gives each its inactive
		// picto.
		resetArcMenuItemImages();

		EditText inputSearch = (EditText) view.findViewById(R.id.input_shop_search);
		// Tapping the search box opens ShopSearchActivity instead of filtering this list in place.
		inputSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShopSearchActivity.class);
				v.getContext().startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title bar image belongs to the host activity. The lookup returns null when the
		// activity layout has no such view, hence the check.
		ImageView titleBarImage = (ImageView)getActivity().findViewById(R.id.titlebar_image);
		if(titleBarImage != null){
			titleBarImage.setImageResource(R.drawable.titlebar_bookmarked_shops);
		}

		// Reloading on every resume means that changes made in the detail or search screens show
		// up when the user returns.
		updateShops();
	}
	
	@Override
	public void onPause() {
		// The logo is restored so the bookmark title does not stay on the host after this fragment
		// pauses.
		ImageView titleBarImage = (ImageView)getActivity().findViewById(R.id.titlebar_image);
		if(titleBarImage != null){
			titleBarImage.setImageResource(R.drawable.titlebar_logo);
		}
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The guard keeps one adapter across detach and re-attach, so a rebuilt view is bound to
		// the same rows.
		if(this.adapter == null){
			this.adapter = new ShopListAdapter(getActivity(), new ArrayList<Shop>());
			this.adapter.setRemoveOnDeleteFromBookmark(true);
		}
	}


	public void resetArcMenuItemImages(){
		ArcMenu menu = (ArcMenu)view.findViewById(R.id.arc_menu);
		for(int i=0; i<CATEGORY_FILTER_DRAWABLES.length; i++){
			// This assumes the menu holds at least as many items as the array, which holds once
			// onCreateView has added them.
			ImageView item = menu.getItem(i);
			item.setImageResource(CATEGORY_FILTER_DRAWABLES[i]);
		}
	}
	/**
	 * position is a menu position, not a server id. The id comes from the active drawable, e.g.
	 * position 2 (clothes) gives id 3. Tapping the category that is already active clears the
	 * filter back to 0.
	 */
	public void filterWithCategory(int position) {
		ArcMenu menu = (ArcMenu)view.findViewById(R.id.arc_menu);
		menu.mHintView.setImageResource(CATEGORY_FILTER_ACTIVE_DRAWABLES[position]);
		int newCategoryIdFilter = 0;
		
		// The switch maps the active drawable to a server id. If no case matches, the id stays 0,
		// which behaves like no filter.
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
		
		// Example: with the filter at 0, tapping position 3 (food) gives 4, which is not 0, so
		// item 3 turns red and the filter becomes 4. Tapping position 3 again gives 4, which
		// equals the current filter, so the else branch resets the filter to 0.
		if(newCategoryIdFilter != categoryIdFilter){
			resetArcMenuItemImages();
			ImageView activeCategoryPicto = menu.getItem(position);
			activeCategoryPicto.setImageResource(CATEGORY_FILTER_ACTIVE_RED_DRAWABLES[position]);
			categoryIdFilter = newCategoryIdFilter;
		}
		else{
			resetArcMenuItemImages();
			menu.mHintView.setImageResource(R.drawable.picto_infinite_active);
			categoryIdFilter = 0;
		}

		// updateShops reads categoryIdFilter, so it must run after the field is set above. The
		// adapter gets the same id for the rows it already holds until the new response arrives.
		updateShops();
		adapter.setCategoryFilter(categoryIdFilter);
		adapter.notifyDataSetChanged();
	}
	
	
	public void updateShops(){
		//get location
		MLocationManager locationManager = MLocationManager.getInstance(getActivity());
		final Location location = locationManager.getLocation();
		
		
		// Example: category 3 with a known location and user 12 gives
		// "id_activity=3&filter=near&user_latitude=48.85&user_longitude=2.35&id_user=12". Without
		// a location, the latitude and longitude pairs are left out.
		String parameters = "id_activity="+categoryIdFilter+"&filter="+generalFilter;
		if(location != null){
			parameters += "&user_latitude=" + location.getLatitude() + "&user_longitude=" + location.getLongitude();
			Log.d(TAG, "onCreateView - latitude: " + location.getLatitude() + ", longitude:" + location.getLongitude());
		}
		else{
			Log.d(TAG, "onCreateView - location is null");
		}
		//add user id
		parameters += "&id_user="+SessionManager.getInstance(getActivity()).getCurrentUser().getId();
		
		// The dialog cannot be cancelled. It closes only from a callback that runs while the
		// fragment is added, so the one of a request cancelled below is closed here.
		if(progress != null){
			progress.dismiss();
		}
		// Because the dialog is not cancelable, the user waits for the success or failure callback
		// to dismiss it.
		progress = new ProgressDialog(getActivity());
		progress.setCancelable(false);
		progress.setMessage("Récupération des données, veuillez patienter.");
		progress.show();

		if(getShopsTask != null){
			// Cancelling the previous task leaves getShopsTask pointing only at the newest
			// request.
			getShopsTask.cancel(true);
		}
		getShopsTask = new GetShopsTask(getActivity(), this, parameters);
		getShopsTask.execute();
		
	}
	
	@Override
	public void onGetShopsSucceed(List<Shop> shops) {
		// Responses can arrive after the fragment has left its activity. The isAdded check keeps
		// getActivity() and the views from being used then, and in that case the dialog is left
		// for updateShops or the host to handle.
		if(this.isAdded()){
			Log.d(TAG, "get shops succeed");
			
			
			//set bookmarks flag into manager
			ShopBookmarksManager bookmarksManager = ShopBookmarksManager.getInstance(getActivity());
			// Bookmark flags are cleared and then rebuilt from this response only. With a category
			// filter set, the response holds that category alone, so the flags are only added.
			if(categoryIdFilter == 0){
				bookmarksManager.clearShopBookmarks(SessionManager.getInstance(getActivity()).getCurrentUser().getId());
			}
			for(int i=0; i<shops.size(); i++){
				bookmarksManager.addShopToBookmarks(shops.get(i).getId());
			}

			// For an empty result, the no-result panel and a gray background replace the red one.
			// The message depends on whether a category filter is set.
			if(shops.size() == 0){
				noResultContainer.setVisibility(View.VISIBLE);
				root.setBackgroundResource(R.drawable.gray_radial_gradient);
				if(categoryIdFilter == 0){
					noResultText.setText(R.string.no_shop_bookmark);
				}
				else{
					noResultText.setText("Vous n'avez aucun commerce favori dans cette catégorie");
				}
			}
			else{
				noResultContainer.setVisibility(View.GONE);
				root.setBackgroundResource(R.drawable.red_radial_gradient);
			}
			// The response list replaces the adapter's rows, and notifyDataSetChanged makes the
			// ListView redraw.
			adapter.setShops(shops);
			adapter.notifyDataSetChanged();
			progress.dismiss();
		}
	}
	@Override
	public void onGetShopsFailed(String message) {
		Log.d(TAG, "get shops failed");
		// On failure, the list keeps its previous rows and only the toast and dialog change.
		if(this.isAdded()){
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			progress.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent detailsActivity = new Intent(getActivity(), ShopDetailActivity.class);
		// CLEAR_TOP removes the activities above an existing ShopDetailActivity in the task
		// instead of stacking another one.
		detailsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The "shopId" extra key matches the one ShopSearchActivity sends to the same activity.
		detailsActivity.putExtra("shopId", adapter.getItem(position).getId());
		startActivity(detailsActivity);
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pending tasks are cancelled on detach. The callbacks also check isAdded, in case a
		// result still arrives.
		if(this.addToBookmarksTask != null){
			this.addToBookmarksTask.cancel(true);
		}
		if(this.getShopsTask != null){
			this.getShopsTask.cancel(true);
		}
	}
	
}
