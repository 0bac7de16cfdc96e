package com.dortario.burungnuri;

/**
 * When an interstitial's pending callback runs: before the ad shows, right after it shows, or
 * later from onResume (or onDestroy).
 */
final class AdState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_RESUME = 2;
    static final int ON_RESUME_OR_DESTROY = 3;

    private AdState() {
    }
}
