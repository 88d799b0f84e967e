// Stand-in for the icon-ad SDK (no ad server): the change-over animation the server setting names.
package unnamed;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

enum AdAnimation {
    NONE,
    FADE;

    /** Null for NONE, which clears the flipper's animation. */
    Animation inAnimation() {
        return this == FADE ? fade(0f, 1f) : null;
    }

    Animation outAnimation() {
        return this == FADE ? fade(1f, 0f) : null;
    }

    private static Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(300);
        return animation;
    }
}
