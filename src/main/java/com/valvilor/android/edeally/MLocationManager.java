/*
 * Single shared wrapper around the system LocationManager. Both activate and getLocation prefer
 * the GPS provider when it is enabled and fall back to the network provider otherwise. The
 * instance is built from the first context passed to getInstance.
 */
package com.valvilor.android.edeally;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

public class MLocationManager {
	public static final String TAG = "M_LOCATION_MANAGER";
	// The minimum distance to change Updates in meters
	public static final int MIN_DISTANCE = 50;

	// The minimum time between updates in milliseconds
	public static final int MIN_TIME_BW_UPDATES = 60000;

	/**
	 * Created once; the context given on later getInstance calls is ignored.
	 */
	private static MLocationManager instance = null;
	private LocationManager mLocationManager = null;

	private MLocationManager(Context mContext) {
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public static MLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new MLocationManager(context);
		}
		return instance;
	}

	public boolean isGPSEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Registers the listener with one provider only, GPS if enabled and otherwise network, with at
	 * least 60000 ms and 50 m between updates. It returns false and registers nothing when both
	 * providers are off.
	 */
	public boolean activate(LocationListener locationListener) {
		boolean canGetLocation = false;
		if (isGPSEnabled() || isNetworkEnabled()) {
			// First get location from GPS Provider
			if (isGPSEnabled()) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE, locationListener);
			} else if (isNetworkEnabled())
			// Then from Network Provider
			{
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
						MIN_DISTANCE, locationListener);
			}
			canGetLocation = true;
			Log.d(TAG, "activate success");
		} else {
			Log.d(TAG, "activate failed");
		}
		return canGetLocation;
	}

	/**
	 * Removes the listener from whichever provider activate registered it with.
	 */
	public void deactivate(LocationListener locationListener) {
		mLocationManager.removeUpdates(locationListener);
	}

	/**
	 * Uses the same provider choice as activate; the result is null when both providers are off or
	 * the chosen provider has no fix yet.
	 */
	public Location getLocation() {
		Location location = null;
		if (isGPSEnabled()) {
			location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (isNetworkEnabled()) {
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
