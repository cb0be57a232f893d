/*
 * Keeps an in-memory list of text messages, synchronized on the list itself, and turns incoming
 * file-transfer, text and group-join messages into entries. Each inbound path builds or relabels a
 * TextMessage and then calls addMessage. addMessage refuses the entry when 250 are held or an
 * equal entry exists. Only on a true result do addIncomingMessage and receiveMessage encode the
 * entry and insert it into the message database. Real-time additions also post a notification
 * summarising the unread entries of the application's message-sender list, and entries are encoded
 * as "!@~"-separated strings for the screens.
 */
package app.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.MailBoxActivity2;
import com.lornevex.android.apps.lifering.MessagesMain;
import com.lornevex.android.apps.lifering.util.MessageDatabase;
import com.cyvavia.media.android.R;

import app.protocol.message.MessageProtocol;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class FreeTextMessageList {

    private static final String logTag = AppConstants.appTag;
    private static final String className = FreeTextMessageList.class.getSimpleName();
    /**
     * Every method shares this list, and the synchronized blocks use it as their monitor. If the
     * field were replaced, the blocks would lock different objects.
     */
    private LinkedList<TextMessage> messages = new LinkedList<TextMessage>();

    public int size() {
        // The size is read under the lock so the count matches the list at that moment. An empty
        // list gives 0.
        synchronized (messages) {
            if (messages == null || messages.isEmpty()) {
                return 0;
            }
            return messages.size();
        }
    }

    /**
     * Two messages are duplicates when the encoding and sender match and the label and text match
     * after trimming, so whitespace-only differences do not count. Callers hold the list lock;
     * addMessage calls this inside its synchronized block.
     */
    private boolean isDuplicate(TextMessage msg) {
        // Timestamp and state are not compared. The same text resent later by the same sender
        // under the same label is therefore still rejected.
        for (TextMessage entry : messages) {
            if (entry.getEncoding() == msg.getEncoding() && entry.getLabel().trim().equals(msg.getLabel().trim()) &&
                    entry.getSenderInfo().getSenderKey().getValue().equals(msg.getSenderInfo().getSenderKey().getValue()) &&
                    entry.getText().getValue().trim().equals(msg.getText().getValue().trim())) {
                return true;
            }
        }

        return false;
    }

    public boolean clear() {
        // Only the in-memory entries are dropped, and the result is always true. Database rows are
        // not touched.
        synchronized (messages) {
            messages.clear();
            return true;
        }
    }

    // Replaces the stored database copy of the given message record.
    private void sendReadReceipt(RecordFields rec) {
        try {
            // If the application has no database helper, a new one is built. The delete and insert
            // run between open and close, so the record ends up as one row for that parentNumber
            // and name; any failure is silently swallowed.
            MessageDatabase locationDB = LifeRingApplication.getInstance().getMessageDatabase();
            if (locationDB == null) {
                locationDB = new MessageDatabase(LifeRingApplication.getInstance());
            }

            locationDB.open();
            locationDB.deleteMessage(rec.parentNumber, rec.name);
            locationDB.insertMessage(rec);
            locationDB.close();
        } catch (Exception e) {
        }
    }

    /**
     * An idx below the current size removes that entry and returns true. Otherwise an error is
     * logged and the result is false.
     */
    public boolean removeAt(int idx) {
        if (idx < messages.size()) {
            synchronized (messages) {
                messages.remove(idx);
                return true;
            }
        }

        Log.e(logTag, String.format("%s - Error adding drawing segment entry to list - segment was null", className));

        return false;
    }

    /**
     * Marks at most one entry: the first entry not yet in state 'R' whose text equals msg.name and
     * whose sender timestamp equals parentNumber parsed as a long. The database copy is rewritten
     * only after the lock is released and only if such an entry was found. A non-numeric
     * parentNumber throws once parsing is reached; the catch swallows it and leaves everything
     * unchanged.
     */
    public void markRead(RecordFields msg) {
        try {
            boolean found = false;

            synchronized (messages) {
                for (TextMessage entry : messages) {
                    if (entry.getState() != 'R' && entry.getText().getValue().equals(msg.name) &&
                            entry.getSenderInfo().getTimestamp() == Long.parseLong(msg.parentNumber)) {
                        entry.setState('R');
                        found = true;
                        break;
                    }
                }
            }

            if (found) {
                sendReadReceipt(msg);
            }
        } catch (Exception ex) {
            // NADA
        }
    }

    /**
     * addMessage - adds the message unless it is a duplicate or the mail box is full; for real-time
     * messages a notification summarizing the unread messages is posted.
     */

    public boolean addMessage(TextMessage msg, boolean isRealTime) {
        // added records whether the entry was appended. The catch returns it, so an exception
        // while building the notification still reports true for an entry already in the list.
        boolean added = false;
        try {
            if (msg != null) {
                synchronized (messages) {
                    // The capacity check comes before the duplicate check. At 250 entries even a
                    // duplicate shows the full-mailbox notice and returns false.
                    if (messages.size() >= 250) {
                        LifeRingApplication.getInstance().showMessage("Mail Box Full", 1, 'N', "FreeTextMsgList::addFreeTextMessage", true);
                        return false;
                    }

                    // A duplicate is not stored and returns false, so callers that persist on true
                    // do not store it again.
                    if (!isDuplicate(msg)) {
                        messages.add(msg);
                        added = true;

                        // Map and notification work runs only for real-time messages whose sender
                        // key lacks "_". addIncomingMessage resolves such keys to the own track.
                        if (isRealTime && !msg.getSenderInfo().getSenderKey().getValue().contains("_")) {
                            TrackFile trk = LifeRingApplication.getInstance().getSessionManager().findTrack(msg.getLabelKey());

                            // When the sender's track is known, both it and the own track are
                            // added to the map overlay. The second call has its own catch, so a
                            // missing overlay or own track does not stop the notification.
                            if (trk != null) {
                                if (LifeRingApplication.getInstance().getGeoOverlay() != null) {
                                    LifeRingApplication.getInstance().getGeoOverlay().addOverlayItem(trk);
                                }

                                try {
                                    LifeRingApplication.getInstance().getGeoOverlay().addOverlayItem(AppPreferences.getOwnTrack());
                                } catch (Exception ex) {
                                    // NADA
                                }
                            }

                            Notification notification = null;
                            NotificationManager mgr = null;
                            // The counts come from the application's message-sender list through
                            // listEntry and messageAt, not from this list's field. Each listEntry
                            // call re-encodes that entry.
                            FreeTextMessageList msgs = LifeRingApplication.getInstance().getMessageSender();
                            ArrayList<RecordFields> newMessages = new ArrayList<RecordFields>();
                            HashMap<String, String> coordinates = new HashMap<String, String>();
                            String itemNumber = "";
                            int updateCount = 0;
                            int sameUnitCount = 1;

                            // updateCount counts entries whose getDbNumber is not "R". coordinates
                            // keys on their getLatitude values, so its size counts the distinct
                            // values. sameUnitCount drops to 0 once two unread entries carry
                            // different label keys.
                            for (int i = 0; i < msgs.size(); i++) {
                                if (!msgs.listEntry(i).getDbNumber().toUpperCase().trim().equals("R")) { // R=Read
                                    updateCount += 1;
                                    newMessages.add(msgs.listEntry(i));
                                    coordinates.put(msgs.listEntry(i).getLatitude(), "1");

                                    if (itemNumber.equals("")) {
                                        itemNumber = msgs.messageAt(i).getLabelKey().getValue();
                                    } else if (!itemNumber.equals(msgs.messageAt(i).getLabelKey().getValue())) {
                                        sameUnitCount = 0;
                                    }
                                }
                            }

                            // Example: unread entries with label keys A, A, B give updateCount 3
                            // and sameUnitCount 0, so the summary branch runs. Keys A, A give 2
                            // and 1, which picks this branch. With no unread entries sameUnitCount
                            // stays 1, so this branch runs as well.
                            if (updateCount == 1 || sameUnitCount == 1) {
                                Intent activityIntent = new Intent(LifeRingApplication.getInstance(), MailBoxActivity2.class);
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The mailbox activity opens with type 3 and with this message's
                                // label and sender key as extras.
                                activityIntent.putExtra("type", 3);
                                activityIntent.putExtra("name", msg.getLabel());
                                activityIntent.putExtra("fromNumber", msg.getSenderInfo().getSenderKey().getValue());

                                // The request code is the current time cast to int. It usually
                                // differs between calls, so an earlier PendingIntent is not
                                // reused.
                                PendingIntent intent = PendingIntent.getActivity(LifeRingApplication.getInstance(), (int) System.currentTimeMillis(), activityIntent, 0);

                                NotificationCompat.Builder mBuilder =
                                        new NotificationCompat.Builder(LifeRingApplication.getInstance());
                                mBuilder.setSmallIcon(com.lornevex.android.apps.lifering.groupdistress.R.drawable.group_distress_message);
                                mBuilder.setContentTitle(msg.getLabel());
                                mBuilder.setContentIntent(intent);
                                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                                mBuilder.setAutoCancel(true);

                                // Moves events into the expanded layout
                                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                String msgString = "";
                                // With several unread entries, the collapsed text reads like "3
                                // Messages" and the expanded view lists each unread entry's name.
                                // With one, the text is this message's body.
                                if (updateCount > 1) {
                                    inboxStyle.setBigContentTitle(msg.getLabel());
                                    inboxStyle.setSummaryText(String.format(Locale.ENGLISH, "%d Messages", updateCount));
                                    for (int i = 0; i < newMessages.size(); i++) {
                                        inboxStyle.addLine(newMessages.get(i).getName());
                                    }
                                    mBuilder.setStyle(inboxStyle);
                                    msgString = String.format(Locale.ENGLISH, "%d Messages", updateCount);
                                } else {
                                    msgString = msg.getText().getValue();
                                }
                                mBuilder.setContentText(msgString);

                                mgr = (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                                notification = mBuilder.build();
                            } else if (updateCount > 1) {
                                Intent activityIntent = new Intent(LifeRingApplication.getInstance(), MessagesMain.class);
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // This branch opens the messages screen at the inbox index instead
                                // of one conversation. It also carries no label or sender extras.
                                activityIntent.putExtra("type", AppConstants.inboxIndex);
                                PendingIntent intent = PendingIntent.getActivity(LifeRingApplication.getInstance(), (int) System.currentTimeMillis(), activityIntent, 0);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(LifeRingApplication.getInstance());
                                builder.setSmallIcon(com.lornevex.android.apps.lifering.groupdistress.R.drawable.group_distress_message);

                                String title = LifeRingApplication.getInstance().getResources().getString(R.string.app_name);
                                builder.setContentTitle(title);
                                // newMessages.size() equals updateCount. For example, 4 unread
                                // entries over 2 distinct getLatitude values read "4 Messages in 2
                                // Conversations".
                                builder.setContentText(String.format(Locale.ENGLISH, "%d Messages in %d Conversations", newMessages.size(), coordinates.size()));
                                builder.setContentIntent(intent);
                                builder.setAutoCancel(true);

                                // Moves events into the expanded layout
                                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                                inboxStyle.setBigContentTitle(title);
                                inboxStyle.setSummaryText(String.format(Locale.ENGLISH, "%d New Messages in %d Conversations", newMessages.size(), coordinates.size()));

                                for (int i = 0; i < newMessages.size(); i++) {
                                    // Each expanded line is the entry's getLongitude value, a
                                    // colon and its name.
                                    inboxStyle.addLine(newMessages.get(i).getLongitude() + ": " + newMessages.get(i).getName());
                                }

                                builder.setStyle(inboxStyle);
                                builder.setPriority(Notification.PRIORITY_HIGH);

                                mgr = (NotificationManager) LifeRingApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                                notification = builder.build();
                            } else {
                                return true;
                            }

                            // Both branches post with id 0, so each new notification replaces the
                            // previous one posted here. The post happens while the list lock is
                            // still held.
                            mgr.notify(0, notification);
                        }
                    }
                }

                return added;
            }

            // Only a null msg reaches this point, and the method then returns false.
            Log.e(logTag, String.format("%s - Error adding drawing segment entry to list - segment was null", className));
        } catch (Throwable e) {
            Log.e(logTag, String.format("%s - addMessage failed", className), e);
            return added;
        }

        return false;
    }


    /**
     * addIncomingMessage - called as a result of processing a newly received text
     * message.
     */
    public void addIncomingMessage(FileTransferMessage msg, MessageProtocol.MsgType msgType) {
        try {
            if (msg != null) {
                // A new entry is built from the transfer message in a fixed order. The second
                // setMode call overwrites the transfer type with the classification.
                TextMessage txt = new TextMessage();
                txt.setMode(msg.getTransferType());
                txt.setMessageType(msgType);
                txt.setState(' ');
                txt.setMode(msg.getClassification());
                txt.setPositionMode(msg.getPriority());
                txt.setText(msg.getAddress().getShortValue());

                if (!msg.getComment().equals("")) {
                    txt.setExtra(msg.getComment());
                }

                txt.setFlag(msg.getEncryptionLetter());

                // An encryption code of 1 plays the alert before the add. A message later rejected
                // as a duplicate therefore still sounds.
                if (msg.getEncryptionCode() == 1) {
                    LifeRingApplication.getInstance().playSound(AppConstants.AlertType.MESSAGE_RECEIVED, true);
                }

                // The label is set up to three times, and the last applicable one wins. It starts
                // as the sender's short value, then takes the resolved track's route name, then a
                // group-book name when getSizeBytes is positive.
                txt.setLabel(msg.getSender().getShortValue());

                TrackFile trk = null;

                // The sender is copied into the sender info. Keys containing "_", or equal to the
                // own origin, resolve to the own track; "_" keys also suppress the notification in
                // addMessage.
                txt.getSenderInfo().setSenderKey(msg.getSender());
                if (msg.getSender().getValue().contains("_") || msg.getSender().getValue().trim().equals(AppPreferences.getOwnTrack().getOrigin().getValue().trim())) {
                    trk = AppPreferences.getOwnTrack();
                } else {
                    trk = LifeRingApplication.getInstance().getSessionManager().findTrack(msg.getSender());
                }

                if (trk != null && !trk.getRoute().equals("")) {
                    txt.setLabel(trk.getRoute().getShortValue());
                }

                if (msg.getSizeBytes() > 0) {
                    // A positive getSizeBytes becomes the timestamp and, cast to int, the
                    // group-book index. A value of 0 leaves both the timestamp and the label
                    // alone.
                    txt.setTimestamp(msg.getSizeBytes());
                    String groupText = LifeRingApplication.getInstance().getGroupBook().getTextForIndex((int) msg.getSizeBytes());

                    if (groupText != null && groupText.length() > 0) {
                        txt.setLabel(AppConstants.groupPrefix + groupText);
                    }
                }

                // Persisting happens only on a true result, so a duplicate is not stored again.
                if (addMessage(txt, true)) {
                    // The full encoding of the new entry is stored as a RecordFields row. A null
                    // or empty encoding skips the insert.
                    String encodedMessage = encodeFreeTextMessage(txt);

                    if (encodedMessage != null && encodedMessage.length() > 0) {
                        MessageDatabase locationDB = LifeRingApplication.getInstance().getMessageDatabase();
                        if (locationDB == null) {
                            locationDB = new MessageDatabase(LifeRingApplication.getInstance());
                        }

                        locationDB.open();
                        locationDB.insertMessage(new RecordFields(encodedMessage));
                        locationDB.close();
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure only prints a stack trace. Nothing is persisted once an exception
            // occurs.
            ex.printStackTrace();
        }
    }

    /**
     * receiveMessage - called as a result of processing a newly received text
     * message.
     */

    public void receiveMessage(TextMessage msg) {
        try {
            if (msg != null) {
                // A flag value of 1 sounds the received-message alert, before the duplicate check.
                if (msg.getFlagValue() == 1) {
                    LifeRingApplication.getInstance().playSound(AppConstants.AlertType.MESSAGE_RECEIVED, true);
                }

                // Unlike addIncomingMessage, the label and track lookup here use the label key,
                // not the sender key. The label starts as that key's short value.
                msg.setLabel(msg.getLabelKey().getShortValue());

                TrackFile trk;

                if (msg.getLabelKey().getValue().contains("_") ||
                        msg.getLabelKey().getValue().trim().equals(AppPreferences.getOwnTrack().getOrigin().getValue().trim())) {
                    trk = AppPreferences.getOwnTrack();
                } else {
                    trk = LifeRingApplication.getInstance().getSessionManager().findTrack(msg.getLabelKey());
                }

                // A zero group index means the label comes from the track's route name. Any other
                // value is treated as a menu grid index for a group label.
                if (trk != null) {
                    if (msg.getGroupIndex() == 0) {
                        if (!trk.getRoute().equals("")) {
                            msg.setLabel(trk.getRoute().getShortValue());
                        }
                    } else {
                        String groupText = LifeRingApplication.getInstance().getGroupBook().getTextForIndex((int) msg.getGroupIndex());

                        if (groupText != null && groupText.length() > 0) {
                            msg.setLabel(AppConstants.groupPrefix + groupText);
                        }
                    }
                }

                // The received message itself is encoded, since a duplicate is not appended.
                if (addMessage(msg, true)) {
                    // size is read without the lock, and an empty list skips persisting.
                    int size = messages.size();
                    if (size > 0) {
                        String encodedMessage = encodeFreeTextMessage(msg);

                        if (encodedMessage != null && encodedMessage.length() > 0) {
                            MessageDatabase locationDB = LifeRingApplication.getInstance().getMessageDatabase();
                            if (locationDB == null) {
                                locationDB = new MessageDatabase(LifeRingApplication.getInstance());
                            }

                            locationDB.open();
                            locationDB.insertMessage(new RecordFields(encodedMessage));
                            locationDB.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // NADA
        }
    }

    /**
     * handleJoinRequest - stores a group join request and broadcasts it when it was added.
     */

    public void handleJoinRequest(GroupAdminMessage msg) {
        try {
            if (msg != null) {
                TextMessage txt = new TextMessage();
                // A join request carries no classification: it is stored unclassified.
                txt.setMode(0);
                // The group info text becomes both the text and the starting label. The admin info
                // text becomes the sending unit's key.
                String textString = msg.getGroupInfo().getText();
                txt.setText(textString);
                txt.setLabel(msg.getGroupInfo().getText());
                String numberString = msg.getAdminInfoText();
                UpperKey sendingUnit = new UpperKey(numberString);
                TrackFile trk = LifeRingApplication.getInstance().getSessionManager().findTrack(sendingUnit);

                txt.getSenderInfo().setSenderKey(sendingUnit);

                if (trk != null && !trk.getRoute().equals("")) {
                    txt.setLabel(trk.getRoute().getShortValue());
                }

                // The entry goes to the application's data-store list with real-time true, so that
                // list's notification logic runs too. The join-request broadcast carries the group
                // text and admin number and is sent only when that add succeeds and both strings
                // are non-null.
                if (LifeRingApplication.getInstance().getDataStore().addMessage(txt, true)) {
                    if (textString != null && numberString != null) {
                        LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_JOIN_REQUEST_RECEIVED")
                                .putExtra("group", textString).putExtra("owner", numberString));
                    }
                }
            }
        } catch (Exception ex) {
            // NADA
        }
    }

    /**
     * Reads the data-store list's entry at idx in the shorter group-text form. An out-of-range idx
     * shows the no-messages notice and returns an empty RecordFields.
     */
    public RecordFields inboxEntry(int idx) {
        String msg = encodedInboxMessage(idx);

        if (msg != null && msg.length() > 0) {
            return new RecordFields(msg);
        }

        return new RecordFields(); // if we couldn't construct a valid message, return an empty one
    }

    /**
     * Reads the message-sender list's entry at idx in the full encoding. The empty RecordFields
     * fallback applies as in inboxEntry.
     */
    public RecordFields listEntry(int idx) {
        String msg = encodedListMessage(idx);

        if (msg != null && msg.length() > 0) {
            return new RecordFields(msg);
        }

        return new RecordFields(); // if we couldn't construct a valid message, return an empty one
    }

    public String encodedListMessage(int idx) {
        FreeTextMessageList msgs = LifeRingApplication.getInstance().getMessageSender();

        if (msgs != null && msgs.size() > idx) {
            TextMessage msg = msgs.messageAt(idx);
            return encodeFreeTextMessage(msg);
        }

        LifeRingApplication.getInstance().showMessage("No Messages to display", 1, 'N', "FreeTextMsgList::encodeFreeTextMessage", true);
        return null;
    }

    public String encodedInboxMessage(int idx) {
        // The application's data-store list is read, not this instance's field.
        FreeTextMessageList msgs = LifeRingApplication.getInstance().getDataStore();

        if (msgs != null && msgs.size() > idx) {
            TextMessage msg = msgs.messageAt(idx);
            return encodeGroupText(msg);
        }

        LifeRingApplication.getInstance().showMessage("No Messages to display", 1, 'N', "FreeTextMsgList::encodeFreeTextMessage", true);
        return null;
    }

    /**
     * A negative or too-large idx returns null rather than throwing.
     */
    public TextMessage messageAt(int idx) {
        synchronized (messages) {
            if (idx >= 0 && idx < messages.size() && !messages.isEmpty()) {
                return messages.get(idx);
            }

            return null;
        }
    }

    /**
     * Removes every matching entry, read or not, whereas markRead stops at the first unread match.
     * iter.remove keeps the traversal valid. A non-numeric parentNumber ends the scan at the first
     * text match through the swallowed exception.
     */
    public void removeMessage(RecordFields rec) {
        try {
            synchronized (messages) {
                Iterator<TextMessage> iter = messages.iterator();

                while (iter.hasNext()) {
                    TextMessage nextMsg = iter.next();

                    if (nextMsg.getText().getValue().equals(rec.name) &&
                            nextMsg.getSenderInfo().getTimestamp() == Long.parseLong(rec.parentNumber)) {
                        iter.remove();
                    }
                }
            }
        } catch (Exception ex) {
            // NADA
        }
    }

    /**
     * encodeGroupText - encodes sender, label, timestamp and text as "!@~"-separated fields;
     * the label is replaced by the route name of the sender's track when known.
     */

    public String encodeGroupText(TextMessage msg) {
        // Example: sender key S, label Bob, timestamp 42 and text hi encode as
        // "S!@~Bob!@~42!@~hi". A null msg or any exception gives null.
        try {
            Log.d(logTag, String.format("%s - encodeFreeGroupTextMessage - at start - is msg null? [%b]", className, (msg == null)));
            if (msg == null) {
                return null;
            }

            StringBuffer txt = new StringBuffer();
            txt.append(msg.getSenderInfo().getSenderKey().getValue() + "!@~");

            // The label is trimmed. A blank label falls back to the label key's short value, and a
            // known route name overrides either.
            String labelString = msg.getLabel().trim();
            if (labelString.length() == 0) {
                labelString = msg.getLabelKey().getShortValue();
            }

            TrackFile trk = LifeRingApplication.getInstance().getSessionManager().findTrack(msg.getLabelKey());

            if (trk != null && !trk.getRoute().equals("")) {
                labelString = trk.getRoute().getShortValue();
            }

            txt.append(labelString + "!@~");
            txt.append(msg.getSenderInfo().getTimestamp() + "!@~");
            txt.append(msg.getText().getValue());

            return txt.toString();

        } catch (Exception ex) {
            // NADA
        }

        return null;
    }

    /**
     * Fields are written in this order: state, type letter, mode, position mode, sender key,
     * label, timestamp, text, and, for photo or general messages, a non-empty extra. Example:
     * state R, a text-type message, mode U, position N, sender S, label L, timestamp 42 and text
     * hi give "R!@~T!@~U!@~N!@~S!@~L!@~42!@~hi". A null msg or any exception gives null.
     */
    public String encodeFreeTextMessage(TextMessage msg) {
        try {
            Log.d(logTag, String.format("%s - encodeFreeTextMessage - at start - is msg null? [%b]", className, (msg == null)));

            if (msg == null) {
                return null;
            }

            Log.d(logTag, String.format("%s - encodeFreeTextMessage - sendingUnit [%s] - classification [%c] - priority [%c] - time [%d] - msgbody [%s] ",
                    className, msg.getSenderInfo().getSenderKey().getValue(), msg.getMode(), msg.getPositionMode(), msg.getSenderInfo().getTimestamp(), msg.getText().getValue()));

            StringBuffer txt = new StringBuffer();
            txt.append(msg.getState() + "!@~");

            MessageProtocol.MsgType msgType = msg.getCode();

            // The type letters are P for photo, A for audio, V for video and G for general. T is
            // written for any other non-null type. A null type writes no type field at all, so
            // every later field sits one position earlier.
            String directionIndicator = "T!@~";

            if (msgType != null && msgType == MessageProtocol.MsgType.MSG_PHOTO_MESSAGE) {
                directionIndicator = "P!@~";
                txt.append(directionIndicator);
            } else if (msgType != null && msgType == MessageProtocol.MsgType.MSG_AUDIO_MESSAGE) {
                directionIndicator = "A!@~";
                txt.append(directionIndicator);
            } else if (msgType != null && msgType == MessageProtocol.MsgType.MSG_VIDEO_MESSAGE) {
                directionIndicator = "V!@~";
                txt.append(directionIndicator);
            } else if (msgType != null && msgType == MessageProtocol.MsgType.MSG_GENERAL_MESSAGE) {
                directionIndicator = "G!@~";
                txt.append(directionIndicator);
            } else if (msgType != null) {
                txt.append(directionIndicator);
            }

            txt.append(msg.getMode() + "!@~");
            txt.append(msg.getPositionMode() + "!@~");
            txt.append(msg.getSenderInfo().getSenderKey().getValue() + "!@~");
            String labelString = msg.getLabel();
            // Unlike encodeGroupText, the label is not trimmed, so a whitespace-only label is kept
            // as is.
            if (labelString.length() == 0) {
                labelString = msg.getLabelKey().getShortValue();
            }
            txt.append(labelString + "!@~");
            txt.append(msg.getSenderInfo().getTimestamp() + "!@~");

            String textString = null;
            // Text starting with "agis:" in any letter case is replaced by the application's
            // description of that link.
            if (msg.getText().getValue() != null && msg.getText().getValue().toLowerCase().startsWith("agis:")) {
                textString = LifeRingApplication.getInstance().describeAgisLink(msg.getText().getValue());
            } else {
                textString = msg.getText().getValue();
            }
            txt.append(textString);

            // The extra becomes a trailing field only for photo and general messages and only when
            // it is not empty. Other types never carry it.
            if (msgType != null && (msgType == MessageProtocol.MsgType.MSG_PHOTO_MESSAGE || msgType == MessageProtocol.MsgType.MSG_GENERAL_MESSAGE)
                    && !msg.getExtra().equals("")) {
                txt.append("!@~" + msg.getExtra());
            }

            return txt.toString();

        } catch (Exception ex) {
            // NADA
        }

        return null;
    }

    // ---- the screens reach the sender and the settings file through the mailbox ----

    public void sendAlert(String remoteFingerprint, int alertCode, String postedBy) {
        // Forwards the arguments unchanged to the application's message processor. This list's
        // entries are not touched.
        LifeRingApplication.getInstance().getMessageProcessor().sendAlertCode(remoteFingerprint, alertCode, postedBy);
    }

    public void sendAlert(String targetId, AlertEntry alertEntry) {
        LifeRingApplication.getInstance().getMessageProcessor().sendAlert(targetId, alertEntry);
    }

    /** Sends typed chat text; the line joins the chat list. */
    public void sendTo(String chatText) {
        LifeRingApplication.getInstance().getMessageProcessor().sendTo(chatText);
    }

    /** Writes the user loc-init file, which holds the groups and settings. */
    public void save() {
        // Delegates to the application configuration and involves none of this list's state.
        LifeRingApplication.getInstance().getConfig().saveLocInit();
    }
}
