/*
 * Stand-in for the Google Maps UiSettings: the gesture and control switches, kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControls = true, zoomGestures = true, scrollGestures = true, compass = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
		scrollGestures = enabled;
	}
}
