package com.welmetro;

import com.welmetro.utils.CrashExceptionHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends AppTest {

    @Test
    public void crashIsReportedAndLeftOversAreSentAtTheNextStart() throws Exception {
        XqbApp app = (XqbApp) RuntimeEnvironment.getApplication();
        final File dir = new File(app.getFilesDir(), "crash");
        // this process registers as a new one would
        Thread.setDefaultUncaughtExceptionHandler(null);
        clear(CrashExceptionHandler.class, "smContext");
        clear(CrashExceptionHandler.class, "smSelf");
        CrashExceptionHandler.registerToApplication(app);

        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        t.start();
        t.join();
        assertEquals(1, server.crashReports.size());
        assertTrue(server.crashReports.get(0).contains("boom in a worker"));
        assertEquals(0, dir.list().length);

        // a report an earlier run could not send goes out at the next start
        FileOutputStream out = new FileOutputStream(new File(dir, "left-over"));
        out.write("{\"exception\":\"from the last run\"}".getBytes("UTF-8"));
        out.close();
        app.onCreate();
        waitFor(() -> server.crashReports.size() == 2 && dir.list().length == 0);
        assertTrue(server.crashReports.get(1).contains("from the last run"));
    }
}
