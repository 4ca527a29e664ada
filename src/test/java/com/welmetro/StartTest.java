/*
 * Checks start-up: settings come from package resources and defaults, and no user is logged in.
 * Then deleting the saved config and re-running Config.init fetches the server config, which posts
 * an update notification whose intent carries the offered message as msgbody.
 */
package com.welmetro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.welmetro.utils.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startReadsPackageSettingsThenServerConfig() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.main_server), Config.value.mMainServer);
        assertEquals(5, Config.value.mNumArticlePerPage);
        assertEquals("2.0", Config.value.mVersionName);
        assertNull(Login.getUser());

        // a fresh install fetches /config at once; an update offered there is announced
        server.offerUpdate(21, 20, "新版本修好了很多问题", "http://127.0.0.1:18080/app/new.apk");
        // Removing the saved config file is what puts Config.init on the fresh-install path that
        // the comment above describes.
        app.deleteFile("config.ser");
        Config.init(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The config fetch and the notification finish off the test's own call, so the test waits
        // for a notification with this id before reading it.
        waitFor(() -> shadowOf(nm).getNotification(13102705) != null);
        Notification n = shadowOf(nm).getNotification(13102705);
        assertEquals("新版本修好了很多问题",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra("msgbody"));
    }
}
