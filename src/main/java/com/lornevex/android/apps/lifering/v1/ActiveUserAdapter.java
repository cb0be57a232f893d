/*
 * Builds each row of a member list shown inside a dialog from TrackFile entries, with a name, a
 * vitals summary, a client-type badge, an avatar and action buttons. getView reuses rows through a
 * ViewHolder, then fills in text, buttons, theme styling and the avatar, in that order. Each
 * binding step resets views it might hide, because recycled rows keep whatever an earlier item
 * left on them. Focus, voice, message and live-pill taps hand off to the host activity, the voice
 * session or a mailbox screen. Most of them then close the hosting dialog through the shared
 * dismisser.
 */
package com.lornevex.android.apps.lifering.v1;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.MailBoxActivity2;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.ui.AutofitTextView;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.yarolegovich.lovelydialog.b;

import app.messages.Frame;
import app.messages.TrackFile;
import app.messages.TrackDetails;

import java.io.File;
import java.util.List;

public class ActiveUserAdapter extends ArrayAdapter<TrackFile> {

	/**
	 * Backing list for getCount and getItem; the super constructor gets no list, so ArrayAdapter's
	 * own storage stays empty and these overrides supply the data.
	 */
	List<TrackFile> items;
	Activity activity;
	Dismissible dismisser;

	/**
	 * Hides which kind of dialog hosts the list, so click handlers can close it the same way from
	 * either constructor.
	 */
	private interface Dismissible {
		void dismiss();
	}

	public ActiveUserAdapter(Activity activity, List<TrackFile> items,
			final Dialog dialog) {
		super(activity, 0);
		this.items = items;
		this.activity = activity;
		this.dismisser = new Dismissible() {
			@Override
			public void dismiss() {
				dialog.dismiss();
			}
		};
	}

	/**
	 * Same as the Dialog constructor, except that closing the host calls a() on the given object.
	 */
	public ActiveUserAdapter(Activity activity, List<TrackFile> items,
			final b lvDialog) {
		super(activity, 0);
		this.items = items;
		this.activity = activity;
		this.dismisser = new Dismissible() {
			@Override
			public void dismiss() {
				lvDialog.a();
			}
		};
	}

	private float dpToPx(float dp) {
		return dp * getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Keeps the RGB channels and replaces alpha with a fraction clamped to 0..255, for example
	 * 0.34 gives round(86.7) = 87.
	 */
	private int withAlpha(int color, float alpha) {
		int cleanAlpha = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
		return Color.argb(cleanAlpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Returns 0 for "no icon", which bindClientBadge uses to leave the badge hidden; REMOTE_PC and
	 * PC share the monitor icon.
	 */
	private int iconResFor(ClientStatusFormatter.ClientType type) {
		if (type == null) {
			return 0;
		}
		switch (type) {
			case WATCH:
				return R.drawable.lr_lucide_watch;
			case WEB:
				return R.drawable.lr_lucide_globe;
			case REMOTE_PC:
			case PC:
				return R.drawable.lr_lucide_monitor;
			case ANDROID:
				return R.drawable.lr_lucide_bot;
			case IOS:
				return R.drawable.lr_lucide_smartphone;
			default:
				return 0;
		}
	}

	/**
	 * Any exception, or a missing frame, body or metrics, yields an empty line instead of failing
	 * the row bind.
	 */
	private String vitalsSummary(TrackFile fix) {
		try {
			Frame frame = fix.getStatistics().getCurrentSource();
			if (frame == null || frame.getBody() == null || frame.getBody().getMetrics() == null) {
				return "";
			}
			Frame.Metrics metrics = frame.getBody().getMetrics();
			// Temperature unit comes from default shared preferences and falls back to
			// "fahrenheit" when unset.
			String preference = PreferenceManager.getDefaultSharedPreferences(getContext())
					.getString("temperature_unit", "fahrenheit");
			// Empty status prefix, so the line starts directly with the first vital; the metrics
			// are passed in buildVitalsLine's parameter order.
			return ClientStatusFormatter.buildVitalsLine("", metrics.getMinValue(), metrics.getRatio(),
					metrics.getLimitValue(), metrics.getMaxValue(), metrics.getCurrentValue(), preference);
		} catch (Exception e) {
			return "";
		}
	}

	private void bindClientBadge(ImageView badge, TrackFile fix, ThemeSettings theme) {
		if (badge == null) {
			return;
		}
		// Clear every badge property first, so a recycled row never shows the previous item's icon
		// or accessibility label.
		badge.setVisibility(View.GONE);
		badge.setImageDrawable(null);
		badge.setContentDescription(null);
		badge.setBackground(null);
		badge.clearColorFilter();
		badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		if (fix == null) {
			return;
		}
		ClientStatusFormatter.ClientType type = ClientStatusFormatter.clientTypeFrom(fix.getTagCode(),
				fix.getSourceCode());
		int resource = iconResFor(type);
		if (type == null || resource == 0) {
			return;
		}

		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.OVAL);
		background.setColor(theme.cardColor);
		// At least 1 px wide: with density 0.5, 0.75 dp is 0.375 px, which rounds to 0 and is
		// lifted to 1.
		int strokeWidth = Math.max(1, Math.round(dpToPx(theme.isDark() ? 1f : 0.75f)));
		background.setStroke(strokeWidth, theme.isDark() ? theme.accentColor : theme.borderColor);
		badge.setBackground(background);
		badge.setImageResource(resource);
		badge.setColorFilter(theme.iconTint);
		badge.setContentDescription(type.getLabel());
		badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		badge.setVisibility(View.VISIBLE);
	}

	private void styleStatusPill(TextView pill, ThemeSettings theme) {
		if (pill == null) {
			return;
		}
		pill.setTextColor(Color.WHITE);
		pill.setTextSize(theme.pillTextSize);
		GradientDrawable background = new GradientDrawable();
		background.setColor(theme.pillColor);
		int strokeWidth = Math.max(1, Math.round(dpToPx(1f)));
		background.setStroke(strokeWidth, theme.pillColor);
		background.setCornerRadius(dpToPx(theme.pillCornerRadius));
		pill.setBackground(background);
	}

	private void resetCallButton(CircleButton button, ThemeSettings theme) {
		if (button == null) {
			return;
		}
		button.setColor(Color.TRANSPARENT);
		button.setStroke(0, 0f);
		button.setColorFilter(theme.iconTint);
	}

	/**
	 * Voice button is hidden when there is no item, the item is paused, or the origin number is
	 * blank after trimming.
	 */
	private void bindVoiceButton(CircleButton button, final TrackFile fix) {
		if (button == null) {
			return;
		}
		final String targetUser = fix == null || fix.getOrigin() == null || fix.getOrigin().getNumber() == null
				? "" : fix.getOrigin().getNumber().trim();
		if (fix == null || fix.isPaused() || targetUser.length() == 0) {
			button.setVisibility(View.GONE);
			button.setEnabled(false);
			button.setAlpha(1f);
			button.setOnClickListener(null);
			button.setContentDescription(null);
			return;
		}

		final String targetName = fix.getRoute() == null || fix.getRoute().getName() == null
				? "" : fix.getRoute().getName().trim();
		// Falls back to the number when the route name is missing or blank, for the accessibility
		// text and call history.
		final String displayName = targetName.length() == 0 ? targetUser : targetName;
		VoiceCallSession session = LifeRingApplication.getInstance().getVoiceCallSession();
		// "known" only picks the content description; "connected" decides enabled state, full
		// versus 0.38 alpha, and whether a click listener is set at all.
		boolean known = session != null && session.isValidRemote(targetUser);
		boolean connected = session != null && session.canInvite(targetUser);
		button.setVisibility(View.VISIBLE);
		button.setEnabled(connected);
		button.setAlpha(connected ? 1f : 0.38f);
		button.setContentDescription(getContext().getString(
				known ? R.string.voice_call_user : R.string.voice_call_user_unavailable, displayName));
		button.setOnClickListener(connected ? new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads the session at click time, since it may have changed after the row was
				// bound.
				VoiceCallSession current = LifeRingApplication.getInstance().getVoiceCallSession();
				if (current != null && current.startOutgoingCall(targetUser)) {
					dismisser.dismiss();
					return;
				}
				// Call could not start but the target is startable: log it to call history and
				// tell the user the person is unavailable.
				if (current != null && current.isStartable(targetUser)) {
					current.recordHistory(targetUser, displayName);
					Toast.makeText(getContext(), R.string.call_history_user_not_available,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Neither case applies, so redraw the rows, letting bindVoiceButton re-evaluate
				// and usually disable this button.
				notifyDataSetChanged();
			}
		} : null);
	}

	/**
	 * Verified items get the selected row, title and divider colors; the subtitle color instead
	 * follows distress state.
	 */
	private void bindRow(ViewHolder holder, TrackFile fix, ThemeSettings theme, boolean distressActive) {
		holder.background.setBackgroundColor(
				fix.isVerified() ? theme.selectedRowColor : theme.cardColor);
		holder.clusterName.setTextColor(
				fix.isVerified() ? theme.selectedTitleColor : theme.titleColor);
		holder.clusterName.setTextSize(theme.titleTextSize);
		holder.clusterName.setTypeface(theme.titleTypeface(getContext()));
		holder.statusText.setTextColor(
				distressActive ? theme.selectedSubtitleColor : theme.subtitleColor);
		holder.statusText.setTextSize(theme.subtitleTextSize);
		holder.statusText.setTypeface(theme.subtitleTypeface(getContext()));
		holder.divider.setBackgroundColor(
				fix.isVerified() ? theme.selectedDividerColor
						: theme.isDark() ? theme.accentColor : theme.borderColor);
		holder.divider.setAlpha(theme.isDark() ? 0.72f : 1f);
		// Avatar circle gets a translucent subtitle-color fill and a 1 dp accent stroke only in
		// dark theme or with highlight enabled; otherwise it is transparent with zero stroke
		// width.
		int iconFill = theme.isDark() || theme.highlightEnabled
				? withAlpha(theme.subtitleColor, 0.34f) : Color.TRANSPARENT;
		int iconStroke = theme.isDark() || theme.highlightEnabled
				? theme.accentColor : Color.TRANSPARENT;
		holder.icon.setColor(iconFill);
		holder.icon.setStroke(iconStroke,
				theme.isDark() || theme.highlightEnabled ? dpToPx(1f) : 0f);
		holder.focusButton.setColor(Color.TRANSPARENT);
		holder.focusButton.setColorFilter(theme.iconTint);
		resetCallButton(holder.focusButton, theme);
		resetCallButton(holder.voiceButton, theme);
		resetCallButton(holder.messageButton, theme);
		styleStatusPill(holder.livePill, theme);
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen position, so both sit in the same
	 * coordinate space; edges count as inside, and a hidden view never matches.
	 */
	private boolean isTouchInside(View view, MotionEvent event) {
		if (view == null || view.getVisibility() != View.VISIBLE || event == null) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float rawX = event.getRawX();
		float rawY = event.getRawY();
		return rawX >= location[0]
				&& rawX <= location[0] + view.getWidth()
				&& rawY >= location[1]
				&& rawY <= location[1] + view.getHeight();
	}

	/**
	 * Live pill shows only when voice is enabled in config and the host is LifeRingMain reporting
	 * the item as shown on the map.
	 */
	private boolean shouldShowDistress(TrackFile fix) {
		return LifeRingApplication.getInstance().getConfig().isVoiceEnabled()
				&& activity instanceof LifeRingMain
				&& ((LifeRingMain) activity).shouldShowOnMap(fix);
	}

	/**
	 * Play is requested only when the host is LifeRingMain, but the dialog is closed either way.
	 */
	private void selectMember(TrackFile fix) {
		if (activity instanceof LifeRingMain) {
			((LifeRingMain) activity).playVideo(fix);
		}
		if (dismisser != null) {
			dismisser.dismiss();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public TrackFile getItem(int position) {
		// Positions past the end give null instead of an exception.
		return (items != null & items.size() > position) ? items.get(position)
				: null;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		final View row;
		ViewHolder holder;

		// Inflate and cache the holder only for new rows; recycled rows reuse the holder stored in
		// the tag.
		if (view == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.item_active_user, parent,
					false);
			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			row = view;
			holder = (ViewHolder) row.getTag();
		}

		final TrackFile item = getItem(position);
		ThemeSettings theme = ThemeSettings.from(getContext());
		holder.clusterName.setText(item.getRoute() == null ? "" : item.getRoute().getName());
		final boolean distressActive = shouldShowDistress(item);

		holder.statusText.setText(vitalsSummary(item));
		bindClientBadge(holder.clientBadge, item, theme);
		holder.focusButton.setImageResource(R.drawable.lr_lucide_crosshair);
		// Focus taps are forwarded as an item click on the list, so the list's item listener
		// handles them like a row tap; outside an AdapterView the row's own click runs.
		holder.focusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parent instanceof AdapterView<?>) {
					((AdapterView<?>) parent).performItemClick(row, position, getItemId(position));
				} else {
					row.performClick();
				}
			}
		});
		holder.voiceButton.setImageResource(R.drawable.lr_lucide_phone);
		bindVoiceButton(holder.voiceButton, item);
		holder.messageButton.setImageResource(R.drawable.lr_lucide_message_square);
		bindRow(holder, item, theme, distressActive);

		// Message button only for items with a photo that are not paused; it opens the mailbox in
		// mode 3 for the sender's number, then closes the dialog.
		if (item.hasPhoto() && !item.isPaused()) {
			holder.messageButton.setVisibility(View.VISIBLE);
			holder.messageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MailBoxActivity2.class);
					intent.putExtra("type", 3);
					intent.putExtra("name", item.getRoute() == null ? "" : item.getRoute().getName());
					intent.putExtra("fromNumber", item.getOrigin().getNumber());
					activity.startActivity(intent);
					dismisser.dismiss();
				}
			});
		} else
			holder.messageButton.setVisibility(View.GONE);

		if (distressActive) {
			holder.livePill.setVisibility(View.VISIBLE);
			holder.livePill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectMember(item);
				}
			});
			// Touches on the row that land on the live pill are handled as pill taps
			row.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Touches outside the pill return false so the row handles them normally;
					// inside, every event is consumed and selection fires only on ACTION_UP.
					if (!isTouchInside(holder.livePill, event)) {
						return false;
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectMember(item); // Selecting Item
					}
					return true;
				}
			});
		} else {
			// Clear the pill listener and row touch listener too, or a recycled row would keep
			// selecting its previous item.
			holder.livePill.setVisibility(View.GONE);
			holder.livePill.setOnClickListener(null);
			row.setOnTouchListener(null);
		}

		TrackDetails activeUser = item.getStatistics();
		boolean avatarExists = false;
		// The cached photo file is checked only for first tracks with local caching enabled; any
		// error while building the path leaves avatarExists false.
		if (item.isFirstTrack() && LifeRingApplication.getInstance().getConfig().isLocalCacheEnabled()) {
			try {
				File photoSource = new File(activeUser.getSourceField().getDirectory() +
						"/" + activeUser.getSourceField().getFileName());
				avatarExists = photoSource.exists();
			} catch (Exception e) {
			}
		}
		Drawable avatar = null;
		// Load the picture only when the file exists and the statistics report an attached,
		// non-empty file name.
		if (!avatarExists || activeUser == null || !activeUser.isPhotoAttached() ||
				activeUser.getAttachedFileName() == null || activeUser.getAttachedFileName().length() <= 0) {
		} else {
			// Picture is requested at the full default display width and height.
			avatar = LifeRingApplication
					.getInstance()
					.getTrackManager()
					.getPicture(
							item,
							activity.getWindowManager().getDefaultDisplay()
									.getWidth(),
							activity.getWindowManager().getDefaultDisplay()
									.getHeight());
		}
		// No picture loaded: fall back to the application's symbol drawable for the item.
		if (avatar == null) {
			avatar = LifeRingApplication.getInstance().resolveSymbolDrawable(
					0, item);

		}
		holder.icon.setImageDrawable(avatar);
		return row;
	}

	/**
	 * Caches the row's child views once per inflated row, so rebinding skips repeated findViewById
	 * lookups.
	 */
	private static final class ViewHolder {
		AutofitTextView clusterName;
		TextView statusText;
		CircleButton icon;
		ImageView clientBadge;
		CircleButton focusButton;
		CircleButton voiceButton;
		CircleButton messageButton;
		TextView livePill;
		RelativeLayout background;
		View divider;

		public ViewHolder(View view) {
			clusterName = (AutofitTextView) view
					.findViewById(R.id.item_cluster_name);
			statusText = (TextView) view
					.findViewById(R.id.item_cluster_status);
			icon = (CircleButton) view.findViewById(R.id.item_cluser_icon);
			clientBadge = (ImageView) view.findViewById(R.id.item_cluster_client_badge);
			focusButton = (CircleButton) view
					.findViewById(R.id.item_cluster_focus);
			voiceButton = (CircleButton) view
					.findViewById(R.id.item_cluster_voice_call);
			messageButton = (CircleButton) view
					.findViewById(R.id.item_cluster_message);
			livePill = (TextView) view
					.findViewById(R.id.item_cluster_live_pill);
			background = (RelativeLayout) view
					.findViewById(R.id.item_cluster_background);
			divider = view.findViewById(R.id.item_cluster_divider);
		}
	}
}
