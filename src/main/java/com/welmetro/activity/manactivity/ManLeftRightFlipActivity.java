package com.welmetro.activity.manactivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * A one-screen tutorial: shows the layout given in extra "layout" until it is touched.
 */
public class ManLeftRightFlipActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra("layout", 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		return true;
	}
}
