/*
 * Lists the stored free-text and photo messages in reverse stored order and lets the user read,
 * reply to, delete one, or delete all. Messages come from the application's FreeTextMessageList,
 * copied into the local messages list that backs the ListView; each redraw builds a new adapter
 * and restores the scroll position. Selecting a row either decodes the photo it names into
 * photoView or shows its formatted text, then marks it read if it was not. Deletions go to the
 * database, the shared list and the local list in that order. A broadcast reloads the list
 * whenever the mailbox changes while the screen is open.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.MessageDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.protocol.message.TextMessage;
import app.fields.FieldParser;
import app.messages.FreeTextMessageList;
import app.messages.RecordFields;
import app.messages.UpperKey;

public class MailBoxActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private Button cancelButton;
	private Button deleteAllButton;
	private Button deleteButton;
	/**
	 * Display order: index 0 is the last entry of the shared list. selectedIndex and onItemClick's
	 * position index into this list, not the shared one.
	 */
	ArrayList<RecordFields> messages = new ArrayList<RecordFields>();
	private Button replyButton;
	ListView listView;

	static {
		// Reads the application tag; the value is not used.
		String tag = AppConstants.appTag;
	}

	private static LifeRingApplication app = LifeRingApplication.getInstance();
	/**
	 * Reads the record's parent number field as epoch milliseconds. When local time is configured,
	 * the default zone is set on the calendar and its raw offset is added as well, so a zone one
	 * hour ahead adds 3600000 ms. A value that does not parse to above 0, or any exception, falls
	 * back to the application's current time.
	 */
	private Calendar messageTime(RecordFields msg) {
		Calendar cal = Calendar.getInstance();
		try {
			String recTime = msg.getParentNumber();
			long time = FieldParser.parseLongOrMinusOne(recTime);
			if (time > 0) {
				if (app.getConfig().useLocalTime()) {
					TimeZone tz = TimeZone.getDefault();
					cal.setTimeZone(tz);
					time += tz.getRawOffset();
				}
			}
			else {
				time = LifeRingApplication.getInstance().getNowMillis();
			}
			cal.setTimeInMillis(time);
		} catch (Exception e) {
			cal.setTimeInMillis(LifeRingApplication.getInstance().getNowMillis());
		}
		return cal;
	}
	
	RecordFields selectedMessage;
	/**
	 * Reply is enabled only for a non-empty phone value that the session manager resolves to a
	 * known track; every other case disables it.
	 */
	private void updateReplyEnabled(String phone) {
		boolean enabled = false;
		if (phone != null && phone.length() > 0) {
			if (LifeRingApplication.getInstance().getSessionManager().findTrack(new UpperKey(phone)) != null) {
				replyButton.setEnabled(true);
				enabled = true;
			}
		}
		if (!enabled) {
			disableReply();
		}
	}
	
	private void disableReply() {
		replyButton.setEnabled(false);
	}
	
	/**
	 * Only the default message type is loaded; any other type leaves the list empty. The shared
	 * list is walked from its last index down to 0, so with 3 entries the display order is 2, 1,
	 * 0. When the shared list is null nothing is redrawn.
	 */
	private void loadMessages() {
		messages.clear();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
				
		if (messageType == AppConstants.defaultIndex) {
			FreeTextMessageList msgs = app.getMessageSender();
			if (msgs != null) {
				int size = msgs.size(); 
				for (int i = size - 1; i >= 0; i--) {
					RecordFields msg = msgs.listEntry(i);
					messages.add(msg); 
				}
				showMessages(messages);
			}
		}
	}
	
	/**
	 * The sender line uses the longitude field and the parsed time; classification and priority
	 * lines follow only when details are enabled, then the record's name. Any exception returns
	 * null, which onItemClick treats as nothing to show.
	 */
	public String formatMessage(RecordFields msg) {
		StringBuffer sb = new StringBuffer();
		try {
			sb.append("From: " + msg.getLongitude() + " "
					+ app.formatTime(FieldParser.parseLongOrMinusOne(msg.getParentNumber()))
					+ "\n");
			if (app.getConfig().showDetails()) {
				sb.append("Class: " + classificationLabel(msg.getType()) + "\n");
				sb.append("Priority: " + priorityLabel(msg.getSubType()) + "\n");
			}
			sb.append(msg.getName());

			if (sb.length() > 0) {
				return sb.toString();
			}
		} catch (Exception e1) {
		}
		return null;
	}
	
	public void showMessages(ArrayList<RecordFields> messages) {
		ArrayAdapter<RecordFields> adapter = new ArrayAdapter<RecordFields>(this,
				R.layout.mailbox_item, R.id.field1, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Get the view at the position.
				View view = super.getView(position, convertView, parent);
				TextView numberText = (TextView) view.findViewById(R.id.field1);
				TextView longitudeText = (TextView) view.findViewById(R.id.field2);
				TextView timeText = (TextView) view.findViewById(R.id.field3);

				RecordFields item = getItem(position);
				// The four fields are joined with no separator; a record with dbNumber "R",
				// request number "P", type "u" and subtype "r" shows "RPur".
				numberText.setText(new StringBuffer().append(item.getDbNumber()	+ item.getRequestNumber() + item.getType() + item.getSubType()).toString());
				longitudeText.setText(item.getLongitude());
				Calendar cal = messageTime(item);
				timeText.setText(app.formatTime(FieldParser.parseLongOrMinusOne(item.getParentNumber())));
				
				// Color.YELLOW for the selected row. -5526613 is 0xFFABABAB,
				// opaque grey, for the others.
				if (position == selectedIndex) {
					View txts[] = {numberText, longitudeText, timeText};
					for (View b : txts) {
						((TextView) b).setTextColor(Color.YELLOW);
					}
				}
				else {
					View txts[] = {numberText, longitudeText, timeText};
					for (View b : txts) {
						((TextView) b).setTextColor(-5526613);
					}
				}
				
				return view;
			}
		};

		// Save current state.
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// Restore state.
		listView.setAdapter(adapter);
		listView.setSelectionFromTop(index, top);
	}

	/**
	 * Matches case-insensitively after trimming, so " S " gives Secret; null or any unknown code
	 * gives Unclassified.
	 */
	public String classificationLabel(String abbrev) {
		if (abbrev != null) {
			abbrev = abbrev.trim().toLowerCase();
			if (abbrev.equals("u")) {
				return "Unclassified";
			} else if (abbrev.equals("c")) {
				return "Classified";
			} else if (abbrev.equals("s")) {
				return "Secret";
			}
		}
		return "Unclassified";
	}

	/**
	 * Same matching as classificationLabel; null or an unknown code gives Routine.
	 */
	public String priorityLabel(String abbrev) {
		if (abbrev != null) {
			abbrev = abbrev.trim().toLowerCase();
			if (abbrev.equals("r")) {
				return "Routine";
			} else if (abbrev.equals("i")) {
				return "Immediate";
			} else if (abbrev.equals("p")) {
				return "Priority";
			} else if (abbrev.equals("f")) {
				return "Flash";
			}
		}
		return "Routine";
	}
	
	int selectedIndex = -1;
	
	/**
	 * Acts only when a row has been selected. The database row is found by the record's parent
	 * number and name, then the record leaves the shared list and index removes it from the
	 * display list. Both panes are cleared and the selection reset.
	 */
	public void deleteMessage(int index) {
		FreeTextMessageList msgs = app.getMessageSender();

		if (selectedMessage != null) {
			MessageDatabase mgr = LifeRingApplication.getInstance().getMessageDatabase();
			if (mgr == null) {
				mgr = new MessageDatabase(LifeRingApplication.getInstance());
			}

			mgr.open();
			mgr.deleteMessage(selectedMessage.getParentNumber(), selectedMessage.getName());
			mgr.close();
			msgs.removeMessage(selectedMessage);
			messages.remove(index);
			messageText.setText("");
			recyclePhoto();
			if (photoView != null && photoView.isShown()) {
				photoView.setVisibility(View.GONE);
			}
			showMessages(messages);
			selectedIndex = -1;
			disableReply();
		}
	}
	
	/**
	 * index is a position in the shared list, in stored order, not display order. The in-memory
	 * state becomes 'R' only after the database update returns; an exception leaves it unchanged.
	 */
	public void markAsRead(int index) {
		FreeTextMessageList msgs = app.getMessageSender();
		if (msgs != null && index < msgs.size()) {
			RecordFields rec = msgs.listEntry(index);
			TextMessage msg = msgs.messageAt(index);
			if (rec != null && msg != null) {
				MessageDatabase mgr = LifeRingApplication.getInstance().getMessageDatabase();
				if (mgr == null) {
					mgr = new MessageDatabase(LifeRingApplication.getInstance());
				}

				mgr.open();
				try {
					mgr.markAsRead(rec.getParentNumber(), rec.getName());
					mgr.close();
					msg.setState('R');
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	int messageType = -1;
	ImageView photoView;
	File photoFile;
	Bitmap photoBitmap;
	TextView messageText;

	/**
	 * Recycles the bitmap behind photoView's drawable before detaching it, then requests two
	 * collections around a 175 ms sleep. A drawable that is not a BitmapDrawable throws
	 * ClassCastException, which the catch swallows with everything else.
	 */
	public void recyclePhoto() {
		try {
			if (photoView != null && photoView.getDrawable() != null) {
				((BitmapDrawable)photoView.getDrawable()).getBitmap().recycle();
				photoView.setImageBitmap(null);
				photoView.setBackgroundDrawable(null);
				System.gc();
				Thread.sleep(175);
				System.gc();
			}
		}
		catch (Exception e) {	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox);
		// Registered here and unregistered in onDestroy; RECEIVER_NOT_EXPORTED keeps other apps
		// from delivering this action to it.
		registerReceiver(mailboxReceiver, createFilter(), android.content.Context.RECEIVER_NOT_EXPORTED);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		
		replyButton = (Button) findViewById(R.id.reply);
		deleteButton = (Button) findViewById(R.id.delete);
		deleteAllButton = (Button) findViewById(R.id.delete_all);
		cancelButton = (Button) findViewById(R.id.cancel);

		// Reply starts disabled; onItemClick enables it once a selected message's phone value
		// resolves to a known track.
		replyButton.setOnClickListener(clickListener);
		if (replyButton != null) {
			replyButton.setEnabled(false);
		}
		deleteButton.setOnClickListener(clickListener);
		deleteAllButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		messageText = (TextView) findViewById(R.id.freeTextMsg);
		photoView = (ImageView) findViewById(R.id.photo_msg);
		if (photoView != null) {
			// Every touch on the photo is forwarded to the double-tap detector and consumed, so a
			// double tap opens the full-screen viewer.
			photoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});	
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				messageType = extras.getInt("type");
				loadMessages();
			} catch (NumberFormatException ne) {
			}
		}
		LifeRingApplication.getInstance().getTransferQueue().setMode('M');
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mailboxReceiver);
		if (photoBitmap != null) {
			photoBitmap.recycle();
			photoBitmap = null;
		}
		photoView.setImageBitmap(null);
		photoView = null;
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int index, long id) {
		selectedIndex = index;
		selectedMessage = messages.get(selectedIndex);

		if (selectedMessage != null) {
			messages.set(selectedIndex, selectedMessage);

			// A request number starting with "p", in either case, marks a photo message whose file
			// is named by the record's name under the photo directory; anything else is shown as
			// text.
			if (selectedMessage.getRequestNumber().toLowerCase().startsWith("p")) {
				if (photoView != null && photoView.getDrawable() != null && 
						((BitmapDrawable)photoView.getDrawable()).getBitmap() != null) {
					recyclePhoto();
				}
				photoFile = new File(AppConstants.photoDir,
						selectedMessage.getName());
				if (photoView != null && photoFile != null && photoFile.exists() && messageText != null) {
					try {
						if (photoBitmap != null) {
							photoBitmap.recycle();
						}
						ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
						int width = scrollview.getWidth();
						int height = scrollview.getHeight();
						// Decoded at a size bounded by the scroll view that shows it, in RGB_565,
						// which uses two bytes per pixel instead of ARGB_8888's four.
						photoBitmap = BitmapLoader.decodeScaledBitmap(photoFile, width, height, Bitmap.Config.RGB_565);

						BitmapDrawable draw;
						int h = photoBitmap.getHeight();
						int w = photoBitmap.getWidth();
						// A bitmap under half the view in both dimensions is scaled up. A 200x300
						// bitmap in an 800x1200 view passes both tests, and since the view is
						// taller than wide the factor is 800/200 = 4, giving 800x1200.
						if (h << 1 < height && w << 1 < width) { // doubling the bitmap size
							Matrix mat = new Matrix();
							float scale = (width > height) ? height / h : width / w;
							mat.postScale(scale, scale);
		
							Bitmap b = Bitmap.createBitmap(photoBitmap, 0, 0, w, h, mat, false);
							draw = new BitmapDrawable(getResources(), b);
							// createBitmap can return its source unchanged, so the source is
							// recycled only when a new bitmap was made.
							if (!photoBitmap.equals(b)) {
								photoBitmap.recycle();
							}
							draw.setAlpha(255);
							photoView.setImageDrawable(draw);
						}
						else {
							draw = new BitmapDrawable(getResources(), photoBitmap);
							photoView.setImageDrawable(draw);
						}
						photoView.setVisibility(View.VISIBLE);
						messageText.setVisibility(View.GONE);
					}
					catch (Exception e) {
						LifeRingApplication.getInstance().showMessage("Unable to display image", Toast.LENGTH_LONG, 
								'N', "MailBoxActivity::onItemClick", true);
					}
					catch (Throwable e) {
						// Errors such as OutOfMemoryError end here. Ordinary exceptions are
						// reported by the catch above.
						System.gc();
						LifeRingApplication.getInstance().showMessage("Image too large to process", Toast.LENGTH_LONG, 
								'N', "MailBoxActivity::onItemClick", true);
						try {
							Thread.sleep(500);
						} catch (Exception e2) {
						}
					}
				} else if (!photoFile.exists()) {
					LifeRingApplication.getInstance().showMessage("Image file does not exist", Toast.LENGTH_LONG, 
							'N', "MailBoxActivity::onItemClick", true);
				}
			} else {
				String msg = formatMessage(selectedMessage);
				// Text replaces the photo only for a non-empty formatted message; a null from
				// formatMessage leaves both panes as they were.
				if (msg != null && msg.length() > 0 && photoView != null && messageText != null) {
					messageText.setText(msg);
					photoView.setVisibility(View.GONE);
					messageText.setVisibility(View.VISIBLE);
				}
			}
			// A record whose dbNumber is not "r" is unread; it is flipped to "R" in place and in
			// the database. With 5 stored messages, display position 0 maps to stored index 4.
			if (! selectedMessage.getDbNumber().trim().toLowerCase().equals("r")) {
				selectedMessage.setDbNumber("R");
				// The list is shown newest first, so map the position back to the stored order.
				FreeTextMessageList msgs = app.getMessageSender();
				markAsRead(msgs != null ? msgs.size() - 1 - index : index);
			}
			showMessages(messages);
			// The latitude field is passed as the phone value that decides whether reply is
			// possible.
			updateReplyEnabled(selectedMessage.getLatitude());
		}
	}

	/**
	 * The mailbox receiver is registered in onCreate; this override only calls the base class.
	 */
	@Override
	protected void onResume() {
		// Register the mailbox receiver
		super.onResume();
	}
	
	/**
	 * Reply and cancel start an activity at the end; delete, delete all and unknown ids return
	 * before that.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			if (v.getId() == R.id.reply) {
				intent = new Intent(app, TextMsgActivity.class);
				boolean voiceAlerts = app.getConfig().getVoiceAlert();
				intent.putExtra("voice_alert", voiceAlerts);
				if (selectedMessage != null) {
					// FIXME: find better tag names
					intent.putExtra("phoneNum", selectedMessage.getLatitude());
					intent.putExtra("name", selectedMessage.getLongitude());
				}
			} else if (v.getId() == R.id.cancel) {
				intent = new Intent(app, CustomizedListView.class);
				intent.putExtra("type", AppConstants.defaultIndex);
				// Makes sure the list screen finds a message list on the application even when
				// none was loaded.
				if (app.getMessageSender() == null) {
					FreeTextMessageList list = new FreeTextMessageList();
					app.setFreeTextMessages(list);
				}
			} else if (v.getId() == R.id.delete) {
				if (selectedIndex >= 0) {
					deleteMessage(selectedIndex);
				} else {
					LifeRingApplication.getInstance().showMessage("Please select an item to delete", Toast.LENGTH_LONG, 
							'N', "MailBoxActivity::onClickListener", true);
				}
				return;
			} else if (v.getId() == R.id.delete_all) {
				if (messages != null && messages.size() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MailBoxActivity.this);
					// Not cancelable, so back or an outside tap cannot dismiss it; Yes deletes
					// everything and closes the mailbox.
					builder.setCancelable(false);
					builder.setMessage("Delete All?");
	
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteAllMessages();
									finish();
								}
							});
	
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});
	
					DialogStyler.createPrimaryDialog(builder, MailBoxActivity.this);
				} else {
					LifeRingApplication.getInstance().showMessage("No messages to delete", Toast.LENGTH_LONG, 
							'N', "MailBoxActivity::onClickListener", true);
				}
				return;
			} else {
				return;
			}
			startActivity(intent);
		}
	};
	
	/**
	 * Opens ImageViewActivity on the selected photo file through the "path" extra that activity
	 * requires.
	 */
	private class ImageDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (photoFile != null) {
				Intent i = new Intent(app, ImageViewActivity.class);
				i.putExtra("path", photoFile.getPath());
				startActivity(i);
			}
			return false;
		}
	}
	
	final GestureDetector gestureDetector = new GestureDetector( new ImageDoubleTapListener());
	
    /**
     * On a mailbox update the list is rebuilt from the shared list and the main screen's
     * pending-mail flag is cleared.
     */
    final BroadcastReceiver mailboxReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if ("com.lornevex.android.private.ACTION_MAILBOX_UPDATED".equals(action)) {
					loadMessages(); 
					LifeRingMain.setMailPending(false);
				}
			}
		}
	};

	public IntentFilter createFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
		return filter;
	}

	/**
	 * Needs no selection, only a shared list; it empties the database, the shared list and the
	 * display list, then clears both panes and resets the selection.
	 */
	public void deleteAllMessages() {
		FreeTextMessageList msgs = app.getMessageSender();

		if (msgs != null) {
			MessageDatabase mgr = LifeRingApplication.getInstance().getMessageDatabase();
			if (mgr == null) {
				mgr = new MessageDatabase(LifeRingApplication.getInstance());
			}

			mgr.open();
			mgr.deleteAllMessages();
			mgr.close();
			msgs.clear();
			messages.clear();
			messageText.setText("");
			recyclePhoto();
			if (photoView != null && photoView.isShown()) {
				photoView.setVisibility(View.GONE);
			}
			showMessages(messages);
			selectedIndex = -1;
			disableReply();
		}
	}
}
