/*
 * Checks the cover screen's first-start guide and the article list's periodic heartbeat. On a
 * first start the guide pager shows three pages and does not move on by itself. Reaching the last
 * page starts the list, and after Config.init reloads the settings the guide is hidden and back
 * goes straight on. The heartbeat test counts log lines under the tag HB while the list is resumed
 * and after it is paused.
 */
package com.welmetro.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welmetro.AppTest;
import com.welmetro.Config;
import com.welmetro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CoverTest extends AppTest {

    @Test
    public void firstStartShowsGuidePagesOnce() throws Exception {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        ViewPager pager = (ViewPager) cover.findViewById(R.id.cover_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) cover.findViewById(R.id.cover_indicator)).getChildCount());
        // Three seconds of main-looper time pass with no activity started, so the guide has no
        // timed hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(cover).getNextStartedActivity());

        pager.setCurrentItem(1, false);
        assertEquals(View.VISIBLE, cover.findViewById(R.id.cover_start).getVisibility());
        // Paging onto the last page, index 2, is what starts the list.
        pager.setCurrentItem(2, false);
        assertEquals(ArticleListActivity.class.getName(),
                shadowOf(cover).getNextStartedActivity().getComponent().getClassName());

        // the next start of this version goes straight on
        Config.init(RuntimeEnvironment.getApplication());
        assertFalse(Config.value.mFirstStart);
        cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals(View.GONE, cover.findViewById(R.id.cover_viewpager).getVisibility());
        // Back is sent straight to onKeyDown; on the plain cover it starts the list.
        cover.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(cover).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void listBeatsWhileShown() throws Exception {
        org.robolectric.android.controller.ActivityController<ArticleListActivity> list =
                Robolectric.buildActivity(ArticleListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Thirty-one seconds produce three HB lines; after the pause another sixty seconds add
        // none, so the beat runs only while the list is shown.
        assertEquals(3, ShadowLog.getLogsForTag("HB").size());
        list.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(3, ShadowLog.getLogsForTag("HB").size());
    }
}
