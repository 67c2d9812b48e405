/*
 * Builds a vertical slide: x stays fixed while y moves from fromYDelta to toYDelta, in multiples
 * of the view's own height, so 1.0f to 0.0f rises from one height below.
 */
package io.selvedex.sdk.helper;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class SlideAnimationFactory {
    public static Animation create(float fromYDelta, float toYDelta, long duration, boolean accelerate) {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta
        );
        slide.setDuration(duration);
        // Accelerate starts slow and speeds up; decelerate starts fast and slows down.
        if(accelerate) {
            slide.setInterpolator(new AccelerateInterpolator());
        } else {
            slide.setInterpolator(new DecelerateInterpolator());
        }
        return slide;
    }
}
