package com.welmetro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmetro.service.TimerPullService;

public class WifiStateReceiver extends BroadcastReceiver {
    /**
     * restart the pull service whenever this receiver is triggered
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A repeat start only logs. A new pull thread is created only when none is running.
        ctx.startService(new Intent(ctx, TimerPullService.class));
    }
}
