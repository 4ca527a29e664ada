/*
 * Checks that a boot broadcast starts `TimerPullService`, whose poller thread `xqb-pull-srv` posts
 * notification 1311241 for the best article while wifi is the active network. Robolectric only
 * records the started service, so the test creates it and delivers start commands itself.
 * `wakePoller` interrupts the thread's ten-minute wait. Opening the notice's comment screen stores
 * the notice's `stamp` in `PULLSRV` under `lastbest`. A later best article, low memory, and a
 * restart by a new start command are then checked in order.
 */
package com.welmetro.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welmetro.AppTest;
import com.welmetro.Config;
import com.welmetro.activity.CommentActivity;
import com.welmetro.model.Article;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PullServiceTest extends AppTest {

    @Test
    public void bootStartsThePollerWhichNotifiesTheBestArticleOnWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected wifi network the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // `setPackage` limits the boot broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        waitFor(() -> shadowOf((android.app.Application) app).peekNextStartedService() != null);
        Intent start = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(TimerPullService.class.getName(), start.getComponent().getClassName());
        ServiceController<TimerPullService> service =
                Robolectric.buildService(TimerPullService.class, start).create().startCommand(0, 1);

        wakePoller();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1311241) != null);
        Notification n = shadowOf(nm).getNotification(1311241);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(102, ((Article) open.getSerializableExtra("ARTICLE")).id);

        // Opening the article through the notice's intent is what stores its `stamp`.
        Robolectric.buildActivity(CommentActivity.class, open).setup();
        assertEquals(open.getLongExtra("stamp", 0),
                app.getSharedPreferences("PULLSRV", 0).getLong("lastbest", 0));

        // a later best article gets its own notice, which opens that article
        long stamp = open.getLongExtra("stamp", 0);
        // The stamps are compared in whole seconds, so the test waits until the clock enters a
        // later second; the next line sets the check interval to zero.
        waitFor(() -> System.currentTimeMillis() / 1000 > stamp / 1000);
        Config.value.mCheckBestArticleInterval = 0;
        // With 99 up votes, 107 becomes the best article, and its ticker starts with its content.
        server.articles.get(107).put("pos", 99);
        wakePoller();
        waitFor(() -> {
            Notification later = shadowOf(nm).getNotification(1311241);
            return later != null && later.tickerText.toString().startsWith("地铁上");
        });
        open = shadowOf(shadowOf(nm).getNotification(1311241).contentIntent).getSavedIntent();
        assertEquals(107, ((Article) open.getSerializableExtra("ARTICLE")).id);
        assertTrue(open.getLongExtra("stamp", 0) > stamp);

        // low memory ends the poller; the next start by a receiver runs it again
        List<Thread> ended = pollers();
        service.get().onLowMemory();
        wakePoller();
        waitFor(() -> ended.stream().noneMatch(Thread::isAlive));
        // The old notice is cancelled, so the wait at the end can only be met by a notice from the
        // restarted poller.
        nm.cancel(1311241);
        // Start id 2, after the first command's 1.
        service.startCommand(0, 2);
        wakePoller();
        waitFor(() -> shadowOf(nm).getNotification(1311241) != null);
    }

    private static List<Thread> pollers() {
        // Pollers are found by thread name, so every thread named `xqb-pull-srv` counts.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> "xqb-pull-srv".equals(t.getName())).collect(Collectors.toList());
    }

    /** The poller sleeps ten minutes between checks; an interrupt ends the wait. */
    private static void wakePoller() {
        pollers().forEach(Thread::interrupt);
    }
}
