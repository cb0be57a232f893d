package com.lornevex.android.apps.lifering.helpAndFeedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help: the tutorials entry opens the tutorial list, and a tutorial opens the player on its video. */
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
}
