/*
 * Contract for views that switch a shimmer on or off and accept a listener for when the shimmer
 * starts.
 */
package com.lornevex.android.apps.lifering.ui;

interface ShimmerTarget {

    boolean isShimmering();

    void setShimmering(boolean isAnimating);

    void setAnimationSetupCallback(ShimmerAnimator.ShimmerStartListener callback);
}
