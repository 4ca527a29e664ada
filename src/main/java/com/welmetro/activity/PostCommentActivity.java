package com.welmetro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmetro.R;
import com.welmetro.model.Article;
import com.welmetro.text.Poster;
import com.welmetro.utils.Misc;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Writes a comment on the article in extra "article". Opened from the failure notification (src
 * "notify"), it fills in the text saved as cmt2pub-<article id>.
 */
public class PostCommentActivity extends ActionBarActivity {
	private Article mArticle;
	private EditText mText;
	private View mSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_comment);
		mArticle = (Article) getIntent().getSerializableExtra("article");
		mText = (EditText) findViewById(R.id.post_comment_text);
		mSend = findViewById(R.id.post_comment_send);
		setTitle(String.format("评论糗事 #%d", mArticle.id));

		if ("notify".equals(getIntent().getStringExtra("src"))) {
			try {
				ObjectInputStream ois = new ObjectInputStream(
						openFileInput(String.format("cmt2pub-%d", mArticle.id))) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!desc.getName().startsWith("com.welmetro.model.")) {
							throw new InvalidClassException(desc.getName(), "unexpected class in saved comment");
						}
						return super.resolveClass(desc);
					}
				};
				ois.readObject();
				mText.setText(ois.readUTF());
				ois.close();
			} catch (Exception e) {
				// no draft left: start with an empty text
			}
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String errMsg = (String) msg.obj;
				if (errMsg == null) {
					setResult(RESULT_OK);
					finish();
				} else {
					mSend.setEnabled(true);
					Toast.makeText(PostCommentActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		};
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String text = mText.getText().toString().trim();
				if (Misc.isNullString(text)) {
					Toast.makeText(PostCommentActivity.this, R.string.msg_empty_text, Toast.LENGTH_SHORT).show();
					return;
				}
				mSend.setEnabled(false);
				new Thread("xqb-post-comment") {
					@Override
					public void run() {
						handler.sendMessage(handler.obtainMessage(1, Poster.putCommentInThread(mArticle, text)));
					}
				}.start();
			}
		});
	}
}
