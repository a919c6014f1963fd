/*
 * Replacement for FlycoAnimation's BaseAnimatorSet (not served by any registry): an animation
 * that a dialog plays on its content view when it shows or dismisses.
 */
package com.flyco.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

public abstract class BaseAnimatorSet {
    protected AnimatorSet animatorSet = new AnimatorSet();
    protected long duration = 500;
    private Runnable onEnd;

    /** Fills animatorSet with the animators for the given view. */
    public abstract void setAnimation(View view);

    public BaseAnimatorSet duration(long duration) {
        this.duration = duration;
        return this;
    }

    /** Runs the given block once the animation has ended. */
    public BaseAnimatorSet onEnd(Runnable onEnd) {
        this.onEnd = onEnd;
        return this;
    }

    public void playOn(View view) {
        animatorSet = new AnimatorSet();
        setAnimation(view);
        animatorSet.setDuration(duration);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animatorSet.start();
    }
}
