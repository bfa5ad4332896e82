/*
 * Stand-in for the Google Maps GoogleMap (no map is drawn on this host): keeps its markers, its
 * camera and its listeners, and hands taps from SupportMapFragment's view to the listeners.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0);
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		// The options are dropped, so this marker has no position, while a real one keeps the
		// position it was given.
		Marker marker = new Marker();
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once, with no animation in between.
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/**
	 * A tap on the map: on the first marker when there is one and a marker listener takes it,
	 * else on the camera's target.
	 */
	void tap() {
		if (!markers.isEmpty() && onMarkerClickListener != null
				&& onMarkerClickListener.onMarkerClick(markers.get(0)))
			return;
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(cameraPosition.target);
	}
}
