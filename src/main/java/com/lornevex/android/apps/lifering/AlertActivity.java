/*
 * Shows a full-screen command alert built from the launching intent's extras and sends the
 * operator's reply. onCreate binds the views and wires every button to one click listener. It then
 * reads the extras, which fill the fields and decide which buttons are visible, applies the theme,
 * and registers three broadcast receivers. A tap, or a matching broadcast that presses a button
 * for the user, broadcasts the reply with the stored fields, sends it as an alert through the
 * message processor, stops matching pending audio and closes the screen. Alert text starting with
 * "agis:4" queues an audio transfer, which the play button later plays from the transfer's path.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import java.util.Date;

import app.messages.AlertEntry;
import app.messages.AppPreferences;
import app.messages.BoundedName;
import app.messages.ShortText;
import app.transfer.Kind;
import app.transfer.Transfer;

public class AlertActivity extends BaseActivity {

	/**
	 * Reference number from the "refNum" extra, copied into every reply broadcast.
	 */
	int refNumber;

	String phone;

	int alertNumber;

	/**
	 * Text shown as the body and sent back with the reply; for audio commands it holds a localized
	 * label instead of the received text.
	 */
	String alertText = null;

	char voiceAlert;

	/**
	 * Command from the "subCommand" extra; the value "CANCEL" switches the wording and buttons to
	 * acknowledge-only.
	 */
	String subCommand;

	private Button haveButton;

	private Button cantButton;

	private Button wilcoButton;

	private Button ackButton;

	private Button playAudioButton;

	TextView bodyText;

	private View responseRoot;

	private View responseSurface;

	private View messagePanel;

	private android.widget.LinearLayout choiceRow;

	private TextView eyebrowText;

	private TextView requiredText;

	private TextView titleText;

	private TextView alertLabel;

	private TextView commandText;

	private TextView messageTitleText;

	private Bundle savedState = null;

	/**
	 * Set only for alert text starting with "agis:4" that has at least four colon-separated parts;
	 * otherwise it stays null.
	 */
	Transfer transfer;

	/**
	 * Converts density-independent pixels to whole pixels using the display density, e.g. 24dp at
	 * density 2.0 gives 48px.
	 */
	private int dpToPx(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics()));
	}

	/**
	 * A state list picks the first state set that matches, and the empty set matches everything,
	 * so the disabled entry must come first: disabled buttons get the muted color and all others
	 * the accent color.
	 */
	private ColorStateList createTextColors(ThemeSettings theme) {
		return new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
				new int[] { theme.mutedTextColor, theme.accentTextColor });
	}

	private GradientDrawable createBackground(int fillColor, int strokeColor,
			float radiusDp) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		// Keeps the stroke at least one pixel wide even where 1dp would round to zero.
		drawable.setStroke(Math.max(1, dpToPx(1)), strokeColor);
		drawable.setCornerRadius(dpToPx(radiusDp));
		return drawable;
	}

	private void applyBackground(View view, int fillColor, int strokeColor,
			float radiusDp) {
		if (view == null) {
			return;
		}
		view.setBackground(createBackground(fillColor, strokeColor, radiusDp));
	}

	/**
	 * Replaces the button's drawable with a rounded, stroked background and enforces a 56dp
	 * minimum height so every response button has the same touch size.
	 */
	private void styleButton(Button button, ThemeSettings theme) {
		if (button == null) {
			return;
		}
		button.setAllCaps(false);
		button.setTextColor(createTextColors(theme));
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.buttonTextSize);
		button.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create(
				"sans-serif-medium", Typeface.BOLD), Typeface.BOLD);
		button.setBackground(createBackground(theme.buttonColor, theme.strokeColor, theme.buttonCornerRadius));
		button.setMinHeight(dpToPx(56));
		button.setPadding(dpToPx(8), 0, dpToPx(8), 0);
	}

	private void styleTextView(TextView view, ThemeSettings theme) {
		if (view == null) {
			return;
		}
		view.setTextColor(theme.textColor);
		view.setHintTextColor(theme.mutedTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodyTextSize);
		view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif",
				Typeface.NORMAL));
	}

	/**
	 * Used for the alert and command labels, whose text is two lines ("ALERT\n" plus a number), so
	 * the view is fixed at two lines.
	 */
	private void styleSmallLabel(TextView view, ThemeSettings theme) {
		if (view == null) {
			return;
		}
		view.setTextColor(theme.accentTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isMonospace() ? 10 : theme.labelTextSize);
		view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium",
				Typeface.BOLD), Typeface.BOLD);
		view.setLines(2);
		applyBackground(view, Color.TRANSPARENT, theme.strokeColor, theme.isMonospace() ? 6 : 8);
	}

	private void styleSubLabel(TextView view, ThemeSettings theme) {
		if (view == null) {
			return;
		}
		view.setTextColor(theme.accentTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isMonospace() ? 9 : theme.labelTextSize);
		view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium",
				Typeface.BOLD), Typeface.BOLD);
	}

	private void styleBodyText(TextView view, ThemeSettings theme) {
		if (view == null) {
			return;
		}
		view.setTextColor(theme.badgeTextColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isMonospace() ? 10 : theme.badgeTextSize);
		view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium",
				Typeface.BOLD), Typeface.BOLD);
		applyBackground(view, theme.badgeColor, theme.strokeColor, theme.isMonospace() ? 4 : 6);
	}

	private void styleTitleText(TextView view, ThemeSettings theme) {
		if (view == null) {
			return;
		}
		view.setTextColor(theme.textColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isMonospace() ? 14 : 17);
		view.setTypeface(theme.isMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium",
				Typeface.NORMAL), Typeface.BOLD);
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Reads the platform's status bar height resource; when the identifier lookup returns 0 it
	 * falls back to 24dp.
	 */
	private int getStatusBarHeight() {
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		}
		return dpToPx(24);
	}

	/**
	 * The layout runs in immersive mode, so the top padding adds the status bar height to keep
	 * content from sitting under the bar.
	 */
	private void applyResponsePadding() {
		if (responseSurface == null) {
			return;
		}
		responseSurface.setPadding(dpToPx(24), dpToPx(24) + getStatusBarHeight(),
				dpToPx(24), dpToPx(24));
	}

	/**
	 * The sticky immersive flags can be lost when the window changes, so this runs from onCreate,
	 * applyTheme, onResume and every focus gain.
	 */
	private void hideSystemUi() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	/**
	 * Labels depend on subCommand and alertNumber, so this must run after readIntentExtras sets
	 * them; e.g. alertNumber 7 shows "ALERT\n7", and a null or empty subCommand shows "--".
	 */
	private void updateTexts() {
		boolean cancellation = subCommand != null
				&& subCommand.equals("CANCEL");
		if (eyebrowText != null) {
			eyebrowText.setText(cancellation ? "COMMAND CANCELLATION"
					: "COMMAND RECEIVED");
		}
		if (requiredText != null) {
			requiredText.setText(cancellation ? "ACKNOWLEDGE REQUIRED"
					: "RESPONSE REQUIRED");
		}
		if (titleText != null) {
			titleText.setText(cancellation ? "Confirm cancellation received"
					: "Operator action required");
		}
		if (alertLabel != null) {
			alertLabel.setText("ALERT\n" + alertNumber);
		}
		if (commandText != null) {
			String command = TextUtils.isEmpty(subCommand) ? (cancellation ? "CANCEL"
					: "--")
					: subCommand;
			commandText.setText("COMMAND\n" + command);
		}
	}

	/**
	 * Pressing the wilco button routes ACTION_ORDER_WILCO through the same reply path as a tap;
	 * unlike commandReceiver it does not check that the button is shown.
	 */
	private BroadcastReceiver stopAudioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AlertActivity.this.wilcoButton.performClick();
		}
	};

	/**
	 * The four action strings here are the ones commandReceiver compares against, so adding an
	 * action needs a matching branch there.
	 */
	public static IntentFilter createCommandFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("wilco");
		filter.addAction("haveco");
		filter.addAction("cantco");
		filter.addAction("acknowledge");
		return filter;
	}

	/**
	 * Handles all five buttons: the four reply buttons end by broadcasting, sending the alert and
	 * finishing, while the play button returns early and leaves the screen open.
	 */
	final View.OnClickListener responseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String respCommand = null;

			// The intent is built before branching so each branch only adds its respCommand extra.
			Intent intent = new Intent(
					"com.lornevex.android.private.ACTION_ORDER_COMPLETED");
			intent.putExtra("subCommand", subCommand);

			// Check which command button was pressed
			if (v.getId() == R.id.wilco) {
				// For this command the alert text must split on ";" into exactly four fields, e.g.
				// "a;b;12.5;-3.25", whose third and fourth fields are parsed as doubles for
				// addTarget; a parse failure is swallowed and the reply is still sent.
				if (subCommand != null && subCommand.equals(CommandTable.firesKey)) {
					String[] coordinates = alertText.split(";");
					if (coordinates != null && coordinates.length == 4) {
						try {
							LifeRingApplication
							.getInstance()
							.getMapController()
							.addTarget(Double.parseDouble(coordinates[2]),
									Double.parseDouble(coordinates[3]),
									AppConstants.AffiliationType.ID_FRIEND,
									AppConstants.TrackType.TT_POINT,
									"FSTGT");
						} catch (Exception e) {
						}
					}
					// The reply for this command is the current alert status response code rather
					// than a fixed word.
					respCommand = buildResponseCommand();
					intent.putExtra("respCommand", respCommand);
				} else {
					intent.putExtra("respCommand", "WILCO");
					// Only wilco and haveco centre the map on a shared location, and only when
					// alertText is a known key in linkByText.
					if (alertText != null
							&& LifeRingApplication.getInstance().linkByText
							.containsKey(alertText)) {
						LifeRingApplication.getInstance().showSharedLocation(alertText);
					}
				}
			} else if (v.getId() == R.id.haveco) {
				intent.putExtra("respCommand", "HAVCO");
				if (alertText != null
						&& LifeRingApplication.getInstance().linkByText
						.containsKey(alertText)) {
					LifeRingApplication.getInstance().showSharedLocation(alertText);
				}
			} else if (v.getId() == R.id.cantco) {
				intent.putExtra("respCommand", "CANTCO");
			} else if (v.getId() == R.id.ack) {
				intent.putExtra("respCommand", "ACK");
			} else if (v.getId() == R.id.play_audio_command) {
				// Any previous playback is stopped and reset before a new player replaces it.
				if (LifeRingApplication.getInstance().getMediaPlayer() != null) {
					if (LifeRingApplication.getInstance().getMediaPlayer().isPlaying()) {
						LifeRingApplication.getInstance().getMediaPlayer().stop();
					}
					LifeRingApplication.getInstance().getMediaPlayer().reset();
				}
				// The media URI is the transfer title, which is the transfer directory plus the
				// sender's phone, joined with "/" to the checksum.
				LifeRingApplication
				.getInstance()
				.setMediaPlayer(MediaPlayer.create(
								LifeRingApplication.getInstance(),
								Uri.parse(transfer.getTitle() + "/"
										+ transfer.getChecksum())));
				// MediaPlayer.create returns null when it cannot prepare the source, so playback
				// is skipped.
				if (LifeRingApplication.getInstance().getMediaPlayer() == null) {
					return;
				}
				LifeRingApplication.getInstance().getMediaPlayer().setLooping(false);
				LifeRingApplication.getInstance().getMediaPlayer().start();
				return;
			}

			// Add the user fields
			intent.putExtra("refNum", refNumber);
			intent.putExtra("phone", phone);
			intent.putExtra("alertNumber", alertNumber);
			intent.putExtra("alertText", alertText);
			intent.putExtra("voiceAlert", voiceAlert);

			LifeRingApplication.getInstance().sendBroadcast(intent);
			// The answer goes back to the ordering unit as an alert with text, which it takes as a reply.
			AlertEntry answer = new AlertEntry();
			answer.setSequence(alertNumber);
			answer.setStatus(subCommand);
			answer.setDestination(intent.getStringExtra("respCommand"));
			answer.setTarget(phone);
			LifeRingApplication.getInstance().getMessageProcessor().sendAlert("TALERT", answer);

			// Audio stops only when this alert's transfer checksum equals the app's pending audio
			// checksum, so a reply to one alert does not cut off audio queued for another; the
			// pending state is then cleared.
			if (LifeRingApplication.getInstance().getMediaPlayer() != null && transfer != null
					&& transfer.getChecksum() != null) {
				if (LifeRingApplication.getInstance().isAudioCommandPending()
						&& LifeRingApplication.getInstance().getPendingAudioChecksum().length() > 0) {
					if (LifeRingApplication
							.getInstance()
							.getPendingAudioChecksum()
							.equals(transfer.getChecksum())) {
						LifeRingApplication.getInstance().getMediaPlayer().stop();
						LifeRingApplication.getInstance().getMediaPlayer().reset();
						LifeRingApplication.getInstance().setPendingAudioChecksum("");
						LifeRingApplication.getInstance().setAudioCommandPending(false);
					}
				}
			}

			AlertActivity.this.finish();

		}
	};

	/**
	 * Prefixing "" turns the numeric response code into a string.
	 */
	protected String buildResponseCommand() {
		AlertStatusMessage alertMessage = LifeRingApplication.getInstance().getAlertStatus();
		return "" + alertMessage.getResponseCode();
	}

	final BroadcastReceiver progressBarReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only ACTION_STOP_PROGRESS_BAR is accepted; for it the method ends with no further
			// action.
			if (!"com.lornevex.android.private.ACTION_STOP_PROGRESS_BAR".equals(action)) {
				return;
			}
		}
	};

	final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Each action presses its button only while that button is shown, so an action for
				// a hidden button, e.g. wilco during a cancellation, is ignored; exceptions are
				// swallowed.
				if ("wilco".equals(action) && wilcoButton.isShown()) {
					wilcoButton.performClick();
				} else if ("haveco".equals(action) && haveButton.isShown()) {
					haveButton.performClick();
				} else if ("cantco".equals(action) && cantButton.isShown()) {
					cantButton.performClick();
				} else if ("acknowledge".equals(action) && ackButton.isShown()) {
					ackButton.performClick();
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSystemUi();
		// Views must be bound and the listeners set before readIntentExtras, which writes their
		// text and visibility.
		setContentView(R.layout.alert_msg);
		responseRoot = findViewById(R.id.command_response_root);
		responseSurface = findViewById(R.id.command_response_surface);
		messagePanel = findViewById(R.id.command_response_message_panel);
		choiceRow = (android.widget.LinearLayout) findViewById(R.id.command_response_choice_row);
		eyebrowText = (TextView) findViewById(R.id.command_response_eyebrow);
		requiredText = (TextView) findViewById(R.id.command_response_required);
		titleText = (TextView) findViewById(R.id.command_response_title);
		alertLabel = (TextView) findViewById(R.id.command_response_alert);
		commandText = (TextView) findViewById(R.id.command_response_command);
		messageTitleText = (TextView) findViewById(R.id.command_response_message_title);
		bodyText = (TextView) findViewById(R.id.alert_body);
		haveButton = (Button) findViewById(R.id.haveco);
		cantButton = (Button) findViewById(R.id.cantco);
		wilcoButton = (Button) findViewById(R.id.wilco);
		ackButton = (Button) findViewById(R.id.ack);
		playAudioButton = (Button) findViewById(R.id.play_audio_command);
		haveButton.setOnClickListener(responseClickListener);
		cantButton.setOnClickListener(responseClickListener);
		wilcoButton.setOnClickListener(responseClickListener);
		ackButton.setOnClickListener(responseClickListener);
		playAudioButton.setOnClickListener(responseClickListener);

		// Marks an alert of this type as active in the application-wide state.
		LifeRingApplication.getInstance().setAlertActive(
				AppConstants.AlertType.ALERT, true);

		if (savedInstanceState != null) {
			savedState = savedInstanceState;
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.lornevex.android.private.ACTION_STOP_PROGRESS_BAR");
		// RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
		registerReceiver(progressBarReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);

		// Extras are read before the theme is applied; applyTheme only styles views and leaves
		// their text and visibility alone.
		readIntentExtras();
		applyTheme();

		final IntentFilter closeFilter = new IntentFilter(
				"com.lornevex.android.private.ACTION_ORDER_WILCO");
		// The button-pressing receivers are registered last, after the buttons they click exist.
		registerReceiver(stopAudioReceiver, closeFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
		registerReceiver(commandReceiver, createCommandFilter(), android.content.Context.RECEIVER_NOT_EXPORTED);
	}

	private void applyTheme() {
		hideSystemUi();
		// The theme is read again on every call, so onResume picks up settings changed while the
		// screen was away.
		final ThemeSettings theme = ThemeSettings.from(this);
		final Window window = getWindow();
		window.setStatusBarColor(theme.windowBackgroundColor);
		window.setNavigationBarColor(theme.windowBackgroundColor);
		if (responseRoot != null) {
			responseRoot.setBackgroundColor(theme.windowBackgroundColor);
		}
		if (responseSurface != null) {
			responseSurface.setBackgroundColor(theme.surfaceColor);
			applyResponsePadding();
		}
		applyBackground(messagePanel, theme.panelColor, theme.strokeColor,
				theme.isMonospace() ? 7 : 12);
		styleSubLabel(eyebrowText, theme);
		styleBodyText(requiredText, theme);
		styleTitleText(titleText, theme);
		styleSmallLabel(alertLabel, theme);
		styleSmallLabel(commandText, theme);
		styleSubLabel(messageTitleText, theme);
		styleTextView(bodyText, theme);
		styleButton(wilcoButton, theme);
		styleButton(haveButton, theme);
		styleButton(cantButton, theme);
		styleButton(ackButton, theme);
		styleButton(playAudioButton, theme);
	}

	/**
	 * Fills the fields from the extras and sets button visibility. Any exception, e.g. from a null
	 * alert text reaching toUpperCase or an unparsable size, ends it silently and leaves later
	 * fields and visibilities unset.
	 */
	private void readIntentExtras() {
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				StringBuffer sb = new StringBuffer();
				alertNumber = bundle.getInt("alertNumber");
				bundle.getString("from");
				bundle.getLong("time");

				subCommand = bundle.getString("subCommand");
				bundle.getString("respCommand");
				String receivedText = bundle.getString("alertText");
				String bundlePhoneString = bundle.getString("phone");

				// Example: "agis:4:C1:2048" splits into four parts, giving checksum "C1", size
				// 2048 and no date; a fifth part is read as epoch milliseconds.
				if (receivedText != null
						&& receivedText.toLowerCase().startsWith("agis:4")) {
					transfer = new Transfer();
					transfer.setKind(Kind.GENERAL);
					transfer.setHeader(new ShortText(LifeRingApplication.getInstance()
							.getTransferHeader()));
					transfer.setDescriptor(new BoundedName(bundlePhoneString));
					String[] parts = receivedText.split(":");
					// With fewer than four parts the method returns before phone, refNum and the
					// body text are set.
					if (parts != null && parts.length >= 4) {
						transfer.setChecksum(parts[2]);
						transfer.setTrailer(new ShortText("SRVRXFR"));
						transfer.setMarkerKind('A');
						transfer.setHeader(AppPreferences.getHeader());
						transfer.setMarkerSuffix('G');
						transfer.setSize(Long.parseLong(parts[3]));
						if (parts.length > 4) {
							transfer.setDate(new Date(Long.parseLong(parts[4])));
						}
						transfer.setTitle(AppConstants.xferDir.getPath() + "/"
								+ bundlePhoneString);

						if (subCommand != null
								&& subCommand.equals("CANCEL")) {
							String cancel = getString(R.string.cancel_audio_command);
							alertText = cancel;
							sb.append(cancel);
						} else {
							alertText = getString(R.string.audio_command);
							sb.append(alertText);
							LifeRingApplication.getInstance().setPendingAudioChecksum(
									transfer.getChecksum());
							LifeRingApplication.getInstance().setAudioCommandPending(true);
							LifeRingApplication.getInstance().getTransferQueue()
							.enqueue(transfer);
						}
					} else {
						return;
					}
				} else {
					// Other "agis:" links are turned into readable text by the application; plain
					// text is shown uppercased.
					if (receivedText != null
							&& receivedText.toLowerCase().startsWith("agis:")) {
						alertText = LifeRingApplication.getInstance().describeAgisLink(
								receivedText.toUpperCase());
					} else {
						alertText = receivedText.toUpperCase();
					}
					sb.append(alertText);
				}
				phone = bundle.getString("phone");
				refNumber = bundle.getInt("refNum");
				voiceAlert = bundle.getChar("voiceAlert");

				bodyText.setText(sb.toString());
				updateTexts();
				bodyText.setVisibility(View.VISIBLE);

				// Acknowledge-only devices and cancellations get just the ACK
				// button; otherwise the response buttons are shown.
				if (LifeRingApplication.getInstance().getConfig().isWatchDevice()) {
					ackButton.setVisibility(View.VISIBLE);
					haveButton.setVisibility(View.GONE);
					cantButton.setVisibility(View.GONE);
					wilcoButton.setVisibility(View.GONE);
					choiceRow.setVisibility(View.GONE);
				} else {
					if (subCommand != null
							&& subCommand.equals("CANCEL")) {
						ackButton.setVisibility(View.VISIBLE);
						haveButton.setVisibility(View.GONE);
						cantButton.setVisibility(View.GONE);
						wilcoButton.setVisibility(View.GONE);
						choiceRow.setVisibility(View.GONE);
						// A cancellation carrying an audio transfer also shows the play button and
						// returns early, skipping the hide below.
						if (transfer != null) {
							playAudioButton.setVisibility(View.VISIBLE);
							return;
						}
					} else {
						ackButton.setVisibility(View.GONE);
						haveButton.setVisibility(View.VISIBLE);
						cantButton.setVisibility(View.VISIBLE);
						wilcoButton.setVisibility(View.VISIBLE);
						choiceRow.setVisibility(View.VISIBLE);
					}
				}
				// Every path that reaches here hides the play button.
				playAudioButton.setVisibility(View.GONE);

			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemUi();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each receiver is registered once in onCreate, so each is unregistered once here.
		unregisterReceiver(stopAudioReceiver);
		unregisterReceiver(commandReceiver);
		unregisterReceiver(progressBarReceiver);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideSystemUi();
		// Reapplying the theme also restores the immersive flags and the status-bar padding.
		applyTheme();
	}

	/**
	 * Returning true for every key keeps all key events from the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		return true;
	}

}
