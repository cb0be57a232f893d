/*
 * Shows a message list, filtered to one conversation, to a group or to everything, and sends text,
 * photos, video and audio into it. onCreateView reads the fragment arguments into mailboxType,
 * showAllMessages, fromNumber and contactName, and builds the toolbar, composer and list
 * listeners. It runs before onActivityCreated, which calls loadMessages and attaches an adapter
 * showing only the newest pageSize rows. The messages list, selectedMessage and the shared
 * app.mailboxAdapter are read and replaced by the click listener, the multi-choice mode, the
 * scroll pager and mailboxReceiver; the receiver reloads on each mailbox-updated broadcast once
 * onResume has registered it. Media pickers and the camera return through onActivityResult, which
 * works out the destination key or group hash the same way the send button does and hands the file
 * to the application's send methods.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.ImageFetcher;
import com.lornevex.android.apps.lifering.ui.ShimmerTextView;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.MessageDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import app.protocol.message.TextMessage;
import app.fields.FieldParser;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.FreeTextMessageList;
import app.messages.LocationInit;
import app.messages.RecordFields;
import app.messages.UpperKey;

/**
 * Message list for one conversation, a group, or all messages. Rows come from the application's
 * message sender, filtered by fromNumber or contactName, with date-header records between days.
 * They are shown oldest first, newest at the bottom, in pages of pageSize. The adapter is kept in
 * app.mailboxAdapter, which this class reads throughout and clears in onDestroy.
 */
public class MailboxFragment extends Fragment implements AdapterView.OnItemClickListener {

	static final String logTag = AppConstants.appTag;
	static LifeRingApplication app = LifeRingApplication.getInstance();
	ArrayList<Object> messages = new ArrayList<Object>();
	/**
	 * Adapter position of the last clicked row. -1 means nothing is selected, and the delete
	 * button refuses to act in that case.
	 */
	int selectedIndex = -1;
	/**
	 * Set in onCreateView from the "type" argument, or forced to 3 in the DISTRESS LITE setup.
	 * loadMessages fills rows only for 3, so any other value gives an empty list.
	 */
	int mailboxType = -1;
	/**
	 * When true, loadMessages keeps every record with no filtering by fromNumber or contactName.
	 * In that case the composer is wired only if the DISTRESS LITE setup also applies.
	 */
	private boolean showAllMessages = false;
	private boolean scrolling = false;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailboxFragment.app);
	/**
	 * Live pinch-zoom text size, clamped by ScaleListener to 15..55. savedTextScale holds the last
	 * value written to the "TextScale" preference, and that value is the one passed to every
	 * adapter build.
	 */
	float textScale = 25;
	float savedTextScale = 0;
	/**
	 * Number of pageSize pages put into messages so far. The scroll pager compares it with the
	 * page count implied by the adapter to decide whether an older page is needed.
	 */
	private int pageIndex = 1;
	private int pageSize = 15;
	/**
	 * Total rows, date headers included, produced by the latest loadMessages call. Once the list
	 * shows that many items, the scroll pager stops loading.
	 */
	private int loadedCount = 0;
	/**
	 * True while loadMessages or the scroll pager is building a list. It keeps scrolling from
	 * starting a second page load and keeps the delayed hide of the loading banner from firing
	 * early.
	 */
	private boolean loading = false;
	/**
	 * Bell toggle state. It is copied into the config and passed to sendFreeText on every text
	 * send.
	 */
	private boolean alertEnabled = false;
	/**
	 * Last first-visible position reported by onScroll. ScaleListener uses it to keep the same row
	 * at the top after re-rendering at a new size.
	 */
	private int firstVisibleItem = 0;
	private Toolbar toolbar;
	/**
	 * Image fetcher taken from MailBoxActivity2 when that is the host. It is passed to every
	 * adapter build and stays null for other hosts.
	 */
	private ImageFetcher callbacks;
	private ImageView bellIcon;
	ImageView previewImage;
	TextView statusText, heapSizeText;
	private TextView floatingDateView;
	private Animation fadeInAnim, fadeOutAnim;
	private LinearLayout loadingMoreLayout;
	Context context;
	EditText composeText;
	ScaleGestureDetector scaleDetector;
	RecordFields selectedMessage;
	Vibrator vibrator;
	/**
	 * Recorder created, stopped and released by VoiceRecordTouchListener. It is null whenever no
	 * recording is running.
	 */
	MediaRecorder mRecorder = null;
	/**
	 * fromNumber comes from the "fromNumber" argument; the part after its first "_" becomes the
	 * UpperKey destination. contactName comes from "name" and marks a group when it starts with
	 * AppConstants.groupPrefix and has text after it.
	 */
	String fromNumber, contactName;
	ListView conversationList;
	private Button deleteButton;
	Bitmap previewBitmap;
	/**
	 * Handler and runnable for the heap readout, created only at DEBUG log level. onDestroy
	 * removes the callbacks under the same condition.
	 */
	Handler handler;
	Runnable heapUpdater;
	
	/**
	 * One listener for every button in the layout, dispatched on view id. Any exception raised
	 * inside is printed and swallowed, so a failing action shows no error to the user.
	 */
	final android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.delete) {
					if (selectedIndex < 0) {
						LifeRingApplication.getInstance().showMessage(
								"Please select an item to delete", Toast.LENGTH_LONG, 'N',
								"MailBoxActivity::onClickListener", true);
						return;
					}
					// deleteMessage works on selectedMessage, which onItemClick sets, so the row
					// removed is the last one clicked. Afterwards the host activity closes when no
					// sender exists or the list is empty.
					deleteMessage(selectedIndex);
					if (MailboxFragment.app.getMessageSender() == null
							|| conversationList.getAdapter().getCount() <= 0)
						getActivity().finish();
				} else if (v.getId() == R.id.delete_all) {
					// There is nothing to delete only when both the local list and the adapter are
					// empty or absent. Otherwise a non-cancelable Yes/No dialog guards deleteAll,
					// and Yes also closes the activity.
					if ((messages == null || messages.size() <= 0)
							&& (conversationList.getAdapter() == null || conversationList
									.getAdapter().isEmpty())) {
						LifeRingApplication.getInstance().showMessage(
								"No messages to delete", Toast.LENGTH_LONG, 'N',
								"MailBoxActivity::onClickListener", true);
						return;
					}
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							getActivity());
					dialogBuilder.setCancelable(false);
					dialogBuilder.setMessage("Delete All?");
					dialogBuilder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									deleteAll();
									getActivity().finish();
								}
							});
					dialogBuilder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					DialogStyler.show(dialogBuilder,getActivity());
				} else if (v.getId() == R.id.reply) {
					// Opens TextMsgActivity for the selected row, passing its getLatitude() as
					// "phoneNum" and its getLongitude() as "name". With no prior selection the row
					// at selectedIndex is looked up; if that row is not a RecordFields, the
					// activity starts with only the voice-alert extra.
					Intent nextScreen = new Intent(app, TextMsgActivity.class);
					nextScreen.putExtra("voice_alert", app.getConfig().getVoiceAlertEnabled());
					String selectedNumber;
					if (selectedMessage != null) {
						nextScreen.putExtra("phoneNum", selectedMessage.getLatitude());
						selectedNumber = selectedMessage.getLongitude();
						nextScreen.putExtra("name", selectedNumber);
					} else {
						Object messageObj = conversationList.getAdapter()
								.getItem(selectedIndex);
						if (messageObj instanceof RecordFields) {
							selectedMessage = (RecordFields) messageObj;
							if (selectedMessage == null)
								return;
							nextScreen.putExtra("phoneNum", selectedMessage.getLatitude());
							selectedNumber = selectedMessage.getLongitude();
							nextScreen.putExtra("name", selectedNumber);
						}

					}
					startActivity(nextScreen);
					return;
				} else if (v.getId() == R.id.cancel) {
					Intent resultIntent = new Intent();
					getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
					releasePreview();
					getActivity().finish();
				} else if (v.getId() == R.id.conversation_send) {
					String messageText = composeText.getText().toString()
							.trim();
					// Typed text that matches a linkByText key is replaced by the mapped value
					// before sending.
					if (app.linkByText
							.containsKey(messageText))
						messageText = app.linkByText
								.get(messageText);
					// The destination is the part of fromNumber after its first "_", e.g. "p_ABC"
					// gives "ABC"; without a "_" the whole string is used. It stays null when
					// fromNumber equals the local key or is empty.
					UpperKey destCallsign = null;
					if (fromNumber != null && fromNumber.length() > 0) {
						String localKey = AppPreferences.getInstance().getLocalKey()
								.getValue().trim();
						boolean showAllMessages = (localKey != null && fromNumber
								.equals(localKey)) ? true : false;
						if (showAllMessages)
							destCallsign = null;
						else
							destCallsign = new UpperKey(
									fromNumber.substring(fromNumber.indexOf("_") + 1,
											fromNumber.length()));
					}
					if (composeText != null && composeText.length() > 0) {

						// The bell state is saved into the config before each send, so it outlasts
						// this screen.
						LocationInit config = app.getConfig();
						config.setAlertEnabled(alertEnabled);
						config.save();
						if (contactName != null &&
								contactName.startsWith(AppConstants.groupPrefix) &&
								contactName.length() > AppConstants.groupPrefix.length()) {
							// Group conversations send to an empty UpperKey together with a hash
							// of the group name, which is contactName with groupPrefix removed, in
							// place of a destination key.
							int hash = (int) LifeRingApplication.getInstance().hashString(contactName.substring(AppConstants.groupPrefix.length()));
							UpperKey callSign = new UpperKey("");
							// Any report mode other than PERIODIC (case ignored) sends at once
							// through the message processor. PERIODIC queues the text for the next
							// report cycle. For direct messages the queue gets 0 in place of a
							// group hash.
							if (!app.getConfig().getReportMode().equalsIgnoreCase("PERIODIC")) {
								app.getMessageProcessor().sendFreeText(alertEnabled, 'U', 'R', messageText, callSign, hash);
							} else {
								LifeRingApplication.getInstance().getPreferences().sendFreeText(alertEnabled, 'U', 'R', messageText, callSign, hash);
							}
						} else {
							if (!app.getConfig().getReportMode().equalsIgnoreCase("PERIODIC")) {
								app.getMessageProcessor().sendFreeText(alertEnabled, 'U', 'R', messageText, destCallsign);
							} else {
								LifeRingApplication.getInstance().getPreferences().sendFreeText(alertEnabled, 'U', 'R', messageText, destCallsign, 0);
							}
						}
						composeText.setText("");
						// Posted, so the jump to the last row runs after the current message-queue
						// work. It does nothing once onDestroy has cleared the adapter.
						conversationList.post(new Runnable() {
							@Override
							public void run() {
								if (MailboxFragment.app.mailboxAdapter != null)
									conversationList.setSelection(MailboxFragment.app.mailboxAdapter.getCount() - 1);
							}
						});
					}
					return;
				} else if (v.getId() == R.id.conversation_attach_image) {
					pickImage();
					return;
				} else if (v.getId() == R.id.conversation_take_picture) {
					takePicture();
					return;
				} else if (v.getId() == R.id.conversation_attach_audio) {
					// Audio comes from the media store picker. The choice arrives in
					// onActivityResult under request code 106.
					Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(galleryIntent, "Select Audio"), 106);
					return;
				}else if (v.getId() == R.id.conversation_take_video) {
					takeVideo();
					return;
				} else if (v.getId() == R.id.conversation_record_voice) {
					// Voice recording is driven by VoiceRecordTouchListener's touch handling, so a
					// plain click on the record button does nothing here.
					return;
				}else if (v.getId() == R.id.messages_actionbar_bell) {
					// Flips alertEnabled and tints the bell with the theme's active colour or its
					// normal icon colour. The new flag takes effect at the next send.
					Drawable d = getActivity().getResources().getDrawable(R.drawable.ic_bell_white);
					ThemeSettings t = ThemeSettings.from(getActivity());
					if (alertEnabled) {
						alertEnabled = false;
						d.setColorFilter(t.iconColor, PorterDuff.Mode.SRC_ATOP);
						bellIcon.setImageDrawable(d);
					} else {
						alertEnabled = true;
						d.setColorFilter(t.bellActiveColor, PorterDuff.Mode.SRC_ATOP);
						bellIcon.setImageDrawable(d);
					}
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	};

	/**
	 * Card background with corners of 3 dp in the dark theme and 12 dp otherwise, scaled by
	 * display density, e.g. 12 dp at density 2.0 gives a 24 px radius. The stroke is the density
	 * rounded but never below 1 px, so density 0.75 gives 1 px and 2.75 gives 3 px.
	 */
	private GradientDrawable buildRoundedBackground(ThemeSettings theme) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(theme.cardColor);
		float cornerRadius = theme.isDarkTheme() ? 3f : 12f;
		background.setCornerRadius(cornerRadius * getResources().getDisplayMetrics().density);
		background.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), theme.strokeColor);
		return background;
	}

	/**
	 * Same fill and stroke as buildRoundedBackground but with square corners. It is used for the
	 * footer and the recording bar.
	 */
	private GradientDrawable buildPlainBackground(ThemeSettings theme) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(theme.cardColor);
		background.setStroke(Math.max(1, Math.round(getResources().getDisplayMetrics().density)), theme.strokeColor);
		return background;
	}

	/**
	 * Applies ThemeSettings colours to the root, toolbar, list, footer, compose box, floating date
	 * and loading banner. Views that are still null are skipped, which is why onCreateView calls
	 * this a second time.
	 */
	private void applyTheme(View root) {
		ThemeSettings theme = ThemeSettings.from(getActivity());
		root.setBackgroundColor(theme.listBackground);
		if (toolbar != null) {
			toolbar.setBackgroundColor(theme.toolbarBackground);
			toolbar.setTitleTextColor(theme.toolbarTitleColor);
			Drawable upArrow = getActivity().getResources().getDrawable(R.drawable.ic_up_button);
			upArrow.setColorFilter(theme.iconColor, PorterDuff.Mode.SRC_ATOP);
			toolbar.setNavigationIcon(upArrow);
		}
		if (conversationList != null) {
			conversationList.setBackgroundColor(theme.listBackground);
			conversationList.setCacheColorHint(0);
			// The dark theme hides row dividers; the light theme keeps 1 px dividers.
			conversationList.setDividerHeight(theme.isDarkTheme() ? 0 : 1);
		}
		View footer = root.findViewById(R.id.conversation_message_footer);
		if (footer != null) {
			footer.setBackgroundDrawable(buildPlainBackground(theme));
		}
		// Looked up from the root because the composeText field is not yet assigned when
		// onCreateView first calls this method.
		TextView composeText = (TextView) root.findViewById(R.id.compose_message);
		if (composeText != null) {
			composeText.setTextColor(theme.composeTextColor);
			composeText.setHintTextColor(theme.composeHintColor);
			composeText.setTextSize(theme.composeTextSize);
			// The dark theme switches the compose text to monospace; the same choice is made for
			// the floating date below.
			composeText.setTypeface(theme.isDarkTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
		}
		if (floatingDateView != null) {
			floatingDateView.setTextColor(theme.textColor);
			floatingDateView.setTypeface(theme.isDarkTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
			floatingDateView.setBackgroundDrawable(buildRoundedBackground(theme));
		}
		if (loadingMoreLayout != null) {
			loadingMoreLayout.setBackgroundDrawable(buildRoundedBackground(theme));
			for (int i = 0; i < loadingMoreLayout.getChildCount(); i++) {
				View child = loadingMoreLayout.getChildAt(i);
				if (child instanceof TextView) {
					((TextView) child).setTextColor(theme.textColor);
				}
			}
		}
	}

	/**
	 * Sets the composer icons and their tints. The four attachment buttons use the theme icon
	 * colour, while the send and record circles get their own fill colours with the send icon
	 * tint.
	 */
	private void applyInputTheme(
			android.widget.ImageButton takePictureButton,
			android.widget.ImageButton takeVideoButton,
			android.widget.ImageButton pickImageButton,
			android.widget.ImageButton pickAudioButton,
			CircleButton sendButton,
			CircleButton recordButton,
			RelativeLayout recordLayout,
			ShimmerTextView slideToCancelText,
			TextView recordTime) {
		ThemeSettings theme = ThemeSettings.from(getActivity());
		takePictureButton.setImageResource(R.drawable.lr_lucide_image);
		takeVideoButton.setImageResource(R.drawable.lr_lucide_video);
		pickImageButton.setImageResource(R.drawable.lr_lucide_paperclip);
		pickAudioButton.setImageResource(R.drawable.lr_lucide_circle_play);
		sendButton.setImageResource(R.drawable.lr_lucide_arrow_up);
		recordButton.setImageResource(R.drawable.lr_lucide_mic);
		takePictureButton.setColorFilter(theme.iconColor, PorterDuff.Mode.SRC_ATOP);
		takeVideoButton.setColorFilter(theme.iconColor, PorterDuff.Mode.SRC_ATOP);
		pickImageButton.setColorFilter(theme.iconColor, PorterDuff.Mode.SRC_ATOP);
		pickAudioButton.setColorFilter(theme.iconColor, PorterDuff.Mode.SRC_ATOP);
		sendButton.setColor(theme.sendButtonColor);
		sendButton.setColorFilter(theme.sendIconColor, PorterDuff.Mode.SRC_ATOP);
		recordButton.setColor(theme.recordButtonColor);
		recordButton.setColorFilter(theme.sendIconColor, PorterDuff.Mode.SRC_ATOP);
		recordLayout.setBackgroundDrawable(buildPlainBackground(theme));
		recordTime.setTextColor(theme.textColor);
		slideToCancelText.setTextColor(theme.textColor);
	}

	/**
	 * Long-press multi-selection over the list. Checked positions are mirrored into the adapter's
	 * own checked set, and the delete action removes every checked message from the database, the
	 * sender and the shown list.
	 */
	private void setupMultiChoice(ListView listView) {
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView
				.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					@Override
					public void onItemCheckedStateChanged(ActionMode mode,
							int position, long id, boolean checked) {
						Object trackedObject = null;
						try {
							// Lookup errors for the position are ignored. Only RecordFields rows
							// update the title count and have their adapter check state matched to
							// the list's.
							trackedObject = MailboxFragment.app.mailboxAdapter.getItem(position);
						} catch (Exception ex) {
						}
						if ((trackedObject instanceof RecordFields) && trackedObject != null) {
							mode.setTitle(conversationList.getCheckedItemCount() + " Selected");
							if (MailboxFragment.app.mailboxAdapter.getCheckedItems().get(
									position) != checked) {
								MailboxFragment.app.mailboxAdapter.toggleChecked(position);
							}
						}
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode,
							Menu menu) {
						// Nothing in the menu changes after creation, so false tells the framework
						// that no update was made.
						return false;
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.messages_menu_modal, menu);
						ThemeSettings t = ThemeSettings.from(getActivity());
						Drawable d = getActivity().getResources().getDrawable(R.drawable.lr_lucide_trash_2);
						// The delete icon is tinted with the record button colour to stand apart
						// from the normal icons.
						d.setColorFilter(t.recordButtonColor, PorterDuff.Mode.SRC_ATOP);
						MenuItem item = menu.getItem(0);
						item.setIcon(d);
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						switch (item.getItemId()) {

							case R.id.delete:
								SparseBooleanArray checked = MailboxFragment.app.mailboxAdapter.getCheckedItems();
								// Checked keys are adapter positions. The loop visits them from
								// the highest down and skips entries whose value is false.
								for (int i = checked.size() - 1; i >= 0; i--) {
									if (checked.valueAt(i)) {
										Object dateHeader = MailboxFragment.app.mailboxAdapter.getItem(checked.keyAt(i));
										Object selection = null;
										Object nextSelection = null;
										// Neighbouring items, to drop a date header left without messages
										try {
											selection = MailboxFragment.app.mailboxAdapter.getItem(checked.keyAt(i) - 1);
											nextSelection = MailboxFragment.app.mailboxAdapter.getItem(checked.keyAt(i) + 1);
										} catch (Exception ex) {

										}
										// A neighbour whose identity starts with "h" is a header
										// row. The header just above the deleted row is removed
										// when the row below is also a header or absent, that is,
										// when the deleted message was the last one of its day.
										if (selection != null && selection instanceof RecordFields && ((RecordFields) selection).getIdentity().toLowerCase().startsWith("h") &&
												(nextSelection == null || (nextSelection != null && ((RecordFields) nextSelection).getIdentity().toLowerCase().startsWith("h")))) {
											messages.remove(selection);
											MailboxFragment.app.mailboxAdapter.notifyDataSetChanged();
										}
										if (dateHeader instanceof RecordFields) {
											// deleteMessage deletes selectedMessage, so the
											// checked record is stored there first.
											selectedMessage = (RecordFields) dateHeader;
											deleteMessage(i);
										}
									}
								}
								mode.finish();
								return true;
						}
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Leaving selection mode clears the adapter's checked set, so the next
						// long-press starts empty.
						MailboxFragment.app.mailboxAdapter.clearChecked();
					}

				});
	}

	/**
	 * Starts the camera app in video mode, writing to a timestamped .mp4 in the configured video
	 * directory through the application's capture file. The result comes back as request code 105.
	 */
	private void takeVideo(){
		try {
			File videoDir = new File(LifeRingApplication.getInstance().getConfig().getVideoDirectory());
			if (!videoDir.exists())
				if (!videoDir.mkdirs()) {
					Toast.makeText(getActivity().getApplicationContext(), "Cannot create video directory - "
							+ videoDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					return;
				}
		
			if (getActivity().getPackageManager().
					hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				String timeStamp = new SimpleDateFormat(
						"yyyyMMdd_HHmmss").format(new Date());
				MailboxFragment.app.setStorageDir(new File(videoDir, timeStamp + ".mp4"));
				Intent capturePhotoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				// Duration limit in seconds, derived from bandwidth. The long division happens
				// before the multiply: below 1536000 the limit is 0, and at 1536000 or more it is
				// a multiple of 30 that the cap turns into 30. For example, bandwidth 1000000
				// gives 0, so the check below refuses the capture.
				int longest = (int) (MailboxFragment.app.getConfig().getBandwidth() / (1536000L) * 30L);
                if(longest > 30){
                    longest = 30;
                }
                if (longest < 3) {
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to Record Audio at this time, Your connection appears to be low", Toast.LENGTH_SHORT).show();
                    return;
                }
                capturePhotoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, longest);
                // Quality 0 asks the camera app for its low-quality setting.
                capturePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
				capturePhotoIntent.putExtra(
						MediaStore.EXTRA_OUTPUT, Uri.fromFile(MailboxFragment.app.getCaptureFile()));
				// Starts only when some activity can handle the capture intent. Otherwise nothing
				// happens and no message is shown.
				if (capturePhotoIntent.resolveActivity(getActivity().getPackageManager()) != null) 
					startActivityForResult(capturePhotoIntent, 105);
				
			} else {
				Toast.makeText(getActivity().getApplicationContext(), "No Camera detected.",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.functionality_disabled_ckeckfire),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends a date header when messageItem falls on a later calendar day than the list's last
	 * row, or when the list is empty. The caller appends messageItem right after, so each header
	 * sits directly above the first message of its day.
	 */
	private void addDateHeader(ArrayList<Object> messages,
			RecordFields messageItem) {
		RecordFields dateHeader = null;
		if (!messages.isEmpty()) {
			Calendar messageDate = Calendar.getInstance();
			Calendar previousDate = Calendar.getInstance();
			// getParentNumber holds the time in milliseconds. An unparsable value becomes -1, one
			// millisecond before the epoch.
			long currentMessageTime = FieldParser.parseLongOrMinusOne(messageItem.getParentNumber());
			long lastMessageTime = FieldParser.parseLongOrMinusOne(((RecordFields) messages.get(messages.size()
					- 1)).getParentNumber());
			try {
				if (LifeRingApplication.getInstance().getConfig().useLocalTimeZone()) {
					TimeZone timeZone = TimeZone.getDefault();
					messageDate.setTimeZone(timeZone);
					previousDate.setTimeZone(timeZone);
					messageDate.setTimeInMillis(currentMessageTime);
					previousDate.setTimeInMillis(lastMessageTime);
				} else {
					messageDate.setTimeInMillis(currentMessageTime);
					previousDate.setTimeInMillis(lastMessageTime);
				}
			} catch (Exception ex) {
				// Any failure while setting the calendars leaves the list without a new header.
				return;
			}

			// The year and then the day of year are compared, and only a later day adds a header.
			int currentDay = messageDate.get(Calendar.DAY_OF_YEAR);
			int previousDay = previousDate.get(Calendar.DAY_OF_YEAR);

			// Example: last row on day 365 of one year and the new message on day 1 of the next,
			// so the year test adds a header. Or 23:50 on day 100 followed by 00:10 on day 101, so
			// day 101 > 100 adds one. A message dated before the last row adds none.
			if (messageDate.get(Calendar.YEAR) > previousDate.get(Calendar.YEAR)
					|| (messageDate.get(Calendar.YEAR) == previousDate.get(Calendar.YEAR) && currentDay > previousDay)) {
				// The header is a RecordFields marked "H"/"Header" that carries its message's own
				// timestamp. Because of that shared timestamp, the time sort in loadMessages keeps
				// it next to its message.
				dateHeader = new RecordFields(null, "H", null, null, "Header",
						null, messageItem.getParentNumber(),
						null);
				messages.add(dateHeader);
			}
		} else {
			dateHeader = new RecordFields(null, "H", null, null, "Header", null,
					messageItem.getParentNumber(), null);
			messages.add(dateHeader);
		}
	}

	/**
	 * A group message has a getLongitude() that starts with groupPrefix and has a name after it; a
	 * bare prefix does not count.
	 */
	private boolean isGroupMessage(RecordFields message) {
		return message != null &&
				message.getLongitude() != null &&
				message.getLongitude().startsWith(AppConstants.groupPrefix) &&
				message.getLongitude().length() > AppConstants.groupPrefix.length();
	}

	/**
	 * Sets the activity title to the text preceded by a 20 dp group icon, which replaces the first
	 * of two leading spaces. If building the span fails, the plain title is used. A null or empty
	 * title, or a detached fragment, leaves the title unchanged.
	 */
	private void setTitleWithIcon(String title) {
		if (title == null || title.length() == 0 || getActivity() == null) return;
		try {
			Drawable icon = getActivity().getResources().getDrawable(R.drawable.lr_lucide_users);
			int size = LifeRingApplication.getInstance().dpToPx(20);
			icon.setBounds(0, 0, size, size);
			SpannableString sb = new SpannableString("  " + title);
			ImageSpan span = new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM);
			sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			getActivity().setTitle(sb);
		} catch (Exception e) {
			getActivity().setTitle(title);
		}
	}

	/**
	 * Pinch-zoom for the message text, fed events by the list's touch listener.
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale factors multiply, so two pinches of 1.2 take 25 to 36. The result is then
			// clamped to 15..55.
			textScale *= detector.getScaleFactor();
			textScale = Math.max(15f, Math.min(textScale, 55.0f));
			// Only a change of more than 5 from the last saved size is persisted and re-rendered,
			// which limits adapter rebuilds while the fingers move. For example, with 25 saved, a
			// live 31 is applied and a live 29 waits.
			if (savedTextScale - textScale > 5 || textScale - savedTextScale > 5) {
				savedTextScale = textScale;
				if (prefs == null)
					prefs = PreferenceManager.getDefaultSharedPreferences(app);

				prefs.edit().putFloat("TextScale", savedTextScale).commit();
				if (app.mailboxAdapter != null && conversationList != null) {
					app.mailboxAdapter.updateData(0, getActivity(), messages, 3, MailboxFragment.this.callbacks, savedTextScale);
					app.mailboxAdapter.notifyDataSetChanged();
					// Restores the top row recorded by onScroll, so the view does not jump after
					// the rebuild.
					conversationList.setSelectionFromTop(firstVisibleItem, 0);
				}
				if (!showAllMessages) {
					// Compose and date text use three quarters of the list size, e.g. 36 gives 27.
					// The compose resize is skipped when showAllMessages is set.
					composeText.setTextSize(savedTextScale * 0.75f);
				}
				floatingDateView.setTextSize(savedTextScale * 0.75f);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			return;
		}
	}

	/**
	 * Builds the full sorted row list for this mailbox from the application's message sender. Each
	 * kept record is preceded by a date header when its day is later than the previous kept row's.
	 * In a filtered view, each kept record is also marked read by its sender index. Only
	 * mailboxType 3 yields rows; loading is true during the scan, and loadedCount ends up as the
	 * row count, headers included.
	 */
	private ArrayList<Object> loadMessages() {
		ArrayList<Object> messages = new ArrayList<Object>();
		try {
			this.loading = true;
			if (app.getMessageSender().size() > 0) {
				conversationList.setVisibility(View.VISIBLE);
			}
			try {
				Thread.sleep(10l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (mailboxType == 3) {
				FreeTextMessageList sender = LifeRingApplication.getInstance()
						.getMessageSender();
				int size = sender.size();
				for (int i = 0; i < size; i++) {
					RecordFields messageItem = null;
					messageItem = sender.listEntry(i);
					if (messageItem != null) {
						if (showAllMessages) {
							// With showAllMessages every record is kept, with no destination
							// filter and no markRead.
							addDateHeader(messages, messageItem);
							messages.add(messageItem);
							continue;
						}
						String toFrom = null;
						String tf = null;
						try {
							// Compares only the part after the first "_" of both the record's
							// getLatitude() and fromNumber, falling back to the whole string when
							// there is no "_". For example, fromNumber "p_ABC" keeps records whose
							// suffix contains "ABC", ignoring case and outer spaces.
							if (messageItem.getLatitude() != null && messageItem.getLatitude().contains("_")) {
								toFrom = messageItem.getLatitude()
										.substring(messageItem.getLatitude().indexOf("_") + 1);
							}
						} catch (Exception ex) {

						}
						try {
							toFrom = (toFrom != null) ? toFrom : messageItem
									.getLatitude();
						} catch (Exception ex) {
							throw ex;
						}

						try {
							if (fromNumber != null && fromNumber.contains("_")) {
								tf = fromNumber.substring(fromNumber.indexOf("_") + 1);
							}
						} catch (Exception ex) {

						}
						try {
							tf = (tf != null) ? tf : fromNumber;
							// A group conversation keeps records whose getLongitude() contains
							// contactName, ignoring case. An ordinary conversation skips group
							// records and matches on the suffix instead.
							if (contactName != null && contactName.startsWith(AppConstants.groupPrefix) &&
									contactName.length() > AppConstants.groupPrefix.length()) {
								if (messageItem.getLongitude().toLowerCase().trim().contains(contactName.toLowerCase().trim())) {
									addDateHeader(messages, messageItem);
									messages.add(messageItem);
									markRead(i);
								}
							} else if (!isGroupMessage(messageItem)) {
								if (toFrom.toLowerCase().trim().contains(tf.toLowerCase().trim())) {
									addDateHeader(messages, messageItem);
									messages.add(messageItem);
									markRead(i);
								}
							}
						} catch (Exception ex) {
							throw ex;
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			// Any exception raised in the scan ends it. The rows gathered so far still set
			// loadedCount and are still sorted and returned.
			this.loadedCount = messages.size();
			this.loading = false;
		}
		// Sorted by the timestamp strings with String.compareTo, and rows with a null time compare
		// equal. The sort is stable, so a header, which shares its message's timestamp and was
		// added just before it, stays ahead of it.
		Collections.sort((ArrayList) messages, new Comparator<RecordFields>() {
			public int compare(RecordFields x, RecordFields y) {
				if (x.getParentNumber() != null && y.getParentNumber() != null)
					return x.getParentNumber().compareTo(y.getParentNumber());
				return 0;
			}
		});
		return messages;
	}

	/**
	 * Removes selectedMessage from the message database by time and name, then from the sender and
	 * the shown list, refreshes the adapter and clears selectedIndex. Callers must set
	 * selectedMessage first; a null one does nothing. A database handle is opened and closed
	 * around the delete, created anew when the application has none, and errors are swallowed.
	 */
	public void deleteMessage(int messageIndex) {
		try {
			FreeTextMessageList sender = app
					.getMessageSender();
			RecordFields messageItem = selectedMessage;
			if (messageItem != null) {

				MessageDatabase db = LifeRingApplication.getInstance().getMessageDatabase();
				if (db == null)
					db = new MessageDatabase(LifeRingApplication.getInstance());
				db.open();
				db.deleteMessage(messageItem.getParentNumber(),
						messageItem.getName());
				db.close();
				sender.removeMessage(messageItem);
				messages.remove(messageItem);
				app.mailboxAdapter.notifyDataSetChanged();
				selectedIndex = -1;
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Recycles the bitmap shown in previewImage and clears the view's image and background, so the
	 * recycled bitmap is not drawn again. A drawable that is not a BitmapDrawable throws and is
	 * ignored. The two gc calls with a 175 ms pause between them block the calling thread.
	 */
	public void releasePreview() {
		try {
			if (previewImage != null) {
				if (previewImage.getDrawable() != null) {
					Bitmap bitmap = ((BitmapDrawable) previewImage.getDrawable()).getBitmap();
					bitmap.recycle();
					previewImage.setImageBitmap(null);
					previewImage.setBackgroundDrawable(null);
					System.gc();
					Thread.sleep(175);
					System.gc();
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Marks the sender's entry at messageIndex as read, both in the database and on its
	 * TextMessage (state 'R'). An out-of-range index, a missing sender or a null entry does
	 * nothing.
	 */
	public void markRead(int messageIndex) {
		try {
			FreeTextMessageList sender = app
					.getMessageSender();
			if (sender != null && messageIndex < sender.size()) {
				RecordFields record = sender.listEntry(messageIndex);
				TextMessage tm = sender.messageAt(messageIndex);
				if (record != null && tm != null) {
					MessageDatabase db = LifeRingApplication.getInstance().getMessageDatabase();
					if (db == null)
						db = new MessageDatabase(LifeRingApplication.getInstance());
					db.open();
					db.markAsRead(record.getParentNumber(),
							record.getName());
					db.close();
					tm.setState('R');
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Matches the mailbox-updated action that mailboxReceiver checks. onResume registers the
	 * receiver with this filter.
	 */
	public IntentFilter buildUpdateFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
		return filter;
	}

    /**
     * Copies the stream to path in 1 KB chunks, closes both streams and returns the new file,
     * which is first made writable by everyone. On an IOException both streams are closed and null
     * is returned.
     */
    private static File saveStream(InputStream is, String path) {
        int n;
        byte[] buffer = new byte[1024];
        OutputStream streamed = null;
		File myFile;
        try {
			myFile = new File(path);
            myFile.setWritable(true, false);
            streamed = new FileOutputStream(myFile);
            while((n = is.read(buffer)) > 0)
                streamed.write(buffer, 0, n);
            streamed.close();
            is.close();
            return myFile;
        }
        catch (IOException e) {
            System.out.println("error in creating a file");
            e.printStackTrace();
            try {
                if (streamed != null)
                    streamed.close();
            } catch (IOException ignored) {
            }
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * True when target's canonical path lies under base. The separator is appended before the
     * prefix test, so /x/xfer2/f does not count as inside /x/xfer, and ".." segments are resolved
     * first. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a MIME type or extension string to mp3, wav or mp4 by substring, checked in that order.
     * Anything else gives an empty string.
     */
    public String audioExtension(String type){
        if(type.contains("mp3"))
            return "mp3";
        else if(type.contains("wav"))
            return "wav";
        else if(type.contains("mp4"))
            return "mp4";
        return "";
    }

	/**
	 * Reloads all rows on each mailbox-updated broadcast and merges them into the shown list. When
	 * the newest shown row and the newest loaded row match on time and getLatitude(), the shown
	 * list is replaced by the full reload. Otherwise only the newest loaded row is appended, with
	 * a date header if it starts a new day.
	 */
	final BroadcastReceiver mailboxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && "com.lornevex.android.private.ACTION_MAILBOX_UPDATED".equals(action)) {
				ArrayList<Object> newMessages = loadMessages();
				if (messages.size() > 0 && newMessages.size() > 0) {
					RecordFields f = (RecordFields)messages.get(messages.size() - 1);
					RecordFields nf = (RecordFields)newMessages.get(newMessages.size() - 1);
					// Equal newest rows mean no newer row arrived, so the reload simply replaces
					// the list and the adapter is rebuilt on it.
					if (f.getParentNumber().equals(nf.getParentNumber()) && f.getLatitude().equals(nf.getLatitude())) {
						messages = newMessages;
						if (app.mailboxAdapter != null) {
							app.mailboxAdapter.updateData(0, getActivity(), messages, 3, callbacks, savedTextScale);
							app.mailboxAdapter.notifyDataSetChanged();
						}
					} else {
						if (newMessages.get(newMessages.size() - 1) instanceof RecordFields)
							addDateHeader(messages, (RecordFields) newMessages.get(newMessages.size() - 1));
						messages.add(newMessages.get(newMessages.size() - 1));
						if (app.mailboxAdapter != null)
							app.mailboxAdapter.notifyDataSetChanged();
					}
				} else if (newMessages.size() > 0) {
					if (newMessages.get(newMessages.size() - 1) instanceof RecordFields)
						addDateHeader(messages, (RecordFields) newMessages.get(newMessages.size() - 1));
					messages.add(newMessages.get(newMessages.size() - 1));
					app.mailboxAdapter.notifyDataSetChanged();
				}
				// Notification 0 is cancelled and the main screen's pending-mail flag is cleared,
				// since the list is now current. The transfer queue is then told with 'M'.
				NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(getActivity().getApplicationContext().NOTIFICATION_SERVICE);
				mNotificationManager.cancel(0);
				LifeRingMain.setMailPending(false);
				
				try {
					LifeRingApplication.getInstance().getTransferQueue()
							.markMailboxUpdated('M');
				} catch (Exception ex) {
				}
			}
		}
	};

	/**
	 * Deletes every message from the database, empties the sender and the shown list, clears the
	 * status text and the preview, and runs loadMessages again, which resets loadedCount. It does
	 * nothing when there is no sender, and errors are swallowed.
	 */
	public void deleteAll() {
		try {
			FreeTextMessageList sender = app
					.getMessageSender();
			if (sender != null) {

				MessageDatabase db = LifeRingApplication.getInstance().getMessageDatabase();
				if (db == null)
					db = new MessageDatabase(LifeRingApplication.getInstance());
				db.open();
				db.deleteAllMessages();
				db.close();

				sender.clear();
				messages.clear();
				if (statusText != null)
					statusText.setText("");
				releasePreview();
				if (previewImage != null && previewImage.isShown())
					previewImage.setVisibility(View.GONE);
				loadMessages();
				selectedIndex = -1;
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Opens the image picker. The choice returns as request code 128 and is passed on to
	 * PhotoActivity.
	 */
	public void pickImage() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("msg", true);
			intent.setAction(Intent.ACTION_PICK);
			startActivityForResult(intent, 128);
		} catch (Exception ex) {

			Toast.makeText(getActivity(),
					getString(R.string.functionality_disabled_ckeckfire),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Creates an empty timestamped .jpg in the camera directory as the application's capture file
	 * and asks the camera app to write there. The result returns as request code 129 without data,
	 * which onActivityResult accepts for that code.
	 */
	public void takePicture() {

		try {
			File cameraDirectory = new File(
					LifeRingApplication.getInstance().getConfig().getCameraDirectory());
			if (!cameraDirectory.exists())
				if (!cameraDirectory.mkdirs()) {
					Toast.makeText(getActivity().getApplicationContext(), "Cannot create camera directory - "
							+ cameraDirectory.getAbsolutePath(), Toast.LENGTH_SHORT).show();
					return;
				}
			if (getActivity().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA)) {
				String timeStamp = new SimpleDateFormat(
						"yyyyMMdd_HHmmss").format(new Date());
				MailboxFragment.app.setStorageDir(new File(cameraDirectory,
						timeStamp + ".jpg"));
				// An IOException while creating the file is only printed, and the capture still
				// starts.
				try {
					File currentFile = MailboxFragment.app.getCaptureFile();
					if (!currentFile.getParentFile().exists())
						currentFile.mkdirs();
					currentFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				Intent i = new Intent();
				i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MailboxFragment.app.getCaptureFile()));
				i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(i, 129);

			} else {

				Toast.makeText(getActivity().getApplicationContext(), "No Camera detected.",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {

			Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.functionality_disabled_ckeckfire),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads rows once the view exists and attaches the adapter with only the newest page. For
	 * example, 40 rows with pageSize 15 and pageIndex 1 put rows 25 to 39 into messages, while 12
	 * rows are all shown. The list then jumps to its last row.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if (MailBoxActivity2.class.isInstance(getActivity())) {
            callbacks = ((MailBoxActivity2) getActivity()).getImageFetcher();
        }
		ArrayList<Object> loaded = loadMessages();
		if(loaded.size() > (pageIndex * pageSize)) {
			for(int idx = loaded.size() - pageSize; idx < loaded.size(); idx++){
				messages.add(loaded.get(idx));
			}
		} else {
			messages = loaded;
		}
		// The adapter is stored in app.mailboxAdapter, which the click, scroll and receiver code read
		// and onDestroy clears.
		MailboxFragment.app.mailboxAdapter = new MessageListAdapter(
                getActivity().getApplicationContext(), 0, getActivity(), messages, mailboxType, callbacks, savedTextScale);
		conversationList.setAdapter(MailboxFragment.app.mailboxAdapter);
		int count = MailboxFragment.app.mailboxAdapter.getCount();
		conversationList.setSelectionFromTop(count - 1, 0);
	}

	/**
	 * Handles every result started from this fragment. Results without data are accepted only for
	 * 129 and 105, whose output is in the capture file. The media cases work out destCallsign like
	 * the send button: null when fromNumber is the local key, otherwise its part after "_"; groups
	 * send with the hash of their name.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK)
        {
            if (data == null && requestCode != 129 && requestCode != 105)
                return;
            UpperKey destCallsign = null;
            switch (requestCode)
            {
                // Result for request 3: the host closes when there is no sender or the list is
                // empty.
                case 3:
                    try {
                        if (app.getMessageSender() == null
                                || conversationList.getAdapter().getCount() <= 0)
                            getActivity().finish();
                    } catch (Exception ex) {
                    }
                    break;
                // Video: the returned URI is preferred, then the capture file if it exists and is
                // non-empty; otherwise nothing is sent.
                case 105: {
                    Uri videoUri = null;

                    if(data != null) {
						videoUri = data.getData();
					} else if(MailboxFragment.app.getCaptureFile() != null &&
                            MailboxFragment.app.getCaptureFile().exists() &&
                            MailboxFragment.app.getCaptureFile().isFile() &&
                            MailboxFragment.app.getCaptureFile().length() > 0){
                        videoUri = Uri.fromFile(MailboxFragment.app.getCaptureFile());
                    } else {
                        return;
                    }
                    // A content URI's path is no file path, so the video is sent from the capture
                    // file, copied there first when the camera app did not write it.
                    File captured = MailboxFragment.app.getCaptureFile();
                    if ("content".equals(videoUri.getScheme()) && captured != null) {
                        if (!captured.isFile() || captured.length() <= 0)
                            MailboxFragment.app.copyUriToFile(getActivity(), videoUri, captured.getPath());
                        videoUri = Uri.fromFile(captured);
                    }

                    ContentResolver cr = getActivity().getContentResolver();
                    InputStream inputStream = null;
                    long videoSize = 0;
                    try {
                        inputStream = cr.openInputStream(videoUri);
                        // The size is whatever available() reports on the freshly opened stream.
                        // The stream is closed right after; only its non-null state and this size
                        // gate the send below.
                        videoSize = inputStream.available();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
					// The size cap is ten times the bandwidth figure. For example, bandwidth
					// 1536000 allows 15360000 bytes, and the toast shows 15 MB after dividing by
					// 1000*1024, right-aligned in 24 characters.
					if (videoSize > (LifeRingApplication.getInstance().getConfig().getBandwidth() * 5) * 2) {
						Toast.makeText(getActivity().getApplicationContext(), "Video exceeds file size limit given bandwidth. Using VGA resolution settings and limiting video size to" +
										String.format("%24d", (LifeRingApplication.getInstance().getConfig().getBandwidth() * 5) * 2 / (1000 * 1024) ) + "MB is recommended",
										Toast.LENGTH_LONG).show();
						return;
					}
                    if(inputStream != null && videoSize > 0) {
                        if (fromNumber != null && fromNumber.length() > 0) {
                            String localKey = AppPreferences.getInstance().getLocalKey()
                                    .getValue().trim();
                            boolean showAllMessages = (localKey != null && fromNumber
                                    .equals(localKey)) ? true : false;
                            if (showAllMessages)
                                destCallsign = null;
                            else
                                destCallsign = new UpperKey(
                                        fromNumber.substring(fromNumber.indexOf("_") + 1,
                                                fromNumber.length()));
                        }
                        if (contactName != null &&
                                contactName.startsWith(AppConstants.groupPrefix) &&
                                contactName.length() > AppConstants.groupPrefix.length()) {
							int hash = (int) LifeRingApplication.getInstance().hashString(contactName.substring(AppConstants.groupPrefix.length()));
							MailboxFragment.app.sendVideoFile(videoUri.getPath(), videoSize, destCallsign, hash);
                        } else {
                            MailboxFragment.app.sendVideoFile(videoUri.getPath(), videoSize, destCallsign, 0);
                        }
                    }
                    break;
                }
                case 106: {
                    // Audio: the picked stream is copied into audioDir as <suffix>_<epoch
                    // seconds>.<ext>, where suffix is the part of fromNumber after "_". If that
                    // copy returns null, the URI's path is used as the file to send.
                    InputStream inputStream = null;
                    long audioSize = 0;
                    Uri audioFileUri = null;
                    audioFileUri = data.getData();
                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(audioFileUri);
                        audioSize = inputStream.available();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ContentResolver cr = getActivity().getContentResolver();
                    String types = cr.getType(audioFileUri);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(types);
                    // MimeTypeMap returns null for unknown types, so the raw MIME type is tested
                    // instead. A null type ends handling here.
                    if(extension == null){
                        extension = cr.getType(audioFileUri);
                    }
                    if (extension == null)
                        return;
                    File moveTo = null;
                    if(extension.contains("mp3") || extension.contains("wav") || extension.contains("mp4")) {
                        if (!AppConstants.audioDir.exists()) {
                            if (!AppConstants.audioDir.mkdirs())
                                return;
                        }
                        String savePath = AppConstants.audioDir.getPath() + "/" + fromNumber.substring(fromNumber.indexOf("_") + 1, fromNumber.length()) + "_" + (System.currentTimeMillis() / 1000L) + "." + audioExtension(extension);
                        moveTo = saveStream(inputStream, savePath);
					}
					else{
                        Toast.makeText(getActivity().getApplicationContext(),"Audio format not supported, Only .wav and .mp3 are supported", Toast.LENGTH_LONG).show();
                        try {
                            if (inputStream != null)
                                inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    if (moveTo == null) {
                        moveTo = new File(audioFileUri.getPath());
                    }

                    // Sends only when the reported size is positive. Groups use
                    // sendAudioFileWithOffset with the name hash; others send to destCallsign.
                    if(moveTo != null && audioSize > 0) {
                        if (fromNumber != null && fromNumber.length() > 0) {
                            String localKey = AppPreferences.getInstance().getLocalKey()
                                    .getValue().trim();
                            boolean showAllMessages = (localKey != null && fromNumber
                                    .equals(localKey)) ? true : false;
                            if (showAllMessages)
                                destCallsign = null;
                            else
                                destCallsign = new UpperKey(
                                        fromNumber.substring(fromNumber.indexOf("_") + 1,
                                                fromNumber.length()));
                        }
                        if(contactName != null &&
                                contactName.startsWith(AppConstants.groupPrefix) &&
                                contactName.length() > AppConstants.groupPrefix.length()) {
							int hash = (int) LifeRingApplication.getInstance().hashString(contactName.substring(AppConstants.groupPrefix.length()));
							MailboxFragment.app.sendAudioFileWithOffset(moveTo.toString(), audioSize, destCallsign, hash);
                        }else
                            MailboxFragment.app.sendAudioFile(moveTo.toString(), audioSize, destCallsign);
                    }
                    break;
                }
                // A picked image goes through PhotoActivity first. Its result returns as 121 with
                // path, size and caption.
                case 128: {
                    Uri file = null;
                    file = data.getData();
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    intent.putExtra("pathUri", file);
                    intent.putExtra("msg", true);
                    startActivityForResult(intent, 121);
                    break;
                }
                case 129: {
                    // The camera photo is downscaled to the display's width and height before
                    // PhotoActivity shows it.
                    MailboxFragment.app.downscalePhoto(true, getActivity().getWindowManager().getDefaultDisplay().getWidth(), getActivity().getWindowManager().getDefaultDisplay().getHeight());
                    Intent intent = new Intent(getActivity(), PhotoActivity.class);
                    intent.putExtra("path", MailboxFragment.app.getCaptureFile().getPath());
                    intent.putExtra("msg", true);
                    startActivityForResult(intent, 121);
                    break;
                }
                case 135: {
                    // Only a result from the photo_cancel control continues; any other id,
                    // photo_remove_button included, returns. A record at the last known position
                    // is then built, and any exception shows a toast.
                    int j = data.getIntExtra("id", 0);
                    if (j != R.id.photo_cancel) {
                        if (j == R.id.photo_remove_button) {
                            data.getLongExtra("size", 0);
                        }
                        return;
                    }
                    try  {
                        DBRecord record = new DBRecord(AppConstants.ServiceType.FIXEDPT);
                        record.setLatitude(AppPreferences.getInstance().getLastLatitude());
                        record.setLongitude(AppPreferences.getInstance().getLastLongitude());
                        record.setRecordSubType(AppConstants.ElementKind.OBJECT.ordinal());
                        record.setStartTime(0L);
                        StringBuffer desc = new StringBuffer();
                        desc.append(";" + AppConstants.AffiliationType.ID_UNKNOWN.ordinal());
                        desc.append(";" + AppConstants.TrackType.TT_GRND.ordinal());
                        desc.append(";CAMER");
                        record.setLabel(desc.toString().trim());
                        record.setText(desc.toString().trim());
                        record.setName(AppPreferences.getInstance().getStationInfo().getCallSign());
                    } catch(Exception ex){
						Toast.makeText(getActivity(),
								"Camera markers not enabled",
								Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Sends the photo PhotoActivity prepared, with its caption. Groups go through
                // sendPhotoWithOffset with the name hash.
                case 121: {
					long photoSize = data.getLongExtra("size", 0);
					String photoPath = data.getStringExtra("path");
					String caption = data.getStringExtra("caption");
                    if (fromNumber != null && fromNumber.length() > 0) {
                        String localKey = AppPreferences.getInstance().getLocalKey().getValue()
                                .trim();
                        boolean showAllMessages = (localKey != null && fromNumber.equals(localKey)) ? true
                                : false;
                        if (showAllMessages)
                            destCallsign = null;
                        else
                            destCallsign = new UpperKey(
                                    fromNumber.substring(fromNumber.indexOf("_") + 1,
                                            fromNumber.length()));
                    }
                    if (contactName != null &&
                            contactName.startsWith(AppConstants.groupPrefix) &&
                            contactName.length() > AppConstants.groupPrefix.length()) {
						int hash = (int) LifeRingApplication.getInstance().hashString(contactName.substring(AppConstants.groupPrefix.length()));
						app.sendPhotoWithOffset(photoPath, photoSize, destCallsign, caption, hash);
                    } else {
                        app.sendPhoto(photoPath, photoSize, destCallsign, caption);
                    }
                    break;
                }

            }
        }
        else if (resultCode == Activity.RESULT_CANCELED && requestCode == 3
                && (app.getMessageSender() == null || app.getMessageSender().size() <= 0))
        {
			// Reached for a cancelled request 3 when the sender is missing or empty.
			getActivity().finish();
		}
	}

	/**
	 * Inflates the layout and wires the list, toolbar, theme, pinch zoom, scroll pager and delete
	 * button. It then settles mailboxType and showAllMessages, which decide whether the composer,
	 * bell and recorder are set up. Finally it reads fromNumber and contactName for the title and
	 * the send handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.mailbox2fragment, container, false);

		context = this.getActivity().getApplicationContext();
		// Saved pinch size, default 25. It seeds both the live and the saved scale.
		textScale = prefs.getFloat("TextScale", 25);
		savedTextScale = textScale;
		scaleDetector = new ScaleGestureDetector(getActivity(),
				new ScaleListener());
		vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
		conversationList = (ListView) v
				.findViewById(R.id.conversationList);
		conversationList
				.setOnItemClickListener(this);

		toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if(getActivity() instanceof AppCompatActivity) {
            try {
                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
		toolbar.setNavigationIcon(R.drawable.ic_up_button);

		applyTheme(v);

		// Every touch goes to the pinch detector and then to the list's own onTouchEvent.
		// Returning true means the list's normal handling runs only through that explicit call.
		conversationList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (scaleDetector != null)
					scaleDetector.onTouchEvent(event);
				conversationList.onTouchEvent(event);
				return true;
			}
		});
		setupMultiChoice(conversationList);

        LayoutInflater footerInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerInflater.inflate(R.layout.footer_layout, null, false);
		floatingDateView = (TextView) v.findViewById(R.id.floating_date);
		floatingDateView.setTextSize(savedTextScale * 0.75f);
		loadingMoreLayout = (LinearLayout) v.findViewById(R.id.list_loading_more_progress);
		// The second pass themes floatingDateView and loadingMoreLayout, which were still null
		// during the first call.
		applyTheme(v);
		fadeInAnim = AnimationUtils.loadAnimation(context, com.cyvavia.media.android.R.anim.abc_slide_in_top);
		fadeOutAnim = AnimationUtils.loadAnimation(context, com.cyvavia.media.android.R.anim.abc_slide_out_top);
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager) this.getContext().getSystemService(getContext().ACTIVITY_SERVICE);
		if(LifeRingApplication.getInstance().getConfig().isAtLeast(AppConstants.LogLevel2.DEBUG)) {
			heapSizeText = (TextView) v.findViewById(R.id.list_heapsize);
			heapSizeText.setVisibility(View.VISIBLE);
			handler = new Handler();
			// Refreshes the memory text every 100 ms by reposting itself. For example, 3221225472
			// available bytes show as 3072 MB; the percentage is the raw fraction
			// availMem/totalMem.
			heapUpdater = new Runnable() {
				long availableMegs;
				double percentAvailable;
				Double allocated;
				DecimalFormat df = new DecimalFormat();
				String text = "";

				@Override
				public void run() {
					activityManager.getMemoryInfo(memInfo);
					availableMegs = memInfo.availMem / 1048576L;
					percentAvailable = memInfo.availMem / (double) memInfo.totalMem;
					allocated = Double.valueOf(Debug.getNativeHeapAllocatedSize() / (1048576.0));
					df.setMaximumFractionDigits(2);
					df.setMinimumFractionDigits(2);
					text = "Avialble Megs: " + availableMegs + "MB\n"
							+ "Percentage Available: " + percentAvailable;
					heapSizeText.setText(text);
					handler.postDelayed(heapUpdater, 100);
				}
			};
			heapUpdater.run();
		}

		try {
			conversationList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The parameter shadows the field, so it is copied explicitly for
					// ScaleListener.
					MailboxFragment.this.firstVisibleItem = firstVisibleItem;

					// While the floating date is visible, it shows the time of the first visible
					// row. Position 0 is skipped.
					if (firstVisibleItem > 0 && view.getAdapter().getItem(firstVisibleItem) instanceof RecordFields) {
						if (floatingDateView.isShown()) {
							long messageTime = FieldParser.parseLongOrMinusOne(
									((RecordFields) view.getAdapter().getItem(firstVisibleItem)).getParentNumber());
							String time = LifeRingApplication.getInstance().formatTime(messageTime);
							floatingDateView.setText(time);
						}
					}
					// Paging runs only while rows remain unshown, that is, while the list count
					// differs from loadedCount, and only when the user is within the top two rows.
					if (totalItemCount != loadedCount) {
						if (firstVisibleItem < 2 && !loading) {
							// realIndex is the page count implied by the adapter plus one, e.g. 15
							// rows give 2 and 30 give 3. A new page loads only when it differs
							// from pageIndex.
							int realIndex = (int) Math.floor(conversationList.getAdapter().getCount() / pageSize) + 1;
							if (pageIndex != realIndex) {
								loading = true;
								if (!loadingMoreLayout.isShown())
									loadingMoreLayout.setVisibility(View.VISIBLE);
								pageIndex = realIndex;
								// Reloads everything, then rebuilds messages as the older page
								// followed by the rows already shown.
								final ArrayList<Object> newMessages = loadMessages();
								final ArrayList<Object> shownMessages = messages;
								messages = new ArrayList<Object>();
                                if (MailBoxActivity2.class.isInstance(getActivity()) && callbacks == null) {
                                    callbacks = ((MailBoxActivity2) getActivity()).getImageFetcher();
                                }
								SparseBooleanArray checked = null;
								try {
									checked = app.mailboxAdapter.getCheckedItems();
								} catch (Exception ex) {

								}
								if (newMessages.size() >= pageIndex * pageSize) {
									// Takes the pageSize rows just above those shown. With 40 rows
									// and pageIndex 2, startIndex is 40 - 30 = 10, so rows 10..24
									// go in front of the shown 25..39.
									int startIndex = newMessages.size() - ((pageIndex * pageSize));
									for (int i = startIndex; i < startIndex + pageSize; i++) {
										messages.add(newMessages.get(i));
									}
									for (int i = 0; i < shownMessages.size(); i++) {
										messages.add(shownMessages.get(i));
									}
									if (app.mailboxAdapter != null) {
										app.mailboxAdapter.updateData(0, getActivity(), messages, 3, callbacks, savedTextScale);
									} else {
										app.mailboxAdapter = new MessageListAdapter(
												getActivity().getApplicationContext(), 0, getActivity(), messages, mailboxType, callbacks, savedTextScale);
									}
									conversationList.setAdapter(app.mailboxAdapter);
									// The offset reduces to pageSize, so the list opens two rows
									// past the seam, e.g. at position 17.
									int idx = (pageIndex - (pageIndex - 1)) * pageSize;
									conversationList.setSelectionFromTop(idx + 2, 0);
									MailboxFragment.this.loading = false;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!loading)
												loadingMoreLayout.setVisibility(View.GONE);
										}
									}, 250);
									// Checked positions move down by the prepended page: each
									// checked key k is unchecked and k + pageSize is checked.
									if (checked != null) {
										conversationList.clearChoices();
										for (int i = checked.size() - 1; i >= 0; i--) {
											if (checked.valueAt(i)) {
												conversationList.setItemChecked(checked.keyAt(i) + pageSize, true);
												conversationList.setItemChecked(checked.keyAt(i), false);
											}
										}
									}
								} else {
									// Fewer rows than a full extra page remain, so the whole
									// reload is shown. size is the count past whole pages, e.g. 25
									// rows give 10, which matches the number prepended when 15
									// were shown; the scroll position and checks shift by it.
									int size = newMessages.size() % pageSize;
									messages = newMessages;
									if (app.mailboxAdapter != null) {
										app.mailboxAdapter.updateData(0, getActivity(), messages, 3, callbacks, savedTextScale);
									} else {
										app.mailboxAdapter = new MessageListAdapter(
												getActivity().getApplicationContext(), 0, getActivity(), messages, mailboxType, callbacks, savedTextScale);
									}
									conversationList.setAdapter(app.mailboxAdapter);
									conversationList.setSelectionFromTop(size + 2, 0);
									MailboxFragment.this.loading = false;
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!loading)
												loadingMoreLayout.setVisibility(View.GONE);
										}
									}, 250);
									if (checked != null) {
										conversationList.clearChoices();
										for (int i = checked.size() - 1; i >= 0; i--) {
											if (checked.valueAt(i)) {
												conversationList.setItemChecked(checked.keyAt(i) + size, true);
												conversationList.setItemChecked(checked.keyAt(i), false);
											}
										}
									}
								}
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// A fling shows the floating date with a slide-in. On idle it is hidden 1.5 s
					// later unless scrolling has resumed in the meantime.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						scrolling = true;
						if (!floatingDateView.isShown()) {
							floatingDateView.setVisibility(View.VISIBLE);
							floatingDateView.startAnimation(fadeInAnim);
						}
					} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						scrolling = false;
						if (floatingDateView.isShown()) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!scrolling && floatingDateView.isShown()) {
										floatingDateView.setVisibility(View.GONE);
										floatingDateView.startAnimation(fadeOutAnim);
									}
								}
							}, 1500);

						} else {
							floatingDateView.clearAnimation();
						}
					} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						scrolling = true;
					}
				}
			});
		} catch (Exception ex) {

		}

		deleteButton = (Button) v.findViewById(R.id.delete);
		deleteButton.setOnClickListener(clickListener);

		try {
			// The DISTRESS LITE setup ignores the "type" and "allMessages" arguments: it forces
			// mailboxType 3 and shows every message, yet it still gets the composer.
			if(LifeRingApplication.getInstance().getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
					LifeRingApplication.getInstance().getConfig().getUserRole() == AppConstants.UserRole.LITE){
				mailboxType = 3;
				showAllMessages = true;
			} else {
				mailboxType = getArguments().getInt("type");
			}

			if (mailboxType == AppConstants.chatMailboxType) {
				getActivity().setTitle(R.string.chat_title);
			} else if (mailboxType == 3) {
				if(LifeRingApplication.getInstance().getConfig().getDeploymentMode() != AppConstants.AppFlavor.DISTRESS ||
						LifeRingApplication.getInstance().getConfig().getUserRole() != AppConstants.UserRole.LITE)
					showAllMessages = getArguments().getBoolean("allMessages");
				// The composer, bell and recording controls are wired only for a single
				// conversation or for the LITE setup. An all-messages view gets none of them.
				if(!showAllMessages ||
						(LifeRingApplication.getInstance().getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
						LifeRingApplication.getInstance().getConfig().getUserRole() == AppConstants.UserRole.LITE)){
					bellIcon = (ImageView) v.findViewById(R.id.messages_actionbar_bell);
					bellIcon.setVisibility(View.VISIBLE);
					bellIcon.setOnClickListener(clickListener);
					Drawable d = getActivity().getResources().getDrawable(R.drawable.ic_bell_white);
					// The bell starts from the configured voice-alert flag.
					if(app.getConfig().getVoiceAlertEnabled()){
						alertEnabled = true;
						d.setColorFilter(ThemeSettings.from(getActivity()).bellActiveColor, PorterDuff.Mode.SRC_ATOP);
						bellIcon.setImageDrawable(d);
					}else{
						alertEnabled = false;
						d.setColorFilter(ThemeSettings.from(getActivity()).iconColor, PorterDuff.Mode.SRC_ATOP);
						bellIcon.setImageDrawable(d);
					}
					v.findViewById(R.id.conversation_message_footer).setVisibility(View.VISIBLE);
					composeText = (EditText) v.findViewById(R.id.compose_message);
					composeText.setTextSize(savedTextScale * 0.75f);
					final android.widget.ImageButton pickImageButton = (android.widget.ImageButton) v.findViewById(R.id.conversation_take_picture);
                    final android.widget.ImageButton pickVideoButton = (android.widget.ImageButton) v.findViewById(R.id.conversation_take_video);
                    final android.widget.ImageButton pickImage = (android.widget.ImageButton) v.findViewById(R.id.conversation_attach_image);
					final android.widget.ImageButton pickAudio = (android.widget.ImageButton) v.findViewById(R.id.conversation_attach_audio);
					final CircleButton sendButton = (CircleButton) v.findViewById(R.id.conversation_send);
					final CircleButton recordButton = (CircleButton) v.findViewById(R.id.conversation_record_voice);
					RelativeLayout layout  = (RelativeLayout) v.findViewById(R.id.conversation_record_layout);
					FrameLayout slideToCancelFrame = (FrameLayout) v.findViewById(R.id.conversation_slide_to_cancel_frame);
					ShimmerTextView textSlideToCancel = (ShimmerTextView) v.findViewById(R.id.conversation_slide_to_cancel_text);
					TextView timeRecord = (TextView) v.findViewById(R.id.conversation_record_time);
                    final Animation animFromMiddle = AnimationUtils.loadAnimation(context, R.anim.anim_from_middle);
                    final Animation animToMiddle = AnimationUtils.loadAnimation(context, R.anim.anim_to_middle);
					String slideToCancel = getString(R.string.slide_to_cancel);
					Spannable spannable = new SpannableString(slideToCancel);
					// The first character of the slide hint is drawn twice as large. The text from
					// index 2 on is raised by 0.3 of its ascent through BaselineShiftSpan.
					spannable.setSpan(new RelativeSizeSpan(2f), 0, 1, 0);
					spannable.setSpan(new BaselineShiftSpan(0.3), 2, slideToCancel.length(), 0);
					textSlideToCancel.setText(spannable);
					// Press-and-hold recording. The listener reads fromNumber, contactName,
					// composeText and vibrator from this fragment and keeps its recorder in
					// mRecorder.
					recordButton.setOnTouchListener(new VoiceRecordTouchListener(MailboxFragment.this, timeRecord, layout,
							animFromMiddle, recordButton, textSlideToCancel, animToMiddle, slideToCancelFrame));
					pickImageButton.setOnClickListener(clickListener);
                    pickVideoButton.setOnClickListener(clickListener);
					pickImage.setOnClickListener(clickListener);
					pickAudio.setOnClickListener(clickListener);
                    sendButton.setOnClickListener(clickListener);
                    composeText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Whitespace-only text counts as empty. Typing swaps the record button
                            // for send, and clearing swaps back; the visibility checks stop the
                            // animations from replaying on every keystroke.
                            String newText = s.toString().replaceAll("\\s+","");
                            if(newText.length() != 0) {
                                if (recordButton.getVisibility() != View.VISIBLE) return;
                                recordButton.setOnClickListener(null);
                                recordButton.setVisibility(View.GONE);
                                recordButton.startAnimation(animToMiddle);
								sendButton.setVisibility(View.VISIBLE);
                                sendButton.startAnimation(animFromMiddle);
                            } else {
                                if (recordButton.getVisibility() == View.VISIBLE) return;
                                recordButton.setOnClickListener(clickListener);
                                recordButton.setVisibility(View.VISIBLE);
                                recordButton.startAnimation(animFromMiddle);
								sendButton.setVisibility(View.GONE);
                                sendButton.startAnimation(animToMiddle);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
					applyInputTheme(pickImageButton, pickVideoButton, pickImage, pickAudio, sendButton, recordButton,
							layout, textSlideToCancel, timeRecord);
					try {
						if(app.getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
								app.getConfig().getUserRole() == AppConstants.UserRole.LITE){
							((AppCompatActivity) getActivity()).getSupportActionBar().hide();
						}
					} catch (Exception ex) {
					}
				}
                try {
                    fromNumber = getArguments().getString("fromNumber");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    contactName = getArguments().getString("name");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
				try {
					// A contactName equal to the last 4 characters of fromNumber is resolved
					// through the application. If the result is null, those 4 characters are used.
					if (contactName != null && contactName.trim().equals(FieldParser.lastChars(fromNumber, 4))) {
						contactName = app.resolveContactName(fromNumber);
					}
					if (contactName == null)
						contactName = FieldParser.lastChars(fromNumber, 4);
					
					if (contactName != null &&
							contactName.startsWith(AppConstants.groupPrefix) &&
							contactName.length() > AppConstants.groupPrefix.length()) {
						String groupName = contactName.substring(AppConstants.groupPrefix.length());
						setTitleWithIcon(groupName);
					} else {
						// A fromNumber without "_" that contains the user name gets the
						// my-messages or send-to-all title. With "_", the suffix names the peer,
						// shown by contact name or by its last 4 characters. Otherwise
						// contactName, or in the LITE setup the responders label, sets the title.
						if (fromNumber != null && !fromNumber.contains("_") && fromNumber.contains(app.getUserName())) {
							if(mailboxType == AppConstants.myMessagesMailboxType) {
								getActivity().setTitle(R.string.my_messages);
							}
							else if (app.getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
									app.getConfig().getUserRole() == AppConstants.UserRole.RESPONDER) {

								getActivity().setTitle(R.string.send_alert_to_all);
							} else {
								getActivity().setTitle(R.string.send_messages_to_all);
							}
						} else if (fromNumber != null && fromNumber.contains("_")) {
							String number = fromNumber.substring(fromNumber.indexOf("_") + 1);
							String name = app.resolveContactName(number);
							if (name != null && name.length() > 0) {
								getActivity().setTitle(
										getString(R.string.conversation_with) + " "
												+ name);
							} else if (number != null && number.length() > 0) {
								getActivity().setTitle(
										getString(R.string.conversation_with) + " "
												+ FieldParser.lastChars(number, 4));
							}
						} else if (contactName != null && contactName.length() > 0) {
							if (showAllMessages) {
								getActivity().setTitle(R.string.all_messages);
							} else if (contactName.startsWith(AppConstants.groupPrefix) &&
									contactName.length() > AppConstants.groupPrefix.length()) {
								setTitleWithIcon(contactName.substring(AppConstants.groupPrefix.length()));
							} else {
								getActivity().setTitle(
										getString(R.string.conversation_with) + " " + contactName);
							}
						} else {
							if(app.getConfig().getDeploymentMode() == AppConstants.AppFlavor.DISTRESS &&
									app.getConfig().getUserRole() == AppConstants.UserRole.LITE){
								getActivity().setTitle(
										getString(R.string.conversation_with) + " " + getString(R.string.responders));
							}
						}
					}
				} catch (Exception ex) {
					throw ex;
				}
				try {
					// A "shareMessage" argument pre-fills the composer with the application's
					// description of that text.
					String shareText = getArguments().getString("shareMessage");
					if (shareText != null && shareText.length() > 0) {
						String shareString = app.describeAgisLink(shareText);
						composeText.setText(shareString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (NumberFormatException ex) {
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Runs on every path, exceptions included, so notification 0 is dismissed whenever the
			// view is built.
			NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(getActivity().getApplicationContext().NOTIFICATION_SERVICE);
			mNotificationManager.cancel(0);
		}

		return v;
	}

	/**
	 * Stops the heap readout, adapter audio and broadcast receiver, and recycles the preview
	 * bitmap. It then clears app.mailboxAdapter, which the send-scroll runnable and the receiver
	 * check for null.
	 */
	@Override
	public void onDestroy() {
		if(LifeRingApplication.getInstance().getConfig().isAtLeast(AppConstants.LogLevel2.DEBUG)){
			handler.removeCallbacks(heapUpdater);
		}
		if(app.mailboxAdapter != null)
			app.mailboxAdapter.stopAudio();
		try {
			context.unregisterReceiver(mailboxReceiver);
		} catch (Exception ex) {

		}
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		if (previewImage != null) {
			previewImage.setImageBitmap(null);
			previewImage = null;
		}
		app.mailboxAdapter = null;
		super.onDestroy();
		System.gc();
	}

	/**
	 * Text rows (identity starting with "t") close the screen with exit=true when their name is a
	 * linkByText key or a known channel. Other rows with a file name open that file, except
	 * identities starting with "a". Only the file-opening path reaches the markRead at the end;
	 * every other branch returns first.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		try {
			selectedIndex = position;
			Object messageObj = conversationList.getAdapter().getItem(selectedIndex);

			if (messageObj instanceof RecordFields) {
				selectedMessage = (RecordFields) messageObj;
				if (selectedMessage == null)
					return;
				else {
					String fileName = selectedMessage.getName();
					if (selectedMessage.getIdentity().toLowerCase().startsWith("t") || (fileName != null && fileName.trim().length() > 0)) {
						if (!selectedMessage.getIdentity().toLowerCase().startsWith("t")) {
							if (selectedMessage.getIdentity().toLowerCase().startsWith("a"))
								return;
							else {
								String openFileName = fileName;
								// A bare name is resolved under xferDir/<getLatitude()>/ and
								// rejected if it falls outside xferDir. Names containing "/" are
								// opened as given.
								if (!fileName.contains("/")) {
									openFileName = AppConstants.xferDir.getPath() + "/" + ((RecordFields) messageObj).getLatitude() + "/" + fileName;
									if (!isInsideDirectory(AppConstants.xferDir, new File(openFileName)))
										return;
								}
								app.openFile(getContext(), openFileName);
							}
						} else {
							// A text row naming a linkByText entry (a shared location) centres
							// the map on it and closes with exit=true. A known channel closes the
							// same way.
							if (selectedMessage.getName() != null &&
									app.linkByText.containsKey(selectedMessage.getName())) {
								app.showSharedLocation(selectedMessage.getName());
								Intent resultIntent = new Intent();
								resultIntent.putExtra("exit", true);
								getActivity().setResult(Activity.RESULT_OK, resultIntent);
								getActivity().finish();
								return;
							} else if (selectedMessage.getName() != null &&
									app.isKnownChannel(selectedMessage.getName())) {
								Intent resultIntent = new Intent();
								resultIntent.putExtra("exit", true);
								getActivity().setResult(Activity.RESULT_OK, resultIntent);
								getActivity().finish();
								return;
							} else {
								return;
							}
						}
					} else {
						return;
					}
				}
			} else {
				return;
			}
		} catch (Exception ex) {
			Logger2.error(MailboxFragment.logTag, "list error conersation mode: " + ex.getMessage());
			return;
		}
		try {
			app.getMessageSender().markRead(selectedMessage);
		} catch (Exception ex) {

		}
	}



	/**
	 * Counts sender records whose getDbNumber(), trimmed and upper-cased, is not "R". When there
	 * are none, AppPreferences is set inactive and the settings are saved.
	 */
	@Override
	public void onPause() {
		super.onPause();
		FreeTextMessageList sender = LifeRingApplication.getInstance()
				.getMessageSender();
		int count = 0;
		for (int i = 0; i < sender.size(); i++) {
			RecordFields record = sender.listEntry(i);
			if (!record.getDbNumber().toUpperCase().trim().equals("R")) {
				count++;
			}
		}
		if (count == 0) {
			try {
				AppPreferences.getInstance().setActive(false);
				LifeRingApplication.getInstance().saveSettings();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Registers mailboxReceiver on the application context with the mailbox-updated filter.
	 * onDestroy unregisters it and ignores any failure.
	 */
	@Override
	public void onResume() {
		super.onResume();
		context.registerReceiver(mailboxReceiver, buildUpdateFilter());
	}

	/**
	 * Raises or lowers text by a fraction of the font ascent. Ascent is negative, so a positive
	 * factor moves text up: factor 0.3 with ascent -20 px shifts it 6 px up. Draw and measure
	 * states get the same shift, so layout and drawing agree.
	 */
	public class BaselineShiftSpan extends MetricAffectingSpan {

		double shiftFactor = 0.5;

		public BaselineShiftSpan(double shiftFactor) {
			super();
			this.shiftFactor = shiftFactor;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.baselineShift += (int) (tp.ascent() * shiftFactor);
		}

		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.baselineShift += (int) (tp.ascent() * shiftFactor);
		}

	}


}
