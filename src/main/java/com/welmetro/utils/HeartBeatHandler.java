/*
 * Logs a tag from its HeartBeat object now and then again after each configured interval, until
 * stopped. start and stop only post messages, so they take effect in queue order. Calling start
 * twice runs two chains, and one stop removes both, because removeMessages drops every pending GO
 * message.
 */
package com.welmetro.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmetro.Config;

public class HeartBeatHandler extends Handler {
	
	final private int ID_HB_MSG_GO = 13102002;

	final private int ID_HB_MSG_STOP = 13102003;
	
	public static interface HeartBeat {
		public String getHeartBeatTag();
	}
	
	private HeartBeat mTagObject = null;
	
	public HeartBeatHandler(HeartBeat tagObject) {
		super();
		mTagObject = tagObject;
	}
	
	public void start() {
		sendEmptyMessage(ID_HB_MSG_GO);
	}
	
	public void stop() {
		sendEmptyMessage(ID_HB_MSG_STOP);
	}

    @Override
    public void handleMessage(Message msg) {
    	if (ID_HB_MSG_GO == msg.what) {
    	    String tag = mTagObject.getHeartBeatTag();
    	    Log.i("HB", tag);
    		sendEmptyMessageDelayed(ID_HB_MSG_GO, Config.value.mHearBeatInterval);  // send delay message
    	} else if (ID_HB_MSG_STOP == msg.what) {
    		removeMessages(ID_HB_MSG_GO);  // remove pending heart beat
    	}
    }
}
