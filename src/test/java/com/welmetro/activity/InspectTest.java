/*
 * Covers the review screen. Without a login it closes at once with a toast. With login tokens set
 * it shows pending articles and sends each verdict to the test server, and a passed article comes
 * first in the list after a refresh.
 */
package com.welmetro.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.model.Article;
import com.welmetro.utils.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InspectTest extends AppTest {

    @Test
    public void reviewNeedsLogin() throws Exception {
        // Creation alone is enough, because the activity is already finishing before it is
        // started.
        InspectActivity act = Robolectric.buildActivity(InspectActivity.class).create().get();
        assertTrue(act.isFinishing());
        assertEquals(act.getString(R.string.msg_login_for_inspect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verdictsGoToTheServerAndPassedArticlesShowInTheList() throws Exception {
        // Setting tokens directly and passing checkLoginStatus(false, null) logs in without going
        // through any login screen.
        Login.getInstance().setLoginTokens("qq-token-3", "qq", "openid-3", "7200");
        assertTrue(Login.getInstance().checkLoginStatus(false, null));
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_inspect);
        final InspectActivity act = Robolectric.buildActivity(InspectActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final TextView content = (TextView) act.findViewById(R.id.act_inspect_content);
        // The second pending article is shown first, so ok applies to #109 and the following no to
        // #108.
        waitFor(() -> "等待审核的第二条糗事。".equals(content.getText().toString()));
        assertEquals("待审", ((TextView) act.findViewById(R.id.act_inspect_tags)).getText().toString());

        act.findViewById(R.id.act_inspect_ok).performClick();
        assertEquals("等待审核的第一条糗事。", content.getText().toString());
        waitFor(() -> "publish".equals(server.articles.get(109).optString("status")));
        act.findViewById(R.id.act_inspect_no).performClick();
        waitFor(() -> "reject".equals(server.articles.get(108).optString("status")));

        shadowOf(list).clickMenuItem(R.id.refresh_article);
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        // After the refresh the list must lead with #109, the article just published.
        waitFor(() -> lv.getAdapter().getCount() > 0 && ((Article) lv.getAdapter().getItem(0)).id == 109);
    }
}
