/*
 * Keeps a list of frame-array and animation pairs for a view that is held only weakly, and clears
 * the running-animation marker when the marked animation ends.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class AnimationQueue {

    WeakReference<View> viewRef;
    final ArrayList<AnimationEntry> animations = new ArrayList<AnimationEntry>();
    AnimationEntry currentAnimation = null;
    Animation runningAnimation = null;

    /**
     * One shared listener serves every queued animation. It clears runningAnimation only when the
     * ending animation is the one marked, so a stale end event leaves a newer marker alone.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            if(runningAnimation == animation) {
                runningAnimation = null;
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    public final void addAnimation(int[] frames, Animation animation) {
        AnimationEntry entry = new AnimationEntry(frames, animation);
        // Setting the listener replaces any listener the animation already had.
        animation.setAnimationListener(animationListener);
        animations.add(entry);
    }

    final View getView() {
        return viewRef == null ? null : viewRef.get();
    }

    static final class AnimationEntry {
        final int[] frames;
        final Animation animation;

        private AnimationEntry(int[] frames, Animation animation) {
            this.frames = frames;
            this.animation = animation;
        }
    }

}
