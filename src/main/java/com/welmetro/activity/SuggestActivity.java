package com.welmetro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmetro.R;
import com.welmetro.text.Poster;
import com.welmetro.utils.Misc;

/**
 * Feedback: a text and an optional contact, sent to the server.
 */
public class SuggestActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		final EditText text = (EditText) findViewById(R.id.suggest_text);
		final EditText contact = (EditText) findViewById(R.id.suggest_contact);
		final View send = findViewById(R.id.suggest_send);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String errMsg = (String) msg.obj;
				if (errMsg == null) {
					Toast.makeText(SuggestActivity.this, R.string.msg_send_suggest_ok, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					send.setEnabled(true);
					Toast.makeText(SuggestActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String body = text.getText().toString().trim();
				final String who = contact.getText().toString().trim();
				if (Misc.isNullString(body)) {
					Toast.makeText(SuggestActivity.this, R.string.msg_empty_text, Toast.LENGTH_SHORT).show();
					return;
				}
				send.setEnabled(false);
				new Thread("xqb-post-suggest") {
					@Override
					public void run() {
						handler.sendMessage(handler.obtainMessage(1, Poster.putSuggestInThread(body, who)));
					}
				}.start();
			}
		});
	}
}
