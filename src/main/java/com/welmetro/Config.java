/*
 * Holds the app's runtime settings in one shared instance, `value`, which `init` fills from a
 * serialized copy in private storage, or from the packaged resources when no copy can be read.
 * When the stored settings are more than a day old, a `ConfigThread` posts device and version
 * details to the main server's config address, overlays any fields present in the reply, may post
 * an upgrade notification, and writes the instance back to the file. `init` must run first: it
 * sets the static context that saving, the background thread and the notification all use. Two
 * timestamps are read from shared preferences rather than from the saved object.
 */
package com.welmetro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;

import com.welmetro.activity.NotificationActivity;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every non-static field is written to the config file and restored from it, so adding or retyping
 * a field changes what an older saved file can restore.
 */
public class Config implements Serializable {
    public static final String ID_PREF_PULLSRV           = "PULLSRV";
    public static final String ID_LAST_TIME_LIST_PAGE    = "listpage";
    public static final String ID_LAST_BEST_ARTICLE      = "lastbest";

    /**
     * Stays null until `init` runs; all other code reads settings through this instance.
     */
    public static Config value = null;

    private static final long serialVersionUID = 4862213676402934601L;

    /**
     * Runs the whole server refresh on its own thread, because `init` calls it during application
     * start-up.
     */
    private class ConfigThread extends Thread {
        public ConfigThread() {
            super("load config");
        }

        @Override
        public void run() {
            ArrayList<Pair<String, String>> platformInfo = Misc.getPlatformInfo(smContext);

            String uploadStr;
            try {
                JSONObject jsonObj = new JSONObject();
                for(Pair<String, String> info: platformInfo) {
                    jsonObj.put(info.first, info.second);
                }
                // If building the body fails, the exception text is posted in its place, so the
                // request is still sent.
                jsonObj.put("client", "xqbA");
                jsonObj.put("version", mVersionName);

                uploadStr = jsonObj.toString();
            } catch (Exception e) {
                Log.e("Config", "get platform info fail", e);
                uploadStr = e.toString();
            }

            String cfgUrl = String.format("%s/config", mMainServer);
            try {
                String jsonStr = HttpClient.getInstance().postText(cfgUrl, uploadStr);
                // `mLastUpdatedAt` moves forward only when a non-empty reply arrives, so an empty
                // or failed download is retried on the next call to `updateFromServer`.
                if (Misc.isNullString(jsonStr)) {
                    Log.e("Config", "config from server run into empty");
                }
                else {
                    loadConfigFromJsonStr(jsonStr);
                    mLastUpdatedAt = System.currentTimeMillis();
                }
            } catch (Exception e1) {
                Log.w("Config", String.format("download config from server fails: %s", e1.toString()));
            }

            // Runs even when the download fails, so the file always holds the current in-memory
            // settings.
            saveConfigValue();


        }

        /**
         * Each key overwrites its field only when present and valid; anything missing keeps the
         * packaged or previously saved value.
         */
        private void loadConfigFromJsonStr(String jsonStr) {
            if(jsonStr != null) {
                try {
                    JSONObject json = new JSONObject(jsonStr);

                    mDebugMode = Boolean.parseBoolean(json.optString("debug_mode"));
                    String vs = json.optString("main_server");
                    if(!Misc.isNullString(vs)) {
                        mMainServer = vs;
                    }
                    vs = json.optString("inspect_server");
                    if(!Misc.isNullString(vs)) {
                        mInspectServer = vs;
                    }

                    vs = json.optString("crash_server");
                    if(!Misc.isNullString(vs)) {
                        mCrashServer = vs;
                    }

                    vs = json.optString("shared_app_url");
                    if(!Misc.isNullString(vs)) {
                        mSharedAppUrl = vs;
                    }

                    int vi;
                    // A missing key falls back to "-1" and is skipped; for example "20" sets 20
                    // articles per page. A non-numeric value makes `parseInt` throw, which skips
                    // every later key and the update check.
                    vi = Integer.parseInt(json.optString("num_artile_per_page", "-1"));
                    if(vi >= 0) {
                        mNumArticlePerPage = vi;
                    }
                    vi = Integer.parseInt(json.optString("num_net_retry", "-1"));
                    if(vi >= 0) {
                        mNumNetRetry = vi;
                    }
                    vi = Integer.parseInt(json.optString("num_image_local_file", "-1"));
                    if(vi >= 0) {
                        mNumImageLocalFile = vi;
                    }
                    vi = Integer.parseInt(json.optString("num_comment_list", "-1"));
                    if(vi >= 0) {
                        mNumCommentList = vi;
                    }
                    vi = Integer.parseInt(json.optString("sec_vote_interval", "-1"));
                    if(vi >= 0) {
                        // Given in seconds and stored in milliseconds: "150" becomes 150000.
                        mVoteInterval = vi * 1000;
                    }
                    vi = Integer.parseInt(json.optString("sec_ad_hide_interval", "-1"));
                    // Unlike the counts above, these two accept only positive values, so a zero
                    // from the server is ignored. They are stored without conversion.
                    if(vi > 0) {
                        mAdHideSecond = vi;
                    }
                    vi = Integer.parseInt(json.optString("sec_ad_show_interval", "-1"));
                    if(vi > 0) {
                        mAdShowSecond = vi;
                    }
                    vi = Integer.parseInt(json.optString("sec_pull_check_interval", "-1"));
                    if(vi > 0) {
                        // Multiplying by `1000L` makes the product a long, so a large number of
                        // seconds cannot overflow an int.
                        mCheckBestArticleInterval = vi * 1000L;
                    }
                    vi = Integer.parseInt(json.optString("sec_alert_recommend", "-1"));
                    if(vi > 0) {
                        mAlertRecommendPeriod = vi * 1000L;
                    }

                    // Runs only after every numeric key has parsed.
                    checkAppUpdate(json);
                } catch (Exception e) {
                    Log.e("Config", "parse config from body from server fail", e);
                }
            }
        }
    }
    /**
     * Writes the shared `value` instance, not necessarily `this`, and only logs a failure, so the
     * previous file may remain.
     */
    public void saveConfigValue() {
        try (FileOutputStream fos = smContext.openFileOutput(selfFilename, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(value);
            Log.d("Config", "save setting to local file");
        } catch (Exception e) {
            Log.e("Config", "save config to local file fails");
        }
    }
    /**
     * Loads the saved settings, falls back to packaged defaults, restores the two preference
     * timestamps, then starts a server refresh if the settings are more than a day old.
     */
    public static void init(Context ctx) {
        smContext = ctx;
        try (ObjectInputStream ois = new ObjectInputStream(ctx.getApplicationContext().openFileInput(selfFilename))) {
            value = (Config) ois.readObject();

            // A newer installed build replaces the saved fields with its packaged defaults.
            // `mLastUpdatedAt` is kept, so this does not by itself force a download.
            if(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode > value.mVersionCode) {
                value.loadConfigFromPackage(ctx);
            }
        } catch (Exception e) {
            Log.w("Config", "load config from local file fails");
            // A fresh instance has `mLastUpdatedAt` 0, so the age check below always starts a
            // download after this fallback.
            value = new Config();
            value.loadConfigFromPackage(ctx);
        }

        // These timestamps come from preferences on every start and overwrite whatever was
        // deserialized.
        SharedPreferences pref = ctx.getSharedPreferences(ID_PREF_PULLSRV, Context.MODE_PRIVATE);
        value.mLastTimeOpenListPage = pref.getLong(ID_LAST_TIME_LIST_PAGE, 0);
        value.mLastBestArticleTimeStamp = pref.getLong(ID_LAST_BEST_ARTICLE, 0);

        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours.
        if (now - value.mLastUpdatedAt > 86400000) {
            Log.i("Config", "try to download config from server");
            updateFromServer(ctx);
        }
    }

    /**
     * With no instance yet, this delegates to `init`, which checks the age and calls back here.
     * Otherwise it starts a `ConfigThread` only when the last successful update is more than a day
     * old.
     */
    public static void updateFromServer(Context ctx) {
        if(value == null) {
            init(ctx);
        }
        else {
            if(System.currentTimeMillis() - value.mLastUpdatedAt > 86400000) {
                value.new ConfigThread().start();
            }
        }
    }

    /**
     * Set only by a successful server download; it is the basis of the daily refresh check.
     */
    private long mLastUpdatedAt = 0;

    public String mAgentSource;
    public String mAgentName;
    public int mVersionCode = 0;
    public String mVersionName = "null";
    public int mNumNetRetry = 3;
    public int mNumArticlePerPage;
    public int mNumImageLocalFile;
    public int mNumCommentList;
    public int mHearBeatInterval = 15000;
    public int mVoteInterval = 150000;
    public int mAdHideSecond = 15000;
    public int mAdShowSecond = 25000;

    public boolean mDebugMode = false;
    public boolean mFirstStart = true;

    // url to server
    public String mMainServer;
    public String mInspectServer;
    public String mCrashServer;
    public String mSharedAppUrl;

    // time
    public long mLastTimeOpenListPage;
    public long mCheckBestArticleInterval = 15000000;
    public long mAlertRecommendPeriod;
    public long mLastBestArticleTimeStamp;

    private static Context smContext = null;
    private static String selfFilename = "config.ser";

    /**
     * Resets all server-tunable fields from resources. The vote interval and pull-check interval
     * are converted from seconds to milliseconds, and the version fields come from the installed
     * package.
     */
    private void loadConfigFromPackage(Context ctx) {
        Log.d("Config", "load setting from package data");
        Resources res = ctx.getResources();
        mAgentSource = res.getString(R.string.agent_source);
        mMainServer = res.getString(R.string.main_server);
        mInspectServer = res.getString(R.string.inspect_server);
        mCrashServer = res.getString(R.string.crash_server);

        mSharedAppUrl = res.getString(R.string.shared_app_url);

        mDebugMode = res.getBoolean(R.bool.debug_mode);
        mNumNetRetry = res.getInteger(R.integer.num_net_retry);
        mNumArticlePerPage = res.getInteger(R.integer.num_article_per_page);
        mNumImageLocalFile = res.getInteger(R.integer.num_image_local_file);
        mNumCommentList = res.getInteger(R.integer.num_comment_list);

        mVoteInterval = res.getInteger(R.integer.sec_vote_interval) * 1000;
        mAdHideSecond = res.getInteger(R.integer.sec_ad_hide_interval);
        mAdShowSecond = res.getInteger(R.integer.sec_ad_show_interval);

        mCheckBestArticleInterval = res.getInteger(R.integer.sec_pull_check_interval) * 1000L;
        mAlertRecommendPeriod = res.getInteger(R.integer.sec_alert_recommend) * 1000L;

        // Marks the next start as a first start whenever defaults are reloaded, including after an
        // upgrade.
        mFirstStart = true;
        try {
            PackageInfo pkg = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            mVersionCode = pkg.versionCode;
            mVersionName = pkg.versionName;
            mAgentName = pkg.packageName;
        }
        catch (Exception e){
            Log.e("Config", "Package name not found: self");
        }

    }

    //检查是否有新版本可供升级
    private void checkAppUpdate(JSONObject json) throws JSONException {
        // A notice is shown only when `new_version` is non-zero, `from_version` is at least the
        // installed `mVersionCode`, and both `update_msg` and `update_url` are present. For
        // example, with installed code 12, `from_version` 12 shows the notice and 11 does not.
        int newVersion = Integer.parseInt(json.optString("new_version", "0"));
        if(newVersion != 0) {
            int fromVersion = Integer.parseInt(json.optString("from_version", "0"));
            if(fromVersion >= mVersionCode) {
                String msg = json.optString("update_msg", null);
                String url = json.optString("update_url", null);
                if(msg != null && url != null) {
                    String msgTit = json.optString("update_msg_title", "有新版本可供升级");
                    String btnText = json.optString("update_msg_btn", "下载软件包升级");

                    Intent intent = new Intent();
                    intent.putExtra("nottype", 9012);
                    intent.putExtra("msgbody", msg);
                    intent.putExtra("href", url);
                    intent.putExtra("btn_text", btnText);
                    intent.setClass(smContext, NotificationActivity.class);

                    // A later notice's message and address replace those of an earlier one.
                    PendingIntent pi = PendingIntent.getActivity(smContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    Resources res = smContext.getResources();
                    NotificationManager nm = (NotificationManager) smContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification n = new NotificationCompat.Builder(smContext)
                            .setSmallIcon(R.drawable.app_logo)
                            .setContentTitle(res.getString(R.string.msg_newversion_coming))
                            .setTicker(res.getString(R.string.msg_newversion_coming))
                            .setContentText(msgTit)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .build();

                    // The fixed id means a later upgrade notice replaces an earlier one instead of
                    // stacking.
                    nm.notify(13102705, n);

                }
            }
        }
    }

}
