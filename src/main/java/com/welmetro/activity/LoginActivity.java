package com.welmetro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welmetro.R;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;

import org.json.JSONObject;

/**
 * Logs in with QQ (through the QQ SDK) or Weibo (its OAuth2 page in a WebView), then confirms the
 * login with the app's server. Extras: "prompt" (string id, 0 for none), "inPending" (started after
 * success), "bindextra" ("qq" or "wb": go straight to that provider).
 */
public class LoginActivity extends ActionBarActivity {
	private LoginHandler mHandler;
	private TextView mPrompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mHandler = new LoginHandler();
		mPrompt = (TextView) findViewById(R.id.login_prompt);
		int prompt = getIntent().getIntExtra("prompt", 0);
		if (prompt != 0) {
			mPrompt.setText(prompt);
		}

		findViewById(R.id.login_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginQQ();
			}
		});
		findViewById(R.id.login_wb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginWB();
			}
		});

		String bind = getIntent().getStringExtra("bindextra");
		if ("qq".equals(bind)) {
			loginQQ();
		} else if ("wb".equals(bind)) {
			loginWB();
		}
	}

	private void loginQQ() {
		Tencent tencent = Tencent.createInstance(getString(R.string.qq_api_id), getApplicationContext());
		tencent.login(this, "all", new IUiListener() {
			@Override
			public void onComplete(JSONObject response) {
				try {
					Login.getInstance().setLoginTokens(response.getString("access_token"), "qq",
							response.getString("openid"), response.getString("expires_in"));
					confirmLogin();
				} catch (Exception e) {
					mPrompt.setText(R.string.msg_unknown_error);
				}
			}

			@Override
			public void onError(UiError e) {
				mPrompt.setText(e.errorMessage);
			}

			@Override
			public void onCancel() {
				mPrompt.setText(R.string.msg_login_cancel);
			}
		});
	}

	private void loginWB() {
		final String redirect = getString(R.string.wb_redirect_url);
		WebView webView = (WebView) findViewById(R.id.login_webview);
		webView.setVisibility(View.VISIBLE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(redirect)) {
					return false;
				}
				// The token comes back in the redirect address's fragment.
				Uri answer = Uri.parse("?" + Uri.parse(url).getEncodedFragment());
				String token = answer.getQueryParameter("access_token");
				if (Misc.isNullString(token)) {
					mPrompt.setText(R.string.msg_login_cancel);
				} else {
					Login.getInstance().setLoginTokens(token, "wb", answer.getQueryParameter("uid"),
							answer.getQueryParameter("expires_in"));
					confirmLogin();
				}
				view.setVisibility(View.GONE);
				return true;
			}
		});
		webView.loadUrl(String.format(getString(R.string.wb_authorize_url), getString(R.string.wb_api_id),
				Uri.encode(redirect)));
	}

	private void confirmLogin() {
		mPrompt.setText(R.string.msg_connect_to_server);
		Login.getInstance().checkLoginStatus(true, mHandler);
	}

	private class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Login.ID_FETCH_USERINFO_OK:
				Toast.makeText(LoginActivity.this, R.string.msg_login_ok, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				Intent pending = getIntent().getParcelableExtra("inPending");
				if (pending != null) {
					startActivity(pending);
				}
				finish();
				break;
			case Login.ID_FETCH_USERINFO_OCCUPY:
				// The check started at launch is still running: ask again shortly.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						confirmLogin();
					}
				}, 1000);
				break;
			default:
				String err = Misc.getLastError();
				if (err == null) {
					mPrompt.setText(R.string.msg_login_fail);
				} else {
					mPrompt.setText(err);
				}
				break;
			}
		}
	}
}
