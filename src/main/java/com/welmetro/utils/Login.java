/*
 * Holds the app's single login session: the sign-in token (with separate QQ and WB copies), the
 * server-issued token and the current User, all mirrored into the private preferences file named
 * by LOGIN_TAG. init loads the saved values and treats a missing or expired token as needing a new
 * sign-in. It then verifies the token in a background thread by posting it to the main server's
 * /login endpoint. Server replies go through parseUserFromString or updateUserPossibleFromString,
 * which replace the user and server token and persist them, or clear the session when the server
 * returns err 101. Callers gate actions with checkAndLogin, which opens LoginActivity while no
 * valid token exists, and setLoginTokens stores a fresh token after sign-in.
 */
package com.welmetro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.LoginActivity;
import com.welmetro.image.ImageLoader;
import com.welmetro.image.ImageLocalFile;
import com.welmetro.model.User;
import com.welmetro.utils.net.HttpClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进行登陆
 *
 */
public class Login {
  /**
   * Message codes sent to the Handler given to checkLoginStatus; OCCUPY means a check is already
   * running.
   */
  public static final int ID_FETCH_USERINFO_OK = 123;
  public static final int ID_FETCH_USERINFO_FAIL = 124;
  public static final int ID_FETCH_USERINFO_OCCUPY = 125;
  public static final String LOGIN_TAG = "login";

  /**
   * Process-wide instance and context, set by init; getInstance creates them on first use.
   */
  private static Login smLogin = null;
  private static Context smContext = null;
  /**
   * Side in pixels of the cached avatar bitmap; init turns it into 30 density-independent pixels,
   * e.g. 60 at density 2.0.
   */
  private static int AVATAR_SIZE = 48;
  
  /**
   * Running background check, if any; while non-null, checkLoginStatus will not start a second
   * one, and the worker resets it when done.
   */
  private volatile Thread mThreadGetUser = null;
  /**
   * Token issued by the server in the login reply, kept apart from mToken, which is the sign-in
   * token sent to the server.
   */
  private String mMyToken = null;
  /**
   * Time in ms of the last check that failed with a JSON error; stays 0 until such a failure.
   */
  private long mLastFetchFailAt = 0;
  private User mUser = null;
  private Bitmap mLoginAvatar = null;
  
  /**
   * Active sign-in token, its type, its open id and its absolute expiry in ms; mType is sent to
   * the server together with the token.
   */
  private String mToken,
      mType,
      mOpenId;
  private long mExpiresAt;
  
  /**
   * Per-type copies written by setLoginTokens, so the QQ and WB tokens survive a switch of the
   * active type.
   */
  private String mQQToken, mQQOpenId;
  private long mQQExpiresAt;

  private String mWBToken;
  private long mWBExpiresAt;
  
  /**
   * Set when the saved token expired or the server answered err 101; while true, every check fails
   * at once until setLoginTokens clears it.
   */
  private boolean mNeedRebind = false;
  private boolean mLoginFirst = false;
  
  /**
   * Keys in the preferences file named by LOGIN_TAG; the LOG_ keys cache the last verified user
   * and server token.
   */
  private static final String LOGIN_TOKEN = "log_token",
      LOGIN_TYPE = "log_type",
      LOGIN_OPENID = "log_id",
      LOGIN_EXPIRE = "log_expire";
  
  private static final String QQ_TOKEN = "qqtok",
      QQ_OPENID = "qqopid",
      QQ_EXPIRE = "qqexp";

  private static final String WB_TOKEN = "wbtok",
      WB_EXPIRE = "wbexp";
  
  private static final String LOG_UID = "log_uid",
      LOG_UNAME = "log_uname",
      LOG_UAVATAR = "log_uavatar",
      LOG_MYTOKEN = "log_mytoken";

  private Login() {
  }

  /**
   * Must run before the other members are used; it replaces any existing instance and starts a
   * background check that notifies no one.
   */
  public static void init(Context ctx) {
    smLogin = new Login();
    smContext = ctx;

    AVATAR_SIZE =
        (int) (30 * smContext.getResources().getDisplayMetrics().density);
    // Loading comes first so the check below sees the saved token and the rebind flag.
    smLogin.loadTokenLocally();
    smLogin.checkLoginStatus(true, null);
  }

  public static Login getInstance() {
    if (smLogin == null) {
      init(XqbApp.mContext);
    }
    return smLogin;
  }

  public static User getUser() {
    return getInstance().mUser;
  }
  
  /**
   * Returns null until the avatar file is cached locally: the first call only asks the loader to
   * fetch it, and a later call decodes the file and keeps the scaled bitmap.
   */
  public static Bitmap getAvatar() {
    Login login = getInstance();
    if (login.mLoginAvatar == null && login.mUser != null &&
        login.mUser.avatar != null) {
      File picfile = ImageLocalFile.getInstance().
          getImageLocalFile(login.mUser.avatar);
      if (picfile == null) {
        ImageLoader.getInstance().notifyPreLoad(login.mUser.avatar);
      } else {
        Bitmap bmp = ImageLoader.decodeBitmapFile(picfile,
            AVATAR_SIZE, AVATAR_SIZE);
        // Decoding is bounded by AVATAR_SIZE, and the result is then scaled to exactly AVATAR_SIZE
        // square.
        login.mLoginAvatar = Bitmap.createScaledBitmap(bmp, AVATAR_SIZE,
            AVATAR_SIZE, true);
      }
    }

    return login.mLoginAvatar;
  }
  
  /**
   * Gives an empty string rather than null when no server token is held.
   */
  public static String getToken() {
    String tok = getInstance().mMyToken;
    return (tok != null) ? tok : "";
  }
  
  /**
   * 重新检测登陆状态
   * @param inother
   *        是否执行在其他线程
   * @param notifier
   *        会被发送如下参数[ID_FETCH_USERINFO_OK, ID_FETCH_USERINFO_FAIL,
   *            ID_FETCH_USERINFO_OCCUPY]
   * @return true if checked in the calling thread and the login succeeded
   */
  public boolean checkLoginStatus(boolean inother, final Handler notifier) {
    boolean ret = false;
    // No usable token: fail at once without touching the network, in either threading mode.
    if (mNeedRebind || Misc.isNullString(mToken)) {
      if (notifier != null) {
        notifier.sendEmptyMessage(ID_FETCH_USERINFO_FAIL);
      }
    } else if (inother) {
      // Only one worker runs at a time; it performs the same check as the synchronous branch and
      // posts OK or FAIL.
      if (mThreadGetUser == null) {
        mThreadGetUser = new Thread("xqb-confirm-login") {
          public void run() {
            boolean okOrNot = checkLoginStatusInThread();
            if (notifier != null) {
              notifier.sendEmptyMessage(okOrNot ? ID_FETCH_USERINFO_OK :
                ID_FETCH_USERINFO_FAIL);
            }
            mThreadGetUser = null;
          }
        };
        mThreadGetUser.start();
      } else if (notifier != null) {
        // A check is already running, so report OCCUPY, unless a check failed less than 8 s ago: a
        // failure 3000 ms ago gives FAIL, one 9000 ms ago gives OCCUPY.
        notifier.sendEmptyMessage((System.currentTimeMillis() -
            mLastFetchFailAt) >= (1000 * 8) ? ID_FETCH_USERINFO_OCCUPY :
              ID_FETCH_USERINFO_FAIL);
      }
    } else {
      // Blocks the calling thread on the network request.
      ret = checkLoginStatusInThread();
    }
    
    return ret;
  }
  
  /**
   * Posts {"token", "type"} to the main server's /login and parses the reply; an empty reply
   * returns false and leaves the session untouched.
   */
  private boolean checkLoginStatusInThread() {
    boolean ret = false;
    try {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("token", mToken);
      jsonObj.put("type", mType);
      String jsonStr = jsonObj.toString();
  
      String resp = HttpClient.getInstance().postText(
          String.format("%s/login", Config.value.mMainServer), jsonStr,
          true);
      if (!Misc.isNullString(resp)) {
        ret = parseUserFromString(resp);
      }
    } catch (JSONException e) {
      // Only JSON errors record the failure time used by the OCCUPY rule.
      mLastFetchFailAt = System.currentTimeMillis();
      Log.e(LOGIN_TAG, String.format("login fail: %s", e.toString()));
      e.printStackTrace();
    }
    
    return ret;
  }
  
  /**
   * Applies a server reply that carries a user object, keeping the current server token rather
   * than reading a new one. A changed avatar URL drops the cached bitmap and asks the loader to
   * prefetch the new one. err 101 clears the whole session and forces a new sign-in, and any other
   * non-zero err shows the server's err_msg. Returns true only when a user with a non-zero id was
   * stored.
   */
  public boolean updateUserPossibleFromString(String resp)
      throws JSONException {
    boolean ret = false;
    JSONObject jsonObj = new JSONObject(resp);
    int err = jsonObj.getInt("err");
    if (err == 0) {
      User nuser = new User(jsonObj.getJSONObject("user"));
      // An id of 0 means the user object did not parse; the old user is kept and an error toast is
      // shown.
      if (nuser.id != 0) {
        ret = true;
        if (mUser != null && ! TextUtils.equals(nuser.avatar, mUser.avatar)) {
          mLoginAvatar = null;
          ImageLoader imgldr = ImageLoader.tryGetInstance();
          if (imgldr != null) {
            imgldr.notifyPreLoad(nuser.avatar);
          }
        }
        mUser = nuser;
        SharedPreferences pref = smContext.getSharedPreferences(
            LOGIN_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        // Saves the same LOG_ keys that loadTokenLocally reads back at the next start.
        prefEditor.
            putInt(LOG_UID, mUser.id).
            putString(LOG_UNAME, mUser.name).
            putString(LOG_UAVATAR, mUser.avatar).
            putString(LOG_MYTOKEN, mMyToken);
        prefEditor.commit();
      } else {
        XqbApp.postToast(R.string.msg_unknown_error);
      }
    } else {
      if (101 == err) {
        mToken = null;
        mMyToken = null;
        mUser = null;
        mLoginAvatar = null;
        mNeedRebind = true;
        XqbApp.postToast(R.string.msg_need_relogin);
      } else {
        XqbApp.postToast(jsonObj.getString("err_msg"));
      }
    }
    
    return ret;
  }
  
  /**
   * Parses the /login reply. State is cleared first, so any failure, including a thrown
   * JSONException, leaves no user, server token or avatar in memory.
   */
  private boolean parseUserFromString(String resp) throws JSONException {
    boolean ret = false;
    mUser = null;
    mMyToken = null;
    mLoginAvatar = null;

    JSONObject jsonObj = new JSONObject(resp);
    int err = jsonObj.getInt("err");
    if (err == 0) {
      mUser = new User(jsonObj.getJSONObject("user"));
      mMyToken = jsonObj.getString("token");
      // optBoolean gives false when is_new is absent.
      mLoginFirst = jsonObj.optBoolean("is_new");
      // A user id of 0 is treated as a failed parse, so both user and token are dropped again.
      if (mUser.id == 0) {
        Log.e(Login.LOGIN_TAG, "parse user information fails, set to null");
        mUser = null;
        mMyToken = null;
      } else {
        ret = true;
        SharedPreferences pref = smContext.getSharedPreferences(
            LOGIN_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.
            putInt(LOG_UID, mUser.id).
            putString(LOG_UNAME, mUser.name).
            putString(LOG_UAVATAR, mUser.avatar).
            putString(LOG_MYTOKEN, mMyToken);
        prefEditor.commit();
        if (mUser.avatar != null) {
          ImageLoader imgldr = ImageLoader.tryGetInstance();
          if (imgldr != null) {
            imgldr.notifyPreLoad(mUser.avatar);
          }
        }
      }
    } else {
      // err 101 means the sign-in token was rejected; only mToken is cleared here because the user
      // data was already cleared above.
      if (101 == err) {
        mToken = null;
        mNeedRebind = true;
        XqbApp.postToast(R.string.msg_need_relogin);
      } else {
        XqbApp.postToast(jsonObj.getString("err_msg"));
      }
    }
    
    return ret;
  }
  
  /**
   * Restores all tokens from preferences; the cached user is restored only while the main token is
   * present and unexpired.
   */
  private void loadTokenLocally() {
    SharedPreferences prefs =
        smContext.getSharedPreferences(LOGIN_TAG, Context.MODE_PRIVATE);
    mToken = prefs.getString(LOGIN_TOKEN, null);
    mType = prefs.getString(LOGIN_TYPE, null);
    mOpenId = prefs.getString(LOGIN_OPENID, null);
    mExpiresAt = prefs.getLong(LOGIN_EXPIRE, 0);
    mQQToken = prefs.getString(QQ_TOKEN, null);
    mQQOpenId = prefs.getString(QQ_OPENID, null);
    mQQExpiresAt = prefs.getLong(QQ_EXPIRE, 0);
    mWBToken = prefs.getString(WB_TOKEN, null);
    mWBExpiresAt = prefs.getLong(WB_EXPIRE, 0);

    // The expiry defaults to 0, so a missing value counts as expired; the comparison is in ms
    // against the wall clock.
    if (mToken == null || System.currentTimeMillis() > mExpiresAt) {
      Log.i(LOGIN_TAG, "saved token expires, need rebind");
      mNeedRebind = true;
      mToken = null;
      mUser = null;
      mLoginAvatar = null;
      mMyToken = null;
    } else {
      int uid = prefs.getInt(LOG_UID, 0);
      // uid 0 is the marker saveTokenLocally writes when no user is held.
      if (uid != 0) {
        mUser = new User(uid, prefs.getString(LOG_UNAME, "noname"),
            prefs.getString(LOG_UAVATAR, null));
        mMyToken = prefs.getString(LOG_MYTOKEN, null);
      }
    }
  }
  
  /**
   * Writes every token field, then either the user fields or uid 0 with a null server token when
   * no user is held, all in one commit.
   */
  private void saveTokenLocally() {
    SharedPreferences pref =
        smContext.getSharedPreferences(LOGIN_TAG, Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor;
    prefEditor = pref.edit();
    prefEditor.
        putString(LOGIN_TOKEN, mToken).
        putString(LOGIN_TYPE, mType).
        putString(LOGIN_OPENID, mOpenId).
        putLong(LOGIN_EXPIRE, mExpiresAt);

    prefEditor.
        putString(QQ_TOKEN, mQQToken).
        putString(QQ_OPENID, mQQOpenId).
        putLong(QQ_EXPIRE, mQQExpiresAt).
        putString(WB_TOKEN, mWBToken).
        putLong(WB_EXPIRE, mWBExpiresAt);

    if (mUser != null) {
      prefEditor.
          putInt(LOG_UID, mUser.id).
          putString(LOG_UNAME, mUser.name).
          putString(LOG_UAVATAR, mUser.avatar).
          putString(LOG_MYTOKEN, mMyToken);
    } else {
      prefEditor.
      putInt(LOG_UID, 0).
      putString(LOG_MYTOKEN, null);
    }
    
    prefEditor.commit();
  }
  
  /**
   * Clears tokens in memory and on disk; with mToken null, later checks fail and checkAndLogin
   * opens LoginActivity. The login type, open id and main expiry are kept.
   */
  public void logoutClear() {
    mUser = null;
    mToken = null;
    mMyToken = null;
    
    mWBToken = null;
    mQQOpenId = null;
    mQQToken = null;
    mWBExpiresAt = 0;
    mQQExpiresAt = 0;
    
    mLoginAvatar = null;
    
    saveTokenLocally();
  }

  /**
   * Check if user logined in
   * @return If user has logged in
   */
  public boolean checkAndLogin(Activity act, int reqid,
      int prompt) {
    // Returns false when LoginActivity was started for result with reqid, so the caller should
    // wait for onActivityResult; prompt is passed through as an extra.
    boolean alright = true;
    if (mNeedRebind || Misc.isNullString(mToken)) {
      Intent in = new Intent(act, LoginActivity.class);
      in.putExtra("justwait", true);
      in.putExtra("prompt", prompt);
      act.startActivityForResult(in, reqid);
      Log.i(LOGIN_TAG, "goto login activity");
      alright = false;
    }
    
    return alright;
  }
  
  /**
   * Like the request-code form, but hands inPending to LoginActivity to start after sign-in, and
   * starts inPending itself when already signed in. Returns true, with no activity started, when
   * signed in and inPending is null.
   */
  public boolean checkAndLogin(Activity act, Intent inPending, int prompts) {
    boolean ret = true;
    if (mNeedRebind || Misc.isNullString(mToken)) {
      Intent in = new Intent(act, LoginActivity.class);
      in.putExtra("inPending", inPending);
      in.putExtra("prompt", prompts);
      act.startActivity(in);
      Log.i(LOGIN_TAG, "goto login activity");
      ret = false;
    } else if (inPending != null) {
      act.startActivity(inPending);
    }

    return ret;
  }

  /**
   * Stores a new sign-in token, with expSecs as its lifetime in seconds as text: "3600" gives an
   * expiry of now plus 3,600,000 ms. Clears the rebind flag, copies the token into the QQ or WB
   * slot when type is "qq" or "wb", and persists everything; the user is not touched here.
   */
  public void setLoginTokens(String tok, String type, String openId,
      String expSecs) {
    mToken = tok;
    mType = type;
    mOpenId = openId;
    mExpiresAt = System.currentTimeMillis() + Long.valueOf(expSecs) * 1000;
    mNeedRebind = false;
    
    if ("qq".equals(type)) {
      mQQToken = tok;
      mQQOpenId = openId;
      mQQExpiresAt = System.currentTimeMillis() + Long.valueOf(expSecs) * 1000;
    } else if ("wb".equals(type)) {
      mWBToken = tok;
      mWBExpiresAt = System.currentTimeMillis() + Long.valueOf(expSecs) * 1000;
    }
    saveTokenLocally();
  }
  
  /**
   * 
   * @return [oauth_token, oauth_openid, oauth_expireseconds]
   */
  public String[] getQQToken() {
    // The third element is the remaining lifetime in whole seconds and goes negative once expired;
    // e.g. an expiry 90500 ms ahead gives "90".
    String[] toks = new String[] { mQQToken, mQQOpenId,
        Long.toString((mQQExpiresAt - System.currentTimeMillis()) / 1000) };
    return toks;
  }

  public String[] getWBToken() {
    // Same layout as getQQToken, with null in place of an open id, since none is stored for WB.
    String[] toks = new String[] { mWBToken, null,
        Long.toString((mWBExpiresAt - System.currentTimeMillis()) / 1000) };
    return toks;
  }

  /**
   * Snapshot of the active token with its absolute expiry in ms, unlike the remaining seconds that
   * getQQToken returns.
   */
  public AuthorResult getLoginTokens() {
    return new AuthorResult(mToken, mType, mOpenId, mExpiresAt);
  }
  
  public static class AuthorResult {
    public String mToken,
      mType,
      mOpenId;
    public long mExpiresAt;
    
    public AuthorResult(String tok, String type, String openId, long expire) {
      mToken = tok;
      mType = type;
      mOpenId = openId;
      mExpiresAt = expire;
    }
  }
}
