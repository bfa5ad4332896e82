/*
 * Reuses the ZXing barcode capture screen, restyling its status text with a bundled font and
 * suppressing the options menu.
 */
package com.valvilor.android.edeally;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

public class ScanActivity extends CaptureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, which sets the capture layout that holds status_view.
        TextView statusView = (TextView)findViewById(R.id.status_view);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/lubalin.otf");
        statusView.setTypeface(tf);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // remove menu
        return false;
    }

}
