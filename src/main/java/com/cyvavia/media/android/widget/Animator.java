package com.cyvavia.media.android.widget;

import android.content.Context;
import android.view.View;

/**
 * 
 * Animator allows developer to implement the {@link Animator#startAnimation(Context, View)} method
 * to create the view animation effect they desire. 
 * 
 * The simplest implementation is to create the animation using android xml resource file
 * and load it as following:
 * <br/>
 * <br/>
 * private Animator animator = new Animator() {
 *     &#064;Override
 *     public void startAnimation(Context context, View view) {
 *        Animation animation = AnimationUtils.loadAnimation(context, R.anim.view_flip_animation);
 *        animation.setInterpolator(new DecelerateInterpolator());
 *        animation.setDuration(1000);
 *        view.startAnimation(animation);
 *     };
 * };
 * <br/>
 * <br/>
 * XML
 * <br/>
 * ./res/anim/view_flip_animation.xml
 * <br/>
 * 
 * &lt;set xmlns:android="http://schemas.android.com/apk/res/android" &gt;<br/>
 *     &lt;rotate<br/>
 *         android:duration="1000"<br/>
 *         android:interpolator="@android:anim/decelerate_interpolator"<br/>
 *         android:fromYDelta="180"<br/>
 *         android:toYDelta="0" /&gt;<br/>
 * &lt;/set&gt;<br/>
 */
public interface Animator {

	/**
	 * Implementations start the animation on the given view themselves. The context is passed so
	 * that animation resources can be loaded from it, and a new animation can be started on each
	 * call.
	 */
	public void startAnimation(Context context, View view);
	
}
