/*
 * Feeds `WXEntryActivity` the intents that WeChat would deliver, keyed by `wx_type`, and checks
 * what each one opens or shows. `shared` builds the `wx_file_data` payload that the screen
 * deserializes to decide what to open. Type 3 finishes without opening anything; type 4 opens an
 * article's comments or the cover screen; type 2 with error code -2 shows the share-cancel
 * message.
 */
package com.welmetro.activity;

import android.content.Intent;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.model.Article;
import com.welmetro.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WXEntryTest extends AppTest {

    private static WXEntryActivity open(Intent in) {
        return Robolectric.buildActivity(WXEntryActivity.class, in).setup().get();
    }

    /**
     * Java serialization: an int naming the shared kind, then the `Article` if one is given;
     * `ID_SHARE_APP` is sent with no article.
     */
    private static byte[] shared(int type, Article article) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeInt(type);
        if (article != null) {
            oos.writeObject(article);
        }
        oos.close();
        return out.toByteArray();
    }

    @Test
    public void wechatRequestsAndAnswersAreHandled() throws Exception {
        WXEntryActivity act = open(new Intent().putExtra("wx_type", 3));
        assertTrue(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());

        Article art = new Article();
        art.id = 104;
        art.content = "减肥第一天";
        act = open(new Intent().putExtra("wx_type", 4).putExtra("wx_file_data", shared(WXEntryActivity.ID_SHARE_ARTICLE, art)));
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), opened.getComponent().getClassName());
        // The article survives serialization and is passed on under `ARTICLE` with id 104.
        assertEquals(104, ((Article) opened.getSerializableExtra("ARTICLE")).id);

        act = open(new Intent().putExtra("wx_type", 4).putExtra("wx_file_data", shared(WXEntryActivity.ID_SHARE_APP, null)));
        assertEquals(CoverActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        act = open(new Intent().putExtra("wx_type", 2).putExtra("wx_err_code", -2));
        assertEquals(act.getString(R.string.msg_share_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
