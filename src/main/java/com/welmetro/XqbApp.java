/*
 * Application entry point that loads shared bitmaps, sets up configuration, crash reporting,
 * network status, article list and login state, and exposes a handler so that any thread can
 * request a toast. `Config.init` must finish before the statistics channel is set, because that
 * reads `Config.value`.
 */
package com.welmetro;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.welmetro.text.ArticleList;
import com.welmetro.utils.CrashExceptionHandler;
import com.welmetro.utils.Login;
import com.welmetro.utils.net.NetworkStatus;

public class XqbApp extends Application {

    /**
     * Shows toasts for two message kinds and logs any exception rather than letting it propagate.
     */
    private static class XqbHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case ID_TOAST_MSG: {
                        String msgBody = (String) msg.obj;
                        Toast.makeText(mContext, msgBody, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case ID_TOAST_MSG_RES: {
                        // `arg1` carries a string resource id.
                        String msgBody = mContext.getResources().getString(msg.arg1);
                        Toast.makeText(mContext, msgBody, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e("xqb", String.format("global handler run into exception: %s", e.toString()));
            }
        }
    }

    public static long mStartAt = 0;
    public static XqbHandler smHandler = null;
    public static Context mContext = null;
    public static Bitmap smDefaultAvatar  = null;
    public static Bitmap smImageLoading = null;

    private static final int ID_TOAST_MSG = 1300;
    private static final int ID_TOAST_MSG_RES = 1301;

    /**
     * Records the process start time before `onCreate` runs.
     */
    public  XqbApp() {
        super();
        mStartAt = System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        smDefaultAvatar  = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar);
        smImageLoading = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.picture_loading);

        Log.d("IMG-RC", String.format("default avatar bitmap: %s", smDefaultAvatar));
        Log.d("IMG-RC", String.format("default loading bitmap: %s", smImageLoading));

        // Created in `onCreate`, which runs on the main thread, so the handler uses the main
        // looper and toasts appear on the UI thread.
        smHandler = new XqbHandler();
        Config.init(mContext);
        CrashExceptionHandler.registerToApplication(mContext);
        NetworkStatus.init(mContext);
        ArticleList.initPre(mContext);

        Login.init(mContext);

        // Needs `Config.value`, which `Config.init` has set by this point.
        StatService.setAppChannel(mContext, Config.value.mAgentSource, true);
        // Reports left by an earlier run are sent again.
        CrashExceptionHandler.getInstance().scanAndSendReport();
    }

    /**
     * Can be called from any thread once `onCreate` has run; before that `smHandler` is null.
     */
    public static void postToast(int resourceId) {
        smHandler.sendMessage(smHandler.obtainMessage(ID_TOAST_MSG_RES, resourceId, 0));
    }

    public static void postToast(String msgBody) {
        smHandler.sendMessage(smHandler.obtainMessage(ID_TOAST_MSG, msgBody));
    }
}
