/*
 * Shows one shop's detail page, reached either with a shop id or with a sign id whose first shop
 * is used. onCreate starts a server request for the shop details (or first for the sign details,
 * whose success callback then requests the first shop) and adds a deals list fragment for the same
 * shop, while a non-cancelable progress dialog blocks the screen. The details callback stores the
 * returned shop, renders the map, distance, buttons, texts, image, category and opening hours, and
 * then dismisses the dialog. The failure callbacks show a toast and finish. The bookmark, hours
 * and call buttons share onClick, and onDestroy cancels every task still held.
 */
package com.valvilor.android.edeally;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvilor.android.edeally.image.ImageManager;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopBookmarksManager;
import com.valvilor.android.edeally.model.ShopCategory;
import com.valvilor.android.edeally.model.ShopDAO;
import com.valvilor.android.edeally.model.Sign;
import com.valvilor.android.edeally.servercom.AddShopToBookmarksTask;
import com.valvilor.android.edeally.servercom.DeleteShopFromBookmarksTask;
import com.valvilor.android.edeally.servercom.GetShopDetailsTask;
import com.valvilor.android.edeally.servercom.GetSignDetailsTask;
import com.valvilor.android.edeally.servercom.HandleAddShopToBookmarks;
import com.valvilor.android.edeally.servercom.HandleDeleteShopFromBookmarks;
import com.valvilor.android.edeally.servercom.HandleGetShopDetails;
import com.valvilor.android.edeally.servercom.HandleGetSignDetails;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop Detail Activity
 */
public class ShopDetailActivity extends FragmentActivity implements HandleAddShopToBookmarks, HandleDeleteShopFromBookmarks,
HandleGetShopDetails, HandleGetSignDetails, View.OnClickListener {

	public static String TAG = "SHOP_DETAIL_ACTIVITY";

	/**
	 * Starts as the local database copy when opened with a shop id and is replaced by the server
	 * copy in onGetShopDetailsSucceed; onClick reads it, and the buttons only get their listener
	 * after it has been set.
	 */
	private Shop shop;
	private ShopCurrentDealListFragment currentDealsFragment;
	
	/**
	 * Each task field keeps the latest request of its kind so it can be cancelled before a new one
	 * starts and again in onDestroy.
	 */
	private AddShopToBookmarksTask addToBookmarksTask = null;
	private DeleteShopFromBookmarksTask deleteFromBookmarksTask = null;
	private GetShopDetailsTask getShopDetailsTask = null;
	private GetSignDetailsTask getSignDetailsTask = null;
	
	/**
	 * Created only on the shop or sign path of onCreate, and dismissed by displayShopInformations
	 * or by either failure callback.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// is installed after it; the window API requires this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.textual_titlebar);

		// Both extras default to -1 when absent. A shop id wins over a sign id, and with neither
		// the activity finishes at once.
		long shopId = getIntent().getLongExtra("shopId", -1);
		long signId = getIntent().getLongExtra("signId", -1);
		if (shopId != -1) {
			// get Shop from local DB
			shop = ShopDAO.getInstance(this).getShop(shopId);
			// get Shop details..
			progressDialog = new ProgressDialog(this);
			// Non-cancelable so the user cannot reach the buttons before the shop is loaded.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.load_informations_wait));
			progressDialog.show();
			if (getShopDetailsTask != null) {
				getShopDetailsTask.cancel(true);
			}

			// get user location
			String parameters = "";
			// When no location is known the parameter string stays empty and the request carries
			// no user coordinates. With a location it becomes, for example,
			// "&user_latitude=48.85&user_longitude=2.35".
			Location location = MLocationManager.getInstance(this).getLocation();
			if (location != null) {
				parameters += "&user_latitude=" + location.getLatitude() + "&user_longitude=" + location.getLongitude();
			} else {
				Log.d(TAG, "onCreateView - location is null");
			}
			
			getShopDetailsTask = new GetShopDetailsTask(this, this, parameters);
			getShopDetailsTask.execute(shopId);
			// get Deals
			currentDealsFragment = new ShopCurrentDealListFragment();
			currentDealsFragment.setShopId(shopId);
			// The deals fragment gets the shop id before it is committed, and replace drops any
			// fragment already in the container.
			getSupportFragmentManager().beginTransaction().replace(R.id.shop_current_deals_container, currentDealsFragment).commit();
		} else {
			if (signId != -1) {
				// get Sign details
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getResources().getString(R.string.load_informations_wait));
				progressDialog.show();
				if (getSignDetailsTask != null) {
					getSignDetailsTask.cancel(true);
				}

				getSignDetailsTask = new GetSignDetailsTask(this, this);
				getSignDetailsTask.execute(signId);
			} else {
				// There is nothing to show without a shop or sign id.
				finish();
			}
		}
	}

	/**
	 * Called only from onGetShopDetailsSucceed with the server shop; the parameter is final so the
	 * map listeners below can read it after this method returns.
	 */
	private void displayShopInformations(final Shop shop) {
		// MAP
		MagicTextView titleText = (MagicTextView)findViewById(R.id.myTitle);
		titleText.setText(shop.getSign().getName());

		// The map fragment is declared in the layout. If it or its map is unavailable, the map
		// part is skipped and the rest of the page still renders.
		SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.shop_detail_map));
		if (mapFragment != null) {
			GoogleMap mMap = mapFragment.getMap();
			if (mMap != null) {
				// Clearing first avoids stacking a second marker if the page is rendered again.
				mMap.clear();
				// Add one marker to the map at the shop coordinates
				MarkerOptions options = new MarkerOptions();
				// Set the position of the marker
				options.position(new LatLng(shop.getLatitude() , shop.getLongitude()));
				options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
				mMap.addMarker(options);
				// Animate the camera to the shop position
				CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(shop.getLatitude(), shop.getLongitude()))      // Sets the center of the map to the shop
				.zoom(13)                   // Sets the zoom
				.tilt(60)                   // Sets the tilt of the camera to 60 degrees
				.build();                   // Creates a CameraPosition from the builder
				mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				// A tap on the map or the marker opens a navigation intent to the shop, e.g.
				// "google.navigation:q=48.85,2.35".
				mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				    @Override
				    public void onMapClick(LatLng position) {
				      // Call Navigation App with shop Coord
				    	String uri = "google.navigation:q=" + shop.getLatitude() + "," + shop.getLongitude();
				    	startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));				      
				    }
				});
				//then we add an Marker click action for the marker
				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Call Navigation App with shop Coord
						String uri = "google.navigation:q=" + shop.getLatitude() + "," + shop.getLongitude();
				    	startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));				      
					
				      // Returning true consumes the marker click, so the map's default marker
				      // handling does not run in addition to the navigation intent.
				      return true;
				    }
				});
				
				// user can't interact with map
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.getUiSettings().setZoomGesturesEnabled(false);
				mMap.getUiSettings().setScrollGesturesEnabled(false);
				mMap.getUiSettings().setCompassEnabled(false);
				mMap.getUiSettings().setAllGesturesEnabled(false);
			}
		}
		// DISTANCE
		long distance = shop.getDistance();
		// A distance of -1 means no distance is known and hides the row. Values under 1000 show as
		// meters, so 750 gives "750m". Larger values use integer division, so 2500 gives "2km".
		if (distance != -1) {
			LinearLayout distanceContainer = (LinearLayout)findViewById(R.id.shop_detail_distance_container);
			MagicTextView distanceText = (MagicTextView)findViewById(R.id.shop_detail_distance);
			String distanceTextValue;
			if (distance < 1000) {
				distanceTextValue = distance + "m";
			} else {
				distanceTextValue = distance / 1000 + "km";
			}
			distanceText.setText(distanceTextValue);
			distanceContainer.setVisibility(View.VISIBLE);
		} else {
			LinearLayout distanceContainer = (LinearLayout)findViewById(R.id.shop_detail_distance_container);
			distanceContainer.setVisibility(View.GONE);
		}

		// BOOKMARK

		ImageView saveButton = (ImageView)findViewById(R.id.shop_detail_bookmark_button);
		// The saved icon is set only when the shop is bookmarked; otherwise the layout's own image
		// stays.
		if (ShopBookmarksManager.getInstance(this).isShopBookmarked(shop.getId())) {
			saveButton.setImageResource(R.drawable.button_bookmarked);
		}
		// The activity is the one click listener for all three buttons, and onClick tells them
		// apart by identity.
		saveButton.setOnClickListener(this);

		// HOURS
		ImageView hourButton = (ImageView)findViewById(R.id.shop_detail_hours_button);
		hourButton.setOnClickListener(this);

		// CALL
		ImageView callButton = (ImageView)findViewById(R.id.shop_detail_call_button);
		callButton.setOnClickListener(this);

		TextView descriptionView = (TextView)findViewById(R.id.shop_description);
		descriptionView.setText(shop.getDescription());

		MagicTextView addressView = (MagicTextView)findViewById(R.id.shop_detail_address);
		addressView.setText(shop.getAddress() + " " + shop.getPostalCode() + " " + shop.getTown());

		// Shop detail image
		ImageView imageView = (ImageView)findViewById(R.id.shop_image);
		ImageManager.getInstance().loadSignImage(imageView, shop.getImageUrl());

		MagicTextView activityView = (MagicTextView)findViewById(R.id.shop_detail_category_text);
		ImageView categoryImageView = (ImageView)findViewById(R.id.shop_detail_category_picto);
		LinearLayout categoryContainer = (LinearLayout)findViewById(R.id.shop_detail_category_container);
		ShopCategory shopCategory = shop.getCategory();
		// A shop without a category hides the whole category row.
		if (shopCategory != null) {
			activityView.setText(shopCategory.getName());
			categoryContainer.setVisibility(View.VISIBLE);
			categoryImageView.setImageResource(shopCategory.getPictoResource());
		} else {
			categoryContainer.setVisibility(View.GONE);
		}

		//hours
		LinearLayout openingHoursContent = (LinearLayout)findViewById(R.id.hours_content);
		JSONObject openingHours = shop.getOpeningHours();
		// With no opening hours the container keeps its layout content. Otherwise it is emptied
		// first so rows are not duplicated when the page is rendered again.
		if (openingHours != null) {
			openingHoursContent.removeAllViews();
			int i = 0;
			try {
				// Adds one row per day and stops at whichever count is smaller: the JSON object's
				// key count or OPENING_HOURS_KEYS. Day i uses key OPENING_HOURS_KEYS[i] and label
				// DAY_NAME[i].
				for (i = 0; i < openingHours.length() && i < Shop.OPENING_HOURS_KEYS.length; i++) {
					String key = Shop.OPENING_HOURS_KEYS[i];
					LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.deal_detail_opening_hours, null);
					// The separator is hidden on the row whose index is the JSON key count minus
					// one.
					if (i == openingHours.length() - 1) {
						v.findViewById(R.id.hours_separator).setVisibility(View.GONE);
					}

					// set day
					MagicTextView dayName = (MagicTextView)v.findViewById(R.id.hours_day_name);
					// set hours
					MagicTextView hoursText = (MagicTextView)v.findViewById(R.id.hours_content);
					
					dayName.setText(Shop.DAY_NAME[i] + " ");
					String text = "";
					JSONArray dayHours = openingHours.getJSONArray(key);
					// Each day's intervals are joined as "start - end" and separated by commas, so
					// two intervals give "09:00 - 12:00, 14:00 - 19:00". An empty array yields an
					// empty string.
					for (int j = 0; j < dayHours.length(); j++) {
						JSONObject hours = dayHours.getJSONObject(j);
						if (j > 0) {
							text += ", ";
						}
						text += hours.getString("start_hour");
						text += " - " + hours.getString("end_hour");
					}
					hoursText.setText(text);

					openingHoursContent.addView(v);
				}
			} catch (JSONException e) {
				// A missing key or a malformed entry ends the loop at that point. Rows already
				// added stay, and the dialog is still dismissed below.
				e.printStackTrace();
			}
		}

		progressDialog.dismiss();
	}

	/**
	 * Re-enables the bookmark button that onClick disabled and shows the server's error; the icon
	 * is left unchanged.
	 */
	public void onAddShopToBookmarksFailed(String error) {
		Log.d(TAG, "add shop to bookmarks response: " + error);
		((ImageView)findViewById(R.id.shop_detail_bookmark_button)).setEnabled(true);
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches to the saved icon only after the server confirms, then re-enables the button.
	 */
	public void onAddShopToBookmarksSucceed() {
		Log.d(TAG, "add shop to bookmarks success");
		
		ImageView saveButton = (ImageView)findViewById(R.id.shop_detail_bookmark_button);
		saveButton.setImageResource(R.drawable.button_bookmarked);
		saveButton.setEnabled(true);
		Toast.makeText(this, "Tu seras averti des nouveaux bons plans de ce commerce", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fades the hours overlay out and marks it GONE only when the animation ends, so it stays
	 * visible during the fade.
	 */
	public void hideHours() {
		final View hourScrollContainer = findViewById(R.id.hour_scroll_container);
		Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationEnd(Animation animation) {
				hourScrollContainer.setVisibility(View.GONE);
			}
		});
		hourScrollContainer.startAnimation(fadeOutAnim);
	}

	/**
	 * While the hours overlay is visible, Back hides it and skips super, so the activity is not
	 * closed. Otherwise Back behaves as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View hourContainer = findViewById(R.id.hour_scroll_container);
			if (hourContainer.getVisibility() == View.VISIBLE) {
				hideHours();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * The buttons are looked up again on each click and compared with the clicked view to pick the
	 * action.
	 */
	public void onClick(View v) {
		ImageView saveButton = (ImageView)findViewById(R.id.shop_detail_bookmark_button);
		ImageView hourButton = (ImageView)findViewById(R.id.shop_detail_hours_button);
		ImageView callButton = (ImageView)findViewById(R.id.shop_detail_call_button);
		if (v.equals(saveButton)) {
			Log.d(TAG , "Save shop " + shop.getId());
			// The button stays disabled until a bookmark callback re-enables it, which blocks
			// double taps while a request is pending.
			saveButton.setEnabled(false);
			// Whether to add or delete is decided from the local bookmark state at click time.
			if (!ShopBookmarksManager.getInstance(this).isShopBookmarked(shop.getId())) {
				if (addToBookmarksTask != null) {
					addToBookmarksTask.cancel(true);
				}
				addToBookmarksTask = new AddShopToBookmarksTask(this, this, shop.getId());
				addToBookmarksTask.execute();
			} else {
				if (deleteFromBookmarksTask != null) {
					deleteFromBookmarksTask.cancel(true);
				}
				deleteFromBookmarksTask = new DeleteShopFromBookmarksTask(this, this, shop.getId());
				deleteFromBookmarksTask.execute();
			}
		} else if (v.equals(hourButton)) {
			// Fading in makes the overlay visible at the start of the animation. Only after the
			// fade ends does a tap on the hours container hide it, and that handler removes
			// itself, so one tap closes the overlay once.
			final View hourContainer = findViewById(R.id.hour_container);
			final View hourScrollContainer = findViewById(R.id.hour_scroll_container);
			Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			// when fade in end, set onclick listener to the hours container
			fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { 
					hourScrollContainer.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) { }

				public void onAnimationEnd(Animation animation) {
					hourContainer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							hourContainer.setOnClickListener(null);
							hideHours();
						}
					});
				}
			});
			hourScrollContainer.startAnimation(fadeInAnim);
		} else if (v.equals(callButton)) {
			// Without a phone number a toast replaces the call. Otherwise ACTION_CALL dials the
			// number directly through a tel: URI.
			if (shop.getPhone() != null && !shop.getPhone().isEmpty()) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + shop.getPhone()));
				startActivity(callIntent);
			} else {
				Toast.makeText(this, "Cette enseigne n'a pas renseigné de numéro de téléphone.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Requests cancellation of whichever of the four tasks are still referenced.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (addToBookmarksTask != null) {
			addToBookmarksTask.cancel(true);
		}
		if (deleteFromBookmarksTask != null) {
			deleteFromBookmarksTask.cancel(true);
		}
		if (getShopDetailsTask != null) {
			getShopDetailsTask.cancel(true);
		}
		if (getSignDetailsTask != null) {
			getSignDetailsTask.cancel(true);
		}
	}

	/**
	 * Both entry paths end here, and the server shop replaces any local copy before rendering.
	 */
	public void onGetShopDetailsSucceed(Shop shop) {
		this.shop = shop;
		displayShopInformations(shop);
	}

	/**
	 * Closes the page after dismissing the dialog, since nothing was rendered.
	 */
	public void onGetShopDetailsFailed(String error) {
		// shop is still null when the page was opened from a sign
		Log.d(TAG, "get shop #" + (shop != null ? String.valueOf(shop.getId()) : "?") + " details failed: " + error);
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		progressDialog.dismiss();
		finish();
	}
	
	/**
	 * Restores the unsaved icon and re-enables the button after the server confirms the deletion.
	 */
	public void onDeleteShopFromBookmarksSucceed() {
		ImageView saveButton = (ImageView)findViewById(R.id.shop_detail_bookmark_button);
		saveButton.setImageResource(R.drawable.button_bookmark);
		saveButton.setEnabled(true);
		Toast.makeText(this, "Tu ne seras plus averti des nouveaux bons plans de ce commerce", Toast.LENGTH_SHORT).show();
	}

	public void onDeleteShopFromBookmarksFailed(String error) {
		Log.d(TAG, "delete shop from bookmarks response: " + error);
		((ImageView)findViewById(R.id.shop_detail_bookmark_button)).setEnabled(true);
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Repeats the shop path of onCreate for the sign's first shop. The progress dialog shown in
	 * onCreate stays up until that shop's details arrive or fail.
	 */
	public void onGetSignDetailsSucceed(Sign sign) {
		if (sign.getShops().size() > 0) {
			// get first shop from sign
			if (getShopDetailsTask != null) {
				getShopDetailsTask.cancel(true);
			}
			
			// get user location
			String parameters = "";
			// Uses the same location parameters as onCreate, built at the moment the sign arrives.
			Location location = MLocationManager.getInstance(this).getLocation();
			if (location != null) {
				parameters += "&user_latitude=" + location.getLatitude() + "&user_longitude=" + location.getLongitude();
			} else {
				Log.d(TAG, "onCreateView - location is null");
			}

			getShopDetailsTask = new GetShopDetailsTask(this, this, parameters);
			getShopDetailsTask.execute(sign.getShops().get(0).getId());
			// get Deals
			currentDealsFragment = new ShopCurrentDealListFragment();
			currentDealsFragment.setShopId(sign.getShops().get(0).getId());
			getSupportFragmentManager().beginTransaction().replace(R.id.shop_current_deals_container, currentDealsFragment).commit();
		} else {
			// A sign without shops is treated as a failed lookup, which dismisses the dialog and
			// closes the page.
			onGetSignDetailsFailed("Cette enseigne n'est associée à aucun commerce.");
		}
	}

	public void onGetSignDetailsFailed(String error) {
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		progressDialog.dismiss();
		finish();
	}
}
