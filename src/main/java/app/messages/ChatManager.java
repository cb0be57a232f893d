/*
 * Keeps the most recent chat messages in memory and gives each remote sender a display color based
 * on the order its key was first seen. Both lists are static, so every instance shares them and
 * locks on them. addChatItem trims the history to fourteen entries and colors the new item. It
 * then broadcasts chat and mailbox update intents and, depending on configuration, raises a
 * notification. loadUserItems and saveUserItems move the history to and from chats.def, one
 * toRecord line per item.
 */
package app.messages;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.fields.FieldParser;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.ChatActivity;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingFiles;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DelimitedFiles;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Holds chat messages and the color assigned to each sender key.
 */
public class ChatManager {

	private static final String logTag = AppConstants.appTag;
	private static final String className = ChatManager.class.getSimpleName();

	/**
	 * Indexed by a key's position in keys: the first key gets light gray and the sixth gets
	 * magenta. Any key at index six or beyond falls back to cyan in colorForKey.
	 */
	private static final int[] palette = { Color.LTGRAY
										   ,Color.GREEN
										   ,Color.YELLOW
										   ,Color.BLUE
										   ,Color.DKGRAY
										   ,Color.MAGENTA };

	private static LinkedList<ChatItem> chatItems = new LinkedList<ChatItem>();
	/**
	 * Sender keys in first-seen order. A key's list position is its palette index, so removing a
	 * key shifts every later key down one color.
	 */
	private static LinkedList<String> keys = new LinkedList<String>();

	@SuppressWarnings("deprecation")
	public static IntentFilter createIntentFilter() {
		IntentFilter result = new IntentFilter();
		result.addAction("com.lornevex.android.private.ACTION_CHAT_UPDATED");
		result.addAction("start text");
		result.addAction("okay");
		result.addAction("delete text");
		result.addAction("cancel");
		return result;
	}

	/**
	 * Count of chat items
	 * @return
	 */
	public int size() {
		synchronized(chatItems){
			return chatItems == null || chatItems.isEmpty() ? 0 : chatItems.size();
		}
	}

	/**
	 * Get chat item with specified ordinal position
	 * @param _idx
	 * @return
	 */
	public ChatItem getChatItem(int _idx) {
		synchronized(chatItems){
			// Returns null instead of throwing for an index outside 0..size-1.
			return (_idx < 0 || _idx >= chatItems.size() || chatItems.isEmpty()) ? null : chatItems.get(_idx);
		}
	}

	public void addKey(String key) {
		if (key != null) {
			synchronized (keys) {
				// Duplicates are ignored, so a key keeps the index, and thus the color, it got
				// when first added.
				if (!keys.contains(key)) {
					keys.add(key);
				}
			}
		}
	}

	/**
	 * A null message is logged and dropped. The key, name and other values may be null; a null key
	 * later reads as "unknown".
	 */
	public void addChatMessage(String key, String name, String msg, boolean self, long msgtime) {
		if (msg != null) {
			ChatItem chatEntry = new ChatItem();
			chatEntry.setKey(key);
			chatEntry.setName(name);
			chatEntry.setTimestamp(msgtime);
			chatEntry.setMessage(msg);
			chatEntry.setSelf(self);
			addChatItem(chatEntry);
		} else {
			Logger2.error(logTag, String.format("%s - Error adding chat message entry to list - message string was null", className));
		}
	}

	/**
	 * Adds myself or remote user to list of current items being subscribed to
	 * @param item
	 */
	public void addChatItem(ChatItem item) {
		if (item != null) {
			Log.d(logTag, String.format("%s - addChatMessage - item key [%s]", className, item.getKey()));
			synchronized (chatItems) {
				// Once fourteen items are held, the oldest is dropped before the new one is added,
				// so the history never exceeds fourteen.
				if (chatItems.size() >= 14) {
					// get the first one and remove it
					String removedKey = chatItems.get(0).getKey();
					chatItems.removeFirst();
					// The dropped sender's key is released only if the incoming item is not from
					// that sender and no remaining item carries the key (compared ignoring case).
					// Releasing it frees the palette slot for later senders.
					if (!removedKey.equalsIgnoreCase(item.getKey()) && !hasChatWithKey(removedKey)) {
						// this removes the color assignment!
						removeKey(removedKey);
					}
				}
				if (item.isSelf()) {
					item.setColor(Color.WHITE); // 0xFFFFFFFF
				} else {
					// The key is added before the color is chosen, so a sender's first item finds
					// its index. Own keys are added too and take up palette slots.
					addKey(item.getKey());
					item.setColor(colorForKey(item.getKey()));
				}
				chatItems.add(item);
				// For remote senders the key is already present, so this call changes nothing.
				addKey(item.getKey());

				Intent mBroadcoastIntent = new Intent("com.lornevex.android.private.ACTION_CHAT_UPDATED" );
				mBroadcoastIntent.setPackage(LifeRingApplication.getInstance().getPackageName());
				try {
					// Name and message extras are attached only when the configured network role
					// equals UDP_RECEIVE. Any failure while reading the config leaves the intent
					// without extras and is ignored.
					if (LifeRingApplication.getInstance().getConfig().getNetworkRole().equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())) {
						mBroadcoastIntent.putExtra("name", item.getName());
						mBroadcoastIntent.putExtra("msg", item.getMessage());
					}
				} catch (Exception e) { // NOSONAR
				}

				try {
					if (LifeRingApplication.getInstance().getConfig().getGroupAlarmType() == 2) {
						Intent chatIntent = new Intent(LifeRingApplication.getInstance(), ChatActivity.class);
						chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Using the current time as the request code gives each pending intent its
						// own code; the int cast keeps only the low 32 bits.
						PendingIntent chatPendingIntent = PendingIntent.getActivity(LifeRingApplication.getInstance(),(int) System.currentTimeMillis(), chatIntent, 0);
						// Create notification...
						NotificationManager mNotificationManager = (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder alertBuilder;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// From Build.VERSION_CODES.O on, a notification channel is required.
							// Creating one again with the same id does not make a second channel.
							NotificationChannel mChannel = new NotificationChannel("ID", LifeRingApplication.getInstance().getString(R.string.notify_status), NotificationManager.IMPORTANCE_LOW);
							// Configure the notification chat
							mNotificationManager.createNotificationChannel(mChannel);
							alertBuilder = new NotificationCompat.Builder(LifeRingApplication.getInstance(), mChannel.getId());
						// older api version
						} else {
							alertBuilder = new NotificationCompat.Builder(LifeRingApplication.getInstance());
						}
						alertBuilder.setContentTitle("Chat From " + item.getName());
						alertBuilder.setContentText(item.getMessage());
						alertBuilder.setSmallIcon(android.R.drawable.stat_notify_chat);
						alertBuilder.setContentIntent(chatPendingIntent);
						alertBuilder.setDefaults(Notification.DEFAULT_ALL);
						alertBuilder.setPriority(Notification.PRIORITY_HIGH);
						alertBuilder.setAutoCancel(true);
						// The fixed id -1 means each new chat notification replaces the previous
						// one instead of stacking.
						mNotificationManager.notify(-1, alertBuilder.build());
					}
				} catch (Throwable t) { // NOSONAR
					// nop!
				}

				// notify listeners of the new chat item
				LifeRingApplication.getInstance().sendBroadcast(mBroadcoastIntent);
				// notify the mailbox
				Intent nIntent = new Intent("com.lornevex.android.private.ACTION_MAILBOX_UPDATED" );
				LifeRingApplication.getInstance().sendBroadcast(nIntent);
			}
		} else {
			Logger2.error(logTag, String.format("%s - Error adding chat message entry to list - chat item was null", className));
		}
	}
	
	/**
	 * Example: with keys ["a", "b", "c"], key "c" is at index 2 and gets yellow. An unknown or
	 * null key has index -1 and gets cyan.
	 */
	public int colorForKey(String key) {
		int index = -1;
		int offset = -1;
		if (key != null) {
			synchronized (keys) {
				index = keys.indexOf(key);
			}
		}
		// default
		offset = ((index >= 0) && (index < palette.length)) ? palette[index] : Color.CYAN;
		return offset;
	}


	/**
	 * Each line with exactly six fields becomes a ChatItem, read in toRecord order with dashes
	 * turned back to blanks. Lines with any other field count are skipped.
	 */
	public void loadUserItems() {
		try {
			// read the fields of the file into table list
			ArrayList<String[]> table = DelimitedFiles.readTable(LifeRingFiles.CONFIG_DIR, "chats.def", true, ',');
			if (table != null && table.size() > 0) {
				Log.d(logTag, String.format("%s - Load saved chat file - number of lines [%d]", className, table.size()));
				for (int i = 0; i < table.size(); i++) {
					String[] fields = table.get(i);
					Log.d(logTag, String.format("%s - Load saved chat file - item length [%d]",className,fields.length) );
					if (fields != null && fields.length == 6) {
						Log.d(logTag, String.format("%s - Load saved chat file - chat item fields -  key [%s] -  name [%s] -  message [%s] -  self [%b] -  color [%d] -  msgtime [%d] - ", className,
								FieldParser.nonEmptyOrBlank(fields[0]) , FieldParser.blankIfDash(fields[1]), FieldParser.blankIfDash(fields[2]), FieldParser.isTrueValue(fields[3]), FieldParser.parseIntOrMinusOne(fields[4]), FieldParser.parseLongOrMinusOne(fields[5]) ));

						ChatItem theItem = new ChatItem();
						theItem.setKey(FieldParser.nonEmptyOrBlank(fields[0]));
						theItem.setName(FieldParser.blankIfDash(fields[1]));
						theItem.setMessage(FieldParser.blankIfDash(fields[2]));
						theItem.setSelf(FieldParser.isTrueValue(fields[3]));
						// This stored color is replaced when addChatItem recolors the item, so
						// colors follow the current key order rather than the file.
						theItem.setColor(FieldParser.parseIntOrMinusOne(fields[4]));
						theItem.setTimestamp(FieldParser.parseLongOrMinusOne(fields[5]));

						// Loading goes through addChatItem, so the fourteen-item cap applies. Each
						// restored item also sends the update broadcasts and may raise a
						// notification.
						addChatItem(theItem);
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is created by saving the current in-memory history, which may be
			// empty.
			Log.d(logTag, String.format("%s - loadUserItems - file not found", className));
			// create a new file
			saveUserItems();
		} catch (Exception e) {
			Logger2.error(logTag, String.format("%s - Exception in loadUserItems",className));
			e.printStackTrace();
		}	
	}
	
	/**
	 * Failures are printed and otherwise ignored, so callers are not told whether the write
	 * succeeded.
	 */
	public void saveUserItems() {
		try {
			DelimitedFiles.writeLines(LifeRingFiles.CONFIG_DIR, "chats.def", userItemsToArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Scans from newest to oldest and matches ignoring case. A null or empty key returns false
	 * without taking the lock.
	 */
	public boolean hasChatWithKey(String key) {
		if (key != null && key.length() > 0) {
			synchronized (chatItems) {
				if (chatItems != null && !chatItems.isEmpty()) {
					for(int i=chatItems.size()-1;i>=0;i--) {
						if (key.equalsIgnoreCase(chatItems.get(i).getKey())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Convert chat messages in memory to comma-delimited records
	 * @return
	 */
	public ArrayList<String> userItemsToArray() {
		// Builds a new list of record strings, so callers can change it without touching the held
		// items.
		ArrayList<String> userItems=new ArrayList<String>();
		Log.d(logTag, String.format("%s - userItemsToArray - size [%d]",className,chatItems.size()));
		synchronized (chatItems) {
			for (int i=0; i<chatItems.size(); i++) {
				ChatItem item = chatItems.get(i);
				if (item != null) {
					userItems.add(item.toRecord());
				}
			}
		}
		Log.d(logTag,String.format("%s - userItemsToArray - array contains [%d] lines", className,userItems.size()));
		return userItems;
	}

	public void removeKey(String item) {
		if (item != null) {
			synchronized (keys) {
				keys.remove(item);
			}
		}
	}

}
