package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.messages.AppPreferences;

/** The first-run screens the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
	@Test
	public void firstRunIntroLeadsToProfileThenGpsTutorial() {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		StartUpScreens intro = Robolectric.buildActivity(StartUpScreens.class, MenuStarts.started(main, StartUpScreens.class)).setup().get();
		((CheckBox) intro.findViewById(R.id.skip)).setChecked(true);
		intro.findViewById(R.id.ok).performClick();
		ShadowActivity.IntentForResult profile = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(CustomizeSelfActivity.class.getName(), profile.intent.getComponent().getClassName());

		CustomizeSelfActivity self = Robolectric.buildActivity(CustomizeSelfActivity.class, profile.intent).setup().get();
		self.findViewById(R.id.enter_app).performClick();
		assertTrue(self.isFinishing());
		shadowOf(intro).receiveResult(profile.intent, shadowOf(self).getResultCode(), null);
		assertTrue(intro.isFinishing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("startup.screens", true));

		LifeRingMain next = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		AssistedGpsStartupActivity tutorial = Robolectric.buildActivity(AssistedGpsStartupActivity.class,
				MenuStarts.started(next, AssistedGpsStartupActivity.class)).setup().get();
		tutorial.findViewById(R.id.ok).performClick();
		assertTrue(tutorial.isFinishing());
	}

	/** The own unit's name chosen on the profile screen renames the own track and is the settings' name, which a reload keeps. */
	@Test
	public void profileNameIsTheSavedSettingsName() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		StartUpScreens intro = Robolectric.buildActivity(StartUpScreens.class, MenuStarts.started(main, StartUpScreens.class)).setup().get();
		intro.findViewById(R.id.ok).performClick();
		CustomizeSelfActivity self = Robolectric.buildActivity(CustomizeSelfActivity.class,
				shadowOf(intro).getNextStartedActivityForResult().intent).setup().get();
		self.findViewById(com.mimerio.jumble.R.id.title).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("BRAVO");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("BRAVO", AppPreferences.getOwnTrack().getName().getValue());

		app.getConfig().load();
		assertEquals("BRAVO", app.getConfig().getHandsetName().getText());
	}
}
