/*
 * Votes on the first two article rows and checks the counts, a floating `+1` view, the batched
 * upload and the reload of the votes. A repeated vote changes nothing, and a down vote replaces an
 * earlier up vote. The votes reach the server only after the main looper's clock is moved forward.
 * Clearing the static `Poster` and `LocalDatabase` fields forces `Poster.getVote` to read the
 * votes back from the database.
 */
package com.welmetro.activity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.text.Poster;
import com.welmetro.utils.LocalDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoteTest extends AppTest {

    @Test
    public void votesShowAnimatePostAndOutliveRestart() throws Exception {
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        // A layout is needed before the list has child rows to click.
        lv.layout(0, 0, 480, 4000);
        View first = lv.getChildAt(0);   // #107: +1 0
        View up = first.findViewById(R.id.buttonUp);
        up.performClick();
        assertTrue(up.isSelected());
        assertEquals("+2", ((TextView) first.findViewById(R.id.textUp)).getText().toString());
        ViewGroup group = (ViewGroup) up.getParent();
        // The parent's last child is the `+1` view added for the animation.
        assertEquals("+1", ((TextView) group.getChildAt(group.getChildCount() - 1)).getText().toString());
        up.performClick();   // the same vote again changes nothing
        assertEquals("+2", ((TextView) first.findViewById(R.id.textUp)).getText().toString());

        // The down vote replaces the up vote, so `+2` falls back to `+1` and the down count shows
        // `-1`.
        first.findViewById(R.id.buttonDown).performClick();
        assertFalse(up.isSelected());
        assertEquals("+1", ((TextView) first.findViewById(R.id.textUp)).getText().toString());
        assertEquals("-1", ((TextView) first.findViewById(R.id.textDn)).getText().toString());
        lv.getChildAt(1).findViewById(R.id.buttonUp).performClick();   // #106: +2

        // the votes go to the server in one batch
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 106 goes from 2 to 3; 107 ends with one down vote.
        waitFor(() -> server.articles.get(106).optInt("pos") == 3 && server.articles.get(107).optInt("neg") == -1);

        // a new process reads them back from the local database
        clear(Poster.class, "smPoster");
        clear(LocalDatabase.class, "dataBase");
        waitFor(() -> Poster.getVote(107) == -1 && Poster.getVote(106) == 1);
    }
}
