/*
 * Drives the posting screens under Robolectric against the base test's `server`: a comment without
 * login, comments on removed articles, articles with and without a gallery picture, a refused
 * article, and feedback. Robolectric records the activities a screen starts but does not launch
 * them, so each test builds the next screen by hand from the recorded intent and sends results
 * back with `receiveResult`. Failed posts must leave a notification whose tap intent reopens the
 * same screen with the typed text, and `openFrom` replays that intent. `Gallery` stands in for the
 * media store, and its static `path` and `last` fields are set and read across a test.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.welmetro.AppTest;
import com.welmetro.R;
import com.welmetro.model.Article;
import com.welmetro.model.Comment;
import com.welmetro.text.Poster;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends AppTest {
    /**
     * Application context for the static helpers, which have no activity to ask for system
     * services, files or strings.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * Notifications posted under the same id replace each other, so this returns the newest one
     * under `id`, not the first one ever posted.
     */
    private static Notification waitForNotification(int id) throws Exception {
        NotificationManager nm = (NotificationManager) APP.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /** Opens what a notification's tap would open. */
    private static <T extends Activity> T openFrom(Notification n, Class<T> cls) {
        // `getSavedIntent` recovers the intent wrapped in the `PendingIntent`, and building the
        // activity from it stands in for the system handling the tap.
        return Robolectric.buildActivity(cls, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void commentIsPostedWithoutLoginAndShown() throws Exception {
        // The comment list is not a direct child of the activity's content; it is found inside the
        // view tagged 0, hence the lookup through the decor view.
        CommentActivity act = Robolectric.buildActivity(CommentActivity.class, CommentTest.openFirstRowComments()).setup().get();
        final ListView lv = (ListView) act.getWindow().getDecorView().findViewWithTag(0).findViewById(R.id.commentList);
        // With 4 entries, index 3 is the last one, a plain view holding `comment_last_button`, not
        // a `Comment`.
        waitFor(() -> lv.getAdapter().getCount() == 4);
        ((android.view.View) lv.getAdapter().getItem(3)).findViewById(R.id.comment_last_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the dialog click posted to the main looper, which includes starting the
        // post screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened;
        // Other screens may be started for result first, so entries are skipped until the request
        // code is `POST_COMMENT_REQUEST`.
        do {    // after the flip tutorial
            opened = shadowOf(act).getNextStartedActivityForResult();
        } while (opened.requestCode != CommentActivity.POST_COMMENT_REQUEST);
        PostCommentActivity post = Robolectric.buildActivity(PostCommentActivity.class, opened.intent).setup().get();
        post.findViewById(R.id.post_comment_send).performClick();
        // An empty text only shows `msg_empty_text`; the screen stays open, and the same button is
        // pressed again after text is entered.
        assertEquals(post.getString(R.string.msg_empty_text), ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.post_comment_text)).setText("我也在那节车厢");
        post.findViewById(R.id.post_comment_send).performClick();
        waitFor(post::isFinishing);
        // The post screen finishes with `RESULT_OK`, and that is what the comment screen acts on
        // next.
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

        // After the result arrives, the count goes from 4 to 5 and the new comment takes index 3,
        // ahead of the trailing view, which moves to index 4.
        shadowOf(act).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("我也在那节车厢", ((Comment) lv.getAdapter().getItem(3)).content);
        // No login was set up, so the comment is stored under the anonymous name.
        assertEquals("匿名用户", ((Comment) lv.getAdapter().getItem(3)).user.name);
    }

    /** Sends a comment on an article that the server no longer has, and waits for the answer. */
    private PostCommentActivity commentOnGoneArticle(int id, String text) throws Exception {
        // Only id and content are filled, and those are what the post screen is given.
        Article art = new Article();
        art.id = id;
        // Removing the article from `server.articles` first, while keeping its content for the
        // request, makes the server answer as for an article that is gone.
        art.content = server.articles.remove(id).getString("content");
        PostCommentActivity post = Robolectric.buildActivity(PostCommentActivity.class,
                new Intent().putExtra("article", art).putExtra("src", "sa")).setup().get();
        ((EditText) post.findViewById(R.id.post_comment_text)).setText(text);
        post.findViewById(R.id.post_comment_send).performClick();
        // The helper returns once the send button is enabled again, so the assertions that follow
        // see the outcome of the failed send.
        waitFor(() -> post.findViewById(R.id.post_comment_send).isEnabled());
        return post;
    }

    @Test
    public void failedCommentIsNotifiedAndReopensWithItsText() throws Exception {
        PostCommentActivity post = commentOnGoneArticle(105, "红包呢");
        // The server's message is shown as a toast, and the screen stays open so the text can be
        // sent again.
        assertEquals("帖子不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(!post.isFinishing());

        // The notice's tap intent must bring back a new screen with the failed text already filled
        // in.
        PostCommentActivity again = openFrom(waitForNotification(13102005), PostCommentActivity.class);
        assertEquals("红包呢", ((EditText) again.findViewById(R.id.post_comment_text)).getText().toString());

        // a later failure's notice reopens its own article with its own text
        commentOnGoneArticle(103, "早一分钟也是早");
        // Both failures notify under the same id, so the notice found here must be the one for
        // article 103, as the next line asserts.
        Notification n = waitForNotification(13102005);
        assertEquals(103, ((Article) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("article")).id);
        again = openFrom(n, PostCommentActivity.class);
        assertEquals("早一分钟也是早", ((EditText) again.findViewById(R.id.post_comment_text)).getText().toString());
    }

    /** Answers a gallery query for one picture with the path of its file. */
    public static class Gallery extends ContentProvider {
        static String path;   // null: the picture was deleted
        /**
         * Keeps the last cursor handed out so a test can check that the caller closed it.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One `_data` column, the media-store column that `Misc.parseUri2FileName` reads for
            // the file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            // With `path` null the cursor has zero rows, as for a picture deleted from the
            // gallery.
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return last = cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type is fixed, whatever the uri.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sets QQ tokens directly, without the login screen, and requires the login check to accept
     * them before a test goes on.
     */
    private static void logIn() throws Exception {
        Login.getInstance().setLoginTokens("qq-token-7", "qq", "openid-7", "7200");
        assertTrue(Login.getInstance().checkLoginStatus(false, null));
    }

    @Test
    public void articleWithGalleryPictureIsPosted() throws Exception {
        // The picture is written to a real file, because the post screen copies the file that the
        // gallery's `_data` path names.
        File original = new File(APP.getExternalFilesDir(null), "DCIM-1.png");
        InputStream is = PostTest.class.getResourceAsStream("/img/p102.png");
        byte[] picture = is.readAllBytes();
        is.close();
        FileOutputStream out = new FileOutputStream(original);
        out.write(picture);
        out.close();
        Gallery.path = original.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        logIn();

        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_post);
        PostArticleActivity post = Robolectric.buildActivity(PostArticleActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        post.findViewById(R.id.post_article_pick).performClick();
        // The pick button starts `ACTION_PICK` for a result, and the test answers with a media uri
        // that resolves through `Gallery`.
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult proc = shadowOf(post).getNextStartedActivityForResult();
        String copy = proc.intent.getStringExtra(ProcImageActivity.IMAGE_FILENAME);
        // The image screen is handed a copy: a different path, but the same byte count as the
        // original file.
        assertTrue(!copy.equals(original.getPath()) && new File(copy).length() == picture.length);
        shadowOf(post).receiveResult(proc.intent, Activity.RESULT_OK, null);

        ((EditText) post.findViewById(R.id.post_article_content)).setText("楼下的猫会开门了");
        ((EditText) post.findViewById(R.id.post_article_tags)).setText("猫");
        post.findViewById(R.id.post_article_send).performClick();
        // The screen finishes as soon as send is pressed, before the upload ends, so the server is
        // polled next.
        assertTrue(post.isFinishing());
        waitFor(() -> server.articles.lastEntry().getValue().optString("content").equals("楼下的猫会开门了"));
        JSONObject posted = server.articles.lastEntry().getValue();
        // The newly posted article is stored as `pending`, with the tag typed into the tags field.
        assertEquals("pending", posted.getString("status"));
        assertEquals("猫", posted.getString("tags"));
        // The uploaded picture is kept in `server.images` under the name the article records, and
        // it has as many bytes as the original.
        assertEquals(picture.length, server.images.get(posted.getString("picture")).length);
        waitFor(() -> APP.getString(R.string.msg_send_article_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deletedGalleryPictureHasNoFileName() {
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A cursor with no rows gives a null file name, and the next line requires that the cursor
        // was closed in that case too.
        assertNull(Misc.parseUri2FileName(Uri.parse("content://media/external/images/media/2")));
        assertTrue(Gallery.last.isClosed());
    }

    @Test
    public void articleWithoutPictureIsPosted() throws Exception {
        logIn();
        // With an empty picture string and no listener, the call returns null and the article
        // still reaches the server.
        assertNull(Poster.putArticleInThread("只有字的投稿", "", false, null));
        assertEquals("只有字的投稿", server.articles.lastEntry().getValue().getString("content"));
    }

    @Test
    public void refusedArticleIsNotifiedAndReopensWithItsDraft() throws Exception {
        // `logIn` is not called here, so the server refuses the article.
        PostArticleActivity post = Robolectric.buildActivity(PostArticleActivity.class).setup().get();
        ((EditText) post.findViewById(R.id.post_article_content)).setText("没登录也想投稿");
        post.findViewById(R.id.post_article_send).performClick();

        Notification n = waitForNotification(13102006);
        // The refusal reason becomes the notification's text, and its tap reopens the draft.
        assertEquals("请先登录再投稿", shadowOf(n).getContentText());
        PostArticleActivity again = openFrom(n, PostArticleActivity.class);
        assertEquals("没登录也想投稿", ((EditText) again.findViewById(R.id.post_article_content)).getText().toString());
    }

    @Test
    public void feedbackIsSentFromAbout() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ListView menu = (ListView) about.findViewById(R.id.about_menulist);
        // Position 0 of the about menu opens the feedback screen.
        menu.performItemClick(null, 0, 0);
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        suggest.findViewById(R.id.suggest_send).performClick();
        // As with comments, empty feedback only shows a toast.
        assertEquals(suggest.getString(R.string.msg_empty_text), ShadowToast.getTextOfLatestToast());
        ((EditText) suggest.findViewById(R.id.suggest_text)).setText("希望能收藏帖子");
        ((EditText) suggest.findViewById(R.id.suggest_contact)).setText("qq 12345");
        suggest.findViewById(R.id.suggest_send).performClick();
        waitFor(suggest::isFinishing);
        // Both text and contact reach `server.feedback`; only the contact is checked.
        assertEquals("qq 12345", server.feedback.get(0).getString("contact"));
    }
}
