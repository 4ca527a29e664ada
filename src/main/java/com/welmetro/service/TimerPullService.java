/*
 * Runs a background thread that wakes every ten minutes and may ask the server for its best
 * article, then posts a notification that opens the article in CommentActivity. onStartCommand
 * starts a PullThread only when mIsRunning is false. onLowMemory and onDestroy clear mRunning, and
 * the thread leaves its loop and clears mIsRunning the next time it wakes. A pull happens only on
 * wifi, and only when neither the list page has been opened nor a pull has succeeded within the
 * times set by Config.value.mCheckBestArticleInterval.
 */
package com.welmetro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.CommentActivity;
import com.welmetro.model.Article;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;
import com.welmetro.utils.net.NetworkStatus;

import org.json.JSONObject;

public class TimerPullService extends Service {
    // some public defines start from here
    public static final String ID_PULL_BEST = "pullbest";

    // define some key constants for this service
    private volatile boolean mRunning = true;
    /**
     * Set by onStartCommand when it starts a thread and cleared by the thread on exit; both flags
     * are volatile because service callbacks and PullThread read them on different threads.
     */
    private volatile boolean mIsRunning = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A start after low memory stopped the pulls runs them again.
        this.mRunning = true;
        if (!mIsRunning) {
            new PullThread().start();
            this.mIsRunning = true;
            Log.d("pull", "restart service thread for pull");
        } else {
            Log.d("pull", "service thread for pull has been started");
        }

        // make the service restart if killed by system
        return Service.START_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Stopping is cooperative: the thread notices only after its current sleep of up to ten
        // minutes. A later onStartCommand may set mRunning back before then, which keeps the same
        // thread alive.
        this.mRunning = false;
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        this.mRunning = false;
        super.onDestroy();
    }


    private class PullThread extends Thread {
        /**
         * Wall-clock ms of the last reply with err 0; starting at 0 means the first check passes
         * the half-interval test.
         */
        private long mLastSuccessfulPullTimestamp = 0;
        private String mUrl;

        public PullThread() {
            super("xqb-pull-srv");
            this.mUrl = String.format("%s/push/best", Config.value.mMainServer);
        }

        @Override
        public void run() {
            final long secInterval = 1000;  // 1 second interval
            while (mRunning) {
                try {
                    try {
                        // Sleeps ten minutes before each check, so the first pull comes no sooner
                        // than ten minutes after start; an interrupt only ends the sleep early.
                        this.sleep(10 * 60 * secInterval);
                    } catch (InterruptedException e) { }

                    long now = System.currentTimeMillis();
                    // Both differences are in ms. With an interval of 3,600,000, a pull needs the
                    // list page unopened for an hour and no successful pull within the last
                    // 1,800,000 ms.
                    long processLastCheck = now - Config.value.mLastTimeOpenListPage;
                    long myLastCheck = now - this.mLastSuccessfulPullTimestamp;
                    if (processLastCheck >= Config.value.mCheckBestArticleInterval &&
                            myLastCheck >= Config.value.mCheckBestArticleInterval / 2 &&
                            NetworkStatus.isWifiType()) {
                        this.pullBestArticle(this.mUrl);
                    }
                } catch (Exception e) {
                    Log.e("pull-srv", e.toString());
                }
            }
            // Lets the next onStartCommand start a fresh thread.
            mIsRunning = false;
        }

        private void notifyToSingleArticle(Article article, long updatedAt) {
            String info;
            // Preview text: content under 16 chars is shown whole, while longer content keeps its
            // first 14 chars plus " ...". A 20-char text therefore becomes 18 chars.
            if (article.content.length() < 16) {
                info = article.content;
            } else {
                info = String.format("%s ...", article.content.subSequence(0, 14));
            }

            Intent n_intent = new Intent(XqbApp.mContext, CommentActivity.class);
            n_intent.putExtra("ARTICLE", article);
            n_intent.putExtra("src", TimerPullService.ID_PULL_BEST);
            n_intent.putExtra("stamp", updatedAt);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification opens the most recent article this service posted.
            PendingIntent pi = PendingIntent.getActivity(XqbApp.mContext, 0, n_intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Resources res = XqbApp.mContext.getResources();

            // notify and cancel earliest notification
            NotificationManager mgr =
                    (NotificationManager) XqbApp.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id; cancelling and re-posting it keeps at most one pull notification shown.
            final int nid = 1311241;
            mgr.cancel(nid);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(XqbApp.mContext)
                    .setSmallIcon(R.drawable.app_logo)
                    .setContentTitle(res.getString(R.string.msg_pull_article_coming))
                    .setTicker(info)
                    .setContentText(info)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            Notification noti = builder.build();
            mgr.notify(nid, noti);
            // Records a statistics event for each posted notification.
            StatService.onEvent(XqbApp.mContext, "PullBest", "push");
        }

        private void pullBestArticle(String url) throws Exception {
            String text = HttpClient.getInstance().getText(url);
            if (Misc.isNullString(text)) {
                Log.d("pull", "get nothing from /push/best");
                return;
            }

            int err, timestamp;
            long timestampL;
            JSONObject obj = new JSONObject(text);
            err = obj.getInt("err");
            if (err == 0) {
                // Any err-0 reply counts as a successful pull, even when no newer article follows,
                // which keeps the next pull at least half an interval away.
                this.mLastSuccessfulPullTimestamp = System.currentTimeMillis();
                timestamp = obj.getInt("updated_at");
                // updated_at is in seconds. Multiplying by 1000L in long avoids int overflow:
                // 3,000,000 s gives 3,000,000,000 ms, beyond int's 2,147,483,647.
                timestampL = timestamp * 1000L;
                // Only an article newer than Config.value.mLastBestArticleTimeStamp is announced.
                // This method does not change that stamp; it passes the value on as the Intent's
                // stamp extra.
                if (timestampL > Config.value.mLastBestArticleTimeStamp) {
                    Article art = new Article(obj.getJSONObject("article"));
                    // id 0 marks an article whose JSON lacked its id, so it is not announced; a
                    // missing article key throws and is logged by run.
                    if (art.id != 0) {
                        this.notifyToSingleArticle(art, timestampL);
                    }
                }
            }
        }
    }
}
