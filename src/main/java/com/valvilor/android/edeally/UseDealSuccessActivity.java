/*
 * Shows the credits earned by using a deal and the user's new total, both read from the intent
 * extras "creditsEarned" and "totalCredits" (0 when missing), and closes when the finish button is
 * tapped.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvilor.android.edeally.model.Deal;

public class UseDealSuccessActivity extends Activity implements OnClickListener {

	private Deal deal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_use_deal_success);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		int creditsEarned = getIntent().getIntExtra("creditsEarned", 0);
		TextView creditsEarnedView = (TextView)findViewById(R.id.credits_earned);
		// getQuantityString picks the plural form from the count and also formats the count into
		// the text, so 1 and 5 get different wording.
		creditsEarnedView.setText(getResources().getQuantityString(R.plurals.numberOfCreditsLong, creditsEarned, creditsEarned));
		
		int totalCredits = getIntent().getIntExtra("totalCredits", 0);
		TextView totalCreditsView = (TextView)findViewById(R.id.total_credits);
		totalCreditsView.setText(getResources().getQuantityString(R.plurals.numberOfCreditsLong, totalCredits, totalCredits));
		
		ImageView finishButton = (ImageView)findViewById(R.id.finish_button);
		finishButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ImageView finishButton = (ImageView)findViewById(R.id.finish_button);
		// Only the finish button ends the activity. Clicks from any other view this listener is
		// attached to are ignored.
		if(v.equals(finishButton)){
			this.finish();
		}
	}

}
