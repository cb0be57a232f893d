package com.lornevex.android.apps.lifering.voicecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornevex.android.apps.lifering.LifeRingApplication;

/**
 * Takes the Decline action of the incoming-call notification (action DECLINE_ACTION, extra
 * voiceCallId) to the app's VoiceCallSession.
 */
public class VoiceCallActionReceiver extends BroadcastReceiver {

	public static final String DECLINE_ACTION = "com.lornevex.android.apps.lifering.voicecall.DECLINE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !DECLINE_ACTION.equals(intent.getAction())) {
			return;
		}
		String callId = intent.getStringExtra("voiceCallId");
		LifeRingApplication app = LifeRingApplication.getInstance();
		VoiceCallSession session = app == null ? null : app.getVoiceCallSession();
		if (session == null || callId == null || callId.trim().isEmpty()) {
			return;
		}
		app.handleCallAction(VoiceCallAction.createSimple(VoiceCallAction.ActionType.DECLINE, callId.trim()));
	}
}
