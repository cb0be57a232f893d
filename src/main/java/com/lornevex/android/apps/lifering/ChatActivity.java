/*
 * Shows the chat log in a list and lets the user compose and send a text message, typed or
 * dictated, or send a fixed alert. onCreate binds the views, restores the pinch-zoom text size
 * from shared preferences, applies theme colors and fills the list. When voice is enabled, it also
 * finds a bindable recognition service and starts listening, and the recognizer callbacks append
 * recognized text to the input field. onResume registers a broadcast receiver whose actions reload
 * the list, start listening, send, clear the input or close the screen, and onPause unregisters
 * it. Sending trims the input, records a ChatItem locally, hands the text to the message sender or
 * the periodic queue, and rebuilds the list from the chat manager.
 */
package com.lornevex.android.apps.lifering;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CircleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.messages.ChatItem;
import app.messages.ChatManager;
import app.messages.LimitedText;

//////////////////////////////////////////////////////////////////////////////
//
// File:	ChatActivity.java
//
// Description:
//
//	Activity that handles received chat messages.
//
//////////////////////////////////////////////////////////////////////////////
public class ChatActivity extends BaseActivity
        implements RecognitionListener, AdapterView.OnItemClickListener {

    private final static String LOG_TAG = AppConstants.appTag;
    /**
     * Prefix used in every debug line this class logs, so its entries can be told apart under the
     * shared application tag.
     */
    private final static String simpleClassName = ChatActivity.class
            .getSimpleName();

    // Global value
    private LifeRingApplication app = LifeRingApplication.getInstance();

    // Storage
    private ArrayList<String> chatLines = new ArrayList<String>();
    /**
     * Local copy of the chat manager's items, refilled by reloadMessages and appended to by
     * sendMessage; hasMessages reads it, but populateList builds the adapter from the chat manager
     * instead, not from this list.
     */
    ArrayList<ChatItem> messages = new ArrayList<ChatItem>();

    /**
     * Refreshed from the application's chat manager in onResume and in reloadMessages, so it
     * always points at the current store rather than one captured at construction.
     */
    ChatManager messageStore; // log of all the messages sent and received

    /**
     * View references are assigned in onCreate after setContentView; applyTheme checks each for
     * null so it can run even if a layout lacks one of them.
     */
    private ListView chatList;
    private EditText chatInput;
    private CircleButton sendButton;
    private ImageButton alertButton;
    private View chatContainer;
    private LinearLayout footerLayout;
    private LinearLayout composerLayout;
    /**
     * Read once when the activity object is constructed, so a profile name change made while this
     * screen is open is not picked up until the next instance.
     */
    private String senderName = LifeRingApplication.getInstance()
            .getConfig().getUserProfile().getName();
    /**
     * Appended to senderName to form the id of each locally created ChatItem, e.g. "name0",
     * "name1"; it restarts at 0 with each new activity instance.
     */
    int messageCounter = 0;

    // Members for speech recognition
    private SpeechRecognizer speechRecognizer = null;

    // Members for text scaling
    ScaleGestureDetector scaleDetector;
    /**
     * Built at construction from the application context; onScale rebuilds it if it is somehow
     * null before writing the text scale.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Live pinch-zoom size, updated on every scale event and clamped to 15..55; it starts at 25
     * unless preferences hold a "TextScale" value.
     */
    float textScale = 25;
    /**
     * Last text size actually applied and stored; the list, the adapter and the input field all
     * use this value, and onScale only replaces it when textScale drifts more than 5 away.
     */
    float savedTextScale = 0;

    // Heap Size View and Display Handler and Runnable for displaying it
    TextView heapSizeView;
    /**
     * Created only when the debug log level is on, so onDestroy checks it for null before removing
     * the repeating heap update.
     */
    Handler heapHandler;
    Runnable heapRunnable;

    //////////////////////////////////////////////////////////////////////////////
    //
    // Listener for the send, cancel and alert buttons
    //
    //////////////////////////////////////////////////////////////////////////////
    final
    View.OnClickListener clickListener = new View.OnClickListener() {

        // Dispatches on the view id, so the one listener can serve both the send button and the
        // alert button that onCreate registers it on.
        public void onClick(View v) {

            // Send a message, if user wants to
            if (v.getId() == R.id.ok) {
                // sendMessage reads the input text itself and ignores blank input, so this call
                // needs no check of its own.
                sendMessage();

                // Also send to GoTenna
                if (app.getConfig().isGotennaEnabled()) {
                    // The broadcast must be built before the input is cleared below, because it
                    // reads the same chatInput text that sendMessage just sent.
                    Intent intent = new Intent(
                            "com.lornevex.android.gotenna.GT_CHAT");
                    intent.putExtra("chat", chatInput.getText().toString());
                    app.sendBroadcast(intent);
                }
                // Clear the text
                chatInput.setText("");
                // Clearing the text already fires the TextWatcher, so this call keeps the button
                // state explicit even if that watcher is absent.
                updateSendButton();

            } else if (v.getId() == R.id.cancel) {

                // Just exit
                finish();

            } else if (v.getId() == R.id.alert) {

                // Send an Alert message if user wants to.
                LifeRingApplication.getInstance().getMessageSender()
                        .sendAlert("CHALERT", -1, "*.*.*.*");
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast receiver that monitors chat updates and voice commands.
    //////////////////////////////////////////////////////////////////////////////
    final
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        // Registered in onResume and unregistered in onPause, so these actions are only handled
        // while the screen is in the foreground.
        @Override
        public void onReceive(final Context context, Intent intent) {

            final String action = intent.getAction();

            // A chat update reloads the list, cancels the notification with id 1 and clears the
            // main screen's pending-chat mark, since the new messages are now on screen.
            if ("com.lornevex.android.private.ACTION_CHAT_UPDATED".equals(action)) {
                reloadMessages();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                LifeRingMain.setChatPending(false);
                // Update the transferQueue to make sure next status broadcast includes the latest max index data
                try {

                    // Any exception from the transfer queue is swallowed so that a failed notify
                    // cannot stop the receiver after the list was already refreshed.
                    LifeRingApplication.getInstance().getTransferQueue()
                            .notifyChanged('m');
                } catch (Exception e) {
                }
            } else if ("start text".equals(action)) {
                // The user wants to start speaking, so start voice capture. This does nothing
                // when no recognizer was created.
                startListening(new Intent("android.speech.action.RECOGNIZE_SPEECH"));
            } else if ("cancel".equals(action)) {
                // The user wants to cancel the pending text message
                finish();
            } else if ("okay".equals(action)) {
                // The user wants to send the pending text message
                sendMessage();
            } else if ("delete text".equals(action)) {
                // Clearing the text fires the TextWatcher, which disables the send button again.
                chatInput.setText("");
            }
        }
    };

    // Listening state members for speech recognition
    protected long lastListenStart = 0;

    /**
     * Holds the connection that findSpeechService bound successfully; onDestroy unbinds it inside
     * a try block so any failure there is only logged.
     */
    ServiceConnection speechServiceConnection = null;

    //////////////////////////////////////////////////////////////////////////////
    //
    // private utility method to convert density pixels to actual pixels
    //
    //////////////////////////////////////////////////////////////////////////////
    private float dpToPx(final float value) {
        // Converts density-independent units to pixels with the screen density; for example 19 dp
        // at density 2.0 gives 38 px.
        return value
                * getResources().getDisplayMetrics().density;
    }

    /**
     * Builds the composer background: with uppercaseTitles it uses 7 dp corners and a 1 dp stroke,
     * otherwise 19 dp corners and a 0.75 dp stroke.
     */
    private GradientDrawable bubbleBackground(final ThemeSettings theme) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.surfaceColor);
        drawable.setCornerRadius(dpToPx(theme.uppercaseTitles ? 7f : 19f));
        // The stroke width is rounded to whole pixels and never drops below 1; at density 0.5 a
        // 0.75 dp stroke rounds to 0 and is raised to 1.
        drawable.setStroke(Math.max(1, Math.round(dpToPx(theme.uppercaseTitles ? 1f : 0.75f))), theme.strokeColor);
        return drawable;
    }

    /**
     * Colors the whole string with the theme accent; the span covers index 0 to the length, and
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps it from growing over text inserted at either end.
     */
    private SpannableString styledText(final ThemeSettings theme, final String text) {
        SpannableString string = new SpannableString(text);
        string.setSpan(new ForegroundColorSpan(theme.accentColor), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // private helper method to create a message to display
    // from the name, timestamp, and text field
    //////////////////////////////////////////////////////////////////////////////
    private String createChatDisplay(final String fn,
                                     final long receivedTime, final String text) {
        // Returns an empty string when the name or text is null or empty, or when the time is not
        // positive; sendMessage treats that empty result as "do not send".
        final StringBuffer sb = new StringBuffer();

        Log.d(LOG_TAG, String.format(
                "%s - createChatDisplay - name [%s] - message [%s] - time [%d]",
                simpleClassName, fn, text, receivedTime));

        // A time of 0 or less is rejected, so a clock that has not been set yet produces no chat
        // line.
        if (fn == null || fn.length() <= 0 || text == null || text.length() <= 0 || receivedTime <= 0) {
            Log.d(LOG_TAG, String.format("%s - createChatDisplay - display message - none created", simpleClassName));
            return "";
        }

        // The line takes the form name, a dot, the formatted time, "> " and the text; for a sender
        // "name" and text "hi" it gives "name.<time>> hi".
        sb.append(fn);
        sb.append(".");
        sb.append(LifeRingApplication.getInstance().formatTime(
                receivedTime));
        sb.append("> ");
        sb.append(text);

        Log.d(LOG_TAG, String.format(
                "%s - createChatDisplay - display message [%s]", simpleClassName,
                sb.toString()));

        return sb.toString();
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Prevent user from entering a new line
    //////////////////////////////////////////////////////////////////////////////
    private void blockEnterKey(final EditText editText) {
        // Replaces any earlier key listener on the field; the length filter set in onCreate is
        // separate and is not affected.
        editText.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean result = false;

                // Returning true consumes the event for both key down and key up, so the field
                // never receives this key; every other key returns false and is handled normally.
                if (keyCode == 66) {
                    // Block the key.
                    result = true;
                }

                return result;
            }
        });
    }

    /**
     * Replaces every existing input filter with a single LengthFilter, so typed or pasted text is
     * cut off at maxLength characters.
     */
    private void setMaxLength(final EditText editText, final int maxLength) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filters);
    }

    /**
     * Reads the current theme and recolors every view it has found; onCreate calls it after all
     * findViewById calls, because views still null at that point are skipped.
     */
    private void applyTheme() {
        final ThemeSettings theme = ThemeSettings.forContext(this);

        if (chatContainer != null) {
            chatContainer.setBackgroundColor(theme.pageBackground);
        }
        if (chatList != null) {
            chatList.setBackgroundColor(theme.listBackground);
            chatList.setCacheColorHint(theme.listBackground);
        }
        if (footerLayout != null) {
            footerLayout.setBackgroundColor(theme.surfaceColor);
        }
        if (composerLayout != null) {
            // Each call makes a new drawable, so a theme change never alters a shared background.
            composerLayout.setBackgroundDrawable(bubbleBackground(theme));
        }
        if (chatInput != null) {
            chatInput.setTextColor(theme.inputTextColor);
            chatInput.setHintTextColor(theme.hintColor);
            // Input text is three quarters of the pinch scale but never below the theme minimum;
            // scale 25 gives 18.75, and with a minimum of 20 the field uses 20.
            chatInput.setTextSize(Math.max(theme.minTextSize, savedTextScale * 0.75f));
        }
        if (sendButton != null) {
            sendButton.setColor(theme.primaryColor);
            // SRC_IN keeps the icon's shape and replaces its color, so the arrow shows in
            // buttonIconColor on the primary-colored circle.
            sendButton.setColorFilter(theme.buttonIconColor, PorterDuff.Mode.SRC_IN);
            // Without uppercaseTitles the stroke color and width are both 0, so the button keeps
            // no border.
            sendButton.setStroke(theme.uppercaseTitles ? theme.primaryColor : 0,
                    dpToPx(theme.uppercaseTitles ? 1f : 0f));
            if (theme.uppercaseTitles) {
                sendButton.setRoundedRectBackground(dpToPx(6f));
            } else {
                sendButton.clearRoundedRectBackground();
            }
        }
        if (alertButton != null) {
            // Replaces the SRC_ATOP filter that onCreate set just before, because one view holds
            // only one color filter.
            alertButton.setColorFilter(theme.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if (heapSizeView != null) {
            heapSizeView.setTextColor(theme.titleTextColor);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(theme.surfaceColor));
            getSupportActionBar().setTitle(styledText(theme,
                    theme.uppercaseTitles ? getString(R.string.chat_title).toUpperCase() : getString(R.string.chat_title)));
            // mutate gives this icon its own state, so the tint below does not change other users
            // of the same drawable resource.
            Drawable backIcon = getResources().getDrawable(R.drawable.lr_lucide_chevron_left).mutate();
            // setTint exists from Lollipop on; older releases reach the same color through a
            // SRC_IN color filter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                backIcon.setTint(theme.uppercaseTitles ? theme.primaryColor : theme.iconColor);
            } else {
                backIcon.setColorFilter(theme.uppercaseTitles ? theme.primaryColor : theme.iconColor, PorterDuff.Mode.SRC_IN);
            }
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
        }
        // Status and navigation bar colors can only be set from Lollipop on, so older releases
        // keep the system default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(theme.surfaceColor);
            getWindow().setNavigationBarColor(theme.surfaceColor);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // private helper method to show the chat messages
    //////////////////////////////////////////////////////////////////////////////
    private void populateList() {
        // Rebuilds the adapter from the application's chat manager each time, so whatever the
        // store holds is what is shown.
        Log.d(LOG_TAG, String.format(
                "%s - ChatActivity - at start", simpleClassName));

        // chatLines is emptied on each rebuild, so it only holds lines that sendMessage added
        // since the last refresh.
        chatLines.clear();
        try {
            // Sleeps the calling thread, here the UI thread, for 10 ms before reading the store;
            // an interruption is only printed and the rebuild goes on.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // capture the current log as an array
        ArrayList<Object> chats = new ArrayList<Object>();
        ChatManager cList = LifeRingApplication.getInstance()
                .getChatManager();
        final int numItems = cList.size();
        for (int i = 0; i < numItems; i++) {
            ChatItem ci = cList.getChatItem(i);
            // The prefix test ignores case, so "AGIS:" and "agis:" both match; the item's message
            // is replaced through setMessage on the item returned by the chat manager.
            if (ci.getMessage() != null && ci.getMessage().toLowerCase().startsWith("agis:")) {
                ci.setMessage(app.describeAgisLink(ci.getMessage()));
            }
            chats.add(ci);
        }

        // The adapter gets the current savedTextScale, so a pinch change only reaches the rows
        // when this method runs again.
        MessageListAdapter chatAdapter = new MessageListAdapter(this, 0, this, chats,
                AppConstants.maxIndex, savedTextScale);
        chatList.setAdapter(chatAdapter);
        final int arrayListLength = chatAdapter.getCount();
        if (arrayListLength > 0) {


            // Places the last row at the top edge, so after each rebuild the list shows its newest
            // end.
            chatList.setSelectionFromTop(arrayListLength - 1, 0);

        }

    }

    /**
     * Copies the store into messages and only rebuilds the list when at least one item was copied;
     * with an empty or null store the rows already on screen stay as they were.
     */
    private void reloadMessages() {
        messageStore = LifeRingApplication.getInstance().getChatManager();
        messages.clear();

        if (messageStore != null) {
            final int numItems = messageStore.size();
            if (numItems > 0) {
                // If reading an item throws, the loop stops and the items copied so far are kept.
                try {
                    for (int i = 0; i < numItems; i++) {
                        messages.add(messageStore.getChatItem(i));
                    }
                } catch (Exception e) {
                }
            }
        }

        // refresh the list if there are any messages
        if (hasMessages()) {

            populateList();
        }
    }

    private boolean hasMessages() {
        boolean result = false;

        if (messages != null && messages.size() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Enables sending only when the trimmed text is not empty, so a field holding just spaces
     * leaves the button disabled and dimmed to 0.42 alpha.
     */
    private void updateSendButton() {
        if (sendButton != null && chatInput != null) {
            boolean enabled = chatInput.getText() != null && chatInput.getText().toString().trim().length() > 0;
            sendButton.setEnabled(enabled);
            sendButton.setAlpha(enabled ? 1.0f : 0.42f);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Find the package name and class name of the speech recognition service.
    // Returns null if no speech recognition service is installed
    //////////////////////////////////////////////////////////////////////////////
    public String findSpeechService(Activity context) {
        // A fresh no-op connection is built for each candidate, so the one kept in
        // speechServiceConnection belongs to the service that bound.
        ServiceConnection conn;
        String serviceName = null;

        // Asks the package manager for every service that handles the recognition action; with
        // none installed the loop is skipped and null is returned.
        final List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(
                        new Intent("android.speech.RecognitionService"), 0);

        // Walks the services in order and stops at the first that binds; each failed candidate
        // resets serviceName to null, so the result is either the working service or null.
        for (ResolveInfo info : services) {
            conn = new ServiceConnection() {
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // Got it - info.serviceInfo.name/info.serviceInfo.packageName
            serviceName = info.serviceInfo.packageName + "/"
                    + info.serviceInfo.name;

            // see if it is bindable
            final Intent ri = new Intent("android.speech.RecognitionService");
            // Rebuilds the component from the "package/class" string; a string that does not parse
            // is skipped like a failed bind.
            final ComponentName component = ComponentName.unflattenFromString(serviceName);
            if (component == null) {
                serviceName = null;
                continue;
            }
            ri.setComponent(component);

            // Make sure that it can start
            try {
                // The bind only tests that the service can be started: on success the connection
                // is kept, unbound at once, and the loop ends with serviceName still set.
                boolean result = context
                        .bindService(ri, conn, Context.BIND_AUTO_CREATE);
                if (result) {
                    // Got it. This is a working service.
                    speechServiceConnection = conn;
                    context.unbindService(conn);

                    break;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            serviceName = null;
        }

        return serviceName;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Internal start listening method which records when listening started
    //////////////////////////////////////////////////////////////////////////////
    protected synchronized void startListening(Intent recognizerIntent) {
        // Does nothing when no recognizer was created; otherwise it clears resultReceived and
        // records the start time, which onError uses to ignore errors that arrive too quickly.
        if (speechRecognizer != null) {
            resultReceived = false;
            lastListenStart = System.currentTimeMillis();
            speechRecognizer.startListening(recognizerIntent);
        }
    }

    /**
     * Returns the live messages list itself, so a caller sees later reloads and sends.
     */
    public Object getMessages() {
        return messages;
    }

    protected void sendMessage() {
        // Trimmed text is what gets sent and shown, so "  hi  " goes out as "hi"; blank input
        // stops here without any effect.
        String message = chatInput.getText().toString().trim();
        if (message != null && message.length() > 0) {
            long receivedTime = LifeRingApplication.getInstance()
                    .getCurrentTime();
            final String newLine = createChatDisplay(senderName, receivedTime,
                    message);
            // An empty display line means createChatDisplay rejected the name, text or time, and
            // then nothing is recorded or sent.
            if (newLine != null && newLine.length() > 0) {
                chatLines.add(newLine);
                // The new item is marked with true and the send time; the counter after the name
                // gives each local item a distinct id within this activity.
                messages.add(new ChatItem(senderName + messageCounter++, senderName, message, true, receivedTime));
                // When the report mode is PERIODIC the text is queued on the periodic sender;
                // otherwise it is sent at once. In both cases, text matching a linkByText key
                // is swapped for that key's value.
                if (!app.getConfig().getReportMode().equalsIgnoreCase("PERIODIC"))
                    app.getMessageSender().sendTo(app.linkByText.containsKey(message) ? app.linkByText.get(message) : message);
                else
                    LifeRingApplication.getInstance().getPreferences().sendChat(app.linkByText.containsKey(message) ? app.linkByText.get(message) : message);
                // Rebuilds the list from the chat manager rather than from messages, so the rows
                // shown are whatever the store now holds.
                populateList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The fade animation must be set after finish so that it applies to this screen closing.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void onBeginningOfSpeech() {
        resultReceived = false;
    }

    public void onBufferReceived(byte[] buffer) {
        if (buffer != null) {
            try {
                String voiceData = new String(buffer);
            } catch (Exception e) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Event for activity startup
    //
    //////////////////////////////////////////////////////////////////////////////
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The fade pair set here applies to this screen opening; onBackPressed and the Up button
        // use the same pair when it closes.
        super.onCreate(savedInstanceState);

        // animate fade in
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.chat);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing translucent status and asking the window to draw the bar backgrounds is
            // needed for the bar colors set in applyTheme to show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Restores the pinch size saved by onScale; 25 is used when nothing was stored yet, and
        // savedTextScale starts equal to it.
        textScale = prefs.getFloat("TextScale", textScale);
        savedTextScale = textScale;

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        chatContainer = findViewById(R.id.chat_container);
        footerLayout = (LinearLayout) findViewById(R.id.conversation_message_footer);
        composerLayout = (LinearLayout) findViewById(R.id.chat_composer);

        // Wire up chat text list
        chatList = (ListView) findViewById(R.id.chatlist);
        // Each touch first goes to the scale detector and then to the list's own handler;
        // returning true marks it consumed, so scrolling and pinching both work from one listener.
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                chatList.onTouchEvent(event);
                return true;
            }
        });
        chatList.setOnItemClickListener(this);

        // Wire up chat message input field
        chatInput = (EditText) findViewById(R.id.chatText);
        // Sets the starting input size to three quarters of the restored scale, e.g. 25 gives
        // 18.75; applyTheme may raise it to the theme minimum.
        chatInput.setTextSize(savedTextScale * 0.75f);
        if (chatInput != null) {
            blockEnterKey(chatInput); // don't allow enter key
            setMaxLength(chatInput, LimitedText.maxLength()); // limit length of text message
            // The button state is updated on every text change, so typing, clearing and dictated
            // text all enable or disable sending.
            chatInput.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateSendButton();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Wire up send button
        sendButton = (CircleButton) findViewById(R.id.ok);
        alertButton = (ImageButton) findViewById(R.id.alert);
        sendButton.setImageResource(R.drawable.lr_lucide_arrow_up);

        sendButton.setOnClickListener(clickListener);
        alertButton.setOnClickListener(clickListener);

        // Masking with 0x00FFFFFF drops the alpha byte, and parsing "#RRGGBB" yields a fully
        // opaque color; for example 0x80123456 becomes "#123456" and then 0xFF123456.
        final int colorValue = (0x00FFFFFF & getResources().getColor(
                R.color.primaryColor));
        final String colorHex = String.format("#%06X", colorValue);
        final int buttonColor = Color.parseColor(colorHex);

        // paint the alert button with the primary color
        alertButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Runs after all views are found so the theme reaches them, and it replaces the alert
        // button filter set just above.
        applyTheme();
        // Sets the initial state from the input, which is still empty here, so the button starts
        // disabled; a shared message set below re-enables it through the TextWatcher.
        updateSendButton();

        // if restricted logins are set up, hide the alert button.
        if (LifeRingApplication.getInstance().getMapSettings().isRestricted()) {
            if (alertButton != null) {
                // Hiding with GONE also removes the button's space from the layout, so the
                // composer takes the width.
                alertButton.setVisibility(View.GONE);
            }
        }

        // If debug view is enabled, set up heap memory view
        if (LifeRingApplication.getInstance().getConfig()
                .isAtLeast(AppConstants.LogLevel2.DEBUG)) {
            // The heap display is only found and shown at debug log level; otherwise heapHandler
            // stays null and nothing repeats.
            heapSizeView = (TextView) findViewById(R.id.chat_heapsize);
            heapSizeView.setVisibility(View.VISIBLE);

            heapHandler = new Handler();

            heapRunnable = new Runnable() {
                // Native heap bytes divided by 1048576 gives megabytes; 5242880 bytes shows as
                // 5.00.
                Double heapMb = Debug.getNativeHeapAllocatedSize() / 1048576.0;
                final DecimalFormat doubleFormat = new DecimalFormat();
                String heapSize = "";

                @Override
                public void run() {
                    heapMb = Debug.getNativeHeapAllocatedSize() / 1048576.0;
                    doubleFormat.setMaximumFractionDigits(2);
                    doubleFormat.setMinimumFractionDigits(2);
                    // The maximum heap uses integer division by 1048576L, so it always shows whole
                    // megabytes with ".00" added by the format.
                    heapSize = "Heap Allocated: " + doubleFormat.format(heapMb) + "MB\nMaximum Heap: " + doubleFormat.format(Runtime.getRuntime().maxMemory() / 1048576L) + "MB";
                    heapSizeView.setText(heapSize);
                    System.gc();
                    System.gc();
                    // Posts itself again every 100 ms for as long as the activity lives; onDestroy
                    // removes the pending post to stop the loop.
                    heapHandler.postDelayed(heapRunnable, 100);
                }
            };

            // The first run happens at once on the UI thread, and every later run goes through the
            // handler.
            heapRunnable.run();
        }

        // show any existing messages
        populateList();

        // A "shareMessage" extra pre-fills the input after passing through describeAgisLink, so a
        // shared link can be sent as a chat.
        final Bundle data = getIntent().getExtras();
        if (data != null) {
            try {
                String msg = data.getString("shareMessage");
                if (msg != null && msg.length() > 0) {
                    chatInput.setText(app.describeAgisLink(msg));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Identify the speech recognition service, if any
        if (app.isVoiceEnabled()) {
            // A recognizer is only created when a bindable service was found and the platform
            // reports recognition as available; otherwise speechRecognizer stays null and every
            // startListening call does nothing.
            final String serviceName = findSpeechService(this);
            if (serviceName != null
                    && SpeechRecognizer.isRecognitionAvailable(this)) {
                // Create recognizer using the specific service
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(
                        this, ComponentName.unflattenFromString(serviceName));
                // This activity receives all recognition callbacks, and onResults appends the best
                // match to the input.
                speechRecognizer.setRecognitionListener(this);

                // start up recognizer
                final Intent recognizeSpeechIntent = new Intent(
                        "android.speech.action.RECOGNIZE_SPEECH");
                recognizeSpeechIntent.putExtra("android.speech.extra.LANGUAGE","en");
                recognizeSpeechIntent.putExtra("calling_package", this.getPackageName());
                recognizeSpeechIntent.putExtra("android.speech.extra.LANGUAGE_MODEL",
                        "free_form");

                recognizeSpeechIntent.putExtra("calling_package", this.getPackageName());
                // Calls the recognizer directly, so lastListenStart keeps its initial 0 for this
                // first session, and onError's 500 ms check therefore never skips an error from
                // it.
                speechRecognizer.startListening(recognizeSpeechIntent);
                // The title tells the user that speech is now being captured alongside typing.
                setTitle("Speak or type Chat Msg");
            }
        }

        // Notify the transferQueue so the status includes the latest max index data.
        LifeRingApplication.getInstance().getTransferQueue().notifyChanged('m');
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Event for activity shutdown
    //
    //////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDestroy() {
        // The recognizer, the heap loop and the service connection are each released separately,
        // so a failure in one does not stop the others.
        super.onDestroy();

        // Stop and destroy are each wrapped on their own, so destroy still runs when stopListening
        // throws.
        if (speechRecognizer != null) {
            try {
                speechRecognizer.stopListening();
            } catch (Exception e) {
                // do nothing, it's already dead
            } // not a problem
            try {
                speechRecognizer.destroy();
            } catch (Exception e) {
                // do nothing, it's already dead
            } // not a problem
        }

        // heapHandler exists only when onCreate set up the heap view.
        if (heapHandler != null) {
            heapHandler.removeCallbacks(heapRunnable);
        }

        try {
            if (speechServiceConnection != null) {
                unbindService(speechServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * resultReceived is set true only in onResults, and every other recognition callback sets it
     * back to false.
     */
    public void onEndOfSpeech() {
        resultReceived = false;
    }

    /**
     * Ignores errors that follow a result or arrive under 500 ms after startListening; otherwise
     * it shows a toast and listens again. An error at 300 ms is dropped, while one at 2000 ms
     * restarts listening.
     */
    public void onError(int error) {

		/*
		 * We can get an error after we already got a result, which is totally
		 * weird, so when we get an error we only process it when we are pretty
		 * sure that no result was received.
		 */
        if (resultReceived) {
            Log.w("Chat", "Already success, ignoring error");
            return;
        }

        long duration = System.currentTimeMillis() - lastListenStart;
        if (duration < 500) {
            Log.e("Chat",
                    "Doesn't seem like the system tried to listen at all. duration = "
                            + duration
                            + "ms. This might be a bug with onError and startListening methods of SpeechRecognizer");
            Log.e("Chat", "Going to ignore the error");
            return;
        }

        Toast.makeText(this, "Error capturing speech. Retry speech capture.",
                Toast.LENGTH_SHORT).show();
        // The restart uses a bare recognize intent, without the language and model extras that
        // onCreate set on the first one.
        startListening(new Intent("android.speech.action.RECOGNIZE_SPEECH"));

    }

    public void onEvent(int eventType, Bundle params) {
        resultReceived = false;
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // When clicked, open the selected channel or copy the message to the clipboard.
    //////////////////////////////////////////////////////////////////////////////
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        // Any exception while reading the clicked row is only printed, so a bad click never closes
        // the screen.
        try {
            Object adapterItem = chatList.getAdapter().getItem(position);
            if (adapterItem instanceof ChatItem) {
                ChatItem chatItem = (ChatItem) adapterItem;
                // A message that is a shared-location text centres the map on it and closes this
                // screen; any other message is copied as its display string.
                if (chatItem.getMessage() != null && app.linkByText.containsKey(chatItem.getMessage())) {
                    try {
                        app.showSharedLocation(chatItem.getMessage());
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other message is copied in its display form; the empty-string prefix
                    // turns a null display string into "null" rather than passing null.
                    final String copyMessage = chatItem.toDisplayString();
                    app.copyToClipboard("" + copyMessage);
                    Toast.makeText(this, R.string.copied_to_clipboard,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen with the same fade as the back key; other items go to the
        // base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPartialResults(Bundle partialResults) {
        resultReceived = false;
    }

    public void onReadyForSpeech(Bundle params) {
        resultReceived = false;
    }

    /**
     * Set true only when results arrive and reset by every other recognizer callback; onError
     * reads it to ignore errors that come after a result.
     */
    private boolean resultReceived;

    //////////////////////////////////////////////////////////////////////////////
    //
    // Speech Recognition Callbacks
    //////////////////////////////////////////////////////////////////////////////
    public void onResults(Bundle results) {
        resultReceived = true;

        // Matches are ordered by the recognizer, and only the first one is used.
        final ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches != null && matches.size() > 0) {
            // Report the resulting message first
            String textInput = matches.get(0);
            if (textInput != null && textInput.length() > 0) {
                // Each result is appended with a trailing space, so "hello" and then "world" give
                // "hello world " in the field.
                chatInput.append(textInput + " ");
            } else {
                Toast.makeText(this,
                        "Error capturing speech. Speak 'Start Text' to retry",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Install the activity-specific event handlers.
    //////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        // Each onResume registration pairs with the unregister in onPause; unregistering a
        // receiver that was not registered throws, so the two must stay together.
        super.onResume();
        // the chats are on screen, so the main screen's pending chat mark goes
        LifeRingMain.setChatPending(false);

        // set up message storage
        messageStore = LifeRingApplication.getInstance()
                .getChatManager();

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, on the actions
        // listed by the chat manager's filter.
        registerReceiver(chatReceiver, ChatManager.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        // chats that came while paused were not received, so the list is read again
        reloadMessages();
    }

    @Override
    protected void onPause() {
        // Unregister receivers
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    public void onRmsChanged(float rmsdB) {
        resultReceived = false;
    }

    /**
     * Pinch handling for the list text: onScaleBegin returns true so the gesture goes on, and
     * onScale applies the scale factor and clamps the result.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            textScale *= detector.getScaleFactor();
            // Keeps the size within 15 to 55; a factor of 2 at 40 gives 80, which is cut to 55.
            textScale = Math.max(15, Math.min(textScale, 55)); // set scale boundaries

            // if the change is more than 5 points, refresh the display and update text size;
            if (savedTextScale - textScale > 5.0f || textScale - savedTextScale > 5.0f) {
                savedTextScale = textScale;
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(app);
                }
                // commit writes the new size before returning, so the next onCreate reads it back
                // as its starting scale.
                prefs.edit().putFloat("TextScale", savedTextScale).commit();
                chatInput.setTextSize(savedTextScale * 0.75f);

                // A rebuild is needed because the adapter only receives the text size when
                // populateList creates it.
                populateList();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

}
