package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.ui.CircularImageView;
import com.lornevex.android.apps.lifering.ui.TimeRecord;
import com.lornevex.android.apps.lifering.ui.ImageFetcher;
import com.lornevex.android.apps.lifering.ui.SourcedMediaPlayer;
import com.lornevex.android.apps.lifering.util.MessageDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.fields.FieldParser;
import app.messages.ChatItem;
import app.protocol.message.ChatMessage;
import app.messages.RecordFields;
import app.messages.AppPreferences;
import app.messages.TrackFile;
import app.messages.UpperKey;

public class MessageListAdapter extends ArrayAdapter {

    private static class TopRowHolder {

        public TextView fromView;
        public TextView timeView;
        public TextView messageView;
        public View underlineView;
        public TextView unreadCountView;
        public CircularImageView avatarView;
        public View dividerView;
    }

    private static class MessageRowHolder {

        public TextView fromView;
        public TextView timeView;
        public TextView messageView;
        public ImageView photoView;
        public RelativeLayout contentBackground;
        public FrameLayout contentHeaderBackground;
        public TextView dateHeaderView;
        public RelativeLayout audioContainer;
        public SeekBar audioSeekBar;
        public CircleButton audioPlayButton;
        public TextView audioSeekText;
        public FrameLayout videoPhotoFrame;
        public ImageButton videoPlayButton;
    }

    private static class UserRowHolder {

        public TextView fromView;
        public CircularImageView avatarView;
        public TextView receivedView;
        public TextView sentView;
        public LinearLayout statsContainer;
        public LinearLayout startConvoContainer;
        public View dividerView;
    }
    private Activity activity;
    private ArrayList<Object> items;
    private LayoutInflater inflater = null;
    private ImageLoader avatarLoader;
    private HashMap<String, Integer[]> unreadCounts = null;
    private ImageFetcher photoLoader = null;
    LifeRingApplication app;
    boolean fromSelf = false;
    int listMode;
    private SparseBooleanArray checkedItems;
    float textScale = 25;
    private ArrayList<TimeRecord> audioItems;
    TimeRecord currentAudio = null;
    SourcedMediaPlayer audioPlayer;
    Handler handler = null;

    public MessageListAdapter(Context context, int resourceId, Activity owner, ArrayList<Object> rows, int mode, float scale) {

        super(context, 0);
        activity = owner;
        items = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarLoader = new ImageLoader(activity.getApplicationContext());
        app = LifeRingApplication.getInstance();
        listMode = mode;
        checkedItems = new SparseBooleanArray();
        textScale = scale;
    }

    public MessageListAdapter(Context context, int resourceId, Activity owner, ArrayList<Object> rows, int mode, ImageFetcher loader, float scale) {

        super(context, resourceId);
        activity = owner;
        items = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarLoader = new ImageLoader(activity.getApplicationContext());
        app = LifeRingApplication.getInstance();
        listMode = mode;
        checkedItems = new SparseBooleanArray();
        photoLoader = loader;
        textScale = scale;
        if (audioItems == null)
            audioItems = new ArrayList<>();
    }

    public MessageListAdapter(Context context, int resourceId, Activity owner, ArrayList<Object> rows, int mode, HashMap<String, Integer[]> unread) {

        super(context, resourceId);
        activity = owner;
        items = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarLoader = new ImageLoader(activity.getApplicationContext());
        app = LifeRingApplication.getInstance();
        listMode = mode;
        checkedItems = new SparseBooleanArray();
        unreadCounts = unread;
    }

    private float toPixelsFloat(float pDp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return pDp * density;
    }

    private GradientDrawable makeBubbleBackground(ThemeSettings theme) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(theme.bubbleFill);
        bg.setCornerRadius(toPixels(theme.square() ? 2 : 14));
        bg.setStroke(Math.max(1, toPixels(1)), theme.bubbleStroke);
        return bg;
    }

    private GradientDrawable makeBubbleBackground(ThemeSettings theme, boolean fromSelf) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fromSelf ? theme.outgoingFill : theme.incomingFill);
        bg.setCornerRadius(toPixels(Math.round(theme.bubbleRadius)));
        int strokeWidth = Math.round(toPixelsFloat(theme.strokeWidth));
        int strokeColor = fromSelf && theme.squareStyle
            ? theme.accentColor
            : theme.dividerColor;
        bg.setStroke(strokeWidth, strokeWidth > 0 ? strokeColor : 0);
        return bg;
    }

    private MessageRowHolder createMessageHolder(View convertView) {
        MessageRowHolder holder = new MessageRowHolder();
        holder.fromView = (TextView) convertView.findViewById(R.id.list_from);
        holder.timeView = (TextView) convertView.findViewById(R.id.list_time);
        holder.messageView = (TextView) convertView.findViewById(R.id.list_msg);
        holder.photoView = (ImageView) convertView.findViewById(R.id.list_photo);
        holder.contentBackground = (RelativeLayout) convertView.findViewById(R.id.contentWithBg);
        holder.contentHeaderBackground = (FrameLayout) convertView.findViewById(R.id.contentWithBgHeader);
        holder.dateHeaderView = (TextView) convertView.findViewById(R.id.list_date_header);
        holder.audioContainer = (RelativeLayout) convertView.findViewById(R.id.list_audio_container);
        holder.audioSeekBar = (SeekBar) convertView.findViewById(R.id.list_audio_seek);
        holder.audioPlayButton = (CircleButton) convertView.findViewById(R.id.list_audio_play);
        holder.audioSeekText = (TextView) convertView.findViewById(R.id.list_audio_seek_text);
        holder.videoPhotoFrame = (FrameLayout) convertView.findViewById(R.id.list_video_photo_frame_container);
        holder.videoPlayButton = (ImageButton) convertView.findViewById(R.id.list_video_play_button);
        return holder;
    }

    private String getContactKey(RecordFields aEntry) {
        if (aEntry == null) {
            return "";
        }
        
        if ((aEntry.getLongitude()!= null) && aEntry.getLongitude().startsWith(AppConstants.groupPrefix) && (aEntry.getLongitude().length() > AppConstants.groupPrefix.length())) {
            return aEntry.getLongitude().trim();
        }

        String key = aEntry.getLatitude()!= null ? aEntry.getLatitude().trim() : "";
        if (key.contains("_")) {
            key = key.substring(key.indexOf("_") + 1);
        }

        return key;
    }

    private void styleTopRow(View convertView, TopRowHolder holder, boolean archiveRow) {
        ThemeSettings theme = ThemeSettings.of(activity);
        if (holder.fromView != null) {
            holder.fromView.setTextColor(theme.nameColor);
            holder.fromView.setTextSize(archiveRow ? theme.largeTextSize : theme.smallTextSize);
            holder.fromView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, theme.square() || archiveRow ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.messageView != null) {
            holder.messageView.setTextColor(theme.bodyColor);
            holder.messageView.setTextSize(theme.bodySize);
            holder.messageView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
        }
        if (holder.timeView != null && holder.timeView.getVisibility() == View.VISIBLE) {
            boolean hasBadge = holder.unreadCountView != null && holder.unreadCountView.getVisibility() == View.VISIBLE;
            holder.timeView.setTextColor(hasBadge ? theme.accentColor : theme.timeColor);
            holder.timeView.setTextSize(theme.timeSize);
            holder.timeView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT, hasBadge ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.unreadCountView != null) {
            holder.unreadCountView.setTextColor(theme.badgeTextColor);
            holder.unreadCountView.setTextSize(theme.badgeTextSize);
            holder.unreadCountView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
            holder.unreadCountView.setBackgroundDrawable(makeBubbleBackground(theme));
        }
        int lineColor = theme.square() ? Color.TRANSPARENT : theme.dividerColor;
        if (holder.dividerView != null) {
            holder.dividerView.setBackgroundColor(lineColor);
        }
        if (holder.underlineView != null) {
            holder.underlineView.setBackgroundColor(lineColor);
        }
        if (archiveRow && holder.avatarView != null && holder.avatarView.getDrawable() != null) {
            holder.avatarView.getDrawable().setColorFilter(theme.tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void styleUserRow(View convertView, UserRowHolder holder) {
        ThemeSettings theme = ThemeSettings.of(activity);
        if (holder.fromView != null) {
            holder.fromView.setTextColor(theme.nameColor);
            holder.fromView.setTextSize(theme.smallTextSize);
            holder.fromView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, theme.square() ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.receivedView != null) {
            holder.receivedView.setTextColor(theme.timeColor);
            holder.receivedView.setTextSize(theme.timeSize);
            holder.receivedView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        }
        if (holder.sentView != null) {
            holder.sentView.setTextColor(theme.timeColor);
            holder.sentView.setTextSize(theme.timeSize);
            holder.sentView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        }
        if (holder.dividerView != null) {
            holder.dividerView.setBackgroundColor(theme.square() ? Color.TRANSPARENT : theme.dividerColor);
        }
    }

    private void clearDrawables(TextView aView) {
        if (aView != null) {
            aView.setCompoundDrawables(null, null, null, null);
            aView.setCompoundDrawablePadding(0);
        }
    }

    private void setStatusIcon(TextView aView, boolean outgoing) {
        if (aView == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.of(activity);
        Drawable _image = activity.getResources().getDrawable(R.drawable.lr_lucide_file).mutate();
        int _size = toPixels(18);
        _image.setBounds(0, 0, _size, _size);
        int tint = outgoing ? theme.outgoingTextColor : theme.incomingTextColor;
        _image.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        aView.setCompoundDrawablePadding(toPixels(6));
        aView.setCompoundDrawables(_image, null, null, null);
    }

    private void setDefaultAvatar(CircularImageView aView) {
        if (aView == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.of(activity);
        Drawable _image = activity.getResources().getDrawable(R.drawable.lr_lucide_users).mutate();
        _image.setColorFilter(theme.tintColor, PorterDuff.Mode.SRC_ATOP);
        aView.setCustomDrawable(true);
        aView.setGrayTint(false);
        aView.setImageDrawable(_image);
    }

    private void styleDateHeader(MessageRowHolder holder) {
        ThemeSettings theme = ThemeSettings.of(activity);
        if (holder.dateHeaderView == null) {
            return;
        }
        holder.dateHeaderView.setTextColor(theme.timeColor);
        holder.dateHeaderView.setTextSize(theme.timeSize);
        holder.dateHeaderView.setTypeface(theme.square() ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.dateHeaderFill);
        bg.setCornerRadius(toPixels(theme.square() ? 3 : 12));
        bg.setStroke(Math.max(1, toPixels(1)), theme.dateHeaderStroke);
        holder.dateHeaderView.setBackgroundDrawable(bg);
    }

    private void startAudioPlayback(final MessageRowHolder holder, final int position, final TimeRecord record, int aPos) {
        final SeekBar seekBar = holder.audioSeekBar;
        final CircleButton button = holder.audioPlayButton;
        final TextView seekText = holder.audioSeekText;

        try {
            if (audioPlayer != null) {
                if (!audioPlayer.getSource().equals(record.getKey())) {
                    stopAudio();
                    audioPlayer = new SourcedMediaPlayer();
                    audioPlayer.setDataSource(record.getPath());
                    audioPlayer.prepare();
                    audioPlayer.setSource(record.getKey());
                    audioPlayer.seekTo(record.getProgress() * 100);
                    audioPlayer.start();
                }
                else if (!audioPlayer.isPlaying()) {
                    audioPlayer.start();
                }
            }
            else {
                audioPlayer = new SourcedMediaPlayer();
                audioPlayer.setDataSource(record.getPath());
                audioPlayer.prepare();
                audioPlayer.setSource(record.getKey());
                audioPlayer.seekTo(record.getProgress() * 100);
                audioPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handler == null) {
            handler = new Handler();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioPlayer != null) {
                    int mCurrentPosition = audioPlayer.getCurrentPosition() / 1000;
                    int minutes = mCurrentPosition / 60;
                    audioItems.get(position).setProgress(audioPlayer.getCurrentPosition() / 100);
                    seekBar.setProgress(audioPlayer.getCurrentPosition() / 100);
                    seekText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", mCurrentPosition % 60));
                }
                handler.postDelayed(this, 200);
            }
        }, 0);

        if (audioPlayer != null) {
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioItems.get(position).setActive(false);
                    audioItems.get(position).setProgress(0);
                    seekBar.setProgress(0);
                    seekText.setText(String.format("%02d", audioItems.get(position).getMinutes()) + ":" + String.format
                            ("%02d", audioItems.get(position).getSeconds()));
                    button.setImageResource(R.drawable.lr_lucide_play);
                    stopAudio();
                }
            });
        }
    }

    private void bindAudioRow(MessageRowHolder holder, TimeRecord record) {
        holder.audioPlayButton.setImageResource(record.isActive()?R.drawable.lr_lucide_pause:R.drawable.lr_lucide_play);
        holder.audioSeekBar.setMax(record.getDurationMillis() / 100);
        holder.audioSeekBar.setProgress(record.getProgress());
        if (record.getProgress()!=0){
            int mCurrentPosition = record.getProgress() / 10 % 60;
            int minutes = (record.getProgress()/10) / 60;
            holder.audioSeekText.setText(String.format("%02d", minutes) + ":" + String.format("%02d", mCurrentPosition));
        }else{
            holder.audioSeekText.setText(String.format("%02d", record.getMinutes()) + ":" + String.format("%02d", record.getSeconds()));
        }
    }

    private void styleMessageBubble(MessageRowHolder holder, boolean outgoing) {
        ThemeSettings theme = ThemeSettings.of(activity);
        if (holder.contentBackground != null) {
            holder.contentBackground.setBackgroundDrawable(makeBubbleBackground(theme, outgoing));
            int pad = toPixels(Math.round(theme.padding));
            if (outgoing) {
                holder.contentBackground.setPadding(toPixels(14), toPixels(9), pad, toPixels(9));
            }
            else {
                holder.contentBackground.setPadding(pad, toPixels(9), toPixels(14), toPixels(9));
            }
        }
        if (holder.fromView != null) {
            holder.fromView.setTextColor(theme.bodyColor);
            holder.fromView.setTextSize(Math.max(theme.bodySize, textScale * 0.48f));
            holder.fromView.setTypeface(theme.squareStyle ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, theme.squareStyle ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.messageView != null) {
            holder.messageView.setTextColor(outgoing ? theme.outgoingTextColor : theme.incomingTextColor);
            holder.messageView.setTextSize(Math.max(theme.largeTextSize, textScale * 0.70f));
            holder.messageView.setTypeface(theme.squareStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
        }
        if (holder.timeView != null) {
            holder.timeView.setTextColor(outgoing ? theme.outgoingTimeColor : theme.timeColor);
            holder.timeView.setTextSize(Math.max(theme.timeSize, textScale * 0.46f));
            holder.timeView.setTypeface(theme.squareStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.NORMAL);
        }
    }

    private TopRowHolder createTopRowHolder(View convertView) {
        TopRowHolder holder = new TopRowHolder();
        holder.fromView = (TextView) convertView.findViewById(R.id.list_from);
        holder.timeView = (TextView) convertView.findViewById(R.id.list_time);
        holder.messageView = (TextView) convertView.findViewById(R.id.list_msg);
        holder.underlineView = convertView.findViewById(R.id.list_underline_image);
        holder.unreadCountView = (TextView) convertView.findViewById(R.id.list_unread_count);
        holder.avatarView = (CircularImageView) convertView.findViewById(R.id.list_image);
        holder.dividerView = convertView.findViewById(R.id.view1);
        return holder;
    }

    private void setBubbleAlignment(MessageRowHolder holder, boolean fromSelf) {
        RelativeLayout.LayoutParams contentBackgroundLayouts = (RelativeLayout.LayoutParams) holder.contentBackground.getLayoutParams();
        contentBackgroundLayouts.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        contentBackgroundLayouts.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

        if (fromSelf) {
            holder.contentBackground.setBackgroundResource(R.drawable.balloon_outgoing_normal);
            holder.contentBackground.setPadding(toPixels(5), toPixels(3), toPixels(15), toPixels(5));
            contentBackgroundLayouts.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentBackgroundLayouts.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        } else {
            holder.contentBackground.setBackgroundResource(R.drawable.balloon_incoming_normal);
            holder.contentBackground.setPadding(toPixels(15), toPixels(3), toPixels(5), toPixels(5));
            contentBackgroundLayouts.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contentBackgroundLayouts.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        holder.contentBackground.setLayoutParams(contentBackgroundLayouts);
    }

    private UserRowHolder createUserRowHolder(View convertView) {
        UserRowHolder holder = new UserRowHolder();
        holder.fromView = (TextView) convertView.findViewById(R.id.list_from);

        holder.receivedView = (TextView) convertView.findViewById(R.id.list_recieved);
        holder.sentView = (TextView) convertView.findViewById(R.id.list_sent);
        holder.statsContainer = (LinearLayout) convertView.findViewById(R.id.user_stats_container);
        holder.startConvoContainer = (LinearLayout) convertView.findViewById(R.id.user_start_convo_container);
        holder.avatarView = (CircularImageView) convertView.findViewById(R.id.list_image);
        holder.dividerView = convertView.findViewById(R.id.view1);
        return holder;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {

        if (items != null & items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int toPixels(int dipValue) {
        float scale = activity.getResources().getDisplayMetrics().density;
        int _pixels = (int) (dipValue * scale + 0.5f);
        return _pixels;
    }

    public View getViewAtPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public ImageLoader getAvatarLoader() {
        return avatarLoader;
    }

    public void updateData(int position, Activity owner, ArrayList<Object> rows, int mode, ImageFetcher loader, float scale){
        activity = owner;
        items = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (avatarLoader == null)
            avatarLoader = new ImageLoader(activity.getApplicationContext());
        listMode = mode;
        if (checkedItems == null)
            checkedItems = new SparseBooleanArray();
        photoLoader = loader;
        textScale = scale;
        if (audioItems == null)
            audioItems = new ArrayList<>();
    }

    public void updateData(int position, Activity owner, ArrayList<Object> rows, int mode, HashMap<String, Integer[]> unread){
        activity = owner;
        items = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (avatarLoader == null)
            avatarLoader = new ImageLoader(activity.getApplicationContext());
        listMode = mode;
        if (checkedItems == null)
            checkedItems = new SparseBooleanArray();
        unreadCounts = unread;
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) {
            checkedItems.put(position, isChecked);
        }
        else {
            checkedItems.delete(position);
        }
        notifyDataSetChanged();
    }

    public  int toDp(int px) {
        float densityDpi = activity.getResources().getDisplayMetrics().density;
        int dp  = (int)((float) px/((float)densityDpi/(float)DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }


    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    public void clearChecked() {
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleChecked(int position) {
        setChecked(position, !checkedItems.get(position));
    }

    public void stopAudio(){
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        if (listMode == 3 && ((RecordFields)items.get(position)).getIdentity().toLowerCase().startsWith("h")) {
            return false;
        }
        return true;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        fromSelf = false;
        try {
            Object item = items.get(position);
            // list mode 3 shows a message thread and is handled in the last branch
            if (item instanceof RecordFields && listMode != 3 && listMode <= AppConstants.maxIndex) {
                fromSelf = ((RecordFields) item).getLatitude().contains("_") || ((RecordFields) item).getLatitude().trim().equals(AppPreferences.getInstance().getProfile().getUserName().trim());

                String contactKey = null;
                String tmpValue = ((RecordFields) item).getLatitude();
                if (tmpValue != null && tmpValue.contains("_")) {
                    contactKey = tmpValue.substring(tmpValue.indexOf("_") + 1);
                }

                String aContact = app.lookupName((contactKey != null && contactKey.length() > 0 ? contactKey : ((RecordFields) item).getLatitude()));
                if (aContact == null) {
                    aContact = new UpperKey(((RecordFields) item).getLatitude()).getShortValue();
                }

                TopRowHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_top, null);
                    holder = createTopRowHolder(convertView);
                    convertView.setTag(holder);
                }
                else {
                    holder = (TopRowHolder) convertView.getTag();
                }

                if (position > 1) { // rows 0 and 1 are the fixed "all messages" and "send to all" entries

                    holder.messageView.setVisibility(View.VISIBLE);
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.underlineView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams fromLayout = (RelativeLayout.LayoutParams) holder.fromView.getLayoutParams();
                    fromLayout.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    fromLayout.addRule(RelativeLayout.ABOVE, R.id.list_msg);
                    fromLayout.addRule(RelativeLayout.RIGHT_OF, R.id.list_image);
                    holder.fromView.setLayoutParams(fromLayout);

                    String rFrom;
                    if (aContact != null) {
                        rFrom = aContact;
                    } else {
                        rFrom = "";
                    }
                    holder.fromView.setText(rFrom);
                    if (fromSelf) {
                        if(((RecordFields) item).getIdentity().toLowerCase().startsWith("p")){
                            holder.messageView.setText("Me: Photo Message");
                        }else if(((RecordFields) item).getIdentity().toLowerCase().startsWith("a")){
                            holder.messageView.setText("Me: Audio Message");
                        }else if(((RecordFields) item).getIdentity().toLowerCase().startsWith("v")){
                            holder.messageView.setText("Me: Video Message");
                        }else{
                            holder.messageView.setText("Me: " + ((RecordFields) item).getName());
                        }
                    }
                    else {
                        if(((RecordFields) item).getIdentity().toLowerCase().startsWith("p")){
                            holder.messageView.setText("Photo Message");
                        }else if(((RecordFields) item).getIdentity().toLowerCase().startsWith("a")){
                            holder.messageView.setText("Audio Message");
                        }else if(((RecordFields) item).getIdentity().toLowerCase().startsWith("v")){
                            holder.messageView.setText("Video Message");
                        }else {
                            holder.messageView.setText(((RecordFields) item).getName());
                        }
                    }
                    long aStamp = FieldParser.parseLongOrMinusOne(((RecordFields) item).getParentNumber());
                    holder.timeView.setText(LifeRingApplication.getInstance().formatTimestamp(aStamp, AppConstants.maxIndex));

                    contactKey = ((RecordFields) item).getLatitude();
                    if (contactKey != null && contactKey.contains("_")) {
                        contactKey = contactKey.substring(contactKey.indexOf("_") + 1, contactKey.length());
                    }
                    TrackFile t = app.callActive().findTrack(new UpperKey(contactKey));
                    holder.avatarView.setCustomDrawable(false);
                    holder.avatarView.setGrayTint(false);

                    final boolean _group = ((RecordFields) item).getLongitude() != null && ((RecordFields) item).getLongitude().startsWith(AppConstants.groupPrefix);
                    if (_group) {
                        setDefaultAvatar(holder.avatarView);
                        String groupLabel = ((RecordFields) item).getLongitude();
                        if (groupLabel != null && groupLabel.startsWith(AppConstants.groupPrefix) && groupLabel.length() > AppConstants.groupPrefix.length()) {
                            holder.fromView.setText(groupLabel.substring(AppConstants.groupPrefix.length()));
                        }
                    }
                    else if (t != null) {

                        avatarLoader.loadImage(t, holder.avatarView, this);

                    }
                    else {
                        MessageDatabase loc = LifeRingApplication.getInstance().getMessageDatabase();
                        if (loc == null)
                            loc = new MessageDatabase(LifeRingApplication.getInstance());

                        loc.open();
                        Cursor cr = loc.queryDisplayRow(contactKey);
                        if (cr != null && cr.getCount() > 0) {
                            while (cr.moveToNext()) {
                                holder.fromView.setText(cr.getString(cr.getColumnIndex("display_name")) + this.activity.getString(R.string.offline));

                                TrackFile _tf = new TrackFile();
                                _tf.setTimeoutSec(cr.getInt(cr.getColumnIndex("icon")));
                                _tf.setPaused(false);
                                _tf.setOriginName(contactKey);
                                String category = cr.getString(cr.getColumnIndex("cat"));
                                if (category != null && category.length() > 0) {
                                    _tf.getStatistics().getTrackSource().setCategory(category.charAt(0));
                                }
                                avatarLoader.loadImage(_tf, holder.avatarView, this);
                                holder.avatarView.setGrayTint(true);
                            }
                        }
                        else {
                            avatarLoader.loadImage(t, holder.avatarView, this);
                        }
                        cr.close();
                        loc.close();
                    }
                    String lookupKey = getContactKey((RecordFields) item);
                    if (unreadCounts != null) {
                        Integer[] countMetrics = unreadCounts.get(lookupKey);
                        if (countMetrics != null) {
                            if(countMetrics[0] > 0){
                                holder.unreadCountView.setVisibility(View.VISIBLE);
                                holder.unreadCountView.setText(countMetrics[0].toString());
                                holder.timeView.setTextColor(ThemeSettings.of(activity).accentColor);
                                holder.timeView.setTypeface(null, Typeface.BOLD);
                            }else{
                                holder.unreadCountView.setVisibility(View.GONE);
                                holder.timeView.setTextColor(activity.getResources().getColor(android.R.color.black));
                                holder.timeView.setTypeface(null, Typeface.NORMAL);
                            }
                        }
                    }
                }
                else {
                    holder.messageView.setVisibility(View.GONE);
                    holder.timeView.setVisibility(View.GONE);
                    holder.unreadCountView.setVisibility(View.GONE);
                    holder.underlineView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams fromLayout = (RelativeLayout.LayoutParams) holder.fromView.getLayoutParams();
                    fromLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    fromLayout.addRule(RelativeLayout.ABOVE, 0);
                    fromLayout.addRule(RelativeLayout.RIGHT_OF, 0);
                    holder.fromView.setLayoutParams(fromLayout);
                    holder.avatarView.setCustomDrawable(true);
                    holder.avatarView.setGrayTint(false);
                    if (position == 0) {
                        holder.fromView.setText(R.string.list_all_messages);
                        Drawable _image = activity.getResources().getDrawable(R.drawable.lr_lucide_inbox);
                        holder.avatarView.setImageDrawable(_image);
                    }
                    else {
                        holder.fromView.setText(R.string.send_messages_to_all);
                        Drawable _image = activity.getResources().getDrawable(R.drawable.lr_lucide_megaphone);
                        holder.avatarView.setImageDrawable(_image);
                    }
                }
                styleTopRow(convertView, holder, position <= 1);
            }
            else if (item instanceof ChatItem) {
                ChatItem chatMessage = (ChatItem) item;
                fromSelf = chatMessage.isSelf();
                MessageRowHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row, null);
                    holder = createMessageHolder(convertView);
                    convertView.setTag(holder);
                }
                else {
                    holder = (MessageRowHolder) convertView.getTag();
                }

                holder.fromView.setTextSize(textScale);
                holder.messageView.setTextSize(textScale);
                holder.timeView.setTextSize(textScale * .75f);
                holder.photoView.setVisibility(View.GONE);
                setBubbleAlignment(holder, fromSelf);

                if (!fromSelf) {
                    holder.fromView.setVisibility(View.VISIBLE);
                    holder.fromView.setText(chatMessage.getName());
                }else{
                    holder.fromView.setText("");
                    holder.fromView.setVisibility(View.GONE);
                }
                holder.messageView.setText(chatMessage.getMessage());
                holder.timeView.setText(LifeRingApplication.getInstance().formatTimestamp(chatMessage.getTimestamp(), AppConstants.chatFormatIndex));
                styleMessageBubble(holder, fromSelf);
            }
            else if (item instanceof RecordFields && listMode == 4) {
                fromSelf = ((RecordFields) item).getLatitude().contains("_") || ((RecordFields) item).getLatitude().trim().equals(AppPreferences.getInstance().getProfile().getUserName().trim());
                String contactKey = null;
                String tmpValue = ((RecordFields) item).getLatitude();
                if (tmpValue != null && tmpValue.contains("_")) {
                    contactKey = tmpValue.substring(tmpValue.indexOf("_") + 1);
                }
                String aContact = app.lookupName((contactKey != null && contactKey.length() > 0 ? contactKey : ((RecordFields) item).getLatitude()));
                if (aContact == null) {
                    aContact = new UpperKey(((RecordFields) item).getLatitude()).getShortValue();
                }
                final boolean _group = ((RecordFields) item).getLongitude()!= null && ((RecordFields) item).getLongitude().startsWith(AppConstants.groupPrefix);
                if (_group) {
                    aContact = ((RecordFields) item).getLongitude().substring(AppConstants.groupPrefix.length());
                }
                UserRowHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row_users, null);
                    holder = createUserRowHolder(convertView);
                    convertView.setTag(holder);
                }
                else {
                    holder = (UserRowHolder) convertView.getTag();
                }

                holder.fromView.setText(aContact);

                String _key = ((RecordFields) item).getLatitude();
                if (_key != null && _key.contains("_"))
                    _key = _key.substring(_key.indexOf("_") + 1, _key.length());
                TrackFile t = app.callActive().findTrack(new UpperKey(_key));

                holder.avatarView.setCustomDrawable(false);
                holder.avatarView.setGrayTint(false);
                if (_group) {
                    setDefaultAvatar(holder.avatarView);
                }
                else if (t != null) {

                    avatarLoader.loadImage(t, holder.avatarView, this);

                }
                else {
                    MessageDatabase loc = LifeRingApplication.getInstance().getMessageDatabase();
                    if (loc == null)
                        loc = new MessageDatabase(LifeRingApplication.getInstance());

                    loc.open();
                    Cursor cr = loc.queryDisplayRow(_key);
                    if (cr != null && cr.getCount() > 0) {
                        while (cr.moveToNext()) {
                            holder.fromView.setText(cr.getString(cr.getColumnIndex("display_name")) + this.activity.getString(R.string.offline));
                            TrackFile _tf = new TrackFile();
                            _tf.setTimeoutSec(cr.getInt(cr.getColumnIndex("icon")));
                            _tf.setPaused(false);
                            _tf.setOriginName(_key);
                            String category = cr.getString(cr.getColumnIndex("cat"));
                                if (category != null && category.length() > 0) {
                                    _tf.getStatistics().getTrackSource().setCategory(category.charAt(0));
                                }
                            avatarLoader.loadImage(_tf, holder.avatarView, this);
                            holder.avatarView.setGrayTint(true);
                        }
                    }
                    else {
                        avatarLoader.loadImage(t, holder.avatarView, this);
                    }
                    cr.close();
                    loc.close();
                }
                String lookupKey = getContactKey((RecordFields) item);
                if (unreadCounts != null) {
                    Integer[] countMetrics = unreadCounts.get(lookupKey);
                    if (countMetrics != null) {
                        holder.receivedView.setText(countMetrics[0].toString());
                        holder.sentView.setText(countMetrics[1].toString());
                        holder.startConvoContainer.setVisibility(View.GONE);
                        holder.statsContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.statsContainer.setVisibility(View.GONE);
                        holder.startConvoContainer.setVisibility(View.VISIBLE);
                    }
                }

                styleUserRow(convertView, holder);
            }
            else if (item instanceof RecordFields && listMode == 3) {
                fromSelf = ((RecordFields) item).getLatitude().contains("_") || ((RecordFields) item).getLatitude().trim().equals(AppPreferences.getInstance().getProfile().getUserName().trim());

                String contactKey = null;
                String tmpValue = ((RecordFields) item).getLatitude();
                if (tmpValue != null && tmpValue.contains("_")) {
                    contactKey = tmpValue.substring(tmpValue.indexOf("_") + 1);
                }

                String aContact = app.lookupName((contactKey != null && contactKey.length() > 0 ? contactKey : ((RecordFields) item).getLatitude()));
                if (aContact == null) {
                    aContact = new UpperKey(((RecordFields) item).getLatitude()).getShortValue();
                }
                MessageRowHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row, null);
                    holder = createMessageHolder(convertView);
                    convertView.setTag(holder);
                }
                else {
                    holder = (MessageRowHolder) convertView.getTag();
                }
                try {
                    if (holder.photoView != null) {
                        holder.photoView.setImageDrawable(null);
                    }
                    holder.photoView = (ImageView) convertView.findViewById(R.id.list_photo);
                } catch (Exception ignored) {
                }
                if (((RecordFields) item).getIdentity().toLowerCase().startsWith("h")) {
                    holder.contentHeaderBackground.setVisibility(View.VISIBLE);
                    holder.contentBackground.setVisibility(View.GONE);
                    holder.dateHeaderView.setTextSize(textScale * .75f);
                    holder.dateHeaderView.setText(LifeRingApplication.getInstance().formatTimestamp(FieldParser.parseLongOrMinusOne(((RecordFields) item).getParentNumber())));
                    styleDateHeader(holder);
                } else {
                    holder.contentBackground.setVisibility(View.VISIBLE);
                    holder.contentHeaderBackground.setVisibility(View.GONE);
                    boolean _checked = getCheckedItems().get(position);
                    if (_checked) {
                        convertView.setActivated(true);
                    }

                    setBubbleAlignment(holder, fromSelf);
                    holder.fromView.setTextSize(textScale);
                    holder.messageView.setTextSize(textScale);
                    holder.timeView.setTextSize(textScale * .75f);
                    clearDrawables(holder.messageView);
                    if (fromSelf) {
                        holder.fromView.setText("");
                        holder.fromView.setVisibility(View.GONE);
                    }
                    else {
                        if (aContact != null) {

                            holder.fromView.setVisibility(View.VISIBLE);
                            holder.fromView.setText(aContact);
                        }
                        else {
                            holder.fromView.setText("");
                            holder.fromView.setVisibility(View.GONE);
                        }
                    }

                    long aStamp = FieldParser.parseLongOrMinusOne(((RecordFields) item).getParentNumber());
                    holder.timeView.setText(LifeRingApplication.getInstance().formatTimestamp(aStamp, 3));

                    if (((RecordFields) item).getIdentity().toLowerCase().startsWith("p")) {
                        holder.audioContainer.setVisibility(View.GONE);
                        holder.videoPhotoFrame.setVisibility(View.VISIBLE);
                        holder.videoPlayButton.setVisibility(View.GONE);

                        final String photoName = ((RecordFields) item).getName();
                        if (!((RecordFields) item).getDetails().equals("")) {
                            holder.messageView.setVisibility(View.VISIBLE);
                            holder.messageView.setText(((RecordFields) item).getDetails());
                        }
                        else {
                            holder.messageView.setVisibility(View.GONE);
                        }
                        final File _photo = new File((photoName.contains("/") ? photoName : AppConstants.xferDir.getPath() + "/" + ((RecordFields) item).getLatitude() + "/" + photoName));
                        holder.photoView.setImageDrawable(activity.getResources().getDrawable(R.drawable.blink));
                        // read only the image bounds to size the view
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        bmOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(_photo.getAbsolutePath(), bmOptions);

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.photoView.getLayoutParams();

                        int imageWidth = bmOptions.outWidth;
                        int imageHeight = bmOptions.outHeight;
                        int maxSize = toPixels(240);
                        if (imageHeight > imageWidth) {
                            if (toDp(bmOptions.outHeight) > maxSize) {
                                layoutParams.width = (int) (((float) bmOptions.outWidth / (float) bmOptions.outHeight) * (float) maxSize);
                                layoutParams.height = maxSize;
                            }
                            else {
                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            }
                        }
                        else {
                            if (toDp(bmOptions.outWidth) > maxSize) {
                                layoutParams.width = maxSize;
                                layoutParams.height = (int) (((float) bmOptions.outHeight / (float) bmOptions.outWidth) * (float) maxSize);
                            }
                            else {
                                layoutParams.width = bmOptions.outWidth;
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            }
                        }

                        holder.photoView.setLayoutParams(layoutParams);

                        com.bumptech.glide.Glide.with(activity).load(_photo).into(holder.photoView);

                        System.gc();
                    }
                    else if (((RecordFields) item).getIdentity().toLowerCase().startsWith("a")) {

                        holder.videoPhotoFrame.setVisibility(View.GONE);
                        holder.messageView.setVisibility(View.GONE);
                        holder.audioContainer.setVisibility(View.VISIBLE);
                        tmpValue = ((RecordFields) item).getName();
                        boolean fileFound = false;
                        int currentIndex = -1;
                        File ogg = new File(tmpValue.contains("/") ? tmpValue : AppConstants.xferDir.getPath() + "/" + tmpValue);

                        for (int i = 0, n = audioItems.size(); i < n; i++) {
                            if (audioItems.get(i).getKey().equals(((RecordFields) item).getLatitude() + "_" + ((RecordFields) item).getParentNumber())) {
                                audioItems.get(i).setSubtitle(String.valueOf(position));
                                currentIndex = i;
                                currentAudio = audioItems.get(i);
                                fileFound = true;
                            }
                        }

                        // an unknown recording gets a new entry with its duration
                        if (!fileFound) {
                            try {
                                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                                metaRetriever.setDataSource(ogg.getPath());
                                Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                metaRetriever.release();
                            } catch (Exception e) {
                            }
                            try {
                                String audioPath = tmpValue;
                                if (!audioPath.contains("/")) {
                                    audioPath = AppConstants.xferDir.getPath() + "/" + ((RecordFields) item).getLatitude() + "/" + audioPath;
                                }

                                MediaPlayer mp = MediaPlayer.create(getContext(), Uri.parse(audioPath));

                                if (mp != null && mp.getDuration() > 0 && audioPath != null && audioPath.length() > 0) {
                                    currentAudio = new TimeRecord();
                                    currentAudio.setKey(((RecordFields) item).getLatitude() + "_" + ((RecordFields) item).getParentNumber());
                                    currentAudio.setSubtitle(String.valueOf(position));
                                    currentAudio.setDurationMillis(mp.getDuration());
                                    currentAudio.setPath(audioPath);
                                    audioItems.add(currentAudio);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        if (!currentAudio.isActive()) {
                            int positionID = -1;
                            for (int i = 0; i < audioItems.size(); i++) {
                                if (audioItems.get(i).isActive()) {
                                    positionID = Integer.parseInt(audioItems.get(i).getSubtitle());
                                }
                            }
                            if (positionID != -1 && parent instanceof ListView) {
                                final ListView listView = (ListView) parent;

                                final int firstPosition = listView.getFirstVisiblePosition();
                                final int lastPosition = listView.getLastVisiblePosition();


                                if (positionID < firstPosition || positionID > lastPosition) {
                                    if (listView.getChildCount() > 0) {
                                        if (handler != null) {
                                            handler.removeCallbacksAndMessages(null);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            startAudioPlayback(holder, currentIndex, currentAudio, position);
                        }
                        bindAudioRow(holder, currentAudio);

                        final MessageRowHolder finalHolder = holder;
                        holder.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    int _position = -1;
                                    for (int i = 0; i < audioItems.size(); i++) {
                                        if (audioItems.get(i).getKey().equals(((RecordFields) item).getLatitude() + "_" + ((RecordFields) item).getParentNumber())) {
                                            _position = i;
                                        }
                                    }
                                    if (_position != -1) {
                                        audioItems.get(_position).setProgress(progress);
                                        if (audioItems.get(_position).isActive() && audioPlayer != null) {
                                            audioPlayer.seekTo(progress * 100);
                                        }
                                    }
                                    else {
                                        audioItems.get(audioItems.size() - 1).setProgress(progress);
                                        if (audioItems.get(audioItems.size() - 1).isActive() && audioPlayer != null) {
                                            audioPlayer.seekTo(progress * 100);
                                        }
                                    }
                                }
                                TextView seekText = finalHolder.audioSeekText;
                                seekText.setText(String.format("%02d", ((progress / 10) / 60)) + ":" + String.format("%02d", (progress / 10) % 60));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });


                        holder.audioPlayButton.setOnClickListener(new View.OnClickListener() {

                            TimeRecord current = null;
                            int currentIndex = -1;

                            @Override
                            public void onClick(View view) {

                                for (int i = 0; i < audioItems.size(); i++) {
                                    if (audioItems.get(i).getKey().equals(((RecordFields) item).getLatitude() + "_" + ((RecordFields) item).getParentNumber())) {
                                        current = audioItems.get(i);
                                        currentIndex = i;
                                    }
                                }
                                if (current == null || current.isActive()) {
                                    if (current != null) {
                                        audioItems.get(currentIndex).setActive(false);
                                        audioPlayer.pause();
                                        notifyDataSetChanged();
                                    }
                                }
                                else {
                                    if (parent instanceof ListView) {
                                        ListView listView = (ListView) parent;
                                        // only the selected recording stays active; visible rows are refreshed
                                        for (int i = 0; i < audioItems.size(); i++) {

                                            if (i != currentIndex) {
                                                audioItems.get(i).setActive(false);
                                                if (getViewAtPosition(Integer.parseInt(audioItems.get(i).getSubtitle()), listView) != null) {
                                                    View _view = MessageListAdapter.this.getViewAtPosition(Integer.parseInt(audioItems.get(i).getSubtitle()), listView);
                                                    MessageRowHolder _holder = createMessageHolder(_view);

                                                    bindAudioRow(_holder,audioItems.get(i));
                                                }
                                            }
                                            else {
                                                audioItems.get(i).setActive(true);
                                                if (getViewAtPosition(Integer.parseInt(audioItems.get(i).getSubtitle()), listView) != null) {
                                                    View _view = MessageListAdapter.this.getViewAtPosition(Integer.parseInt(audioItems.get(i).getSubtitle()), listView);
                                                    MessageRowHolder _holder = createMessageHolder(_view);

                                                    bindAudioRow(_holder,audioItems.get(i));
                                                }
                                            }
                                        }
                                        startAudioPlayback(finalHolder, currentIndex, current, position);
                                    }
                                }
                            }
                        });
                    }
                    else if (((RecordFields) item).getIdentity().toLowerCase().startsWith("v")) {
                        holder.messageView.setVisibility(View.GONE);
                        holder.audioContainer.setVisibility(View.GONE);
                        holder.videoPhotoFrame.setVisibility(View.VISIBLE);
                        holder.videoPlayButton.setVisibility(View.VISIBLE);
                        tmpValue = ((RecordFields) item).getName();
                        final String videoPath;
                        if (!tmpValue.contains("/")) {
                            videoPath = AppConstants.xferDir.getPath() + "/" + ((RecordFields) item).getLatitude() + "/" + tmpValue;
                        }
                        else {
                            videoPath = tmpValue;
                        }

                        // the video thumbnail uses a fixed-size frame
                        final File videoFile = new File(videoPath);
                        photoLoader.loadInto(videoFile, holder.photoView, true);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)holder.photoView.getLayoutParams();
                        layoutParams.width = toPixels(200);
                        layoutParams.height = toPixels(240);
                        holder.photoView.setLayoutParams(layoutParams);
                        holder.videoPlayButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri videoPath = Uri.fromFile(videoFile);
                                intent.setDataAndType(videoPath, "video/*");
                                activity.startActivity(Intent.createChooser(intent, "Complete action using"));
                            }
                        });
                    }
                    else if (((RecordFields) item).getIdentity().toLowerCase().startsWith("g")) {
                        holder.audioContainer.setVisibility(View.GONE);
                        holder.videoPhotoFrame.setVisibility(View.GONE);
                        holder.photoView = null;
                        holder.messageView.setVisibility(View.VISIBLE);
                        String text = ((RecordFields) item).getName();
                        if (!((RecordFields) item).getDetails().equals("")) {
                            text += "\n" + ((RecordFields) item).getDetails();
                        }

                        holder.messageView.setText(text);
                        setStatusIcon(holder.messageView, fromSelf);
                    }
                    else {
                        holder.audioContainer.setVisibility(View.GONE);
                        holder.videoPhotoFrame.setVisibility(View.GONE);
                        holder.photoView = null;
                        holder.messageView.setVisibility(View.VISIBLE);
                        holder.messageView.setText(((RecordFields) item).getName());
                    }
                    styleMessageBubble(holder, fromSelf);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return convertView;
    }
}
