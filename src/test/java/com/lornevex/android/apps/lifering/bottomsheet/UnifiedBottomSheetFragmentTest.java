package com.lornevex.android.apps.lifering.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.MumbleLogin;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import com.lornevex.android.apps.lifering.voicecall.EndpointIdStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallCodec;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.messages.TrackFile;
import app.messages.UpperKey;
import app.protocol.message.CommandMessage;
import app.protocol.message.Packet;

import server.mumble.MumblePeer;

/**
 * The detail sheet: a track selected on the map opens its sheet, the quick action it shows runs
 * the main screen's command of that key when tapped (a message goes to that unit), and clearing the selection hides the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedBottomSheetFragmentTest {
    @Test
    public void selectedTrackOpensItsSheetWhoseActionRuns() {
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        LifeRingApplication app = LifeRingApplication.getInstance();
        TrackFile track = new TrackFile();
        track.setKey(new UpperKey("UNIT7"));
        track.setOrigin(new UpperKey("UNIT7"));
        track.setOwnerKey(new UpperKey("UNIT7"));
        track.setTrackNumber(3);
        track.setLatitude(50.45);
        track.setLongitude(30.52);
        app.getSessionManager().addTrack(track);

        app.getRenderer().hookItem(track);
        // The pager lays its page out on the next frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_detail_sheet).getVisibility());
        UnifiedBottomSheetFragment sheet = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UnifiedBottomSheetFragment) sheet = (UnifiedBottomSheetFragment) fragment;
        }
        assertNotNull("no detail sheet", sheet);
        assertTrue(sheet.getChildFragmentManager().findFragmentById(R.id.bottomsheet_text_container) instanceof AmpTextFragment);

        // the sheet shows the track's actions; its Message action opens the text screen
        RecyclerView actions = sheet.getView().findViewById(R.id.bottomsheet_quick_actions_recycler);
        List<QuickActionAdapter.QuickAction> shown = ReflectionHelpers.getField(actions.getAdapter(), "items");
        int message = -1;
        for (int i = 0; i < shown.size(); i++) {
            if ("MSG_FREETEXT".equals(shown.get(i).key)) message = i;
        }
        assertTrue("the sheet shows no message action", message >= 0);
        // the tap passes the feature check (messaging) first
        actions.measure(0, 0);
        actions.layout(0, 0, 1000, 2000);
        actions.findViewHolderForAdapterPosition(message).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent opened;
        do {
            opened = shadowOf(main).getNextStartedActivity();
        } while (opened != null && !opened.getComponent().getClassName().endsWith(".TextMsgActivity"));
        assertNotNull("the message action opened no text screen", opened);
        assertEquals("UNIT7", opened.getStringExtra("phoneNum"));

        app.getRenderer().hookItem(null);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.main_detail_sheet).getVisibility());
    }

    /** A unit on the voice server: the sheet offers its voice call, and the tap calls it. */
    @Test
    public void callActionOfACallableUnitCallsIt() throws Exception {
        LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getConfig().setPrimaryAddressValue("UNIT7");
        app.getConfig().setVoiceBackend(AppConstants.VoiceBackend.MUMBLE.ordinal());
        ServiceController<AgisMumbleService> mumble = Robolectric.buildService(AgisMumbleService.class).create();
        try (MumblePeer voiceServer = new MumblePeer()) {
            app.getMessageProcessor().processAuthentication();
            // (the link service the main screen started is not run here)
            while (shadowOf(app).getNextStartedService() != null) ;
            MumbleLogin.connect(voiceServer, app, mumble);
            MumbleLogin.logInOther(voiceServer, "BOB");
            for (int i = 0; i < 200 && !app.isCallable("BOB"); i++) Thread.sleep(50);
            // the voice server's answer to HELLO opens the call signalling
            CommandMessage answer = new CommandMessage();
            answer.setCaller("VOICECALL");
            answer.setPayloadText(new VoiceCallCodec().encode(CallMessage.newBuilder(CallMessage.MessageType.HELLO_ACK)
                    .withPeerId(new EndpointIdStore(app).getOrCreateId(app.getCallSign())).withSequenceNumber(mumble.get().getSessionId())
                    .withMuted(true).withRequestId("RequestIdCCCCCCCCCCCC1").build()));
            app.getMessageProcessor().handleCommand(new Packet(1, answer));

            TrackFile bob = new TrackFile();
            bob.setKey(new UpperKey("BOB"));
            bob.setOrigin(new UpperKey("BOB"));
            bob.setLatitude(50.45);
            bob.setLongitude(30.52);
            app.getSessionManager().addTrack(bob);
            app.getRenderer().hookItem(bob);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            UnifiedBottomSheetFragment sheet = null;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof UnifiedBottomSheetFragment) sheet = (UnifiedBottomSheetFragment) fragment;
            }
            RecyclerView actions = sheet.getView().findViewById(R.id.bottomsheet_quick_actions_recycler);
            List<QuickActionAdapter.QuickAction> shown = ReflectionHelpers.getField(actions.getAdapter(), "items");
            int call = -1;
            for (int i = 0; i < shown.size(); i++) {
                assertTrue("the sheet offers a call nothing starts", !"CALL".equals(shown.get(i).key));
                if ("MUMBLE_CALL".equals(shown.get(i).key)) call = i;
            }
            assertTrue("the sheet offers no voice call", call >= 0);
            actions.measure(0, 0);
            actions.layout(0, 0, 1000, 2000);
            actions.findViewHolderForAdapterPosition(call).itemView.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("outgoing", app.getVoiceCallSession().getCall().getDirection());
            assertTrue(app.getVoiceCallSession().getCall().hasParticipant("BOB"));
        } finally {
            mumble.destroy();
        }
    }
}
