/*
 * Tests the picture viewer and the rotate/crop screen. pictureIntentFromList lays out the list,
 * taps the image of the row whose item id matches, and returns the intent that tap started;
 * openPictureFromList builds LargeImageActivity from it. The viewer tests cover download,
 * double-tap zoom, pan limits, saving into the public Pictures directory, a single fetch across a
 * stop and restart, GIF frames and a missing picture. The last test copies a test resource into
 * app storage and runs ProcImageActivity's rotate, cancel, crop and confirm buttons.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.activity.widget.MultiTouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageTest extends AppTest {

    /** Taps the picture of the list row of this article and returns the viewer it opens. */
    private LargeImageActivity openPictureFromList(int articleId) throws Exception {
        return Robolectric.buildActivity(LargeImageActivity.class, pictureIntentFromList(articleId)).setup().get();
    }

    private Intent pictureIntentFromList(int articleId) throws Exception {
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final ListView lv = (ListView) list.findViewById(R.id.article_list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        // The tall layout gives every loaded row a child view, so child index i lines up with
        // adapter position i for getItemIdAtPosition.
        lv.layout(0, 0, 480, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Item ids are compared with article ids; if none matches, nothing is tapped and the
            // returned intent is null.
            if (lv.getItemIdAtPosition(i) == articleId) {
                row.findViewById(R.id.articleImage).performClick();
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void pictureDownloadsZoomsAndSaves() throws Exception {
        // The Pictures directory is created first so that the save below has a folder to write
        // under.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        LargeImageActivity viewer = openPictureFromList(104);
        final MultiTouchImageView iv2 = (MultiTouchImageView) viewer.findViewById(R.id.large_image_iv2);
        waitFor(() -> iv2.getDrawable() != null);
        assertEquals(360, ((BitmapDrawable) iv2.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.large_image_tools).getVisibility());

        // a double tap zooms in one step about the tap, animated
        iv2.layout(0, 0, 480, 800);
        // Two down/up pairs 60 ms apart at the centre of the 480x800 view form the double tap; the
        // 400 ms idle lets the animated zoom settle at scale 2.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            iv2.onTouchEvent(MotionEvent.obtain(t, t + 60 * i, MotionEvent.ACTION_DOWN, 240, 400, 0));
            iv2.onTouchEvent(MotionEvent.obtain(t, t + 60 * i + 20, MotionEvent.ACTION_UP, 240, 400, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2f, iv2.getScale(), 0.01f);
        // panning stops at the picture's edge
        iv2.scrollBy(5000f, 0f);
        float[] m = new float[9];
        iv2.getImageMatrix().getValues(m);
        // Index 2 of the matrix values is the x translation; after a 5000-pixel scroll it stays
        // within half a pixel of 0.
        assertEquals(0f, m[2], 0.5f);

        viewer.findViewById(R.id.large_image_save).performClick();
        // Saves go to xqb/p<id>.png under Pictures; a non-zero length shows that the picture was
        // written.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "xqb/p104.png");
        assertTrue(saved.length() > 0);
        assertEquals(viewer.getString(R.string.msg_image_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerStartedAgainMidDownloadFetchesThePictureOnce() throws Exception {
        // A latch held by the server keeps the p104 download from finishing until the test counts
        // it down, so the activity can be cycled mid-download.
        server.heldImages.put("/img/p104.png", new CountDownLatch(1));
        ActivityController<LargeImageActivity> viewer =
                Robolectric.buildActivity(LargeImageActivity.class, pictureIntentFromList(104)).setup();
        waitFor(() -> server.imageHits.containsKey("/img/p104.png"));
        // A full stop and restart while the first fetch is pending; any second request would raise
        // the server's hit count above 1.
        viewer.pause().stop().restart().start().resume();
        Thread.sleep(300);   // a second download would reach the server meanwhile
        server.heldImages.get("/img/p104.png").countDown();
        // The hit count is read only once no thread named largimg-dl0 remains.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "largimg-dl0".equals(t.getName())));
        assertEquals(1, (int) server.imageHits.get("/img/p104.png"));
        // the stop left an empty bitmap drawable; the picture replaces it
        final ImageView iv2 = (ImageView) viewer.get().findViewById(R.id.large_image_iv2);
        waitFor(() -> ((BitmapDrawable) iv2.getDrawable()).getBitmap() != null);
        assertEquals(360, ((BitmapDrawable) iv2.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void gifIsDecodedFrameByFrame() throws Exception {
        LargeImageActivity viewer = openPictureFromList(106);
        final ImageView gif = (ImageView) viewer.findViewById(R.id.large_image_gif);
        waitFor(() -> gif.getVisibility() == View.VISIBLE && gif.getDrawable() != null);
        // The GIF view holds a BitmapDrawable of one decoded frame, here 8 pixels wide.
        assertEquals(8, ((BitmapDrawable) gif.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void missingPictureSaysSo() throws Exception {
        // Pointing #104's picture at a path the server lacks makes the download fail, and the
        // viewer reports that with a toast.
        server.articles.get(104).put("picture", "/img/gone.png");
        openPictureFromList(104);
        waitFor(() -> "下载大图失败，无法放大查看".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pictureIsRotatedKeptOrDropped() throws Exception {
        File picture = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "pic.png");
        byte[] original = copy("/img/p102.png", picture);
        // The screen gets the file through IMAGE_FILENAME and writes its result back to that same
        // path.
        Intent in = new Intent().putExtra(ProcImageActivity.IMAGE_FILENAME, picture.getPath());

        ProcImageActivity proc = Robolectric.buildActivity(ProcImageActivity.class, in).setup().get();
        ImageView view = (ImageView) proc.findViewById(R.id.act_proc_image_view);
        proc.findViewById(R.id.act_proc_image_btn_pos).performClick();
        Bitmap turned = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(360, turned.getWidth());
        assertEquals(480, turned.getHeight());
        proc.findViewById(R.id.act_proc_image_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(proc).getResultCode());
        // The -proc path next to the picture must not remain after either cancel or confirm.
        assertEquals(original.length, picture.length());
        assertFalse(new File(picture.getPath() + "-proc").exists());

        proc = Robolectric.buildActivity(ProcImageActivity.class, in).setup().get();
        proc.findViewById(R.id.act_proc_image_btn_crop).performClick();
        // Crop is handed to an outside activity through the CROP action; the test leaves it
        // unanswered and goes on to rotate and confirm.
        assertEquals("com.android.camera.action.CROP", shadowOf(proc).getNextStartedActivityForResult().intent.getAction());
        proc.findViewById(R.id.act_proc_image_btn_pos).performClick();
        proc.findViewById(R.id.act_proc_image_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(proc).getResultCode());
        // A changed length shows that confirming wrote the rotated picture over the original file.
        assertTrue(picture.length() != original.length);
        assertFalse(new File(picture.getPath() + "-proc").exists());
    }

    /**
     * Copies a classpath resource to the given file and returns its bytes, so the caller can
     * compare later file lengths against the original.
     */
    private static byte[] copy(String resource, File to) throws Exception {
        InputStream is = ImageTest.class.getResourceAsStream(resource);
        byte[] data = is.readAllBytes();
        is.close();
        FileOutputStream out = new FileOutputStream(to);
        out.write(data);
        out.close();
        return data;
    }
}
