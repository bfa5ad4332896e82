/*
 * Searches shops by name. Each change to the search text cancels the running GetShopsTask and
 * starts a new one with the URL-encoded name and, when known, the device location. The progress
 * bar replaces the list until onGetShopsSucceed or onGetShopsFailed shows the list again. Touching
 * the list outside the focused search box drops focus and hides the keyboard, and tapping a row
 * opens ShopDetailActivity for that shop.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.servercom.AddShopToBookmarksTask;
import com.valvilor.android.edeally.servercom.GetShopsTask;
import com.valvilor.android.edeally.servercom.HandleGetShops;

import java.util.ArrayList;
import java.util.List;

public class ShopSearchActivity extends Activity implements OnItemClickListener, HandleGetShops {
	
	private static final String TAG = "ShopSearchActivity";
	
	public int categoryId;
	
	private ListView shopList;
	private ShopListAdapter searchAdapter;
	private ProgressBar progress;
	
	private GetShopsTask getShopsTask = null;
	private AddShopToBookmarksTask addToBookmarksTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title bar layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		shopList = (ListView)findViewById(R.id.shops_list_search);
		progress = (ProgressBar)findViewById(R.id.shop_search_progress);
		
		
		EditText inputSearch = (EditText) findViewById(R.id.input_search);
		inputSearch.setBackgroundColor(Color.WHITE);
		
		/**
		 * Enabling Search Filter
		 * */
		inputSearch.addTextChangedListener(new TextWatcher() {

			// Every edit, deletions included, starts a request. updateShopListWithShopName cancels
			// the previous one, so only the latest text stays in flight.
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// When user changed the Text
				updateShopListWithShopName(cs.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		shopList.setOnTouchListener(new OnTouchListener() {

		    public boolean onTouch(View v, MotionEvent event) {

		        // Only ACTION_DOWN is checked. Raw coordinates are screen-based, which matches the
		        // rectangle from getGlobalVisibleRect.
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	EditText inputSearch = (EditText) findViewById(R.id.input_search);

		            if(inputSearch.isFocused()) {
		                Rect outRect = new Rect();
		                inputSearch.getGlobalVisibleRect(outRect);

		                if(!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
		                    inputSearch.clearFocus();
		                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		                }
		            }
		        }
		        // Returning false leaves the event to the list, so scrolling and row clicks still
		        // work.
		        return false;
		    }
		});
		
		shopList.setOnItemClickListener(this);
		searchAdapter = new ShopListAdapter(this, new ArrayList<Shop>());
		shopList.setAdapter(searchAdapter);
		// An empty name fills the list on open. onResume runs right after and replaces this
		// request with one for the current text.
		updateShopListWithShopName("");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		EditText inputSearch = (EditText) findViewById(R.id.input_search);
		// Resuming refreshes the results for whatever text is in the box, so changes made in the
		// detail screen show up on return.
		updateShopListWithShopName(inputSearch.getText().toString());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.addToBookmarksTask != null){
			this.addToBookmarksTask.cancel(true);
		}
		if(this.getShopsTask != null){
			this.getShopsTask.cancel(true);
		}
	}
	
	public void updateShopListWithShopName(String shopName){
		progress.setVisibility(View.VISIBLE);
		shopList.setVisibility(View.GONE);
		if(getShopsTask != null){
			getShopsTask.cancel(true);
		}

    	//get location
    	MLocationManager locationManager = MLocationManager.getInstance(this);
    	Location location = locationManager.getLocation();
    	
    	// Uri.encode escapes the name so that it cannot break the query. For example, "Le Café &
    	// Co" becomes "Le%20Caf%C3%A9%20%26%20Co".
    	String parameters = "name_sign="+Uri.encode(shopName);
		if(location != null){
			parameters += "&user_latitude=" + location.getLatitude() + "&user_longitude=" + location.getLongitude();
		}
		else{
			Log.d(TAG, "onCreateView - location is null");
		}

		getShopsTask = new GetShopsTask(this, this, parameters);
		getShopsTask.execute();
	}
	
	@Override
	public void onGetShopsSucceed(List<Shop> shops) {
		// The new response replaces all rows, and the progress bar gives way to the list.
		searchAdapter.setShops(shops);
		searchAdapter.notifyDataSetChanged();
		progress.setVisibility(View.GONE);
		shopList.setVisibility(View.VISIBLE);
	}
	@Override
	public void onGetShopsFailed(String message) {
		Log.d(TAG, "get shops failed");
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		// On failure, the list comes back with its previous rows after the toast.
		progress.setVisibility(View.GONE);
		shopList.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// The AdapterView hands back searchAdapter's item for that row, which is cast to Shop to
		// read its id.
		Shop shop = (Shop)adapter.getItemAtPosition(position);
		Intent intent = new Intent(this, ShopDetailActivity.class);
		intent.putExtra("shopId", shop.getId());
		startActivity(intent);
	}

}
