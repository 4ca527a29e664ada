/*
 * Starts TimerPullService on any broadcast it receives, ignoring the Intent's action, so the
 * periodic pull runs again.
 */
package com.welmetro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmetro.service.TimerPullService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ctx.startService(new Intent(ctx, TimerPullService.class));
    }
}
