/*
 * Shows where a deal can be used. The deal's details are fetched by the id passed in the intent,
 * then one details request per shop of the deal's sign runs in parallel. Each shop reply, success
 * or failure, is counted under a lock on detailedShops. When every request has answered, the
 * loaded shops replace the sign's list and displayShops draws them. displayShops fills a map with
 * markers, centres it on the nearest shop, and builds a tappable address list that starts
 * navigation. onDestroy cancels the requests that may still be running.
 */
package com.valvilor.android.edeally;

import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopCategory;
import com.valvilor.android.edeally.model.ShopDAO;
import com.valvilor.android.edeally.servercom.GetDealDetailsTask;
import com.valvilor.android.edeally.servercom.GetShopDetailsTask;
import com.valvilor.android.edeally.servercom.HandleGetDealDetails;
import com.valvilor.android.edeally.servercom.HandleGetShopDetails;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DealNavigationActivity extends SherlockFragmentActivity implements HandleGetDealDetails, LocationListener, HandleGetShopDetails {

	//define TAG log
	public static String TAG = "DEAL_NAVIGATION_ACTIVITY";
	/**
	 * Starts as the sign's shop list and is swapped for detailedShops once every shop request has
	 * answered; displayShops reads its shops from this field.
	 */
	private List<Shop> shops;
	/**
	 * Shops whose details request succeeded, in arrival order; it is also the lock for the
	 * completion count, so it must exist before any shop request starts.
	 */
	private List<Shop> detailedShops;
	/**
	 * Recomputed on each successful reply; true only when successes plus failures equal the number
	 * of shops requested.
	 */
	private boolean allShopsLoaded = false;
	/** Shop requests that failed; their shops are left out of the screen. */
	private int failedShopCount = 0;
	/**
	 * Kept so onDestroy can cancel it if the activity goes away before the reply.
	 */
	private GetDealDetailsTask getDealDetailsTask = null;
	/**
	 * Every shop request started, kept only so onDestroy can cancel those still running.
	 */
	private List<GetShopDetailsTask> getShopDetailsTasks = new ArrayList<GetShopDetailsTask>();
	private Deal deal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_deal_navigation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.textual_titlebar);
		//load the deal details
		long id = getIntent().getLongExtra("dealId", 0);
		// A missing "dealId" extra reads as 0; then nothing is requested and displayShops never
		// runs, so the screen keeps its initial loading state.
		if(id != 0) {
			if(getDealDetailsTask != null) getDealDetailsTask.cancel(true);
			getDealDetailsTask = new GetDealDetailsTask(this, this, id);
			getDealDetailsTask.execute();
		}
	}

	/**
	 * Location updates are not used here; the position is read once from MLocationManager when the
	 * deal arrives.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onGetDealDetailsSucceed(Deal deal) {
		this.deal = deal;
		shops = deal.getSign().getShops();
		MagicTextView titleText = (MagicTextView)findViewById(R.id.myTitle);
		titleText.setText(deal.getSign().getName());
		
		// With a fix, the shop requests get query fragments such as
		// "&user_latitude=48.85&user_longitude=2.35"; with no fix the string stays empty and the
		// requests carry no position.
		Location location = MLocationManager.getInstance(this).getLocation();
		String locationParams = "";
		if(location != null) {
			locationParams += "&user_latitude=" + location.getLatitude();
		    locationParams += "&user_longitude=" + location.getLongitude();        
		} else {
			Log.d(TAG, "onCreateView - location is null");
		}
		// Reset here so a later deal reply starts a fresh count instead of adding to the previous
		// one.
		detailedShops = new ArrayList<Shop>();
		failedShopCount = 0;
		// One request per shop. Results join detailedShops in completion order, not in the sign's
		// order. With no shops, nothing is requested and the empty list is shown at once.
		for (Shop s : shops) {
			GetShopDetailsTask task = new GetShopDetailsTask(this, this, locationParams);
			getShopDetailsTasks.add(task);
			task.execute(s.getId());
		}
		if(shops.isEmpty()) {
			displayShops();
		}
		
	}

	@Override
	public void onGetDealDetailsFailed(String errorMsg) {
		// On failure only a toast is shown; displayShops is not called, so the progress bar stays.
		Log.d(TAG, "onGetDealDetailsFailed : "+errorMsg);
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Draws whatever shops currently holds and must run after deal is set, since the camera target
	 * comes from the deal's nearest shop id. Rows are added to shops_list without clearing it
	 * first, so each call appends another set.
	 */
	public void displayShops() {
		SupportMapFragment mSupportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		if(mSupportMapFragment!=null) {
			GoogleMap map = mSupportMapFragment.getMap();
			// Removes markers left by an earlier call before the current shops are added.
			map.clear();
			
			for (Shop shop : shops) {		
				map.addMarker(new MarkerOptions()
		        .position(new LatLng(shop.getLatitude(), shop.getLongitude()))
		        .icon(BitmapDescriptorFactory
		            .fromResource(R.drawable.marker)));
			}

			//Pick the nearest shop, or the first one if unknown
			long nearest_shop_id = deal.getNearest_shop();
			Shop nearestShop;
			// Centres on the deal's nearest shop when one is given (any id other than -1),
			// otherwise on the first listed shop; with neither, the camera and the shop header are
			// left untouched.
			if(nearest_shop_id!=-1 || shops.size()>0) {
				if(nearest_shop_id!=-1) {
					// The shop shown in the header is looked up in ShopDAO by id rather than taken
					// from the list.
					nearestShop = ShopDAO.getInstance(this).getShop(nearest_shop_id);
				} else {
					nearestShop = ShopDAO.getInstance(this).getShop(shops.get(0).getId());
				}

				CameraPosition cameraPosition = new CameraPosition.Builder()
		    	.target(new LatLng(nearestShop.getLatitude(), nearestShop.getLongitude())).zoom(13).tilt(60)
		      	.build();
		  		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		  		
		  		ImageView shopImageView = (ImageView)findViewById(R.id.shop_image);
		  		ImageManager.getInstance().loadSignImage(shopImageView, nearestShop.getImageUrl());
		  		
		  		MagicTextView shopCategoryTextView = (MagicTextView)findViewById(R.id.shop_category_text);
		  		ImageView shopCategoryImageView = (ImageView)findViewById(R.id.shop_category_picto);
		  		LinearLayout shopCategoryLayout = (LinearLayout)findViewById(R.id.shop_category_container);
		  		
		  		ShopCategory category = nearestShop.getCategory();
		  		if(category!=null) {
		  			shopCategoryTextView.setText(category.getName());
		  			shopCategoryImageView.setImageResource(category.getPictoResource());
		  			shopCategoryLayout.setVisibility(View.VISIBLE);
		  		} else {
		  			shopCategoryLayout.setVisibility(View.GONE);
		  		}
			}
		}
		
		LinearLayout shopsListLayout = (LinearLayout)findViewById(R.id.shops_list);
		for (final Shop shop : shops) {
			LayoutInflater inflater= LayoutInflater.from(this);
			View v = inflater.inflate(R.layout.deal_navigation_list_item, null);

			MagicTextView addressText = (MagicTextView)v.findViewById(R.id.deal_navigation_list_item_address);
			MagicTextView distanceText = (MagicTextView)v.findViewById(R.id.deal_navigation_list_item_distance);
			LinearLayout distanceContainer = (LinearLayout)v.findViewById(R.id.deal_navigation_list_item_distance_container);

			addressText.setText(shop.getAddress()+" "+shop.getPostalCode()+" "+shop.getTown());

			// A distance of -1 means none is known; the row then keeps its space but hides the
			// label (INVISIBLE, not GONE).
			long distance =shop.getDistance();

			if(distance!=-1) {
				String dist;
				// Integer division truncates: 850 gives "850m", 2499 gives "2km".
				if(distance < 1000) {
					dist = distance+"m";
				} else {
					dist = distance/1000+"km";
				}

				distanceText.setText(dist);
				distanceContainer.setVisibility(View.VISIBLE);
			} else {
				distanceContainer.setVisibility(View.INVISIBLE);
			}

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The google.navigation URI hands the coordinates to a navigation app;
					// startActivity throws ActivityNotFoundException if no installed app handles
					// it.
					String uri = "google.navigation:q="+shop.getLatitude()+","+shop.getLongitude();
					startActivity(new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri)));
				}
			});

			shopsListLayout.addView(v);
		}
		MagicTextView shopAddressText = (MagicTextView)findViewById(R.id.shop_address_count);
		// Singular wording for 0 or 1 shop, plural from 2 upward.
		if(shops.size()>1) {
			shopAddressText.setText(shops.size()+" adresses disponibles");
		} else {			
			shopAddressText.setText(shops.size()+" adresse disponible");
		}
		ProgressBar progress = (ProgressBar)findViewById(R.id.deal_navigation_progressbar);
		LinearLayout layout = (LinearLayout)findViewById(R.id.deal_navigation_container);
		
		// The spinner is swapped for the content only after the map and list are filled.
		progress.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
	}

	public void onDestroy() {
		super.onDestroy();
		if(getDealDetailsTask != null) getDealDetailsTask.cancel(true);
		for(GetShopDetailsTask task : getShopDetailsTasks) task.cancel(true);
	}

	@Override
	public void onGetShopDetailsSucceed(Shop shop) {
		Log.d(TAG,"onGetShopDetailsSucceed");
		// Adding and comparing counts happen together under this lock. A failed shop request adds
		// nothing and is counted apart, so the screen shows the shops that did load.
		synchronized (detailedShops) {
			detailedShops.add(shop);
			// Example: with 3 shops, one failure and two successes, the count reaches 2 + 1 = 3 on
			// the last reply, whichever kind it is.
			allShopsLoaded = (detailedShops.size() + failedShopCount==shops.size());
			if(allShopsLoaded) {
				shops = detailedShops;
				displayShops();
			} 
		}
	}

	@Override
	public void onGetShopDetailsFailed(String errorMsg) {
		Log.d(TAG, "onGetShopDetailsFailed : "+errorMsg);
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		synchronized (detailedShops) {
			failedShopCount++;
			// Same completion test as the success path, so the last reply to arrive triggers the
			// display whether it succeeded or failed.
			if(detailedShops.size() + failedShopCount == shops.size()) {
				shops = detailedShops;
				displayShops();
			}
		}
	}

}
