/*
 * The app's start here (Robolectric is its host): the server stand-in, then the app from the
 * manifest's launcher activity: the splash (with the guide pages on a version's first start), then
 * the article list filled from the server. It prints what each screen shows. The README's start
 * command runs it; it is no test of its own.
 */
package com.welmetro.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welmetro.R;
import com.welmetro.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity cover = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + cover.getClass().getSimpleName() + ": "
                + ((TextView) cover.findViewById(R.id.act_cover_vertext)).getText());
        ViewPager guide = (ViewPager) cover.findViewById(R.id.cover_viewpager);
        if (guide.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < guide.getAdapter().getCount(); i++) {
                System.out.println("   guide page " + (i + 1) + " of " + guide.getAdapter().getCount());
                guide.setCurrentItem(i, false);
            }
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }

        Intent next = shadowOf(cover).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.article_list);
        for (int i = 0; i < 100 && listView.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + list.getClass().getSimpleName() + ": " + list.getTitle());
        ListAdapter rows = listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Article a = (Article) rows.getItem(i);
            // the row's button bar as shown: each button's word and count
            ViewGroup bar = (ViewGroup) rows.getView(i, null, listView).findViewById(R.id.buttonUp).getParent().getParent();
            StringBuilder shown = new StringBuilder();
            for (int g = 0; g < bar.getChildCount(); g++) {
                ViewGroup group = (ViewGroup) bar.getChildAt(g);
                for (int c = 0; c < group.getChildCount(); c++) {
                    if (group.getChildAt(c) instanceof TextView) {
                        shown.append(' ').append(((TextView) group.getChildAt(c)).getText());
                    }
                }
                shown.append(g + 1 < bar.getChildCount() ? " |" : "");
            }
            System.out.printf("   #%d %s%s  [%s ]%s%n", a.id, a.user == null ? "" : a.user.name + ": ", a.content,
                    shown, a.thumbnail.isEmpty() ? "" : " (picture)");
        }
    }
}
