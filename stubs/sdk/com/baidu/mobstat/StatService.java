/*
 * Stand-in for the analytics SDK's StatService: the calls the app makes, each only logged.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "stat";

    /**
     * The `save` flag is ignored here, unlike the real SDK, where it decides whether the channel
     * is stored.
     */
    public static void setAppChannel(Context ctx, String channel, boolean save) {
        Log.d(TAG, "channel " + channel);
    }

    public static void setLogSenderDelayed(int seconds) {
        Log.d(TAG, "sender delay " + seconds);
    }

    public static void onEvent(Context ctx, String event, String label) {
        Log.d(TAG, "event " + event + ": " + label);
    }

    public static void onResume(Context ctx) {
        Log.d(TAG, "resume " + ctx.getClass().getSimpleName());
    }

    public static void onPause(Context ctx) {
        Log.d(TAG, "pause " + ctx.getClass().getSimpleName());
    }
}
