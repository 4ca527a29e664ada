package com.welmetro.activity.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welmetro.R;

class VoteAnimate2 {
    /**
     * Floats "+1" for buttonUp and "-1" for any other button next to the button, inside the group
     * that holds it.
     */
    public static void playVoteAnimate(Context ctx, int viewId, View button) {
        VoteAnimate.playVoteAnimate(button.getLeft(), button.getTop(), (ViewGroup) button.getParent(),
                viewId == R.id.buttonUp ? 1 : -1);
    }
}
