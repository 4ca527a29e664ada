/*
 * Tests login. Posting from the list goes through the login screen and on to posting after a QQ
 * answer, and logout clears the user. A Weibo login completes from the redirect URL caught by the
 * web view, and a token the server has revoked leaves the screen open with a failure prompt.
 * qqAnswer builds the JSON queued through Tencent.setNextLoginAnswer, and server.accountOf gives
 * the account id the server tied to a provider and token.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.tauth.Tencent;
import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.utils.Login;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    static JSONObject qqAnswer(String token) throws Exception {
        // The openid is built from the token, so each token maps to its own QQ identity;
        // expires_in is sent as a string.
        return new JSONObject().put("access_token", token).put("openid", "openid-" + token).put("expires_in", "7776000");
    }

    @Test
    public void postingAsksForQQLoginThenGoesOnAndLogoutForgets() throws Exception {
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_post);
        Intent in = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), in.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
        assertEquals(login.getString(R.string.msg_login_for_post),
                ((TextView) login.findViewById(R.id.login_prompt)).getText().toString());
        Tencent.setNextLoginAnswer(qqAnswer("qq-token-1"));
        login.findViewById(R.id.login_qq).performClick();
        // The screen finishes only after the answer has been handled, so the test waits for that.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login was opened for posting, so the finished screen goes on to the post screen.
        assertEquals(PostArticleActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.accountOf("qq", "qq-token-1"), Login.getUser().id);

        shadowOf(list).clickMenuItem(R.id.menu_logout);
        assertNull(Login.getUser());
        assertFalse(Login.getInstance().checkLoginStatus(false, null));
    }

    @Test
    public void weiboLoginTakesTheTokenFromTheRedirect() throws Exception {
        // The bindextra value wb selects Weibo, whose login page is loaded in the embedded web
        // view with the app's client_id.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("bindextra", "wb")).setup().get();
        WebView web = (WebView) login.findViewById(R.id.login_webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("client_id=" + login.getString(R.string.wb_api_id)));

        // The token is passed in the fragment after the redirect URL; afterwards getWBToken()[0]
        // holds it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                login.getString(R.string.wb_redirect_url) + "#access_token=wb-token-9&expires_in=3600&uid=555");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("wb-token-9", Login.getInstance().getWBToken()[0]);
        assertEquals(server.accountOf("wb", "wb-token-9"), Login.getUser().id);
    }

    @Test
    public void revokedTokenAsksForANewLogin() throws Exception {
        // Tokens in revokedTokens are refused by the test server, so this login must fail and ask
        // for a new one.
        server.revokedTokens.add("qq-token-old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Tencent.setNextLoginAnswer(qqAnswer("qq-token-old"));
        login.findViewById(R.id.login_qq).performClick();
        waitFor(() -> login.getString(R.string.msg_login_fail).equals(
                ((TextView) login.findViewById(R.id.login_prompt)).getText().toString()));
        assertEquals(login.getString(R.string.msg_need_relogin), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(Login.getUser());

        // no answer from QQ: the screen says so and stays
        login.findViewById(R.id.login_qq).performClick();
        assertEquals(login.getString(R.string.msg_login_cancel),
                ((TextView) login.findViewById(R.id.login_prompt)).getText().toString());
    }
}
