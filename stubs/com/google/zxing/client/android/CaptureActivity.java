/*
 * Stand-in for the barcode scanner app's CaptureActivity (not served as a library, and its camera is
 * a device this host lacks): shows the capture screen, and handleDecode, the call the camera's
 * decoder makes with a zxing core Result, returns the decoded text as SCAN_RESULT to a caller that
 * started it for a result.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.Result;

public class CaptureActivity extends Activity {

	private IntentSource source = IntentSource.NONE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		if (getCallingActivity() != null && getIntent().hasExtra("SCAN_MODE"))
			source = IntentSource.NATIVE_APP_INTENT;
	}

	public void handleDecode(Result rawResult) {
		if (source == IntentSource.NATIVE_APP_INTENT) {
			Intent intent = new Intent(getIntent().getAction());
			intent.putExtra("SCAN_RESULT", rawResult.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			((TextView) findViewById(R.id.status_view)).setText(rawResult.getText());
		}
	}
}
