// Stand-in for the i-mobile icon ad SDK (no ad server): how an AdIconView refreshes.
// AUTO refreshes after each delivery and retries after an error, with animations; EASY_MANUAL
// refreshes on the next screen on; MANUAL shows one delivery.
package jp.co.imobile.android;

import android.view.View;

public enum AdViewRunMode {
    AUTO(true, true, true),
    EASY_MANUAL(true, false, false),
    MANUAL(false, false, false);

    private final Behaviour behaviour;

    AdViewRunMode(boolean refresh, boolean retry, boolean animate) {
        behaviour = new Behaviour(refresh, retry, animate);
    }

    public Behaviour a() {
        return behaviour;
    }

    public static final class Behaviour {
        private final boolean refresh;
        private final boolean retry;
        private final boolean animate;

        Behaviour(boolean refresh, boolean retry, boolean animate) {
            this.refresh = refresh;
            this.retry = retry;
            this.animate = animate;
        }

        /** Refresh after a delivery. */
        public boolean b() {
            return refresh;
        }

        /** Retry after an error. */
        public boolean c() {
            return retry;
        }

        /** The view may show a delivery now: it is not hidden. */
        public boolean c(AdIconView view) {
            return view.getVisibility() == View.VISIBLE;
        }

        /** Animate the change-over. */
        public boolean d() {
            return animate;
        }
    }
}
