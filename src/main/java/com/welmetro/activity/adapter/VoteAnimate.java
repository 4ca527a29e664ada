/*
 * Plays a short vote marker. A red "+1" or "-1" text view is added to the button's parent, slides
 * vertically and fades in over 200 ms just right of the button, and is removed from the parent
 * once the fade ends.
 */
package com.welmetro.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.welmetro.R;

class VoteAnimate {
    /**
     * Floats "+1" for buttonUp and "-1" for any other button next to the button, inside the group
     * that holds it.
     */
    public static void playVoteAnimate(Context ctx, int viewId, View button) {
        // Only R.id.buttonUp counts as an up vote, and every other viewId gives -1. The start
        // point is the button's left and top edges within its parent.
        playVoteAnimate(button.getLeft(), button.getTop(), (ViewGroup) button.getParent(),
                viewId == R.id.buttonUp ? 1 : -1);
    }

    public static void playVoteAnimate(final float x, final float y, final ViewGroup v, int value) {
        final TextView voteTextView = new TextView(v.getContext());
        voteTextView.setText(value == 1? "+1": "-1");
        voteTextView.setTextColor(Color.RED);
        voteTextView.setTextSize(18);
        v.addView(voteTextView);

        // Up votes rise 25 pixels and down votes drop 15. For example, y 100 ends at 75 or at 115.
        float endY = value == 1? y - 25: y + 15;

        Animation alphaAnimation = new AlphaAnimation(0, 1);
        // x stays fixed 20 pixels right of the button's left edge, so the motion is purely
        // vertical.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                x + 20, x + 20, y, endY);

        // Both animations share the set's interpolator, and setDuration on the set gives each of
        // them 200 ms.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(translateAnimation);
        set.addAnimation(alphaAnimation);
        set.setDuration(200);
        voteTextView.startAnimation(set);

        alphaAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Remove the view outside of the animation callback.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        v.removeView(voteTextView);
                    }
                });
            }
        });
    }
}
