/*
 * Exercises the comment screen: paging between articles opened from the list, the one-time flip
 * tutorial, reuse of pager pages with per-article vote state, retry after a failed load, loading
 * more, reporting and sharing. openFirstRowComments gives the intent the list starts for its first
 * row. page finds the pager child whose comment list shows a given article. openArticle starts the
 * screen for one article alone. Counts and texts come from the test server's data, and extra
 * comments are added through server.addComment.
 */
package com.welmetro.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.activity.manactivity.ManLeftRightFlipActivity;
import com.welmetro.model.Article;
import com.welmetro.model.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommentTest extends AppTest {

    /** The list, then a tap on the first row's text (#107): the comment screen's Intent. */
    static Intent openFirstRowComments() throws Exception {
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        // A tall layout gives every loaded row a child view, so getChildAt(0) is the first
        // article's row.
        lv.layout(0, 0, 480, 4000);
        lv.getChildAt(0).findViewById(R.id.articleContent).performClick();
        return shadowOf(list).getNextStartedActivityForResult().intent;
    }

    /** The pager's comment list for this article. */
    private static ListView page(CommentActivity act, int articleId) {
        ViewPager pager = (ViewPager) act.findViewById(R.id.article_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView lv = (ListView) pager.getChildAt(i).findViewById(R.id.commentList);
            // Item 0 of each comment list is its article, which identifies the page; null is
            // returned when no current pager child shows that article.
            if (lv != null && ((Article) lv.getAdapter().getItem(0)).id == articleId) {
                return lv;
            }
        }
        return null;
    }

    /** The comment screen of one article alone, as a notice opens it. */
    private static CommentActivity openArticle(int id, String content, int comments) {
        Article art = new Article();
        art.id = id;
        art.content = content;
        art.comment = comments;
        return Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("ARTICLE", art)).setup().get();
    }

    @Test
    public void pagerShowsEachArticlesOwnCommentsAndFlipTutorialOnce() throws Exception {
        Intent in = openFirstRowComments();
        CommentActivity act = Robolectric.buildActivity(CommentActivity.class, in).setup().get();
        // The first opening starts the left-right flip tutorial; the reopen below checks that it
        // is not started again.
        assertEquals(ManLeftRightFlipActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        final ListView current = page(act, 107);
        // Items are the article row, each comment, then a last-row button, so 4 items means two
        // comments for #107.
        waitFor(() -> current.getAdapter().getCount() == 4);
        assertEquals("追到第几集了？", ((Comment) current.getAdapter().getItem(2)).content);
        assertEquals("糗事 #107", act.getTitle().toString());

        // opened again, #107's comments are cached; the next page still gets #106's own
        while (shadowOf(act).getNextStartedActivity() != null) {
            // drained
        }
        act = Robolectric.buildActivity(CommentActivity.class, in).setup().get();
        for (Intent started; (started = shadowOf(act).getNextStartedActivity()) != null; ) {
            assertNotEquals(ManLeftRightFlipActivity.class.getName(), started.getComponent().getClassName());
        }
        final ListView next = page(act, 106);
        // Three items means one comment on #106, which the second item holds.
        waitFor(() -> next.getAdapter().getCount() == 3);
        assertEquals("动起来了！", ((Comment) next.getAdapter().getItem(1)).content);
        // #107 voted up, then flipped past: its page is reused for #105, which has no vote
        ListView first = page(act, 107);
        // getView with no convertView builds a fresh row; keeping it lets the test see whether
        // rebinding the page clears the vote state.
        View row = (View) first.getAdapter().getView(0, null, first);
        row.findViewById(R.id.buttonUp).performClick();
        assertTrue(row.findViewById(R.id.buttonUp).isSelected());
        ((ViewPager) act.findViewById(R.id.article_viewpager)).setCurrentItem(2, false);
        assertEquals("糗事 #106", act.getTitle().toString());
        assertEquals(105, ((Article) first.getAdapter().getItem(0)).id);
        assertFalse(row.findViewById(R.id.buttonUp).isSelected());
    }

    @Test
    public void commentsThatFailToLoadOfferARetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the first load fails and the last-row button shows the retry
        // text; the saved NetworkInfo is put back before the retry tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        CommentActivity act = openArticle(107, "地铁上有人用手机外放看剧", 2);
        final ListView lv = (ListView) act.findViewById(R.id.commentList);
        // Before any comment loads, item 1 is the last-row view itself, so its button is taken
        // from the adapter rather than from a laid-out child.
        final Button last = (Button) ((View) lv.getAdapter().getItem(1)).findViewById(R.id.comment_last_button);
        waitFor(() -> "加载失败，请重试".equals(last.getText().toString()));

        shadowOf(cm).setActiveNetworkInfo(online);
        last.performClick();
        waitFor(() -> lv.getAdapter().getCount() == 4);
    }

    @Test
    public void moreCommentsLoadAndACommentIsReportedOnce() throws Exception {
        // Sixty comments on #105 exceed one load: the first gives 52 items (article, 50 comments,
        // button), leaving 10 for the button's label; the second load reaches 62.
        for (int i = 0; i < 60; i++) {
            server.addComment(105, 1, "第" + (i + 1) + "条");
        }
        CommentActivity act = openArticle(105, "给妈妈发了个红包", 60);
        final ListView lv = (ListView) act.findViewById(R.id.commentList);
        waitFor(() -> lv.getAdapter().getCount() == 52);
        Button more = (Button) ((android.view.View) lv.getAdapter().getItem(51)).findViewById(R.id.comment_last_button);
        assertEquals("还有10条评论", more.getText().toString());
        more.performClick();
        waitFor(() -> lv.getAdapter().getCount() == 62);

        // Position 3 is a comment row, and the first dialog entry reports it; reporting the same
        // comment again brings the already-reported message instead.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> "举报评论成功，谢谢".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.reportedComments.size());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> act.getString(R.string.msg_has_been_report).equals(ShadowToast.getTextOfLatestToast()));

        // a long press on the article row shares it
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The shared article travels in the extra named article, lower case, unlike the ARTICLE
        // extra that the comment screen reads.
        assertEquals(105, ((Article) share.getSerializableExtra("article")).id);
    }
}
