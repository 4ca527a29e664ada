/*
 * Follows launch from the cover screen to the article list with the first-start guide off, then
 * checks paging and a comment count returned from the comment screen. The list is built from the
 * intent the cover started after two seconds of main-looper time. The next page is requested by
 * selecting the last row and laying the list out again.
 */
package com.welmetro.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.welmetro.AppTest;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.model.Article;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ArticleListTest extends AppTest {

    @Test
    public void splashOpensListThatPagesAndTakesCountsBack() throws Exception {
        // Clearing mFirstStart skips the guide pages, so the cover hands off to the list after the
        // idle time below.
        Config.value.mFirstStart = false;
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), next.getComponent().getClassName());

        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class, next).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        assertEquals(107, ((Article) lv.getAdapter().getItem(0)).id);

        // the end of the list in view fetches page 2
        lv.setSelection(4);
        // The explicit layout makes the list bind rows at the new selection; that triggers the
        // page-2 fetch, which grows the count from 5 to 7.
        lv.layout(0, 0, 480, 800);
        waitFor(() -> lv.getAdapter().getCount() == 7);
        assertEquals(101, ((Article) lv.getAdapter().getItem(6)).id);

        // a tap on a row's text opens its comments; their count comes back as "vc-back"
        lv.setSelection(0);
        lv.layout(0, 0, 480, 800);
        lv.getChildAt(0).findViewById(R.id.articleContent).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), opened.intent.getComponent().getClassName());
        Article shown = (Article) opened.intent.getSerializableExtra("ARTICLE");
        // The vc-back array starts with the article id and ends with the new comment count; the 9
        // at index 3 becomes the row's comment field.
        shadowOf(list).receiveResult(opened.intent, RESULT_OK_CODE,
                new Intent().putExtra("vc-back", new int[] {shown.id, 0, 0, 9}));
        assertEquals(9, ((Article) lv.getAdapter().getItem(0)).comment);
    }

    private static final int RESULT_OK_CODE = android.app.Activity.RESULT_OK;
}
