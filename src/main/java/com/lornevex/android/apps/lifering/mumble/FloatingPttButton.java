/*
 * Shows a draggable push-to-talk overlay in a system window, with a talk button, a channel button
 * and a move handle, plus a channel panel that opens in its own window above the channel button.
 * attach must run first: it inflates the layout, takes over the application's channel button, adds
 * the overlay and a zero-size anchor window, and wires the touch handlers. Pressing the talk
 * button starts hardware PTT and shows ARMING then TX LIVE; releasing stops it and refreshes.
 * refreshState recomputes enabled state and styling from the theme, preferences and Mumble
 * service, and every window uses the window manager set in attach.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.channels.ChannelOptions;
import com.lornevex.android.apps.lifering.channels.ChannelPanel;
import com.mimerio.jumble.JumbleService;

import java.util.ArrayList;
import java.util.List;

import app.messages.UpperKey;

public class FloatingPttButton implements View.OnTouchListener, View.OnClickListener {

	private Context context;
	private View floatingView;
	/**
	 * Zero-size window whose screen position converts raw touch coordinates into overlay layout
	 * coordinates while dragging.
	 */
	private View anchorView;
	/**
	 * Set only after the panel window is added and cleared on dismiss, so it also serves as the
	 * open or closed flag.
	 */
	private View channelPanel;
	private View haloView;
	private CircleButton pttButton;
	private TextView statusText;
	private LayoutInflater inflater;
	private WindowManager windowManager;
	/**
	 * Offset from the touch point to the overlay's top-left, captured on ACTION_DOWN.
	 */
	private float dragOffsetX;
	private float dragOffsetY;
	private int originalX;
	private int originalY;
	/**
	 * Becomes true on the first move that shifts the overlay; ACTION_UP is then consumed, so a
	 * drag is not also handled as a click.
	 */
	private boolean dragged;

	/**
	 * Posts to the main looper, so the delayed TX LIVE update runs on the UI thread; hideStatus
	 * and showMutedStatus cancel it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable txLiveTask = new Runnable() {
		@Override
		public void run() {
			showTxLiveStatus();
		}
	};

	/**
	 * Only stores the context; nothing is shown until attach.
	 */
	public FloatingPttButton(Context context) {
		this.context=context;
	}
	private float dpToPx(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
	/**
	 * Scales the color's own alpha by a factor clamped to 0..1; for example, an opaque color with
	 * 0.58 gets round(0.58 * 255) = 148.
	 */
	private int withAlpha(int color, float alpha) {
		return Color.argb(Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * Color.alpha(color)), Color.red(color),
				Color.green(color), Color.blue(color));
	}
	private GradientDrawable createRingDrawable(int color, ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(theme.isRectangular() ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
		// For the oval shape a 999 dp radius is larger than any side, so the corners stay fully
		// round.
		drawable.setCornerRadius(dpToPx(theme.isRectangular() ? theme.cornerRadius : 999f));
		drawable.setColor(Color.TRANSPARENT);
		// Stroke width is at least 1 px; at density 1.0 it is 2 px for rectangular themes and 3 px
		// otherwise.
		drawable.setStroke(Math.max(1, Math.round(dpToPx(theme.isRectangular() ? 2f : 3f))),
				withAlpha(color, theme.isRectangular() ? 0.72f : 0.58f));
		return drawable;
	}
	/**
	 * Returns without change if the layout has no move handle; round themes get a border width of
	 * 0.
	 */
	private void applyMoveButtonStyle(ThemeSettings theme) {
		CircleButton moveButton = floatingView.findViewById(R.id.window_move);
		if (moveButton == null) {
			return;
		}
		if (theme.isRectangular()) {
			moveButton.setRoundedRectBackground(dpToPx(theme.cornerRadius));
		} else {
			moveButton.clearRoundedRectBackground();
		}
		moveButton.setColor(theme.buttonColor);
		moveButton.setColorFilter(theme.iconColor);
		moveButton.setStroke(theme.borderColor, dpToPx(theme.isRectangular() ? 1f : 0f));
		moveButton.setAlpha(0.82f);
	}

	private void applyPttButtonStyle(ThemeSettings theme, boolean enabled) {
		if (theme.isRectangular()) {
			pttButton.setRoundedRectBackground(dpToPx(theme.cornerRadius));
		} else {
			pttButton.clearRoundedRectBackground();
		}
		pttButton.setColor(theme.buttonColor);
		pttButton.setStroke(theme.borderColor, dpToPx(theme.isRectangular() ? 1f : 0f));
		// The disabled state changes the icon, tint and alpha, and also clears any pressed state
		// and focus left over from a touch.
		pttButton.setImageResource(enabled ? R.drawable.lr_lucide_mic : R.drawable.lr_lucide_mic_off);
		pttButton.setColorFilter(enabled ? theme.iconColor : theme.disabledIconColor);
		pttButton.setAlpha(enabled ? 0.82f : theme.disabledAlpha);
		pttButton.setEnabled(enabled);
		pttButton.setPressed(false);
		pttButton.clearFocus();
		// setBackground exists only from API 16, so older devices use the deprecated setter; both
		// set a transparent background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			pttButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
		} else {
			pttButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	/**
	 * The halo ring and the label both take the indicator color; either view is skipped while
	 * null.
	 */
	private void showStatus(String label, int indicatorColor) {
		ThemeSettings theme = ThemeSettings.get(context);
		if (haloView != null) {
			haloView.setBackground(createRingDrawable(indicatorColor, theme));
			haloView.setVisibility(View.VISIBLE);
		}
		if (statusText != null) {
			statusText.setText(label);
			statusText.setTextColor(theme.statusTextColor);
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isRectangular() ? 11f : 12f);
			statusText.setTypeface(
					theme.isRectangular() ? theme.getTypeface(context) : android.graphics.Typeface.DEFAULT_BOLD);
			statusText.setBackground(createStatusBackground(indicatorColor, theme));
			statusText.setVisibility(View.VISIBLE);
		}
	}
	private GradientDrawable createStatusBackground(int indicatorColor, ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(dpToPx(theme.isRectangular() ? theme.cornerRadius : 999f));
		drawable.setColor(withAlpha(indicatorColor, theme.isRectangular() ? 0.92f : 0.94f));
		if (theme.isRectangular()) {
			drawable.setStroke(Math.max(1, Math.round(dpToPx(1f))), withAlpha(theme.borderColor, 0.86f));
		}
		return drawable;
	}
	/**
	 * Styles whichever button the application stores as callButton, which attach repoints to the
	 * overlay's channel button; refreshState always passes true.
	 */
	private void applyChannelButtonStyle(ThemeSettings theme, boolean isPttTx) {
		CircleButton callButton = LifeRingApplication.getInstance().callButton;
		if (callButton == null) {
			return;
		}
		if (theme.isRectangular()) {
			callButton.setRoundedRectBackground(dpToPx(theme.cornerRadius));
		} else {
			callButton.clearRoundedRectBackground();
		}
		callButton.setColor(theme.buttonColor);
		callButton.setColorFilter(isPttTx ? theme.iconColor : theme.disabledIconColor);
		callButton.setTextColor(isPttTx ? theme.iconColor : theme.disabledIconColor);
		callButton.setStroke(theme.borderColor, dpToPx(theme.isRectangular() ? 1f : 0f));
		callButton.setAlpha(0.82f);
		callButton.setEnabled(true);
		String channelName = getChannelLabel(isPttTx);
		callButton.setText(channelName);
		// With no channel set, the visible label is the no_ptt text, while the accessibility label
		// uses the none option text.
		String accessibilityLabel = context.getString(R.string.no_ptt).equals(channelName)
				? context.getString(R.string.ptt_channel_none_option) : channelName;
		callButton.setContentDescription(context.getString(R.string.ptt_channel_button_accessibility,
				accessibilityLabel));
		callButton.setPadding(Math.round(dpToPx(16f)), Math.round(dpToPx(6f)), Math.round(dpToPx(16f)),
				Math.round(dpToPx(24f)));
		callButton.setTextTypeface(theme.isRectangular() ? theme.getTypeface(context)
				: Typeface.create("sans-serif-medium", Typeface.BOLD));
		callButton.setTextOffsetYPixels(dpToPx(15f));
		callButton.setIndicatorSize(dpToPx(theme.isRectangular() ? 5.5f : 6f), dpToPx(3f));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			callButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
		} else {
			callButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	/**
	 * Cancels any pending TX LIVE update first, so a release within 240 ms does not switch the
	 * status back on; refreshState runs only when asked.
	 */
	private void hideStatus(boolean restoreIdleState) {
		handler.removeCallbacks(txLiveTask);
		if (haloView != null) {
			haloView.setVisibility(View.GONE);
		}
		if (statusText != null) {
			statusText.setVisibility(View.GONE);
		}
		if (restoreIdleState) {
			refreshState();
		}
	}
	/**
	 * Returns the trimmed ptt_group preference, falling back to the application's default group; a
	 * null or blank value, or isPttTx false, gives the no_ptt text.
	 */
	private String getChannelLabel(boolean isPttTx) {
		if (isPttTx) {
			String configuredChannel = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup());
			if (configuredChannel != null && configuredChannel.trim().length() != 0) {
				return configuredChannel.trim();
			}
		}
		return context.getString(R.string.no_ptt);
	}

	/** The Mumble channel the own user is in, or "" while not connected. */
	private String getCurrentChannelName() {
		// Any runtime exception while reading the session user or channel is treated like not
		// connected.
		AgisMumbleService service = LifeRingApplication.getInstance().mumbleService;
		try {
			if (service != null && service.isConnected() && service.getSessionUser() != null
					&& service.getSessionUser().getChannel() != null) {
				String name = service.getSessionUser().getChannel().getName();
				return name == null ? "" : name;
			}
		} catch (RuntimeException ignored) {
		}
		return "";
	}

	/**
	 * Each stored group name, skipping null entries, becomes a channel flagged true;
	 * ChannelOptions combines them with the selected group, the current Mumble channel and the
	 * none label.
	 */
	private List<ChannelOptions.ChannelOption> buildChannelList() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		List<ChannelOptions.ChannelInfo> channels = new ArrayList<>();
		if (app.getPttGroupStore() != null) {
			for (String channelName : app.getPttGroupStore().getGroupNames(true)) {
				if (channelName == null) {
					continue;
				}
				channels.add(new ChannelOptions.ChannelInfo(channelName, true));
			}
		}
		return com.lornevex.android.apps.lifering.channels.ChannelOptions.buildOptions(channels,
				PreferenceManager.getDefaultSharedPreferences(context).getString("ptt_group",
						app.getDefaultPttGroup()),
				getCurrentChannelName(), context.getString(R.string.ptt_channel_none_option));
	}

	/**
	 * Works as a toggle, so a click while the panel is open closes it. Does nothing until attach
	 * has set the window manager and the anchor is attached.
	 */
	private void showChannelSelector(View anchor) {
		if (anchor == null || windowManager == null || !anchor.isAttachedToWindow()) {
			return;
		}
		LifeRingApplication app = LifeRingApplication.getInstance();
		if (channelPanel != null) {
			dismissChannelSelector();
			return;
		}
		List<ChannelOptions.ChannelOption> channels = buildChannelList();
		ThemeSettings theme = ThemeSettings.get(context);
		LinearLayout channelPanel = new ChannelPanel(context, channels, theme, new ChannelPanel.PanelCallbacks() {
					@Override
					public boolean beginDirectTalk(String channelKey) {
						return !app.isPttDisabled() && app.mumbleService != null
								&& app.mumbleService.requestPttTarget(channelKey);
					}

					@Override
					public void stopTalking() {
						if (app.mumbleService != null) {
							app.mumbleService.stopPttTarget("activity-release");
						}
					}

					@Override
					public boolean isBusy() {
						// Locked while PTT is off or muted, call media is held or a voice target is set
						return app.isPttDisabled() || app.mumbleService == null
								|| app.mumbleService.isServerMuted()
								|| app.mumbleService.isCallMediaActive()
								|| (app.mumbleService.getVoiceTargetId() & 0x1f) > 0;
					}

					@Override
					public boolean canDirectTalk(String channelKey) {
						return !app.isPttDisabled() && app.mumbleService != null
								&& app.mumbleService.canReceiveDirectPtt(channelKey);
					}

					@Override
					public boolean isActive(String channelKey) {
						return app.mumbleService != null && app.mumbleService.hasUser(channelKey);
					}

					@Override
					public boolean isTransmitting() {
						return app.mumbleService != null && app.mumbleService.isTalking();
					}

					@Override
					public void hookUser(String channelKey) {
						if (app.mumbleService != null) {
							app.mumbleService.selectTrack(channelKey);
						}
					}

					@Override
					public boolean playRecording(String sourceId) {
						return app.mumbleService != null && app.mumbleService.playClip(sourceId);
					}

					@Override
					public void stopRecording(String sourceId) {
						if (app.mumbleService != null) {
							app.mumbleService.stopClipPlayback();
						}
					}

					// Stores the new group, closes the panel, then refreshState relabels the
					// channel button.
					@Override
					public void selectChannel(String channelName) {
						app.setPttGroup(channelName);
						dismissChannelSelector();
						refreshState();
					}
				});
		int screenInset = Math.round(dpToPx(8f));
		int margin = Math.round(dpToPx(8f));
		int[] anchorLocation = new int[2];
		anchor.getLocationOnScreen(anchorLocation);
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Width is 360 dp capped to the screen minus both margins but never narrower than the
		// anchor; height is the room above the anchor, at least 260 dp, capped at 70% of the
		// screen. At density 3 on a 1080x2000 px screen with the anchor at y=1500, width is
		// min(1080, 1032) = 1032 and height is max(780, 1452) = 1452, capped to 1400.
		int preferredWidth = Math.round(dpToPx(360f));
		int maxPanelWidth = screenWidth - margin * 2;
		int panelWidth = Math.min(preferredWidth, maxPanelWidth);
		panelWidth = Math.max(anchor.getWidth(), panelWidth);
		int panelHeight = Math.max(Math.round(dpToPx(260f)),
				anchorLocation[1] - screenInset - margin);
		panelHeight = Math.min(Math.round(screenHeight * 0.7f), panelHeight);
		// FLAG_WATCH_OUTSIDE_TOUCH below delivers touches outside the panel as ACTION_OUTSIDE,
		// which closes it.
		channelPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismissChannelSelector();
					return true;
				}
				return false;
			}
		});
		int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? 2038 : 2002;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(panelWidth,
				panelHeight, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.START;
		// The panel's left edge lines up with the anchor, clamped inside the margins, and it sits
		// above the anchor; in the example above y = max(24, 1500 - 1400 - 24) = 76, and when it
		// does not fit, y is clamped to the top margin and the panel overlaps the anchor.
		int desiredX = anchorLocation[0];
		int maxX = screenWidth - margin - panelWidth;
		params.x = Math.max(margin, Math.min(desiredX, maxX));
		int desiredY = anchorLocation[1] - panelHeight - screenInset;
		params.y = Math.max(margin, desiredY);
		// The field is set only after addView succeeds, so a failed add leaves the selector closed
		// and the next click tries again.
		try {
			windowManager.addView(channelPanel, params);
			this.channelPanel = channelPanel;
			anchor.announceForAccessibility(context.getString(R.string.ptt_activity_panel_accessibility));
		} catch (RuntimeException exception) {
			this.channelPanel = null;
			Log.d("FloatingPTTButton", "Unable to show PTT channel selector", exception);
		}
	}

	/**
	 * Clears the field before removing the window, so repeated calls, such as from the
	 * outside-touch listener, return early; removal errors are only logged.
	 */
	private void dismissChannelSelector() {
		View panel = channelPanel;
		if (panel == null) {
			return;
		}
		channelPanel = null;
		try {
			if (windowManager != null && panel.isAttachedToWindow()) {
				windowManager.removeView(panel);
			}
		} catch (RuntimeException exception) {
			Log.d("FloatingPTTButton", "Unable to dismiss PTT channel selector", exception);
		}
	}

	private boolean hasPttGroup() {
		String configuredChannel = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup());
		return configuredChannel != null && configuredChannel.trim().length() > 0;
	}
	/**
	 * Busy here means only server-muted, which is what drives the PTT MUTED status.
	 */
	private boolean isServiceBusy() {
		return LifeRingApplication.getInstance().mumbleService != null
				&& LifeRingApplication.getInstance().mumbleService.isServerMuted();
	}
	/**
	 * Checked on press: the button must have been enabled by refreshState, a group must be set,
	 * and the service must be connected.
	 */
	private boolean canTransmit() {
		return pttButton != null && pttButton.isEnabled() && hasPttGroup()
				&& LifeRingApplication.getInstance().mumbleService != null
				&& LifeRingApplication.getInstance().mumbleService.getConnectionState()
						== JumbleService.ConnectionState.CONNECTED;
	}
	private void showMutedStatus() {
		handler.removeCallbacks(txLiveTask);
		showStatus("PTT MUTED", ThemeSettings.get(context).warningColor);
	}
	/**
	 * ARMING shows at once and becomes TX LIVE after 240 ms unless hideStatus or showMutedStatus
	 * cancels it first.
	 */
	private void showArmingStatus() {
		showStatus("ARMING", ThemeSettings.get(context).warningColor);
		handler.removeCallbacks(txLiveTask);
		handler.postDelayed(txLiveTask, 240L);
	}
	private void showTxLiveStatus() {
		showStatus("TX LIVE", ThemeSettings.get(context).liveColor);
	}
	/**
	 * Closes the panel and the anchor before removing the overlay; any failure while removing the
	 * overlay is logged, not thrown.
	 */
	public void detach(){
		dismissChannelSelector();
		removeAnchorView();
		try {
			hideStatus(false);
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(floatingView);
			floatingView.invalidate();
			((ViewGroup)floatingView.getParent()).removeAllViews();
		}catch (Exception e){
			Log.d("Error2",e.toString());
		}
	}
	/**
	 * Clears the field first, so a failed removal is not attempted again.
	 */
	private void removeAnchorView() {
		View anchor = anchorView;
		anchorView = null;
		if (anchor == null || windowManager == null) {
			return;
		}
		try {
			windowManager.removeView(anchor);
		} catch (RuntimeException e) {
			Log.d("Error", e.toString());
		}
	}
	/**
	 * Hides the overlay without removing its window and closes the panel.
	 */
	public void hide(){
		dismissChannelSelector();
		if (floatingView != null) {
			floatingView.setVisibility(View.GONE);
		}
	}
	public void show(){
		if (floatingView != null) {
			floatingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A repeat call first removes the previous panel, anchor and overlay (the inflater is non-null
	 * only after an earlier attach), then rebuilds all of them.
	 */
	public void attach(){
		dismissChannelSelector();
		removeAnchorView();
		try{

			if (inflater!=null)
				windowManager.removeView(floatingView);
		}catch (Exception e){
			Log.d("Error",e.toString());
		}

		try {

			final int LAYOUT_FLAG;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else {
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			}

		// The overlay is placed from the screen location of the application's current callButton;
		// if that is null, the catch below logs and attach stops.
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int[] topLeftLocation = new int[2];
				LifeRingApplication.getInstance().callButton.getLocationOnScreen(topLeftLocation);
				System.out.println("start up topLeftX=" + topLeftLocation[0]);
				System.out.println("start up topLeftY=" + topLeftLocation[1]);
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 floatingView = inflater.inflate(R.layout.floating_ptt_layout, null);

			pttButton = floatingView.findViewById(R.id.action_button_ptt_floating);
			statusText = floatingView.findViewById(R.id.floating_ptt_transmit_status);
			haloView = floatingView.findViewById(R.id.floating_ptt_transmit_halo);
			pttButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					// A press starts transmitting only when canTransmit holds; a release always
					// clears the status and, when connected, stops PTT, vibrating only on a plain
					// ACTION_UP.
					case MotionEvent.ACTION_DOWN:
						if (canTransmit()) {
							showArmingStatus();
							LifeRingApplication.getInstance().mumbleService.startPttFromHardware();
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						hideStatus(false);
						if (LifeRingApplication.getInstance().mumbleService != null &&
								LifeRingApplication.getInstance().mumbleService.getConnectionState()
										== JumbleService.ConnectionState.CONNECTED) {
							LifeRingApplication.getInstance().mumbleService.stopPttFromHardware();
							if (event.getAction() == MotionEvent.ACTION_UP) {
								LifeRingApplication.getInstance().vibrate(250);
							}
						}
						refreshState();
						break;
                    default:
						break;
				}
				// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this
				// listener.
				return true;
			}
		});
		floatingView.findViewById(R.id.window_move).setOnTouchListener(this);

			// Hides the old callButton and repoints the field to the overlay's channel button, so
			// later styling and clicks go to the overlay copy.
			LifeRingApplication.getInstance().callButton.setVisibility(View.GONE);
			LifeRingApplication.getInstance().callButton = floatingView.findViewById(R.id.action_button_ptt_switch_floating);
			LifeRingApplication.getInstance().callButton.setOnClickListener(this);
			refreshState();
		//specify the view position
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.TOP | Gravity.START;
				// Fixed pixel offsets position the overlay relative to the old button's top-left
				// corner.
				params.x = topLeftLocation[0] - 12;
				params.y = topLeftLocation[1] - 114;
		 //add the view to the window
		windowManager.addView(floatingView, params);

		// The anchor's screen location gives the offset between screen coordinates and window
		// layout coordinates, which onTouch subtracts.
		anchorView = new View(context);
		WindowManager.LayoutParams anchorParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				LAYOUT_FLAG,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);
		anchorParams.gravity = Gravity.TOP | Gravity.LEFT;
		anchorParams.x = 0;
		anchorParams.y = 0;
		anchorParams.width = 0;
		anchorParams.height = 0;
		windowManager.addView(anchorView, anchorParams);

		// Hides the application's floating button and broadcasts so the bottom sheet can update.
		LifeRingApplication.getInstance().floatingButton.setVisibility(View.GONE);
		LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET"));
		}catch (Exception e){
			Log.d("Error",e.toString());
		}
	}
	/**
	 * The button is enabled only with a group set, PTT not disabled, no server mute, and the
	 * application's floatingButton enabled or absent. A server mute shows PTT MUTED; a disabled
	 * button or a leftover PTT MUTED label hides the status; otherwise a live status stays as it
	 * is.
	 */
	public void refreshState(){
		if (floatingView == null || pttButton == null || context == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.get(context);
		LifeRingApplication app = LifeRingApplication.getInstance();
		boolean serviceBusy = isServiceBusy();
		boolean serviceAvailable = app.floatingButton == null || app.floatingButton.isEnabled();
		boolean enableFloatingButton = hasPttGroup() && serviceAvailable && !app.isPttDisabled()
				&& !serviceBusy;
		applyPttButtonStyle(theme, enableFloatingButton);
		applyChannelButtonStyle(theme, true);
		applyMoveButtonStyle(theme);
		if (serviceBusy) {
			showMutedStatus();
		} else if (!enableFloatingButton ||
				(statusText != null && "PTT MUTED".contentEquals(statusText.getText()))) {
			hideStatus(false);
		}
	}
	/**
	 * Drag handler for the move handle, which closes the channel panel when a touch starts.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dismissChannelSelector();
			// record the initial position.
			float initX = event.getRawX();
			float initY = event.getRawY();
			dragged = false;
			int[] topLeftLocationWhenDown = new int[2];
			floatingView.getLocationOnScreen(topLeftLocationWhenDown);
			originalX = topLeftLocationWhenDown[0];
			originalY = topLeftLocationWhenDown[1];
			// For example, with the overlay at x=100 and a touch at rawX=130 the offset is -30, so
			// a later rawX of 180 puts the overlay at 150.
			dragOffsetX = originalX - initX;
			dragOffsetY = originalY - initY;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int[] topLeftLocationWhenMoved = new int[2];
			anchorView.getLocationOnScreen(topLeftLocationWhenMoved);
			System.out.println("topLeftY=" + topLeftLocationWhenMoved[1]);
			System.out.println("originalY=" + originalY);
			float currentX = event.getRawX();
			float currentY = event.getRawY();
			WindowManager.LayoutParams params =
					(WindowManager.LayoutParams) floatingView.getLayoutParams();
			int x = (int)(dragOffsetX + currentX);
			int y = (int)(dragOffsetY + currentY);
			// Moves under one pixel before any drag are ignored, so a tap does not shift the
			// window.
			if (Math.abs(x-originalX) < 1 && Math.abs(y-originalY) < 1 && !dragged) {
				return false;
			}
			// Layout params are relative to the window origin, so the anchor's screen position is
			// subtracted; with the anchor at y=63 and a target screen y of 500, params.y becomes
			// 437.
			params.x = x - topLeftLocationWhenMoved[0];
			params.y = y - topLeftLocationWhenMoved[1];
			windowManager.updateViewLayout(floatingView, params);
			dragged = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// ACTION_UP after a drag is consumed; a tap without a drag returns false.
			if (dragged) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Clicks on the channel button toggle the channel panel above that button.
	 */
	@Override
	public void onClick(View v) {
		showChannelSelector(v);
		}

}
