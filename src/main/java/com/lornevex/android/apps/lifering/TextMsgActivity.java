/*
 * Collects a short free-text message, typed or dictated through the platform speech recognizer,
 * and routes it when OK is pressed. onCreate binds the views, reads optional extras (voice alert
 * flag, phone number, contact name) and, when speech is enabled, creates a recognizer that reports
 * back through the RecognitionListener methods. While the activity is resumed, a broadcast
 * receiver maps spoken command actions to starting recognition, clearing the text, cancelling, or
 * replaying the OK click. The OK handler saves the voice-alert choice, picks two one-letter codes,
 * and sends through the preferences object when the report mode is "PERIODIC" or through the
 * message processor otherwise.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.ArrayList;

import app.fields.MessageProcessor;
import app.messages.AppPreferences;
import app.messages.LocationInit;
import app.messages.UpperKey;

public class TextMsgActivity extends BaseActivity implements
		RecognitionListener {

	/**
	 * Set to false in onCreate and not changed afterwards, so the radio groups stay hidden and the
	 * OK handler takes the branch with fixed codes 'R' and 'U'.
	 */
	private boolean showOptions;
	private Button okButton;
	private Button cancelButton;
	EditText msgBody;
	CheckBox voiceAlert;
	RadioGroup column1Group;
	RadioGroup column2Group;

	String phoneNumber;
	String contactName;
	LifeRingApplication app = LifeRingApplication.getInstance();

	private SpeechRecognizer speechRecognizer = null;

	/**
	 * Disable 'enter' key
	 */
	private void disableEnterKey(EditText editText) {
		editText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter so no line break is inserted; every other key
				// returns false and is handled normally.
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});
	}

	/**
	 * Set the maximum number of characters allowed to be typed into the edit
	 * box.
	 */
	private void setMaxLength(EditText editText, int maxLength) {
		// setFilters replaces any filters already on the box with this single length limit.
		InputFilter[] filter = new InputFilter[1];
		filter[0] = new InputFilter.LengthFilter(maxLength);
		editText.setFilters(filter);
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ok: {

				// verify text was entered.
				String message = msgBody.getText().toString().trim();
				// An empty or whitespace-only message closes the screen without sending and
				// without saving the voice alert state.
				if (message == null || message.length() <= 0) {
					TextMsgActivity.this.finish();
					return;
				}

				// voice alert state.
				boolean send = voiceAlert.isChecked();

				// remember voice alert state.
				LocationInit config = app.getConfig();
				// The checkbox state is written to the config and saved before the message is
				// routed.
				config.setVoiceAlert(send);
				config.save();

				// get phone number
				UpperKey phoneNum = null;
				// With no number or an empty one, phoneNum stays null and is passed as null to
				// sendFreeText.
				if (phoneNumber != null && phoneNumber.length() > 0) {
					phoneNum = new UpperKey(phoneNumber);
				}

				if (showOptions) {

					int selectedId1 = column1Group.getCheckedRadioButtonId();
					// getCheckedRadioButtonId returns -1 when nothing is checked, so each group
					// falls back to its first option.
					if (selectedId1 < 0) {
						selectedId1 = R.id.col1_option1;
					}

					int selectedId2 = column2Group.getCheckedRadioButtonId();
					if (selectedId2 < 0) {
						selectedId2 = R.id.col2_option1;
					}

					// map the selected options to message codes
					char msgColumn1 = 'R';
					// For example, col1_option3 checked gives 'P'; an id matching none of the
					// options keeps 'R'.
					if (selectedId1 == R.id.col1_option1) {
						msgColumn1 = 'R';
					} else if (selectedId1 == R.id.col1_option2) {
						msgColumn1 = 'I';
					} else if (selectedId1 == R.id.col1_option3) {
						msgColumn1 = 'P';
					} else if (selectedId1 == R.id.col1_option4) {
						msgColumn1 = 'F';
					}

					char msgColumn2 = 'U';
					if (selectedId2 == R.id.col2_option1) {
						msgColumn2 = 'U';
					} else if (selectedId2 == R.id.col2_option2) {
						msgColumn2 = 'C';
					} else if (selectedId2 == R.id.col2_option3) {
						msgColumn2 = 'S';
					}

					// Both sendFreeText calls take the column 2 code before the column 1 code.
					if (app.getConfig().getReportMode().equalsIgnoreCase("PERIODIC")) {

						AppPreferences preferences = LifeRingApplication.getInstance().getPreferences();
						preferences.sendFreeText(send, msgColumn2, msgColumn1, message, phoneNum);

					} else {
						MessageProcessor processor = app.getMessageProcessor();
						processor.sendFreeText(send, msgColumn2, msgColumn1, message,
								phoneNum);
					}

				} else {

					char msgColumn1 = 'R';
					char msgColumn2 = 'U';

					if (app.getConfig().getReportMode().equalsIgnoreCase("PERIODIC")) {

						AppPreferences preferences = LifeRingApplication.getInstance().getPreferences();
						preferences.sendFreeText(send, msgColumn2, msgColumn1, message, phoneNum);

					} else {
						MessageProcessor processor = app.getMessageProcessor();
						processor.sendFreeText(send, msgColumn2, msgColumn1, message,
								phoneNum);
					}
				}
				break;
			}
			// Cancel falls through to finish without sending; a view with any other id returns and
			// leaves the activity open.
			case R.id.cancel:
				break;
			default:
				return;
			}

			TextMsgActivity.this.finish();

		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showOptions = false;
		setContentView(R.layout.text_msg);

		column1Group = (RadioGroup) this.findViewById(R.id.radio_group1);
		column2Group = (RadioGroup) this.findViewById(R.id.radio_group2);

		if (!showOptions) {
			column1Group.setVisibility(View.GONE);
			column2Group.setVisibility(View.GONE);
		} 

		msgBody = (EditText) findViewById(R.id.msg_body);
		if (msgBody != null) {
			disableEnterKey(msgBody);
			setMaxLength(msgBody, 100);
		}

		voiceAlert = (CheckBox) findViewById(R.id.voice_alert);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		// get application arguments
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any exception while reading extras is swallowed, so the screen still opens with its
			// default labels and state.
			try {
				// get state of voice alert checkbox.
				voiceAlert.setChecked(extras
						.getBoolean("voice_alert"));

				// get optional phone number
				phoneNumber = extras.getString("phoneNum");

				// get optional contact name
				contactName = extras.getString("name");

				// change checkbox label to include contact name
				if (phoneNumber != null && phoneNumber.length() > 0 && contactName != null
						&& contactName.length() > 0) {
					// The label only names the contact when both a phone number and a name were
					// supplied.
					voiceAlert.setText("Send Voice Alert to " + contactName);
				}

			} catch (Exception ex) {
			}
		}

		// Change the state of the 'ok' button if speech recognition is enabled.
		final boolean speechEnabled = app.isSpeechEnabled();
		// Without speech enabled, speechRecognizer stays null and the title and button text keep
		// their layout values.
		if (speechEnabled && okButton != null) {

			speechRecognizer = SpeechRecognizer
					.createSpeechRecognizer(this);
			speechRecognizer.setRecognitionListener(this);

			okButton.setText(R.string.ok);

			if (msgBody != null) {
				msgBody.setSelected(false);
			}

			setTitle("Speak 'Start Text' to begin or 'Delete Text' to remove");
		}

		// Set transparency.
		try {
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout);
			// Drawable alpha runs 0 to 255, so 21 leaves the background nearly transparent; a
			// missing layout or background is ignored.
			layout.getBackground().setAlpha(21);
		} catch (Exception ignored) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and paired with the unregister in onPause;
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		this.registerReceiver(this.commandReceiver, createCommandFilter(), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(commandReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same flag that decided in onCreate whether the recognizer was created; failures
		// while stopping or destroying are ignored.
		if (app.isSpeechEnabled()) {
			try {
				speechRecognizer.stopListening();
			} catch (Exception ignored) {
			}

			try {
				speechRecognizer.destroy();
			} catch (Exception ignored) {
			}

		}

	}

	/**
	 * Action strings are the spoken command phrases themselves and must match the exact strings
	 * tested in commandReceiver.
	 */
	private IntentFilter createCommandFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("start text");
		filter.addAction("okay");
		filter.addAction("delete text");
		filter.addAction("cancel");
		return filter;
	}

	final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			
			final String action = intent.getAction();
			if ("start text".equals(action)) {
				Intent browserIntent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				// Results arrive asynchronously in onResults, which appends them to the message
				// box.
				speechRecognizer.startListening(browserIntent);
			} else if ("cancel".equals(action)) {
				Intent returnIntent = new Intent();
				// Unlike the Cancel button, this path also sets RESULT_CANCELED before finishing.
				TextMsgActivity.this.setResult(RESULT_CANCELED, returnIntent);
				finish();
			} else if ("okay".equals(action)) {
				// Replays the OK button path, including the empty-text check and the voice-alert
				// save.
				clickListener.onClick(okButton);
			} else if ("delete text".equals(action)) {
				msgBody.setText("");
			}
		}
	};

	public void onBeginningOfSpeech() {
	}

	public void onBufferReceived(byte[] buffer) {
	}

	public void onEndOfSpeech() {
	}

	/**
	 * Listening is not restarted here; the user must say 'Start Text' again.
	 */
	public void onError(int error) {
		Toast.makeText(this,
				"Error capturing speech. Speak 'Start Text' to retry",
				Toast.LENGTH_SHORT).show();
	}

	public void onEvent(int eventType, Bundle params) {
	}

	public void onPartialResults(Bundle partialResults) {
	}

	public void onReadyForSpeech(Bundle params) {
	}

	public void onResults(Bundle results) {
		ArrayList<String> textComponents = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

		if (textComponents != null && textComponents.size() > 0) {
			// Only the top recognition candidate is used; the trailing space keeps words from
			// successive dictations apart.
			String speech = textComponents.get(0);
			if (speech != null && speech.length() > 0) {
				msgBody.append(speech + " ");
			} else {
				Toast.makeText(this,
						"Error capturing speech. Speak 'Start Text' to retry",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onRmsChanged(float rmsdB) {
	}
}
