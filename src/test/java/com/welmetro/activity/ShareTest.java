/*
 * Opens the share screen from the first article row and picks targets by name in its grid. Targets
 * that go through an app (`wx`, `wxtl`, `qq`, `else`) either show a message or finish the screen,
 * and `else` hands a send intent to the system chooser. Direct targets (`qqwb`, `qqzone`, `wb`)
 * first start `LoginActivity` to bind an account when needed, then post to the fake server, where
 * `server.sharePosts` records each request's path and fields. The stubbed `Tencent` has its login
 * answer queued before the login screen is built.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.widget.GridView;
import android.widget.ListView;

import com.tencent.tauth.Tencent;
import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.utils.Login;
import com.welmetro.utils.net.HttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends AppTest {

    /** The share screen opened from the first list row (#107, no picture). */
    private static ShareActivity openShare() throws Exception {
        // Each call builds a new list and share screen, because a share that succeeds finishes its
        // screen.
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        // A `ListView` creates no child views until it is laid out; 4000 pixels is tall enough to
        // hold row 0.
        lv.layout(0, 0, 480, 4000);
        lv.getChildAt(0).findViewById(R.id.buttonShare).performClick();
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static void choose(ShareActivity share, String name) {
        GridView grid = (GridView) share.findViewById(R.id.act_share_gridview);
        // Grid items are compared by name string, and every matching position is clicked; a name
        // with no match clicks nothing.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void appSharesAnswerAsWithNoClientInstalled() throws Exception {
        ShareActivity share = openShare();
        choose(share, "wxtl");
        // `wxtl` only shows a toast and keeps the screen open; `qq` also keeps it open.
        assertEquals("您的微信版本不支持朋友圈分享", ShadowToast.getTextOfLatestToast());
        choose(share, "qq");
        assertFalse(share.isFinishing());
        choose(share, "else");
        // `else` wraps a send intent in `ACTION_CHOOSER`, and the shared text carries the
        // article's `/article/107` path.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/article/107"));
        assertTrue(share.isFinishing());

        share = openShare();
        choose(share, "wx");
        assertTrue(share.isFinishing());
    }

    @Test
    public void directSharesBindFirstThenReachTheApis() throws Exception {
        ShareActivity share = openShare();
        choose(share, "qqwb");
        // Without a QQ login, `qqwb` first starts the login screen for a result, with `bindextra`
        // naming `qq`.
        ShadowActivity.IntentForResult bind = shadowOf(share).getNextStartedActivityForResult();
        assertEquals("qq", bind.intent.getStringExtra("bindextra"));
        Tencent.setNextLoginAnswer(LoginTest.qqAnswer("qq-token-2"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, bind.intent).setup().get();
        waitFor(login::isFinishing);
        // Passes the login screen's own result code back to the share screen, which then posts.
        shadowOf(share).receiveResult(bind.intent, shadowOf(login).getResultCode(), null);
        waitFor(share::isFinishing);
        assertEquals(share.getString(R.string.msg_share_ok), ShadowToast.getTextOfLatestToast());
        // The first recorded request goes to `/t/add_t`, and its content starts with the article's
        // text.
        assertEquals("/t/add_t", server.sharePosts.get(0).get("path"));
        assertTrue(server.sharePosts.get(0).get("content").startsWith("地铁上有人"));

        share = openShare();
        choose(share, "qqzone");
        // `qqzone` asks for confirmation in a dialog, and the positive click's work runs only once
        // the main looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(share::isFinishing);
        assertEquals("/blog/add_one_blog", server.sharePosts.get(1).get("path"));
        assertEquals("糗事分享", server.sharePosts.get(1).get("title"));

        // a share with a picture goes as multipart; each part's header names just its field
        String body = new String(HttpClient.getInstance().codeByMultipartNonJSON(
                Collections.singletonList(new Pair<>("content", "图")), null), "UTF-8");
        // The part header ends with CRLF right after the quoted name, with no filename attribute.
        assertTrue(body.contains("Content-Disposition: form-data; name=\"content\"\r\n"));
    }

    @Test
    public void loginAnswerToARecreatedShareScreenEndsIt() throws Exception {
        ShareActivity share = openShare();
        choose(share, "qqwb");
        ShadowActivity.IntentForResult bind = shadowOf(share).getNextStartedActivityForResult();
        // recreated while the login screen was open, the screen no longer knows its target
        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, share.getIntent()).setup().get();
        // The rebuilt screen never started the login itself; it gets the bind's request code
        // directly and must fail with a toast and finish.
        shadowOf(again).callOnActivityResult(bind.requestCode, Activity.RESULT_OK, null);
        assertEquals("获取授权码出错", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusedWeiboShareSaysWhyAndStays() throws Exception {
        // Weibo tokens are set directly, and listing them in `server.revokedTokens` makes the
        // server reject the post.
        Login.getInstance().setLoginTokens("wb-token-bad", "wb", "77", "3600");
        server.revokedTokens.add("wb-token-bad");
        ShareActivity share = openShare();
        choose(share, "wb");
        // The server's error string is shown as it is, the screen stays open, and nothing is
        // recorded.
        waitFor(() -> "invalid_access_token".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(share.isFinishing());
        assertTrue(server.sharePosts.isEmpty());

        // Once the token is accepted again, a second pick on the same screen posts and finishes.
        server.revokedTokens.clear();
        choose(share, "wb");
        waitFor(share::isFinishing);
        assertEquals("/2/statuses/update.json", server.sharePosts.get(0).get("path"));
    }
}
