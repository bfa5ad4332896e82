/*
 * Stand-in for the Google Maps SupportMapFragment of the releases with a synchronous getMap():
 * a fragment whose view is a plain panel; getMap() gives its one GoogleMap, and a tap on the panel
 * goes to the map's listeners.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		// Never null, even before the view exists; the real one gives null until the map is ready.
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView panel = new TextView(inflater.getContext());
		panel.setText("Carte");
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(Color.rgb(200, 230, 201));
		panel.setTextColor(Color.rgb(27, 94, 32));
		panel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.tap();
			}
		});
		return panel;
	}
}
