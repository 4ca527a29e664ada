/*
 * Stand-in for the QQ SDK (sign-in and share service). There is no QQ client here: a share
 * answers onError, and a login answers onCancel unless setNextLoginAnswer has told the stand-in
 * what the next login answers (e.g. {access_token, openid, expires_in}).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class Tencent {
    private static JSONObject smNextLoginAnswer = null;

    private final String mAppId;
    private String mAccessToken;
    private String mOpenId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context ctx) {
        return new Tencent(appId);
    }

    /** What the next login answers; null makes it answer onCancel. */
    public static void setNextLoginAnswer(JSONObject answer) {
        smNextLoginAnswer = answer;
    }

    public void setAccessToken(String token, String expiresIn) {
        mAccessToken = token;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public int login(Activity act, String scope, IUiListener listener) {
        JSONObject answer = smNextLoginAnswer;
        smNextLoginAnswer = null;
        if (answer == null) {
            listener.onCancel();
        } else {
            listener.onComplete(answer);
        }
        return 0;
    }

    public void shareToQQ(Activity act, Bundle params, IUiListener listener) {
        Log.i("qq-sdk", String.format("app %s, openid %s: no QQ client to share %s", mAppId, mOpenId,
                params.getString("targetUrl")));
        listener.onError(new UiError(-6, "QQ client not installed", mAccessToken == null ? "no token" : ""));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
