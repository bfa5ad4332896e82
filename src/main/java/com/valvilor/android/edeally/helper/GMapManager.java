/*
 * Lazily created singleton that holds a fixed starting camera point and zoom and offers two
 * helpers for the map of a SupportMapFragment. getMap resets the map to a static, non-interactive
 * view at that point, and animateMap drops a marker and flies the camera to a target. Both do
 * nothing while the fragment's map is unavailable, and getMap then returns null.
 */
package com.valvilor.android.edeally.helper;

import com.valvilor.android.edeally.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GMapManager
{
	private static GMapManager instance = null;
	
	private LatLng initPoint = null;
	private float initZoom;
	
	private GMapManager()
	{
		initPoint = new LatLng(48.24, -4.31);
		initZoom = 10;
	}

	public static GMapManager getInstance()
	{
		if(instance == null)
			instance = new GMapManager();
		
		return instance;
	}
	
	public GoogleMap getMap(SupportMapFragment mapFragment)
	{
		// Default location, user interaction disabled
		GoogleMap map = mapFragment.getMap();
		
		if(map != null)
		{
			// Clearing removes markers left by earlier animateMap calls.
			map.clear();
			
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setZoomGesturesEnabled(false);
			map.getUiSettings().setScrollGesturesEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(false);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(initPoint, initZoom));
		}
		return(map);
	}
	
	public void animateMap(SupportMapFragment mapFragment, LatLng positionTo)
	{
		GoogleMap map = mapFragment.getMap();
		
		if(map != null)
		{
			// The map is not cleared here, so repeated calls add more markers unless getMap is
			// called in between.
			map.addMarker(new MarkerOptions()
				.position(positionTo)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
			
			// Zooms closer than the initial 10, to 13, and tilts the camera 60 degrees.
			CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(positionTo)
				.zoom(13)
				.tilt(60)
				.build();
			
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
}
