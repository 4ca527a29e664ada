package com.welmetro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welmetro.R;
import com.welmetro.image.ImageLoader;
import com.welmetro.text.Poster;
import com.welmetro.utils.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * Posts an article: text, tags, anonymous or not, and a picture picked from the gallery. The
 * picture is copied into the app's files before ProcImageActivity edits it, so the gallery's own
 * file is never changed. Opened from the failure notification (src "notify"), it fills the form
 * from the saved draft article2publish.
 */
public class PostArticleActivity extends ActionBarActivity {
	private static final int PICK_IMAGE_REQUEST = 1;
	private static final int PROC_IMAGE_REQUEST = 2;
	/** The copy of the picked picture, in the app's files; ProcImageActivity edits it in place. */
	private static final String PICKED_IMAGE = "post-image.jpg";

	private EditText mContent;
	private EditText mTags;
	private ImageView mImage;
	/** The picture to post, "" for none. */
	private String mImageFile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_article);
		mContent = (EditText) findViewById(R.id.post_article_content);
		mTags = (EditText) findViewById(R.id.post_article_tags);
		mImage = (ImageView) findViewById(R.id.post_article_image);
		mImage.setTag(ImageLoader.ID_IMAGEVIEW_SIZE, Integer.valueOf(400 * 10000 + 400));
		final CheckBox anony = (CheckBox) findViewById(R.id.post_article_anony);

		if ("notify".equals(getIntent().getStringExtra("src"))) {
			try {
				ObjectInputStream ois = new ObjectInputStream(openFileInput("article2publish"));
				mContent.setText(ois.readUTF());
				mTags.setText(ois.readUTF());
				String fileName = ois.readUTF();
				ois.close();
				if (new File(fileName).exists()) {
					showImage(fileName);
				}
			} catch (Exception e) {
				// no draft left: start with an empty form
			}
		}

		findViewById(R.id.post_article_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
						PICK_IMAGE_REQUEST);
			}
		});
		findViewById(R.id.post_article_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = mContent.getText().toString().trim();
				if (Misc.isNullString(content)) {
					Toast.makeText(PostArticleActivity.this, R.string.msg_empty_text, Toast.LENGTH_SHORT).show();
					return;
				}
				Poster.putArticle(content, mTags.getText().toString().trim(), anony.isChecked(), mImageFile);
				finish();
			}
		});
	}

	private void showImage(String fileName) {
		mImageFile = fileName;
		ImageLoader.setImageViewFromFile(mImage, new File(fileName));
		mImage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
			File copy = new File(getFilesDir(), PICKED_IMAGE);
			try {
				InputStream in = new FileInputStream(Misc.parseUri2FileName(data.getData()));
				OutputStream out = new FileOutputStream(copy);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) >= 0) {
					out.write(buf, 0, n);
				}
				in.close();
				out.close();
			} catch (Exception e) {
				Toast.makeText(this, R.string.msg_no_imagefile_todo, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent in = new Intent(this, ProcImageActivity.class);
			in.putExtra(ProcImageActivity.IMAGE_FILENAME, copy.getPath());
			startActivityForResult(in, PROC_IMAGE_REQUEST);
		} else if (requestCode == PROC_IMAGE_REQUEST) {
			if (resultCode == RESULT_OK) {
				showImage(new File(getFilesDir(), PICKED_IMAGE).getPath());
			} else {
				// the picture was dropped
				mImageFile = "";
				ImageLoader.replaceImageView(mImage, null);
				mImage.setVisibility(View.GONE);
			}
		}
	}
}
