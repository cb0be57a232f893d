package com.lornevex.android.apps.lifering.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Sweeps the highlight of a ShimmerTextView once across its width per run (plus the repeat
 * count). When the view has no size yet, the sweep starts when its shimmer is first set up.
 */
public class RecordPulse {

	private int repeatCount = ValueAnimator.INFINITE;
	private long duration = 1000;
	private ValueAnimator animator;

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	public void attach(final ShimmerTextView view) {
		if (isAnimating()) {
			return;
		}
		if (view.isStarted() && view.getWidth() > 0) {
			sweep(view);
		} else {
			view.setAnimationSetupCallback(new ShimmerAnimator.ShimmerStartListener() {
				@Override
				public void onShimmerStart(View shimmeredView) {
					sweep(view);
				}
			});
		}
	}

	private void sweep(final ShimmerTextView view) {
		view.setShimmering(true);
		animator = ValueAnimator.ofFloat(0, view.getWidth());
		animator.setDuration(duration);
		animator.setRepeatCount(repeatCount);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setOffset((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setShimmering(false);
				view.postInvalidate();
			}
		});
		animator.start();
	}

	public void cancel() {
		if (animator != null) {
			animator.cancel();
		}
	}
}
