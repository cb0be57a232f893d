package com.lornevex.android.apps.lifering.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The panel's state changes as its listeners see them. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SlidingUpPanelLayoutTest {

	@Test
	public void expandingFromCollapsedReportsCollapsedAsThePreviousState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlidingUpPanelLayout layout = new SlidingUpPanelLayout(activity);
		layout.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(new FrameLayout(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.onFinishInflate();
		activity.setContentView(layout);
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> changes = new ArrayList<>();
		layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
					SlidingUpPanelLayout.PanelState newState) {
				changes.add(previousState + ">" + newState);
			}
		});
		layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals("COLLAPSED", changes.get(0).split(">")[0]);
		assertEquals("EXPANDED", changes.get(changes.size() - 1).split(">")[1]);
		assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, layout.getPanelState());
	}
}
