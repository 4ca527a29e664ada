/*
 * Shows a grid of share targets for one Article from the "article" extra and sends the article to
 * the target picked. "qq" goes through the Tencent SDK with the stored QQ token. Targets starting
 * with "wx" build a webpage message with a thumbnail. "else" opens the system chooser with plain
 * text. Other qq* and wb* targets post over HTTP through DirectShare. When such a target has no
 * token, LoginActivity is started and mShareTarget keeps the target so onActivityResult can resume
 * after login. sharedByDirectHttp sends on a worker thread and reports back through a Handler.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.adapter.SimpleMenuListAdapter;
import com.welmetro.image.ImageLoader;
import com.welmetro.image.ImageLocalFile;
import com.welmetro.model.Article;
import com.welmetro.utils.DirectShare;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;
import com.welmetro.utils.SdkShare;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Share to Third-Part platform:
 * 
 * QQ sharing article with QQ SDK.
 * 
 * Weixin sharing article with WX SDK.
 * 
 * else: use intent.ACTION_SEND to active any apps which can deal with this.
 * 
 * the others are directly through HTTP API.
 */
public class ShareActivity extends Activity {
  /**
   * Set only in the "qq" branch; from then on onActivityResult forwards every result to it and
   * finishes.
   */
  private Tencent mTencent = null; // QQ SDK
  private Article mArticle;

  private SimpleMenuListAdapter mAdapter;

  /** need login to finish share */
  private String mShareTarget = null;
  /**
   * Title typed for QQ zone; null means the title dialog must be shown first. The worker clears it
   * after sending, so the next qqzone share asks again.
   */
  private String mQzoneTitle = null;
  /**
   * Request code for LoginActivity, matched in onActivityResult.
   */
  private final static int LOGIN_TO_SHARE = 7788;

  private class MenuListListener implements AdapterView.OnItemClickListener {
    @SuppressWarnings("deprecation")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (mArticle == null) {
        Log.e("share", "null article 2nd");
        finish();
        return;
      }
      Resources res = getResources();
      // The item is a target name from the name array given to the adapter; it also labels the
      // stat event.
      String todo = mAdapter.getItem(position);
      StatService.onEvent(ShareActivity.this, "ShareTo", todo);

      // Only the exact name "qq" is handled here; other names starting with "qq" fall to the login
      // branch below.
      if ("qq".equals(todo)) {
        String qqId = res.getString(R.string.qq_api_id);
        Bundle params = new Bundle();
        params.putString("title", res.getString(R.string.msg_share_from_xqb_qzone));
        params.putString("imageUrl", (Misc.isNullString(mArticle.thumbnail) ? "http://www.share-site.example/static/logo_4qq.png" : mArticle.thumbnail));
        params.putString("targetUrl", String.format("http://www.share-site.example/article/%d", mArticle.id));
        params.putString("summary", mArticle.content); // 摘要
        params.putString("site", "糗友百科" + qqId);
        params.putString("appName", "糗友百科");
        params.putString("act", "进入应用");
        mTencent = Tencent.createInstance(qqId, XqbApp.mContext);
        String[] qqtok = Login.getInstance().getQQToken();
        // Elements 0 and 2 of the stored QQ token go to setAccessToken, and element 1 goes to
        // setOpenId.
        mTencent.setAccessToken(qqtok[0], qqtok[2]);
        mTencent.setOpenId(qqtok[1]);
        mTencent.shareToQQ(ShareActivity.this, params, new SdkShare.QQShareUiListener(ShareActivity.this));
      } else if (todo.startsWith("wx")) { // weixin share
        String wxAppId = res.getString(R.string.wx_api_id);
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(ShareActivity.this, wxAppId, true);
        iwxapi.registerApp(wxAppId);
        // weixin timeline, need API level 553779201
        boolean timeline = "wxtl".equals(todo);
        // A timeline request is turned off when the installed app reports a support level below
        // this threshold.
        if (timeline && (iwxapi.getWXAppSupportAPI() < 0x21020001))
          timeline = false;

        // Only a timeline request that was turned off stops here; plain "wx" carries on with
        // timeline false and is sent as an ordinary message.
        if ("wxtl".equals(todo) && false == timeline) {
          Toast.makeText(ShareActivity.this, "您的微信版本不支持朋友圈分享", Toast.LENGTH_SHORT).show();
          return;
        }

        WXMediaMessage wxMsg = new WXMediaMessage();
        wxMsg.description = DirectShare.shortenContentForText(mArticle, false);
        // For timeline, the shortened text is also the title; otherwise the fixed share-from
        // string is used.
        wxMsg.title = (timeline) ? wxMsg.description : res.getString(R.string.msg_share_from_xqb_qzone);
        WXWebpageObject ww = new WXWebpageObject(String.format("http://www.share-site.example/article/%d?s=wx", mArticle.id));
        wxMsg.mediaObject = ww;

        // wx thumbnail: app logo, or article thumbnail scaled into 150x150
        if (Misc.isNullString(mArticle.thumbnail)) {
          // Copies the raw logo resource in 1 KB chunks; any read error leaves thumbData unset,
          // and the message goes out without a thumbnail.
          try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedInputStream bs = new BufferedInputStream(res.openRawResource(R.drawable.app_logo));
            int l;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((l = bs.read(buf)) >= 0) {
              out.write(buf, 0, l);
            }
            bs.close();
            wxMsg.thumbData = out.toByteArray();
          } catch (Exception except) {
            // no image, OK
          }
        } else {
          // local file of the thumbnail image
          File imgFile = ImageLocalFile.getInstance().getImageLocalFile(mArticle.thumbnail);
          // Only a thumbnail already held as a local file is used; if none is found or decoding
          // fails, no thumbData is set.
          if (imgFile != null) {
            // The 150x150 bounds keep the compressed thumbnail bytes small.
            Bitmap bmp = ImageLoader.decodeBitmapFile(imgFile, 150, 150);
            if (bmp != null) {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              bmp.compress(Bitmap.CompressFormat.JPEG, 95, baos);
              wxMsg.thumbData = baos.toByteArray();
              Log.d("share", String.format("thumdnail, %dx%d, size %dByte", bmp.getWidth(), bmp.getHeight(), wxMsg.thumbData.length));
              bmp.recycle();
            }
          }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = wxMsg;
        // The current time in milliseconds serves as the transaction id of this request.
        req.transaction = Long.toString(System.currentTimeMillis());
        // Without the timeline scene, the request keeps the SDK default scene.
        if (timeline)
          req.scene = SendMessageToWX.Req.WXSceneTimeline;
        iwxapi.sendReq(req);
        // Finishes right after sending; the reply from the other app is not awaited here.
        finish();
        return;
      } else if ("else".equals(todo)) {
        Intent it = new Intent(android.content.Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.msg_share_from_xqb_qzone));
        it.putExtra(android.content.Intent.EXTRA_TEXT, DirectShare.shortenContentForText(mArticle, true));
        startActivity(Intent.createChooser(it, "请选择分享方式"));
        finish();
      } else { // share that need logon first
        String[] token = null;
        Intent it = null;
        // Names starting with "qq" use the QQ token and names starting with "wb" use the WB token.
        // A null first element means not logged in, so a login intent with "bindextra" is prepared
        // instead.
        if (todo.startsWith("qq")) {
          token = Login.getInstance().getQQToken();
          if (token[0] == null) {
            it = new Intent(ShareActivity.this, LoginActivity.class);
            it.putExtra("bindextra", "qq");
          }
        } else if (todo.startsWith("wb")) {
          token = Login.getInstance().getWBToken();
          if (token[0] == null) {
            it = new Intent(ShareActivity.this, LoginActivity.class);
            it.putExtra("bindextra", "wb");
          }
        }
        // need login check bind status
        if (it == null) {
          // With a token already stored, the share goes straight to HTTP.
          sharedByDirectHttp(todo, mArticle, token);
        } else {
          // Kept so onActivityResult knows which target to resume after login.
          mShareTarget = todo;
          startActivityForResult(it, LOGIN_TO_SHARE);
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // fetch article info
    mArticle = (Article) getIntent().getSerializableExtra("article");
    if (mArticle == null) {
      Log.e("share", "get article to share fail");
      finish();
    }

    setContentView(R.layout.activity_share); // just gv layout
    GridView gv = (GridView) findViewById(R.id.act_share_gridview);
    // Icons, labels and names come from three parallel arrays; the names drive MenuListListener.
    mAdapter = new SimpleMenuListAdapter(this, R.array.share_list_icon, R.array.share_list_label, R.array.share_list_name, true);
    gv.setAdapter(mAdapter);
    gv.setOnItemClickListener(new MenuListListener());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // qq sdk response
    if (null != mTencent) {
      mTencent.onActivityResult(requestCode, resultCode, data);
      finish();
    }

    if (LOGIN_TO_SHARE == requestCode) {
      if (Activity.RESULT_OK == resultCode) {
        // came back from login successful
        String[] toks = null;
        if (mShareTarget != null) {
          if (mShareTarget.startsWith("qq")) {
            // Tokens are read again from Login so that a token gained during login is used; toks
            // stays null if the target has neither prefix.
            toks = Login.getInstance().getQQToken();
          } else if (mShareTarget.startsWith("wb")) {
            toks = Login.getInstance().getWBToken();
          }
        }
        if (toks == null || toks[0] == null) {
          Toast.makeText(this, "获取授权码出错", Toast.LENGTH_SHORT).show();
          finish();
        } else {
          sharedByDirectHttp(mShareTarget, mArticle, toks);
        }
      } else {
        // On a failed or cancelled login the activity stays open, so another target can be picked.
        Toast.makeText(this, "登录未完成，请选择其他分享方式", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /** share through HTTP API, QQ zone asks for a title first */
  private void sharedByDirectHttp(final String shareTarget, final Article article, final String[] tokens) {
    // For "qqzone" without a title, shows a non-cancelable dialog. OK stores the text and calls
    // this method again, which then takes the sending branch. Cancel only closes the dialog.
    if ("qqzone".equals(shareTarget) && mQzoneTitle == null) {
      final EditText edt = new EditText(this);
      edt.setHint("取一个用于分享的标题");
      edt.setText("糗事分享");
      new AlertDialog.Builder(this)
          .setTitle("分享到QQ空间，请输入标题：")
          .setCancelable(false)
          .setView(edt)
          .setNegativeButton(R.string.cancel_string, null)
          .setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              mQzoneTitle = edt.getText().toString();
              sharedByDirectHttp(shareTarget, article, tokens);
            }
          }).create().show();
    } else {
      // The non-cancelable spinner blocks the screen until the handler dismisses it.
      final ProgressDialog dlg = new ProgressDialog(this);
      dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dlg.setCancelable(false);
      dlg.setIndeterminate(true);
      dlg.setMessage(getResources().getString(R.string.msg_share_sending));
      dlg.show();

      // Created on the main thread, so handleMessage runs there and can show dialogs and toasts.
      final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
          dlg.dismiss();
          String errMsg = (String) msg.obj;
          // A null error text means success: the activity finishes and the success text is shown.
          // On an error the activity stays open for another try.
          if (errMsg == null) {
            finish();
            errMsg = getResources().getString(R.string.msg_share_ok);
          }
          Toast.makeText(ShareActivity.this, errMsg, Toast.LENGTH_SHORT).show();
        }
      };
      new Thread("share-to") {
        @Override
        public void run() {
          String errMsg = null;
          if ("qqwb".equals(shareTarget)) {
            // tokens[0] is passed to every target, tokens[1] only to the two QQ ones.
            errMsg = DirectShare.shareToQQWB(article, tokens[0], tokens[1]);
          } else if ("qqzone".equals(shareTarget)) {
            errMsg = DirectShare.shareToQZoneBlog(article, tokens[0], tokens[1], mQzoneTitle);
            mQzoneTitle = null;
          } else if ("wb".equals(shareTarget)) {
            errMsg = DirectShare.shareToWB(article, tokens[0]);
          }
          // handleMessage ignores the what code; only obj, the error text or null, is read.
          handler.sendMessage(handler.obtainMessage(11, errMsg));
        }
      }.start();
    }
  }
}
