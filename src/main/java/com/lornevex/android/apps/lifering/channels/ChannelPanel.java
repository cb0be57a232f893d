/*
 * Builds a two-tab push-to-talk panel in code: one tab lists channel options and reports taps to
 * the host, and the other shows per-user transmission history taken from the shared ChannelCache
 * singleton. On the activity tab, cache snapshots become Row objects, and ActivityAdapter turns
 * each row into a freshly built user card with hook, direct-talk and recording playback buttons.
 * Every host action goes through PanelCallbacks. The fields transmitting and pendingKey track a
 * direct-talk press that is in progress. A self-reposting task refreshes the activity list each
 * second while the panel is attached, and leaving the activity tab or detaching ends any
 * transmission in progress.
 */
package com.lornevex.android.apps.lifering.channels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ThemeSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Channel/activity panel.
 *
 * The channel tab lists selectable channels. The activity tab shows per-user
 * transmission history with recording playback and direct reply.
 */
public final class ChannelPanel extends LinearLayout {
    /**
     * Caps the entry rows drawn in an expanded card. The transmission count on the card and in the
     * summary still uses the full size of the entry list.
     */
    private static final int MAX_ENTRIES_PER_USER = 100;
    /**
     * Delay between runs of refreshTask, which reposts itself at this interval whether or not it
     * refreshed.
     */
    private static final long REFRESH_MS = 1000L;
    private static final int USER_CARD_INSET_DP = 8;
    private static final int ENTRY_TIME_WIDTH_DP = 72;
    private static final int ENTRY_BUTTON_WIDTH_DP = 38;
    private static final int ENTRY_BUTTON_HEIGHT_DP = 34;

    /**
     * Host operations the panel depends on. Channel keys passed in come from ChannelCache
     * snapshots, while selectChannel receives the value of a ChannelOption.
     */
    public interface PanelCallbacks {
        boolean beginDirectTalk(String channelKey);
        void stopTalking();
        boolean isBusy();
        boolean canDirectTalk(String channelKey);
        boolean isActive(String channelKey);
        boolean isTransmitting();
        void hookUser(String channelKey);
        boolean playRecording(String sourceId);
        void stopRecording(String sourceId);
        void selectChannel(String channelValue);
    }

    private final ThemeSettings settings;
    private final PanelCallbacks callbacks;
    /**
     * Shared singleton that both syncActiveState and the activity rows read from and write to.
     */
    private final ChannelCache cache = ChannelCache.getInstance();
    private final List<ChannelOptions.ChannelOption> channels;
    /**
     * Keys of the cards the user has expanded. Cards are rebuilt on every refresh, so this set is
     * what keeps a card open, matched by the raw snapshot key.
     */
    private final Set<String> expandedKeys = new HashSet<String>();
    /**
     * Backing list for ActivityAdapter. rebuildRows replaces it wholesale, and it holds a single
     * EMPTY row when the cache has no snapshots.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private final TextView channelsTab;
    private final TextView activityTab;
    private final LinearLayout activityPanel;
    private final TextView summaryText;
    private final ListView listView;
    private boolean showingActivity;
    /**
     * True only after beginDirectTalk returned true and until releasePtt runs. It also pauses the
     * periodic refresh.
     */
    private boolean transmitting;
    /**
     * Key of the card whose talk button started the current transmission, so only that button's
     * release stops it. Empty when nothing is transmitting.
     */
    private String pendingKey = "";

    /**
     * ActivityAdapter builds new views on each render, so refreshing while a talk button is held
     * would replace the pressed button. The refresh is therefore skipped while transmitting.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            if (showingActivity && !transmitting) refresh();
            // Reposts unconditionally, so the loop only stops through removeCallbacks in
            // onDetachedFromWindow.
            postDelayed(this, REFRESH_MS);
        }
    };

    public ChannelPanel(Context context,
                        List<ChannelOptions.ChannelOption> channelOptions,
                        ThemeSettings themeSettings,
                        PanelCallbacks callbacks) {
        super(context);
        // Handlers throughout the panel call callbacks without null checks, so a missing host is
        // rejected here.
        if (callbacks == null) {
            throw new IllegalArgumentException("callbacks are required");
        }
        // A null theme falls back to ThemeSettings.from(context), and a null option list becomes
        // an empty list, which leaves the channel tab with no rows.
        this.settings = themeSettings == null ? ThemeSettings.from(context) : themeSettings;
        this.callbacks = callbacks;
        this.channels = channelOptions == null
            ? new ArrayList<ChannelOptions.ChannelOption>() : channelOptions;
        setOrientation(VERTICAL);
        setContentDescription(context.getString(R.string.ptt_activity_panel_accessibility));
        setBackground(panelBackground());

        LinearLayout tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        tabRow.setPadding(dp(8), dp(8), dp(8), 0);
        channelsTab = headerLabel(context, R.string.ptt_channels_tab);
        activityTab = headerLabel(context, R.string.ptt_activity_tab);
        // The two tabs split the row equally by weight, each 44dp tall.
        tabRow.addView(channelsTab, new LayoutParams(0, dp(44), 1));
        tabRow.addView(activityTab, new LayoutParams(0, dp(44), 1));
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        activityPanel = new LinearLayout(context);
        activityPanel.setOrientation(HORIZONTAL);
        activityPanel.setGravity(Gravity.CENTER_VERTICAL);
        activityPanel.setPadding(dp(14), dp(10), dp(12), dp(9));
        // Summary strip above the list. It is shown only on the activity tab.
        activityPanel.setBackgroundColor(settings.headerColor);

        LinearLayout activityTextColumn = new LinearLayout(context);
        activityTextColumn.setOrientation(VERTICAL);
        activityTextColumn.setGravity(Gravity.CENTER_VERTICAL);
        TextView header = new TextView(context);
        header.setText(R.string.ptt_activity_header);
        header.setTextColor(settings.textColor);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.headerTextSize);
        header.setTypeface(typeface(Typeface.BOLD));
        activityTextColumn.addView(header, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        summaryText = new TextView(context);
        summaryText.setTextColor(settings.secondaryTextColor);
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
        summaryText.setSingleLine(true);
        summaryText.setEllipsize(TextUtils.TruncateAt.END);
        activityTextColumn.addView(summaryText, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        activityPanel.addView(activityTextColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView historyHeader = new TextView(context);
        historyHeader.setText(R.string.ptt_activity_history);
        historyHeader.setAllCaps(true);
        historyHeader.setTextColor(settings.secondaryTextColor);
        historyHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.smallTextSize);
        historyHeader.setTypeface(typeface(Typeface.BOLD));
        historyHeader.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        activityPanel.addView(historyHeader, new LayoutParams(
            LayoutParams.WRAP_CONTENT, dp(36)));
        addView(activityPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);
        listView.setClipToPadding(false);
        listView.setPadding(0, dp(4), 0, dp(4));
        listView.setBackgroundColor(settings.panelColor);
        // Zero height with weight 1 lets the list fill whatever space the tabs and summary strip
        // leave.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        channelsTab.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showChannels(); }
        });
        activityTab.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { showActivity(); }
        });

        // Starts on the channel tab. The releasePtt inside showChannels does nothing here because
        // transmitting is still false.
        showChannels();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a detach and reattach from running two refresh loops at
        // once.
        removeCallbacks(refreshTask);
        postDelayed(refreshTask, REFRESH_MS);
    }

    @Override protected void onDetachedFromWindow() {
        // Stops the loop and ends any held transmission, so the host is not left talking once the
        // panel leaves the window.
        removeCallbacks(refreshTask);
        releasePtt();
        super.onDetachedFromWindow();
    }

    /**
     * Cards handle their own clicks, so the list-level item listener from the channel tab is
     * cleared. Active state is pushed into the cache before rows are built, and a new adapter is
     * installed over the fresh rows.
     */
    public void showActivity() {
        showingActivity = true;
        activityPanel.setVisibility(VISIBLE);
        listView.setOnItemClickListener(null);
        syncActiveState();
        rebuildRows();
        listView.setAdapter(new ActivityAdapter());
        updateTabs();
    }

    public void showChannels() {
        // The talk buttons vanish with the activity tab, so a transmission in progress is ended
        // before switching.
        releasePtt();
        showingActivity = false;
        activityPanel.setVisibility(GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the host is busy. The position indexes channels directly
                // because ChannelAdapter maps position to the same list.
                if (callbacks.isBusy()) return;
                ChannelOptions.ChannelOption option = channels.get(position);
                callbacks.selectChannel(option.getValue());
            }
        });
        listView.setAdapter(new ChannelAdapter());
        updateTabs();
    }

    /**
     * On the activity tab, this resyncs active state, rebuilds rows and re-renders. On the channel
     * tab, it only re-renders, which picks up changes to busy and selected state. Both paths
     * restyle the tabs.
     */
    public void refresh() {
        if (showingActivity) {
            syncActiveState();
            rebuildRows();
            if (listView.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        } else if (listView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
        updateTabs();
    }

    /**
     * Produces one USER row per snapshot, or a single EMPTY row so the list shows the empty-state
     * placeholder instead of nothing.
     */
    private void rebuildRows() {
        rows.clear();
        List<ChannelCache.ChannelSnapshot> snapshots = cache.snapshot();
        if (snapshots.isEmpty()) {
            rows.add(Row.empty());
        } else {
            for (ChannelCache.ChannelSnapshot snapshot : snapshots) {
                rows.add(Row.of(snapshot));
            }
        }
        updateSummary();
    }

    /**
     * Copies the host's active flag into the cache for every key. Both callers run it before
     * rebuildRows, so the cache is updated before the rows' snapshots are taken.
     */
    private void syncActiveState() {
        for (ChannelCache.ChannelSnapshot snapshot : cache.snapshot()) {
            cache.setActive(snapshot.getKey(), callbacks.isActive(snapshot.getKey()));
        }
    }

    /**
     * Sums entries across snapshots for the second half of the text. For example, three users with
     * 2, 0 and 5 entries give a user count of 3 and a transmission count of 7, joined by a middle
     * dot.
     */
    private void updateSummary() {
        List<ChannelCache.ChannelSnapshot> snapshots = cache.snapshot();
        if (snapshots.isEmpty()) {
            summaryText.setText(R.string.ptt_activity_empty);
            return;
        }
        int count = 0;
        for (ChannelCache.ChannelSnapshot snapshot : snapshots) {
            count += snapshot.getEntries().size();
        }
        String users = getResources().getQuantityString(
            R.plurals.ptt_activity_user_count, snapshots.size(), snapshots.size());
        String carries = getResources().getQuantityString(
            R.plurals.ptt_activity_transmission_count, count, count);
        summaryText.setText(users + " · " + carries);
    }

    /**
     * Runs after every show or refresh so the tab colors follow showingActivity.
     */
    private void updateTabs() {
        styleTab(channelsTab, !showingActivity);
        styleTab(activityTab, showingActivity);
        activityTab.setText(R.string.ptt_activity_tab);
    }

    /**
     * An unselected tab gets transparent fill and border, and roundedBackground then draws no
     * stroke at all.
     */
    private void styleTab(TextView tab, boolean selected) {
        tab.setTextColor(selected ? settings.textColor : settings.secondaryTextColor);
        tab.setBackground(roundedBackground(
            selected ? settings.highlightColor : Color.TRANSPARENT,
            selected ? settings.borderColor : Color.TRANSPARENT,
            settings.buttonCornerRadius));
        tab.setSelected(selected);
    }

    /**
     * Builds a complete card on every call without recycling. The card padding wraps a rounded
     * frame holding a header row (toggle area, hook button, optional talk button), followed by a
     * divider and entry list when the key is expanded.
     */
    private View buildUserCard(final ChannelCache.ChannelSnapshot channel) {
        final boolean expanded = expandedKeys.contains(channel.getKey());
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(USER_CARD_INSET_DP), dp(4), dp(USER_CARD_INSET_DP), dp(4));

        LinearLayout frame = new LinearLayout(getContext());
        frame.setOrientation(VERTICAL);
        frame.setBackground(roundedBackground(
            expanded ? withAlpha(settings.highlightColor, 0.76f) : settings.cardColor,
            expanded ? settings.accentColor : settings.borderColor, settings.cardCornerRadius));
        card.addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(7), dp(6), dp(7), dp(6));
        header.setMinimumHeight(dp(60));
        frame.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout toggleRow = new LinearLayout(getContext());
        toggleRow.setOrientation(HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);
        toggleRow.setPadding(dp(1), dp(2), dp(6), dp(2));

        TextView chevron = new TextView(getContext());
        chevron.setText(expanded ? "▾" : "▸");
        chevron.setTextColor(settings.secondaryTextColor);
        chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        chevron.setGravity(Gravity.CENTER);
        toggleRow.addView(chevron, new LayoutParams(dp(20), dp(44)));

        LinearLayout titleColumn = new LinearLayout(getContext());
        titleColumn.setOrientation(VERTICAL);
        titleColumn.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleRow = new LinearLayout(getContext());
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(channel.getName());
        // Inactive channels get a dimmed title, matching the disabled hook button below.
        title.setTextColor(channel.isActive() ? settings.textColor : settings.inactiveTextColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.titleTextSize);
        title.setTypeface(typeface(Typeface.BOLD));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView count = new TextView(getContext());
        count.setText(getResources().getQuantityString(
            R.plurals.ptt_activity_transmission_count,
            channel.getEntries().size(), channel.getEntries().size()));
        count.setTextColor(settings.secondaryTextColor);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.smallTextSize);
        count.setSingleLine(true);
        titleRow.addView(count, new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleColumn.addView(titleRow, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout subRow = new LinearLayout(getContext());
        subRow.setOrientation(HORIZONTAL);
        subRow.setGravity(Gravity.CENTER_VERTICAL);
        subRow.addView(routeBadge(channel.getRoute()), new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView subtitle = new TextView(getContext());
        subtitle.setText(formatAge(channel.getStartTime()));
        subtitle.setTextColor(settings.secondaryTextColor);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
        subtitle.setSingleLine(true);
        LayoutParams subtitleParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.leftMargin = dp(6);
        subRow.addView(subtitle, subtitleParams);
        titleColumn.addView(subRow, new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleRow.addView(titleColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // Same fixed route labels as routeBadge, used here only in the accessibility description.
        String route = channel.getRoute() == ChannelCache.Route.DIRECT
            ? "Direct PTT" : "Channel PTT";
        toggleRow.setContentDescription(getContext().getString(
            R.string.ptt_activity_user_accessibility,
            channel.getName(), route, formatAge(channel.getStartTime())));
        // Flips this key's expansion, then rebuilds every row from a new snapshot and re-renders.
        // The cast holds because toggle rows exist only under ActivityAdapter.
        toggleRow.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                if (expandedKeys.contains(channel.getKey())) {
                    expandedKeys.remove(channel.getKey());
                } else {
                    expandedKeys.add(channel.getKey());
                }
                rebuildRows();
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                updateTabs();
            }
        });
        header.addView(toggleRow, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageButton hookButton = iconButton(R.drawable.lr_lucide_crosshair, settings.textColor);
        // Hook is usable only for active channels, and the click handler checks the same snapshot
        // flag again.
        hookButton.setEnabled(channel.isActive());
        hookButton.setAlpha(channel.isActive() ? 1f : 0.42f);
        hookButton.setContentDescription(getContext().getString(R.string.ptt_activity_hook)
            + " " + channel.getName());
        hookButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View view) {
                if (channel.isActive()) callbacks.hookUser(channel.getKey());
            }
        });
        header.addView(hookButton, new LayoutParams(dp(44), dp(44)));

        // The talk button appears only on snapshots that report a direct route.
        if (channel.hasDirect()) {
            final ImageButton talkButton = iconButton(R.drawable.lr_lucide_mic, settings.alertColor);
            // Evaluated when the card is built. Any transmission already in progress disables
            // direct talk on every card rebuilt during it.
            boolean canTalk = callbacks.canDirectTalk(channel.getKey()) && !callbacks.isTransmitting();
            talkButton.setEnabled(canTalk);
            talkButton.setAlpha(canTalk ? 1f : 0.38f);
            talkButton.setContentDescription(canTalk
                ? getContext().getString(R.string.ptt_activity_direct_reply, channel.getName())
                : getContext().getString(R.string.ptt_activity_direct_unavailable, channel.getName()));
            styleTalkButton(talkButton, false);
            // Push-to-talk: transmit while held, release on up/cancel/outside.
            talkButton.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    // A press on a disabled button is consumed without starting anything. If
                    // beginDirectTalk returns false, transmitting stays false and the button keeps
                    // its idle look.
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (!talkButton.isEnabled()) return true;
                        transmitting = callbacks.beginDirectTalk(channel.getKey());
                        if (transmitting) {
                            pendingKey = channel.getKey();
                            talkButton.setPressed(true);
                            styleTalkButton(talkButton, true);
                        }
                        return true;
                    }
                    // Release stops the transmission only when this card started it, comparing
                    // keys after normalizeKey. The button is reset either way.
                    if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_OUTSIDE) {
                        if (transmitting && ChannelCache.normalizeKey(pendingKey)
                                .equals(ChannelCache.normalizeKey(channel.getKey()))) {
                            releasePtt();
                        }
                        talkButton.setPressed(false);
                        styleTalkButton(talkButton, false);
                        return true;
                    }
                    // Returning true for every action, including ACTION_DOWN, keeps later events
                    // of the gesture coming to this button. Moves are consumed without changing
                    // the transmission.
                    return true;
                }
            });
            LayoutParams talkParams = new LayoutParams(dp(44), dp(44));
            talkParams.leftMargin = dp(4);
            header.addView(talkButton, talkParams);
        }

        if (expanded) {
            frame.addView(divider(), new LayoutParams(
                LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
            frame.addView(buildEntriesView(channel), new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return card;
    }

    /**
     * A no-op when nothing is transmitting, so it can be called from detach and tab switches
     * freely. State is cleared before stopTalking is called.
     */
    private void releasePtt() {
        if (!transmitting) return;
        transmitting = false;
        pendingKey = "";
        callbacks.stopTalking();
    }

    private View buildEntriesView(ChannelCache.ChannelSnapshot channel) {
        LinearLayout entries = new LinearLayout(getContext());
        entries.setOrientation(VERTICAL);
        entries.setPadding(dp(12), dp(5), dp(10), dp(7));
        // For example, 130 entries draw 100 rows, and 0 entries leave an empty padded container.
        int limit = Math.min(channel.getEntries().size(), MAX_ENTRIES_PER_USER);
        for (int i = 0; i < limit; i++) {
            // Dividers go only between rows, never above the first.
            if (i > 0) {
                entries.addView(divider(), new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
            }
            final ChannelCache.EntrySnapshot entry = channel.getEntries().get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(34));

            TextView age = new TextView(getContext());
            age.setText(formatAge(entry.getStartTime()));
            age.setTextColor(settings.secondaryTextColor);
            age.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
            age.setSingleLine(true);
            row.addView(age, new LayoutParams(dp(ENTRY_TIME_WIDTH_DP), dp(34)));

            LinearLayout badgeWrap = new LinearLayout(getContext());
            badgeWrap.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            badgeWrap.addView(routeBadge(entry.getRoute()), new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            row.addView(badgeWrap, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

            TextView state = new TextView(getContext());
            state.setText(entryStatusText(entry));
            state.setTextColor(entry.getState() == ChannelCache.FetchState.FAILED
                ? settings.alertColor : settings.secondaryTextColor);
            state.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
            state.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            state.setSingleLine(true);
            state.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(state, new LayoutParams(dp(ENTRY_TIME_WIDTH_DP), dp(34)));

            TextView duration = new TextView(getContext());
            duration.setText(formatDuration(entry));
            duration.setTextColor(settings.secondaryTextColor);
            duration.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
            duration.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            duration.setSingleLine(true);
            row.addView(duration, new LayoutParams(dp(58), dp(34)));

            // The action slot serves as a stop button while the entry is playing, and otherwise as
            // a play button. Play needs a closed entry in READY state with a non-empty recording
            // id.
            final boolean active = entry.isPlaying();
            boolean enabled = !entry.isOpenEnded()
                && entry.getState() == ChannelCache.FetchState.READY
                && entry.getRecordingId().length() > 0;
            final boolean playable = enabled;

            ImageButton action = iconButton(
                active ? R.drawable.lr_lucide_square : R.drawable.lr_lucide_play,
                active ? settings.activeColor : settings.textColor);
            action.setPadding(dp(9), dp(9), dp(9), dp(9));
            // Enabled when playable or playing, so a playing entry can always be stopped even if
            // it no longer qualifies for play.
            action.setEnabled(enabled || active);
            action.setAlpha(enabled || active ? 1f : 0.38f);
            action.setSelected(active);
            action.setActivated(active);
            action.setContentDescription(active
                ? getContext().getString(R.string.ptt_activity_stop_recording, channel.getName())
                : enabled ? getContext().getString(R.string.ptt_activity_play_recording, channel.getName())
                : getContext().getString(R.string.ptt_activity_recording_unavailable, channel.getName()));
            styleRecordButton(action, active);
            action.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    // Uses the active and playable values captured when the row was built, then
                    // calls refresh so the icon and state reflect the host's response.
                    if (active) {
                        callbacks.stopRecording(entry.getRecordingId());
                    } else if (playable) {
                        callbacks.playRecording(entry.getRecordingId());
                    }
                    refresh();
                }
            });
            LayoutParams actionParams = new LayoutParams(
                dp(ENTRY_BUTTON_WIDTH_DP), dp(ENTRY_BUTTON_HEIGHT_DP));
            actionParams.leftMargin = dp(3);
            row.addView(action, actionParams);
            entries.addView(row, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return entries;
    }

    /**
     * Shared look for card buttons: centered icon tinted with a color filter over a rounded button
     * background.
     */
    private ImageButton iconButton(int resource, int tint) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(resource);
        button.setColorFilter(tint);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(dp(11), dp(11), dp(11), dp(11));
        button.setBackground(roundedBackground(settings.buttonColor, settings.borderColor,
            settings.buttonCornerRadius));
        return button;
    }

    private TextView headerLabel(Context context, int text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(settings.secondaryTextColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.tabTextSize);
        label.setTypeface(typeface(Typeface.BOLD));
        label.setSingleLine(true);
        return label;
    }

    /**
     * Direct routes get a pill in the alert color at 14% fill and 42% stroke alpha, while channel
     * routes use highlight and border colors. A radius of 100dp gives rounded ends at these sizes.
     */
    private TextView routeBadge(ChannelCache.Route route) {
        boolean direct = route == ChannelCache.Route.DIRECT;
        TextView badge = new TextView(getContext());
        badge.setText(direct ? "Direct PTT" : "Channel PTT");
        badge.setTextColor(direct ? settings.alertColor : settings.textColor);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.smallTextSize);
        badge.setTypeface(typeface(Typeface.BOLD));
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(6), dp(2), dp(6), dp(2));
        badge.setSingleLine(true);
        badge.setBackground(roundedBackground(
            direct ? withAlpha(settings.alertColor, 0.14f) : settings.highlightColor,
            direct ? withAlpha(settings.alertColor, 0.42f) : settings.borderColor,
            100f));
        return badge;
    }

    private View emptyState() {
        LinearLayout empty = new LinearLayout(getContext());
        empty.setOrientation(VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(18), dp(28), dp(18), dp(28));
        TextView title = new TextView(getContext());
        title.setText(R.string.ptt_activity_empty);
        title.setTextColor(settings.textColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.titleTextSize);
        title.setTypeface(typeface(Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        empty.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView hint = new TextView(getContext());
        hint.setText(R.string.ptt_activity_empty_hint);
        hint.setTextColor(settings.secondaryTextColor);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.captionTextSize);
        hint.setGravity(Gravity.CENTER);
        empty.addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return empty;
    }

    /**
     * Uses whole seconds with truncating division, and future timestamps clamp to zero. For
     * example, 4s gives Now, 45s gives "45s ago", 125s gives "2m ago", and 7300s (121 minutes)
     * gives "2h ago".
     */
    private String formatAge(long timestamp) {
        long age = Math.max(0L, (System.currentTimeMillis() - timestamp) / 1000L);
        if (age < 5L) return "Now";
        if (age < 60L) return age + "s ago";
        long minutes = age / 60L;
        if (minutes < 60L) return minutes + "m ago";
        return minutes / 60L + "h ago";
    }

    /**
     * Open-ended entries show Live. For example, 125000 ms is 125 s and gives "2m 5s", 59999 ms
     * gives "59s", and negative durations clamp to "0s".
     */
    private String formatDuration(ChannelCache.EntrySnapshot entry) {
        if (entry.isOpenEnded()) return "Live";
        long seconds = Math.max(0L, entry.getDuration() / 1000L);
        if (seconds < 60L) return seconds + "s";
        return seconds / 60L + "m " + seconds % 60L + "s";
    }

    /**
     * READY shows the entry's own message. States not listed, FAILED among them, fall to the
     * unavailable text, and FAILED is additionally colored as an alert by the caller.
     */
    private String entryStatusText(ChannelCache.EntrySnapshot entry) {
        switch (entry.getState()) {
            case READY: return entry.getMessage();
            case CAPTURING:
                return getContext().getString(R.string.ptt_activity_audio_capturing);
            case EXPIRED:
                return getContext().getString(R.string.ptt_activity_audio_expired);
            default:
                return getContext().getString(R.string.ptt_activity_audio_unavailable);
        }
    }

    /**
     * While held, fill and border both take the active color and the icon switches to
     * onActiveColor. Released, it returns to the button look with the alert-colored icon.
     */
    private void styleTalkButton(ImageButton button, boolean active) {
        button.setBackground(roundedBackground(
            active ? settings.activeColor : settings.buttonColor,
            active ? settings.activeColor : settings.borderColor,
            settings.buttonCornerRadius));
        button.setColorFilter(active ? settings.onActiveColor : settings.alertColor);
    }

    /**
     * A playing entry gets a 16% active-color fill with an active border and icon.
     */
    private void styleRecordButton(ImageButton button, boolean active) {
        button.setBackground(roundedBackground(
            active ? withAlpha(settings.activeColor, 0.16f) : settings.buttonColor,
            active ? settings.activeColor : settings.borderColor,
            settings.buttonCornerRadius));
        button.setColorFilter(active ? settings.activeColor : settings.textColor);
    }

    private View divider() {
        View view = new View(getContext());
        view.setBackgroundColor(withAlpha(settings.borderColor, 0.72f));
        return view;
    }

    private GradientDrawable panelBackground() {
        return roundedBackground(settings.panelColor, settings.borderColor, settings.cardCornerRadius);
    }

    /**
     * Radius is in dp and converted here. The stroke is drawn only when its color has non-zero
     * alpha, and its width is at least 1 pixel even if 1dp rounds to 0.
     */
    private GradientDrawable roundedBackground(int fill, int stroke, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (Color.alpha(stroke) > 0) {
            drawable.setStroke(Math.max(1, dp(1)), stroke);
        }
        return drawable;
    }

    /**
     * A custom typeface, when configured, is returned regardless of the requested style. Otherwise
     * sans-serif is used with that style.
     */
    private Typeface typeface(int style) {
        if (settings.hasCustomTypeface()) return settings.customTypeface(getContext());
        return Typeface.create("sans-serif", style);
    }

    /**
     * Rounds to the nearest pixel, so very small values can become 0, which is why callers wrap
     * dp(1) in Math.max(1, ...).
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * Scales the color's existing alpha instead of replacing it, with the factor clamped to [0,
     * 1]. For example, alpha 255 at 0.76 gives 193.8, rounded to 194, and alpha 128 at 0.5 gives
     * 64.
     */
    private int withAlpha(int color, float alpha) {
        float clamped = Math.max(0f, Math.min(1f, alpha));
        return Color.argb(Math.round(Color.alpha(color) * clamped),
            Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Tagged list item. EMPTY rows carry a null channel, and ActivityAdapter checks the type
     * before using the channel.
     */
    private static final class Row {
        static final int USER = 1;
        static final int EMPTY = 2;

        final int type;
        final ChannelCache.ChannelSnapshot channel;

        private Row(int type, ChannelCache.ChannelSnapshot channel) {
            this.type = type;
            this.channel = channel;
        }

        static Row empty() { return new Row(EMPTY, null); }
        static Row of(ChannelCache.ChannelSnapshot channel) { return new Row(USER, channel); }
    }

    /**
     * Reuses a recycled TextView when offered but resets every property it styles, so no selection
     * or busy styling carries over from an earlier position.
     */
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return channels.size(); }
        @Override public ChannelOptions.ChannelOption getItem(int position) {
            return channels.get(position);
        }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView
                : new TextView(getContext());
            ChannelOptions.ChannelOption option = getItem(position);
            // Every row is disabled and faded while the host is busy, matching the tap guard in
            // showChannels.
            boolean busy = callbacks.isBusy();
            view.setText((option.isSelected() ? "✓  " : "    ") + option.getLabel());
            view.setTextColor(option.isSelected() ? settings.accentColor : settings.textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.titleTextSize);
            view.setTypeface(option.isSelected()
                ? typeface(Typeface.BOLD) : typeface(Typeface.NORMAL));
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setMinHeight(dp(48));
            view.setPadding(dp(16), 0, dp(16), 0);
            view.setSelected(option.isSelected());
            view.setActivated(option.isSelected());
            view.setEnabled(!busy);
            view.setAlpha(busy ? 0.46f : 1f);
            view.setContentDescription(option.isSelected()
                ? getContext().getString(R.string.ptt_channel_selected_accessibility, option.getLabel())
                : option.getLabel());
            view.setBackground(roundedBackground(
                option.isSelected() ? settings.highlightColor : settings.cardColor, Color.TRANSPARENT, 0));
            return view;
        }
    }

    /**
     * Ignores convertView and builds a new view for each position, so every card reflects the
     * current expansion set, cache snapshot and host state.
     */
    private final class ActivityAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Row getItem(int position) { return rows.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            Row row = getItem(position);
            if (row.type == Row.EMPTY) return emptyState();
            return buildUserCard(row.channel);
        }
    }
}
