package com.welmetro;

import android.os.Environment;
import android.os.Looper;

import com.welmetro.image.ImageLoader;
import com.welmetro.image.ImageLocalFile;
import com.welmetro.stub.StandInServer;
import com.welmetro.text.ArticleList;
import com.welmetro.text.CommentList;
import com.welmetro.text.Poster;
import com.welmetro.utils.LocalDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the server stand-in, back in its seeded state for each test, and the
 * app's lazily made singletons dropped, so that each test runs as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        server.reset();
        clear(Poster.class, "smPoster");
        clear(LocalDatabase.class, "dataBase");
        clear(ImageLocalFile.class, "smImageLocalFile");
        // storage is mounted, as on a phone, before the image cache picks its directory
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A process has one image worker, and it polls the loader of the moment: so the loader
        // stays, and its cache index, handler and queues start anew.
        ImageLoader loader = ImageLoader.tryGetInstance();
        if (loader != null) {
            set(loader, "mLocalFile", ImageLocalFile.getInstance());
            set(loader, "mHandler", new ImageLoader.ImageHandler());
            for (String queue : new String[] {"mSuperList", "mXSuperList", "mWaitList"}) {
                set(loader, queue, new LinkedList<String>());
            }
        }
        clear(ArticleList.class, "mCache");
        clear(ArticleList.class, "mCacheArticles");
        clear(CommentList.class, "smCommentList");
    }

    protected static void clear(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Runs the main looper until the condition holds (worker threads answer through it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }
}
