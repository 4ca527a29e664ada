/*
 * Drives the About screen reached from the article list's menu, tapping each entry by its label
 * and checking the intents, dialogs, toasts and preferences that follow. openAbout builds the
 * list, clicks the About menu item and builds AboutActivity from the intent that click started.
 * tap clicks the adapter item equal to a label. The update test first sees the up-to-date toast;
 * then, with an update offered by the test server, it follows the notice screen to the download
 * intent.
 */
package com.welmetro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.welmetro.AppTest;
import com.welmetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTest {

    /**
     * The About activity is built from the intent the list actually started, so the menu wiring is
     * exercised too.
     */
    private AboutActivity openAbout() {
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_about);
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * Labels are matched with equals, so only String items equal to the label match. A label that
     * matches no item clicks nothing and raises no error, and a label that matches several items
     * clicks each of them.
     */
    private static void tap(AboutActivity about, String name) {
        ListView menu = (ListView) about.findViewById(R.id.about_menulist);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void aboutPageRateAndRecommend() throws Exception {
        AboutActivity about = openAbout();
        tap(about, "about");
        Intent page = shadowOf(about).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        android.webkit.WebView view = (android.webkit.WebView)
                ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/about.html", shadowOf(view).getLastLoadedUrl());

        tap(about, "score");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The rating link is wrapped in a chooser, so the market URI is read from the chooser's
        // EXTRA_INTENT rather than from the started intent itself.
        assertEquals("market://details?id=com.welmetro",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        tap(about, "recommend");
        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        ((ListView) shadowOf(dlg).getView()).performItemClick(null, 0, 0);
        assertFalse(dlg.isShowing());
        // The default of true passed to getBoolean means these two asserts pass only if false was
        // actually stored for recommend and score after the share choice.
        assertFalse(about.getSharedPreferences("MenuList", Context.MODE_PRIVATE).getBoolean("recommend", true));
        assertFalse(about.getSharedPreferences("MenuList", Context.MODE_PRIVATE).getBoolean("score", true));
    }

    @Test
    public void updateCheckOpensTheNoticeWhoseButtonOpensTheDownload() throws Exception {
        AboutActivity about = openAbout();
        tap(about, "checkupdate");
        waitFor(() -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));

        server.offerUpdate(21, 20, "新版本修好了很多问题", "http://127.0.0.1:18080/app/new.apk");
        tap(about, "checkupdate");
        // The second check is answered asynchronously, so the test waits until an activity start
        // is queued before building the notice from it.
        waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        NotificationActivity notice = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        android.widget.TextView text = (android.widget.TextView) notice.findViewById(R.id.notification_text);
        assertEquals("新版本修好了很多问题", text.getText().toString());
        android.widget.Button button = (android.widget.Button) notice.findViewById(R.id.notification_button);
        assertEquals("下载新版本", button.getText().toString());
        button.performClick();
        Intent view = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/app/new.apk", view.getDataString());
        assertTrue(notice.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
