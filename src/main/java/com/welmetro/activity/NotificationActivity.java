package com.welmetro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmetro.R;

/**
 * Shows a notice (extra "msgbody") with a button labelled "btn_text" that opens "href". Type 9012
 * in "nottype" is the update notice, the only one sent.
 */
public class NotificationActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		final Intent intent = getIntent();
		((TextView) findViewById(R.id.notification_text)).setText(intent.getStringExtra("msgbody"));
		Button button = (Button) findViewById(R.id.notification_button);
		button.setText(intent.getStringExtra("btn_text"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("href"))));
				finish();
			}
		});
	}
}
