/*
 * Shows a dialog listing targets for recommending the app and sends the recommendation through the
 * chosen SDK. recommendApp fills a ListView from three resource arrays. Each click records a stat
 * event, builds either a QQ share bundle or a WeChat webpage message with a thumbnail, and
 * dismisses the dialog. QQShareUiListener logs the QQ SDK callbacks and gives subclasses a
 * completion hook.
 */
package com.welmetro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.adapter.SimpleMenuListAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class SdkShare {
  /**
   * Callback for Tencent.shareToQQ that only logs; override doComplete to act on a completed
   * share. The activity argument is not kept.
   */
  public static class QQShareUiListener implements IUiListener {
    
    public QQShareUiListener(Activity act) {
    }

    @Override
    public void onComplete(JSONObject response) {
      Log.i("share", response.toString());
      doComplete(response);
    }
    /**
     * Empty hook, called after the response is logged.
     */
    protected void doComplete(JSONObject values) {
    }
    @Override
    public void onError(UiError e) {
      Log.e("share", "code:" + e.errorCode + ", msg:" + e.errorMessage +
          ", detail:" + e.errorDetail);
    }
    @Override
    public void onCancel() {
      Log.d("share", "cancel from qq");
    }
  }

  /**
   * Creates views and shows a dialog, so it must run on the UI thread; the dialog can be cancelled
   * by the user.
   */
  public static void recommendApp(final Activity act) {
    final SimpleMenuListAdapter adapter = new SimpleMenuListAdapter(act,
        R.array.recommend_app_icon, R.array.recommend_app_label,
        R.array.recommend_app_name, false);
    final ListView listView = new ListView(act);
    listView.setDivider(null);
    listView.setAdapter(adapter);
    final AlertDialog dlg =
        new AlertDialog.Builder(act).
        setView(listView).setCancelable(true).create();
    
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
        // The item value comes from the recommend_app_name array; only "qq" and "wx" start a
        // share, and any other value just closes the dialog.
        String todo = ((SimpleMenuListAdapter) parent.getAdapter()).
            getItem(position);
        StatService.onEvent(act, "RecommendApp", todo);
        Resources res = act.getResources();
        String recommendTitle = res.getString(R.string.msg_recommend_app_title);
        String recommendSummary = res.getString(
            R.string.msg_recommend_app_summary);
        if ("qq".equals(todo)) {
          String appId = res.getString(R.string.qq_api_id);
          Bundle params = new Bundle();
          params.putString("title", recommendTitle);
          params.putString("imageUrl",
              "http://www.appsite.example/static/logo_4qq.png");
          params.putString("targetUrl", Config.value.mSharedAppUrl);
          params.putString("summary", recommendSummary);
          // The site field is the app label followed directly by the QQ app id.
          params.putString("site",
              "糗友百科" + appId);
          params.putString("appName", "糗友百科");
          params.putString("act", "进入应用");

          Tencent tt = Tencent.createInstance(appId, XqbApp.mContext);
          tt.shareToQQ(act, params, new QQShareUiListener(act));
        } else if ("wx".equals(todo)) {
          String wxAppId = res.getString(R.string.wx_api_id);
          // The app id is registered before sendReq is called.
          IWXAPI wxApi = WXAPIFactory.createWXAPI(act, wxAppId, true);
          wxApi.registerApp(wxAppId);

          WXMediaMessage wxMsg = new WXMediaMessage();
          wxMsg.title = recommendTitle;
          wxMsg.description = recommendSummary;
          wxMsg.mediaObject = new WXWebpageObject(Config.value.mSharedAppUrl);
          // The thumbnail bytes are read from the raw app_logo resource in 1 KB chunks until read
          // returns -1.
          try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis =
                new BufferedInputStream(res.openRawResource(R.drawable.app_logo));
            byte[] dataBuffer = new byte[1024];
            int read;
            while ((read = bis.read(dataBuffer)) >= 0) {
              baos.write(dataBuffer, 0, read);
            }
            bis.close();
            wxMsg.thumbData = baos.toByteArray();
          } catch (Exception e) {
            Log.e("share", e.toString());
            Toast.makeText(act, "推荐失败：未能构造消息对象", Toast.LENGTH_SHORT).show();
            // Returning here leaves the dialog open, so another target can be tried.
            return ;
          }
          
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.message = wxMsg;
          // The current time in ms makes the transaction id differ per request.
          req.transaction = Long.toString(System.currentTimeMillis());
          wxApi.sendReq(req);
        }
        
        // Reached after either share has been started, or for any other item.
        dlg.dismiss();
      }
    });
    
    dlg.show();
  }
}
