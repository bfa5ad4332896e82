package com.valvilor.android.edeally;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows a fixed layout and its options menu.
 */
public class HomeSupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_support);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_home_support, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

}
