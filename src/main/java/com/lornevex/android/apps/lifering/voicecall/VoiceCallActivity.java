package com.lornevex.android.apps.lifering.voicecall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

/**
 * Full-screen call screen opened from the incoming-call notification (also over the lock
 * screen). Extras: voiceCallId, and voiceCallAction "open" or ANSWER_ACTION, which answers the
 * call at once. Answer, decline and hang-up go to the app's VoiceCallSession; the screen closes
 * when the call is gone or ended.
 */
public class VoiceCallActivity extends Activity {

	public static final String ANSWER_ACTION = "com.lornevex.android.apps.lifering.voicecall.ANSWER";

	private String callId = "";
	private TextView partyView;
	private TextView statusView;
	private Button answerButton;
	private Button declineButton;
	private Button hangupButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		setContentView(buildContent());
		LifeRingApplication app = LifeRingApplication.getInstance();
		if (app != null) {
			app.attachVoiceCallActivity(this);
		}
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private View buildContent() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
		partyView = new TextView(this);
		partyView.setTextColor(Color.WHITE);
		partyView.setTextSize(24);
		partyView.setGravity(Gravity.CENTER);
		statusView = new TextView(this);
		statusView.setTextColor(Color.LTGRAY);
		statusView.setGravity(Gravity.CENTER);
		answerButton = new Button(this);
		answerButton.setText(R.string.voice_call_answer);
		answerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(VoiceCallAction.ActionType.ANSWER);
			}
		});
		declineButton = new Button(this);
		declineButton.setText(R.string.voice_call_decline);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(VoiceCallAction.ActionType.DECLINE);
				finish();
			}
		});
		hangupButton = new Button(this);
		hangupButton.setText(R.string.voice_call_end_call);
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VoiceCallState call = currentCall();
				boolean ringingOut = call != null && "outgoing".equals(call.getDirection())
						&& !"active".equals(call.getState());
				send(ringingOut ? VoiceCallAction.ActionType.CANCEL : VoiceCallAction.ActionType.LEAVE);
				finish();
			}
		});
		root.addView(partyView);
		root.addView(statusView);
		root.addView(answerButton);
		root.addView(declineButton);
		root.addView(hangupButton);
		return root;
	}

	private void handleIntent(Intent intent) {
		String id = intent == null ? null : intent.getStringExtra("voiceCallId");
		callId = id == null ? "" : id.trim();
		if (intent != null && ANSWER_ACTION.equals(intent.getStringExtra("voiceCallAction"))) {
			send(VoiceCallAction.ActionType.ANSWER);
		}
		onCallUpdated(currentCall());
	}

	private VoiceCallSession session() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		return app == null ? null : app.getVoiceCallSession();
	}

	private VoiceCallState currentCall() {
		VoiceCallSession session = session();
		return session == null ? null : session.getCall();
	}

	boolean send(VoiceCallAction.ActionType type) {
		LifeRingApplication app = LifeRingApplication.getInstance();
		return app != null && !callId.isEmpty() && app.handleCallAction(VoiceCallAction.createSimple(type, callId));
	}

	/** Shows the call; a call that is gone, another call or an ended call closes the screen. */
	public void onCallUpdated(VoiceCallState state) {
		if (state == null || (!callId.isEmpty() && !callId.equals(state.getCallId()))
				|| "ended".equals(state.getState())) {
			finish();
			return;
		}
		if (callId.isEmpty()) {
			callId = state.getCallId();
		}
		boolean incomingRinging = "incoming".equals(state.getDirection()) && "ringing".equals(state.getState());
		partyView.setText(partyLabel(state));
		statusView.setText(state.getState());
		answerButton.setVisibility(incomingRinging ? View.VISIBLE : View.GONE);
		declineButton.setVisibility(incomingRinging ? View.VISIBLE : View.GONE);
		hangupButton.setVisibility(incomingRinging ? View.GONE : View.VISIBLE);
	}

	private static String partyLabel(VoiceCallState state) {
		StringBuilder sb = new StringBuilder();
		for (VoiceCallState.Participant p : state.getParticipants()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(p.getDisplayName().isEmpty() ? p.getUid() : p.getDisplayName());
		}
		return sb.length() > 0 ? sb.toString() : state.getOrganizerUid();
	}

	@Override
	protected void onDestroy() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		if (app != null) {
			app.detachVoiceCallActivity(this);
		}
		super.onDestroy();
	}
}
