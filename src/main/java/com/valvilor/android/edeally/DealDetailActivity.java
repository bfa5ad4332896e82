/*
 * Shows one deal, chosen by the "dealId" intent extra. It first shows the locally stored copy,
 * then asks the server for full details. When they arrive, the screen wires its buttons and map
 * and asks for the nearest shop, whose reply fills the map, address, hours list and shop button.
 * Button taps reach onClick, which starts scanning, bookmarking, the shop page or the hours and
 * conditions panels. Each server request is kept in its own field, so a new request of the same
 * kind cancels the previous one and onDestroy cancels all of them.
 */
package com.valvilor.android.edeally;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvilor.android.edeally.helper.GMapManager;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealBookmarksManager;
import com.valvilor.android.edeally.model.DealDAO;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.servercom.AddDealToBookmarksTask;
import com.valvilor.android.edeally.servercom.DeleteDealFromBookmarksTask;
import com.valvilor.android.edeally.servercom.GetDealDetailsTask;
import com.valvilor.android.edeally.servercom.GetShopDetailsTask;
import com.valvilor.android.edeally.servercom.HandleAddDealToBookmarks;
import com.valvilor.android.edeally.servercom.HandleDeleteDealFromBookmarks;
import com.valvilor.android.edeally.servercom.HandleGetDealDetails;
import com.valvilor.android.edeally.servercom.HandleGetShopDetails;
import com.valvilor.android.edeally.servercom.HandleUseDeal;
import com.valvilor.android.edeally.servercom.UseDealTask;
import com.valvilor.android.edeally.view.DealDetailView;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailActivity extends FragmentActivity implements HandleAddDealToBookmarks, 
																	HandleDeleteDealFromBookmarks, 
																	HandleGetDealDetails,
																	HandleUseDeal,
																	OnMapClickListener,
																	OnClickListener,
 																	HandleGetShopDetails{
	public final static String TAG = "DEAL_DETAIL_ACTIVITY";
	/**
	 * Starts as the DAO copy and is replaced by the server copy in onGetDealDetailsSucceed; the
	 * bookmark, use and navigation callbacks read whichever copy is current.
	 */
	private Deal deal;
	public ProgressDialog progress;
	/**
	 * Stays null until shop details arrive; the sign button gets its click listener only after
	 * that, so goToShop never runs before this is set.
	 */
	private Shop nearestShop = null;
	DealDetailView dealView = null;

	/**
	 * Keeps the latest task of each kind so it can be cancelled before being replaced and again in
	 * onDestroy.
	 */
	private AddDealToBookmarksTask addToBookmarksTask = null;
	private DeleteDealFromBookmarksTask deleteFromBookmarksTask = null; 
	private GetDealDetailsTask getDealDetailsTask = null;
	private GetShopDetailsTask getShopDetailsTask = null;
	private UseDealTask useDealTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature has to run before setContentView, and setFeatureInt after it, for
    	// the custom title bar layout to apply.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_deal_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
    	dealView = (DealDetailView)findViewById(R.id.deal_detail_infos);
    	
        // 0 is the default when the extra is missing, so it is treated as "no deal" and the
        // activity backs out instead of loading.
        long dealId = this.getIntent().getLongExtra("dealId", 0);
        if(dealId!=0){
        	deal = DealDAO.getInstance(this).getDeal(dealId);
        	if(getDealDetailsTask != null){
        		getDealDetailsTask.cancel(true);
        	}
			getDealDetailsTask = new GetDealDetailsTask(this, this, dealId);
			getDealDetailsTask.execute();
			// Fills the summary from the cached deal right away while the details request is still
			// running.
			dealView.setDealInformations(deal);
        }
        else{
        	this.onBackPressed();
        }
    }

	/**
	 * The panel becomes visible when the fade-in starts, but the tap-to-close listener is only
	 * attached once the fade ends. The listener removes itself on its first tap, so repeated taps
	 * do not queue several fade-outs.
	 */
	public void showHours(){
    	final View hourContainer = findViewById(R.id.deal_detail_hour_container);
    	final View hourScrollContainer = findViewById(R.id.deal_detail_hour_scroll_container);
    	Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	in.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				hourScrollContainer.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				hourContainer.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						hourContainer.setOnClickListener(null);
						hideHours();
					}
				});
			}
		});
    	hourScrollContainer.startAnimation(in);
	}
	
	/**
	 * GONE is set only when the fade-out ends, so the panel stays visible while it fades; the back
	 * key also lands here through onKeyDown.
	 */
	public void hideHours(){
    	final View hourScrollContainer = findViewById(R.id.deal_detail_hour_scroll_container);
    	Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    	out.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				hourScrollContainer.setVisibility(View.GONE);
			}
		});
    	hourScrollContainer.startAnimation(out);
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses a ShopDetailActivity already in the back stack and drops
	 * the activities above it, instead of stacking a new copy.
	 */
	private void goToShop(){
		Intent detailsActivity = new Intent(DealDetailActivity.this, ShopDetailActivity.class);
		detailsActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailsActivity.putExtra("shopId", nearestShop.getId());
		startActivity(detailsActivity);
	}
	
	/**
	 * Follows the same pattern as the hours panel, but here the close listener sits on the content
	 * view and the whole container fades out.
	 */
	private void showConditions(){
    	final View conditionContainer = findViewById(R.id.deal_detail_conditions_container);
    	final View conditionContent = findViewById(R.id.deal_detail_conditions_content);
    	
    	Animation in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	in.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				conditionContainer.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				conditionContent.setOnClickListener(new OnClickListener() {
					
					public void onClick(View arg0) {
						conditionContent.setOnClickListener(null);
						Animation out = AnimationUtils.loadAnimation(DealDetailActivity.this, R.anim.fade_out);
						out.setAnimationListener(new Animation.AnimationListener() {
							
							public void onAnimationStart(Animation animation) {
							}
							
							public void onAnimationRepeat(Animation animation) {
							}
							
							public void onAnimationEnd(Animation animation) {
								conditionContent.setOnClickListener(null);
								findViewById(R.id.deal_detail_conditions_content).setOnClickListener(null);
								conditionContainer.setVisibility(View.GONE);
							}
						});
						conditionContainer.startAnimation(out);
					}
				});
			}
		});
    	conditionContainer.startAnimation(in);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// While the hours panel is visible, back fades it out instead of leaving. The key is reported
		// handled and super is not called, so it does not close the activity. Only the hours panel is
		// checked here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			View hours = findViewById(R.id.deal_detail_hour_scroll_container);
			if(hours.getVisibility() == View.VISIBLE){
				hideHours();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Buttons are matched by comparing the clicked view with each one looked up by id. dealView is
	 * also registered (see showDealDetails), but it matches no branch, so taps on it do nothing.
	 */
	public void onClick(View v) {
    	ImageView useButton = (ImageView)findViewById(R.id.deal_use_button);
    	ImageView saveButton = (ImageView)findViewById(R.id.deal_save_button);
    	ImageView signButton = (ImageView)findViewById(R.id.deal_detail_enseigne_button);
    	ImageView hourButton = (ImageView)findViewById(R.id.deal_detail_hours_button);
    	ImageView conditionsButton = (ImageView)findViewById(R.id.deal_detail_conditions_button);
    	
    	if(v.equals(useButton)){
    		useDeal();
    	}
    	else if(v.equals(saveButton)){
    		saveDeal();
    	}
    	else if(v.equals(signButton)){
    		this.goToShop();
    	}
    	else if(v.equals(hourButton)){
    		this.showHours();
    	}
    	else if(v.equals(conditionsButton)){
    		this.showConditions();
    	}
	}

	/**
	 * Opens the scanner with request code 0; the scanned text comes back in onActivityResult. If
	 * the start fails, the error is shown in a toast.
	 */
	public void useDeal(){
		try{
			Intent intent = new Intent(this, ScanActivity.class);
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);
		}catch (Exception e){
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	     
	// Call Back method to get the Message form other Activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Only RESULT_OK goes on; the "SCAN_RESULT" string is handed to UseDealTask, and any
		// pending use request is cancelled first.
		if (resultCode==RESULT_OK) {
			Log.d("DealDetailActivity", intent.getStringExtra("SCAN_RESULT"));
			if(useDealTask!=null)
				useDealTask.cancel(true);
			useDealTask = new UseDealTask(deal, this, this);
			useDealTask.execute(intent.getStringExtra("SCAN_RESULT"));
		}
	}
	

	/**
	 * The local bookmark state picks the direction: a bookmarked deal is removed on the server,
	 * any other deal is added.
	 */
	public void saveDeal(){
		if(DealBookmarksManager.getInstance(this).isDealBookmarked(deal.getId())){
			Log.d("DealDetailActivity", "Unsave deal " + deal.getId());
			if(deleteFromBookmarksTask!=null)
				deleteFromBookmarksTask.cancel(true);
			deleteFromBookmarksTask = new DeleteDealFromBookmarksTask(this, this);
			deleteFromBookmarksTask.execute(deal.getId());
		}
		else{
			Log.d("DealDetailActivity", "Save deal " + deal.getId());
			if(addToBookmarksTask!=null){
				addToBookmarksTask.cancel(true);}
			addToBookmarksTask = new AddDealToBookmarksTask(this, this);
			addToBookmarksTask.execute(deal.getId());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(addToBookmarksTask!=null){
			addToBookmarksTask.cancel(true);
		}
		if(deleteFromBookmarksTask!=null){
			deleteFromBookmarksTask.cancel(true);
		}
		if(getDealDetailsTask!=null)
			getDealDetailsTask.cancel(true);
		if(getShopDetailsTask!=null)
			getShopDetailsTask.cancel(true);
		if(useDealTask != null)
			useDealTask.cancel(true);
	}
	
	/**
	 * Records the deal locally as well as switching the icon, so the next saveDeal sees it as
	 * bookmarked and sends a delete.
	 */
	public void onAddDealToBookmarksSucceed(){
		Log.d("DealDetailActivity", "add deal to bookmarks success");
		// Change save button image
		ImageView saveButton = (ImageView)findViewById(R.id.deal_save_button);
		saveButton.setImageDrawable(getResources().getDrawable(R.drawable.button_deal_saved));
		// Update local bookmarks
		DealBookmarksManager.getInstance(getApplicationContext()).addDealToBookmarks(deal);
		Toast.makeText(this, "Le bon plan a bien été envoyé dans ton portefeuille", Toast.LENGTH_SHORT).show();
	}


	public void onAddDealToBookmarksFailed(String error){
		Log.d("DealDetailActivity", "add deal to bookmarks response: " + error);
		Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
		toast.show();
		
	}

	
	/**
	 * Only the icon is reset here; the local bookmarks manager is not changed.
	 */
	public void onDeleteDealFromBookmarksSucceed(){
		// Change save button image
		ImageView saveButton = (ImageView)findViewById(R.id.deal_save_button);
		saveButton.setImageDrawable(getResources().getDrawable(R.drawable.save_deal_button));
		Toast.makeText(this, "Le bon plan a été supprimé de ton portefeuille", Toast.LENGTH_SHORT).show();
	}

	public void onDeleteDealFromBookmarksFailed(String error){
		Log.d("DealDetailActivity", "delete deal from bookmarks response: " + error);
		Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
		toast.show();
	}
	
    /**
     * Swaps in the full server copy of the deal before building the detail UI from it.
     */
    public void onGetDealDetailsSucceed(Deal d){
    	Log.d(TAG, "get deal #"+ d.getId() + " details succeed");
    	deal = d;
    	showDealDetails();
    }
    /**
     * Fills the details, wires the buttons and map marker, then asks for the nearest shop. The
     * rest of the screen fills in when that reply reaches onGetNearestShopFinished.
     */
    private void showDealDetails(){
    	dealView.setDealInformations(deal);
    	dealView.setDealDetails(deal);
    	dealView.setOnClickListener(this);
        setButtonsListener();
        
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.deal_detail_map));
        if(mapFragment!=null){
        	GoogleMap googleMap = GMapManager.getInstance().getMap(mapFragment);
        	// Returning true consumes the marker tap, so the map does not do its default centring
        	// or info window and opens navigation instead.
        	googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				public boolean onMarkerClick(Marker marker) {
					onMapClicked();
					return true;
				}
			});
        }
        // Get nearest shop
        long nearestShopId = deal.getNearest_shop();
        // -1 means the server named no nearest shop, so the first shop of the deal's sign is used.
        if(nearestShopId==-1){ // Nearest shop is not specified, we will take the first of the list
        	Shop s = deal.getSign().getShops().get(0);
        	nearestShopId = s.getId();
        }
		
		// Ask server for details
        if(getShopDetailsTask!=null){
        	getShopDetailsTask.cancel(true);
        }
		// With a known location this becomes, for example,
		// "&user_latitude=48.85&user_longitude=2.35"; without one it stays empty and the request
		// goes out without coordinates.
		String extraArgs = "";
		Location location = MLocationManager.getInstance(this).getLocation();
		if(location != null)
			extraArgs+="&user_latitude="+location.getLatitude()+"&user_longitude="+location.getLongitude();
		else
			Log.d(TAG, "onCreateView - location is null");
		getShopDetailsTask = new GetShopDetailsTask(this, this, extraArgs);
		getShopDetailsTask.execute(nearestShopId);
    }
    
    /**
     * The sign button is left unwired here and gets its listener in onGetNearestShopFinished.
     */
    private void setButtonsListener(){
        ImageView saveButton = (ImageView)findViewById(R.id.deal_save_button);
        saveButton.setOnClickListener(this);
        if(DealBookmarksManager.getInstance(this).isDealBookmarked(deal.getId())){
        	saveButton.setImageDrawable(getResources().getDrawable(R.drawable.button_deal_saved));
        }
        
        ImageView hourButton = (ImageView)findViewById(R.id.deal_detail_hours_button);
        hourButton.setOnClickListener(this);
        
        ImageView conditionsButton = (ImageView)findViewById(R.id.deal_detail_conditions_button);
        conditionsButton.setOnClickListener(this);
        
        ImageView useButton = (ImageView)findViewById(R.id.deal_use_button);
        useButton.setOnClickListener(this);
        // An already used deal keeps its listener but is made unclickable and shows the used
        // image.
        if(deal.isUsed()){ // Deal has already been used, set button to inactive
        	useButton.setClickable(false);
        	useButton.setImageDrawable(getResources().getDrawable(R.drawable.deal_already_used));
        }
        
    }
    
 
	/**
	 * Without details the screen cannot be built, so it shows the error and closes.
	 */
	public void onGetDealDetailsFailed(String error) {
		Log.d(TAG, error);
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
		toast.show();
		finish();
	}
	
	/**
	 * Moves the map to the shop. When the sign has more than one shop, the address line shows the
	 * count instead of an address, for example 3 shops gives "3 adresses disponibles". Tapping it
	 * opens navigation for the deal.
	 */
	private void initMap(Shop shop){
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.deal_detail_map));
        if(mapFragment!=null)
        	GMapManager.getInstance().animateMap(mapFragment, new LatLng(shop.getLatitude(), shop.getLongitude()));
        
		MagicTextView address = (MagicTextView)findViewById(R.id.deal_detail_address);
		if(deal.getSign().getShops().size()>1){
			address.setText(deal.getSign().getShops().size() + " adresses disponibles");
		}
		else{
			address.setText(shop.getAddress());
			
		}
		
		address.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent navigationActivity = new Intent(DealDetailActivity.this, DealNavigationActivity.class);
				navigationActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				navigationActivity.putExtra("dealId", deal.getId());
				startActivity(navigationActivity);
			}
		});
	}
	
	/**
	 * Rebuilds the hours list from the shop's opening-hours JSON, one inflated row per day. Old
	 * rows are removed first, so calling it again does not duplicate days.
	 */
	private void initHoursLayout(Shop shop){
		LinearLayout openingHoursContent = (LinearLayout)findViewById(R.id.deal_detail_hours_content);
		JSONObject openingHours = shop.getOpeningHours();
		if(openingHours!=null){
			openingHoursContent.removeAllViews();
			/// Init opening hours
			try{		
				// Stops at the smaller of the JSON key count and the known day keys. For example,
				// 7 JSON entries and 7 keys give rows 0 to 6.
				for(int i = 0; i < openingHours.length() && i < Shop.OPENING_HOURS_KEYS.length; i++){
					String key = Shop.OPENING_HOURS_KEYS[i];
					LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
					View v = vi.inflate(R.layout.deal_detail_opening_hours, null);
					// The separator is hidden on the row whose index is openingHours.length()-1. Day names
					// and JSON keys are read at the same index, so both arrays must list days in
					// the same order.
					if(i == (openingHours.length()-1)){
						v.findViewById(R.id.hours_separator).setVisibility(View.GONE);
					}
					MagicTextView dayName = (MagicTextView)v.findViewById(R.id.hours_day_name);
					MagicTextView hoursText = (MagicTextView)v.findViewById(R.id.hours_content);
					
					dayName.setText(Shop.DAY_NAME[i]+ " ");
					
					// Joins every time slot of the day. For example, slots 09:00–12:00 and
					// 14:00–19:00 give "09:00 - 12:00, 14:00 - 19:00".
					String text = "";
					JSONArray hourArray = openingHours.getJSONArray(key);
					for(int j = 0; j < hourArray.length(); j++){
						JSONObject hours = hourArray.getJSONObject(j);
						if(j>0)
							text+=", ";
						text += hours.getString("start_hour");
						text += " - " + hours.getString("end_hour");
					}
					hoursText.setText(text);
					openingHoursContent.addView(v);
				}
			}
			catch(JSONException e){
				// A missing day key or malformed slot stops the loop; rows added before it stay on
				// screen.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reached through onGetShopDetailsSucceed. It stores the shop and then enables the sign
	 * button, the only path into goToShop.
	 */
	public void onGetNearestShopFinished(Shop shop){
		this.nearestShop = shop;
		// Inits shop address
		initMap(nearestShop);
		//init opening hours
		initHoursLayout(nearestShop);
		// Inits shop button
		ImageView signButton = (ImageView)findViewById(R.id.deal_detail_enseigne_button);
		signButton.setOnClickListener(this);
	}
	
	/**
	 * Marks the deal used and disables the use button before opening the success screen with the
	 * credit counts.
	 */
	public void onUseDealSucceed(int creditsEarned, int totalCredits){
		Log.d(TAG, "use deal " + deal.getId() + " succeed");
		Intent intent = new Intent(DealDetailActivity.this, UseDealSuccessActivity.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("dealId", deal.getId());
		intent.putExtra("creditsEarned", creditsEarned);
		intent.putExtra("totalCredits", totalCredits);
		// Change use button image
		ImageView useButton = (ImageView)findViewById(R.id.deal_use_button);
		useButton.setImageDrawable(getResources().getDrawable(R.drawable.deal_already_used));
		useButton.setClickable(false);
		deal.setUsed(true);
		startActivity(intent);
	}
	
	public void onUseDealFailed(String error){
		Log.d(TAG, "use deal " + deal.getId() + " failed: " + error);
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	
	/**
	 * Opens the same navigation screen as the address tap, for the current deal id.
	 */
	private void onMapClicked(){
		Intent navigationActivity = new Intent(DealDetailActivity.this, DealNavigationActivity.class);
		navigationActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		navigationActivity.putExtra("dealId", deal.getId());
		startActivity(navigationActivity);
		
	}
	
	public void onGetShopDetailsSucceed(Shop shop) {
		onGetNearestShopFinished(shop);
	}


	public void onGetShopDetailsFailed(String error) {
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Plain map taps follow the same path as marker taps.
	 */
	public void onMapClick(LatLng arg0) {
		onMapClicked();
	}

}
