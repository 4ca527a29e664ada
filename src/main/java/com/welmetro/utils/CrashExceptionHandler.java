/*
 * Catches uncaught exceptions for the whole process, writes each one as a JSON crash report file
 * in a crash folder under the app's files directory, and posts it to the crash server.
 * registerToApplication must run first: it stores the context that every report path uses to find
 * that folder, and it installs the singleton as the default handler while keeping the previous
 * one. A file is deleted only when the server answers with err 0. Files that fail to send stay on
 * disk until scanAndSendReport retries them.
 */
package com.welmetro.utils;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.welmetro.Config;
import com.welmetro.XqbApp;
import com.welmetro.utils.net.HttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.json.JSONObject;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static CrashExceptionHandler smSelf = null; // singleton for app
	private static Context smContext = null; // the application's context

	/**
	 * Handler that was installed before registration; each exception is passed on to it after the
	 * report is handled, so the usual crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler = null;
	private String mCrashServer = null;

	private CrashExceptionHandler() {
		mCrashServer = String.format("%s/crash", Config.value.mCrashServer);
	}

	/**
	 * Only the first call has any effect because it checks smContext. Without that check, a second
	 * call would store this handler as its own previous handler.
	 */
	public static void registerToApplication(Context c) {
		if (smContext == null) {
			smContext = c;
			if (smSelf == null) {
				smSelf = new CrashExceptionHandler();
			}
			smSelf.mDefaultHandler = Thread
					.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(smSelf);
		}
	}

	public static CrashExceptionHandler getInstance() {
		if (smSelf == null) {
			smSelf = new CrashExceptionHandler();
		}
		return smSelf;
	}

	/**
	 * The report is written and sent before delegating, because the previous handler may end the
	 * process.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		handleException(t, e, 0);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, e);
		}
	}

	private int handleException(Thread t, Throwable ex, int ex_ith) {
		if (ex == null) {
			return 0;
		}
		File crashDir = new File(smContext.getFilesDir(), "crash");
		if (!crashDir.isDirectory()) {
			crashDir.mkdirs();
		}
		// The file name is the current time in milliseconds in hex; for example, 1000 ms gives
		// "3e8".
		File crashFile = new File(crashDir,
				Long.toHexString(System.currentTimeMillis()));
		int rc = collectCrashInfo(crashFile, t, ex);
		sendReportAndDelete(crashFile);
		return rc;
	}
	
	/**
	 * Works on its own thread so the caller never waits on the network. If the folder is missing,
	 * listFiles returns null and nothing is sent.
	 */
	public void scanAndSendReport() {
		new Thread("xqb-scan-crash") {
			public void run() {
				try {
					File crashDir = new File(smContext.getFilesDir(), "crash");
					File [] files = crashDir.listFiles();
					if (files != null) {
						for (File file : files) {
							sendReportAndDelete(file);
						}
					}
				} catch (Exception ex) {
					Log.e("crash", String.format("scan crash file not sent fail: %s", ex.toString()));
				}
			}
		}.start();
	}

	/**
	 * Any failure while building or writing the report is only logged, so the file may be absent
	 * or partial when sendReportAndDelete reads it. The method returns 0 in every path.
	 */
	private int collectCrashInfo(File file, Thread t, Throwable ex) {
		try {
			long now = System.currentTimeMillis();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("crashId", UUID.randomUUID().toString());
			// Crash time in whole seconds, while appLife below is in milliseconds; for example,
			// now = 5000 ms gives 5.
			jsonObj.put("crashAt", (int) (now / 1000));
			jsonObj.put("appLife", (int) (now - XqbApp.mStartAt));

			for (Pair<String, String> p : Misc.getPlatformInfo(smContext)) {
				jsonObj.put(p.first, p.second);
			}

			jsonObj.put("exception", ex.toString());
			jsonObj.put("stack", getStackTrace(ex));
			jsonObj.put("threads", getThreads(t));

			String body = jsonObj.toString();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(body.getBytes("UTF-8"));
				fos.flush();
			}
		} catch (Exception e) {
			Log.e("crash",
					String.format("collect crash infomation fails: %s",
							e.toString()));
		}
		return 0;
	}

	private String getStackTrace(Throwable ex) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(ba);
		ex.printStackTrace(ps);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(ps);
			cause = cause.getCause();
		}
		String stackStr = ba.toString();
		Log.e("crash-stack", stackStr);
		return stackStr;
	}

	/**
	 * Thread.enumerate copies at most 140 live threads into the array. A thread with no group is
	 * listed with the group "null".
	 */
	private String getThreads(Thread procT) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(ba);
		Thread[] ths = new Thread[140];
		ps.printf(
				"Crash occures in thread: %s[%d] and is processed in thread [%d]\n",
				procT.getName(), procT.getId(), Thread.currentThread().getId());
		int n = Thread.enumerate(ths);
		for (int i = 0; i < n; ++i) {
			ThreadGroup tg = ths[i].getThreadGroup();
			String s = tg == null ? "null" : tg.getName();
			ps.printf("\tthread %d: %s[%d]@%s\n", i, ths[i].getName(),
					ths[i].getId(), s);
		}
		return ba.toString();
	}

	/**
	 * Only the thread with id 1 hands the post to a new thread; any other thread posts directly.
	 * If the file cannot be read, the error is logged and the file is kept.
	 */
	private void sendReportAndDelete(final File file) {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream(8192);
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(file));
			byte[] buf = new byte[1024];
			while (true) {
				int len = bis.read(buf);
				if (len < 0) {
					break;
				}
				ba.write(buf, 0, len);
			}
			ba.flush();
			bis.close();
			final byte[] body = ba.toByteArray();
			// network access is not allowed on the main thread
			if (Thread.currentThread().getId() == 1L) {
				new Thread("xqb-crash-sub") {
					public void run() {
						sendAndDeleteFile(file, body);
					}
				}.start();
			} else {
				sendAndDeleteFile(file, body);
			}
		} catch (Exception e) {
			Log.e("crash",
					String.format("send bug report fails: %s", e.toString()));
		}
	}
	
	/**
	 * An empty reply, any err other than 0, or an exception leaves the file on disk for a later
	 * scan.
	 */
	private void sendAndDeleteFile(File file, byte [] body) {
		try {
			String resp = HttpClient.getInstance().postText(
					mCrashServer, body);
			if (!Misc.isNullString(resp)) {
				JSONObject json = new JSONObject(resp);
				int rc = json.getInt("err");
				if (rc == 0) {
					file.delete();
				}
			}
		} catch (Exception e) {
			Log.e("crash",
					String.format(
							"send bug report fails through network access: %s",
							e.toString()));
		}
	}

}
