/*
 * Static helpers shared across the app: formatting an age, a null-or-empty string test, a
 * server-driven update check, a single-slot last-error message, device build information and a
 * device id produced by a native function. Loading the class loads the native library that
 * signifyIt needs, so any first use of Misc, even isNullString, requires that library to be
 * present.
 */
package com.welmetro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.util.Pair;

import com.welmetro.Config;
import com.welmetro.XqbApp;
import com.welmetro.activity.NotificationActivity;
import com.welmetro.utils.net.HttpClient;
import com.welmetro.utils.net.NetworkStatus;

import java.util.ArrayList;

import org.json.JSONObject;

public class Misc {

  /**
   * Single slot: each setErrorMessage overwrites it and getLastError empties it.
   */
  private static volatile String smErrorMsg = null;
  
  static {
    System.loadLibrary("xqbmisc");
  }
  
  /**
   * Picks the largest unit under which the value stays below 60, truncating by integer division:
   * 119999 ms gives 119 seconds, 120000 gives 2 minutes and 7200000 gives 2 hours; hours never
   * roll into days.
   */
  public static String msAgeToString(long age) {
    String ret;
    
    long sec = age / 1000;
    if (sec < 60) {
      ret = String.format("%d秒钟", sec);
    } else if ((sec/60) < 60) {
      ret = String.format("%d分钟", (sec/60));
    } else {
      ret = String.format("%d小时", (sec/60/60));
    }
    
    return ret;
  }
  
  /**
   * Null and empty both count as null strings; whitespace does not.
   */
  public static boolean isNullString(String str) {
    return (str == null || str.length() == 0);
  }

  /**
   * Fetches the main server's /config and blocks the caller on the request. It returns an intent
   * for NotificationActivity only when err is 0, new_version is above the local version code, and
   * both update_msg and update_url are present; e.g. local 12 with new_version "13" yields the
   * intent, while "12" yields null.
   */
  public static Intent checkUpdateVersion(Activity act) {
    Intent ret = null;
    String cfgUrl = String.format("%s/config", Config.value.mMainServer);
    try {
      String jsonStr = HttpClient.getInstance().getText(cfgUrl);
      if (Misc.isNullString(jsonStr)) {
        Log.e("Config", "config from server run into empty");
      } else {
        JSONObject json = new JSONObject(jsonStr);
        if (json.getInt("err") == 0) {
          // new_version arrives as text; a non-numeric value throws and ends in the catch below
          // with null.
          int newVersion = Integer.parseInt(json.optString("new_version", "0"));
          if (newVersion <= Config.value.mVersionCode) {
            ret = null;
          } else {
            String msg = json.optString("update_msg", null);
            String url = json.optString("update_url", null);
            
            if (msg == null || url == null) {
              ret = null;
            } else {
              // The button text falls back to a built-in label.
              String btnText = json.optString("update_msg_btn", "下载软件包升级");
              ret = new Intent(act, NotificationActivity.class);
              // 9012: version update notification
              ret.putExtra("nottype", 9012);
              ret.putExtra("msgbody", msg);
              ret.putExtra("href", url);
              ret.putExtra("btn_text", btnText);
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure, network or parse, only logs and returns null.
      Log.w("Config",
            String.format("download config from server fails: %s",
                e.toString()));
    }
    
    return ret;
  }
  
  /**
   * Returns the pending message and clears it, so a second call returns null.
   */
  public static String getLastError() {
    String tmp = smErrorMsg;
    smErrorMsg = null;
    return tmp;
  }
  
  public static void setErrorMessage(String msg) {
    smErrorMsg = msg;
  }
  
  /**
   * Returns fixed keys, in this order, holding the MAC address, Build fields and OS version.
   */
  public static ArrayList<Pair<String, String>> getPlatformInfo(Context ctx) {
    ArrayList<Pair<String, String>> infoList =
        new ArrayList<Pair<String, String>>(20);
    infoList.add(new Pair<String, String>("macAddr",
        NetworkStatus.getMacAddr()));

    infoList.add(new Pair<String, String>("board", Build.BOARD));
    infoList.add(new Pair<String, String>("brand", Build.BRAND));
    infoList.add(new Pair<String, String>("cpuabi", Build.CPU_ABI));
    infoList.add(new Pair<String, String>("device", Build.DEVICE));
    infoList.add(new Pair<String, String>("display", Build.DISPLAY));
    infoList.add(new Pair<String, String>("hardware", Build.HARDWARE));
    infoList.add(new Pair<String, String>("buildid", Build.ID));
    infoList.add(new Pair<String, String>("manuf", Build.MANUFACTURER));
    infoList.add(new Pair<String, String>("model", Build.MODEL));
    infoList.add(new Pair<String, String>("product", Build.PRODUCT));

    // A failure reading the serial only leaves that entry out.
    try {
      infoList.add(new Pair<String, String>("serial", Build.SERIAL));
    } catch(Exception e) {
    }

    infoList.add(new Pair<String, String>("release",
        Build.VERSION.RELEASE));
    infoList.add(new Pair<String, String>("sdkcode",
        Integer.toString(Build.VERSION.SDK_INT)));
    return infoList;
  }

  /**
   * Calls the native function with a null input; any exception gives the literal text "null", not
   * a null reference.
   */
  public static String getUUID() {
    String uuid;
    try {
      uuid = signifyIt(null);
    } catch (Exception e) {
      Log.e("JNI", "exception from jni", e);
      uuid = "null";
    }
    return uuid;
  }
  
  /**
   * Maps a media content URI to the file path in its DATA column; the query runs on the calling
   * thread through loadInBackground.
   */
  public static String parseUri2FileName(Uri uri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    CursorLoader cursorLoader = new CursorLoader(
        XqbApp.mContext, uri, proj, null, null, null); 
    Cursor cursor = cursorLoader.loadInBackground(); 
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
    // No row, e.g. a deleted picture, gives null.
    String name = cursor.moveToFirst() ? cursor.getString(column_index) : null;
    cursor.close();
    return name;
  }
  
  /**
   * Implemented in the native library loaded above.
   */
  public static native String signifyIt(String text);
}
