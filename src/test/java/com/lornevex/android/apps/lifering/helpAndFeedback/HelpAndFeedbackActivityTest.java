package com.lornevex.android.apps.lifering.helpAndFeedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help: the tutorials entry opens the tutorial list, and a tutorial opens the player on its video; the terms entry shows the terms. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackActivityTest {
    @Test
    public void tutorialOpensThePlayerOnItsVideo() {
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.helpandfbvideotutorials).performClick();
        Intent list = shadowOf(help).getNextStartedActivity();
        assertEquals(VideoTutorialsActivity.class.getName(), list.getComponent().getClassName());

        VideoTutorialsActivity tutorials = Robolectric.buildActivity(VideoTutorialsActivity.class, list).setup().get();
        tutorials.findViewById(R.id.chat_tutorial).performClick();
        Intent player = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(JavaVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("en/videos/chat.mp4", player.getStringExtra("filename"));
        Robolectric.buildActivity(JavaVideoActivity.class, player).setup();
    }

    @Test
    public void termsShowTheShippedTerms() {
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.helpandfbterms).performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the terms were not shown", shown);
        assertTrue(shadowOf(shown).getMessage().toString().startsWith("Terms of use."));
    }
}
