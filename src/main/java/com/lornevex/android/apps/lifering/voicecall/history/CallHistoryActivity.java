/*
 * Shows the call history list with an all/missed filter, lets the user call an entry back, and can
 * clear the history. onCreate wires the views, an adapter that asks the application for
 * availability and busy state, and a CallStarter. Records from the store flow through
 * updateRecords, which filters them, refreshes the adapter and the empty view, and then marks the
 * visible missed calls as seen. The activity listens to the store only between onStart and onStop,
 * and store callbacks are moved onto the UI thread. Records on the "group" route go through a
 * selection sheet, while other records are called back directly; a started call closes the
 * activity, or first shows a notice when not every target was reached.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallAction;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;

import java.util.ArrayList;
import java.util.List;

public final class CallHistoryActivity extends AppCompatActivity implements CallHistoryStore.Listener,
        CallHistoryAdapter.CallActionListener {
    private LifeRingApplication app;
    private CallHistoryStore repository;
    private CallStarter callbackController;
    private CallHistoryAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private TextView allTab;
    private TextView missedTab;
    private ThemeSettings theme;
    /**
     * When true, updateRecords keeps only records whose status is "missed". The tab clicks set
     * this flag and then refilter the store's current records.
     */
    private boolean missedOnly;
    /**
     * The open group selection sheet, kept so that a started call or onDestroy can dismiss it;
     * null when no sheet is open.
     */
    private GroupCallbackSheet callbackDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        app = (LifeRingApplication) getApplication();
        repository = app.getCallHistoryStore();
        theme = ThemeSettings.of(this);
        applySystemBars();
        recyclerView = (RecyclerView) findViewById(R.id.call_history_list);
        emptyView = findViewById(R.id.call_history_empty);
        allTab = (TextView) findViewById(R.id.call_history_filter_all);
        missedTab = (TextView) findViewById(R.id.call_history_filter_missed);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CallHistoryAdapter(this, app.getVoiceCallContext(), this,
                new CallHistoryAdapter.AvailabilityProvider() {
                    @Override
                    public CallAvailability availabilityFor(CallRecord record) {
                        return app.buildCallAvailability(record);
                    }

                    @Override
                    public boolean isBusy() {
                        VoiceCallSession session = app.getVoiceCallSession();
                        return session == null || session.hasActiveCall();
                    }
                });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Posting defers the check until after the scroll pass, so the layout manager
                // reports the new visible positions.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        prefetchVisibleStatus();
                    }
                });
            }
        });
        callbackController = createCallbackController();
        findViewById(R.id.call_history_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.call_history_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu(view);
            }
        });
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                missedOnly = false;
                updateRecords(repository.getRecords());
            }
        });
        missedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                missedOnly = true;
                updateRecords(repository.getRecords());
            }
        });
        applyColors();
        // Fills the list right away; onStart fills it again and starts listening.
        updateRecords(repository.getRecords());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing right after registering picks up changes made while stopped, when no listener
        // was registered.
        repository.addListener(this);
        updateRecords(repository.getRecords());
    }

    @Override
    protected void onStop() {
        repository.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the sheet does not outlive the activity's window.
        if (callbackDialog != null) {
            callbackDialog.dismiss();
            callbackDialog = null;
        }
        super.onDestroy();
    }

    private void applySystemBars() {
        Window window = getWindow();
        window.setStatusBarColor(theme.toolbarColor);
        window.setNavigationBarColor(theme.backgroundColor);
        // From API 30 the light status bar is set through the insets controller. The mask limits
        // the change to that one flag, and dark themes pass 0 to clear it. Older versions only set
        // the legacy flag for light themes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                int appearance = theme.dark
                        ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
                controller.setSystemBarsAppearance(appearance,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        } else if (!theme.dark) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onRecordsChanged(final List<CallRecord> records, int unseenMissedCount) {
        // Posted to the UI thread because updateRecords touches views and this callback is not
        // assumed to arrive on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRecords(records);
            }
        });
    }

    @Override
    public void onShowDetails(String number) {
        new CallHistoryDetailsSheet(this, repository, number).show();
    }

    @Override
    public void onCallbackNumber(String number) {
        final CallRecord record = repository.getRecord(number);
        // A number with no stored record does nothing.
        if (record == null) {
            return;
        }
        if ("group".equals(record.getRoute())) {
            showCallbackDialog(record);
            return;
        }
        handleCallbackResult(callbackController.start(number));
    }

    private void showCallbackDialog(final CallRecord record) {
        CallAvailability availability = app.buildCallAvailability(record);
        // When no member can be reached, a toast replaces the sheet.
        if (availability.getAvailableCount() == 0) {
            Toast.makeText(this, R.string.call_history_user_no_longer_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        callbackDialog = new GroupCallbackSheet(this, record, availability,
                new GroupCallbackSheet.SelectionListener() {
                    @Override
                    public void onCallsSelected(List<String> selectedNumbers) {
                        // Starts calls to the chosen numbers under the record's peer id;
                        // handleCallbackResult then dismisses the sheet if any call started.
                        handleCallbackResult(
                                callbackController.startWithNumbers(record.getPeerId(), selectedNumbers));
                    }
                });
        callbackDialog.show();
    }

    /**
     * On success, finishes directly when every target was reached, or else shows the
     * partial-result notice, whose OK button finishes. On failure, "unavailable" and "busy" get
     * their own messages, and any other reason, including null, gets the generic one. The list is
     * then refilled from the store.
     */
    private void handleCallbackResult(CallStarter.CallResult result) {
        if (result.isStarted()) {
            if (callbackDialog != null) {
                callbackDialog.dismiss();
                callbackDialog = null;
            }
            if (!result.reachedAll()) {
                showPartialCallbackDialog();
            } else {
                finish();
            }
            return;
        }
        String reason = result.getFailureReason();
        int messageRes = R.string.call_history_callback_failed;
        if ("unavailable".equals(reason)) {
            messageRes = R.string.call_history_user_no_longer_connected;
        } else if ("busy".equals(reason)) {
            messageRes = R.string.call_history_callback_busy;
        }
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
        updateRecords(repository.getRecords());
    }

    /**
     * Example: with missedOnly set and records with statuses missed, answered and missed, two rows
     * remain. A null or fully filtered list shows the empty view and hides the list, which also
     * makes prefetchVisibleStatus skip its work.
     */
    private void updateRecords(List<CallRecord> records) {
        List<CallRecord> filtered = new ArrayList<>();
        if (records != null) {
            for (CallRecord record : records) {
                if (!missedOnly || "missed".equals(record.getStatus())) {
                    filtered.add(record);
                }
            }
        }
        adapter.setCallLog(filtered);
        emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
        updateFilterTabs();
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                prefetchVisibleStatus();
            }
        });
    }

    // Marks the missed calls currently on screen as seen.
    private void prefetchVisibleStatus() {
        if (recyclerView.getVisibility() != View.VISIBLE) {
            return;
        }
        // These methods return RecyclerView.NO_POSITION when no item is laid out; the range is
        // passed to the adapter unchanged.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        List<String> missedNumbers = adapter.missedNumbersInRange(first, last);
        // Skips the store call when no missed call is visible.
        if (!missedNumbers.isEmpty()) {
            repository.markSeen(missedNumbers);
        }
    }

    private void applyColors() {
        findViewById(R.id.call_history_root).setBackgroundColor(theme.backgroundColor);
        findViewById(R.id.call_history_toolbar).setBackgroundColor(theme.toolbarColor);
        TextView title = (TextView) findViewById(R.id.call_history_title);
        title.setTextColor(theme.primaryTextColor);
        title.setTextSize(theme.titleTextSize);
        title.setTypeface(theme.usesMonospace() ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                : Typeface.create("sans-serif-medium", Typeface.BOLD));
        ImageButton back = (ImageButton) findViewById(R.id.call_history_back);
        ImageButton overflow = (ImageButton) findViewById(R.id.call_history_overflow);
        ImageView emptyIcon = (ImageView) findViewById(R.id.call_history_empty_icon);
        back.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        overflow.setColorFilter(theme.accentColor, PorterDuff.Mode.SRC_IN);
        emptyIcon.setColorFilter(theme.secondaryTextColor, PorterDuff.Mode.SRC_IN);
        TextView emptyTitle = (TextView) findViewById(R.id.call_history_empty_title);
        TextView emptyBody = (TextView) findViewById(R.id.call_history_empty_body);
        emptyTitle.setTextColor(theme.primaryTextColor);
        emptyTitle.setTextSize(theme.headingTextSize);
        emptyBody.setTextColor(theme.secondaryTextColor);
        emptyBody.setTextSize(theme.bodyTextSize);
        updateFilterTabs();
    }

    private void showOverflowMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        // The menu has a single item, so any click leads to the confirmation without checking
        // which item was chosen.
        menu.getMenu().add(R.string.call_history_clear);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmClearHistory();
                return true;
            }
        });
        menu.show();
    }

    private void confirmClearHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.call_history_clear_confirm_title);
        builder.setMessage(R.string.call_history_clear_confirm_body);
        builder.setNegativeButton(R.string.call_history_cancel, null);
        builder.setPositiveButton(R.string.call_history_clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No refresh follows here; the list changes only when the store reports new
                // records through onRecordsChanged.
                repository.clear();
            }
        });
        builder.show();
    }

    private void updateFilterTabs() {
        styleFilterTab(allTab, !missedOnly);
        styleFilterTab(missedTab, missedOnly);
    }

    /**
     * A selected tab gets accent text, an accent outline and the selected surface; an unselected
     * tab gets secondary text, the outline color and the plain surface.
     */
    private void styleFilterTab(TextView tab, boolean selected) {
        tab.setTextColor(selected ? theme.accentColor : theme.secondaryTextColor);
        tab.setTextSize(theme.bodyTextSize);
        tab.setTypeface(theme.usesMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
        tab.setBackground(createBackground(selected ? theme.selectedSurfaceColor : theme.surfaceColor,
                selected ? theme.accentColor : theme.outlineColor));
    }

    private void showPartialCallbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.call_history_callback_partial_title);
        builder.setMessage(R.string.call_history_callback_partial);
        // The dialog cannot be cancelled, so leaving it always goes through OK, which finishes the
        // activity.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private CallStarter createCallbackController() {
        // The lookup reads the repository, names resolve through the application, and the dialer
        // treats a missing session as busy.
        return new CallStarter(app.getVoiceCallContext(), new CallStarter.CallLookup() {
            @Override
            public CallRecord findEntry(String number) {
                return repository.getRecord(number);
            }
        }, new CallAvailability.NameResolver() {
            @Override
            public String resolveName(String contactId) {
                return app.findUserName(contactId);
            }
        }, new CallStarter.CallDialer() {
            @Override
            public boolean isBusy() {
                VoiceCallSession session = app.getVoiceCallSession();
                return session == null || session.hasActiveCall();
            }

            @Override
            public boolean dial(String targetContactId) {
                VoiceCallSession session = app.getVoiceCallSession();
                // A direct call fails when there is no session.
                return session != null && session.startOutgoingCall(targetContactId);
            }

            @Override
            public boolean dialWith(String targetContactId, List<String> groupIds) {
                // A group call is sent as an invite action and fails when createInvite returns
                // null.
                VoiceCallAction action = VoiceCallAction.createInvite(targetContactId, groupIds);
                return action != null && app.handleCallAction(action);
            }

            @Override
            public String getOwnNumber() {
                VoiceCallSession session = app.getVoiceCallSession();
                VoiceCallState call = session == null ? null : session.getCall();
                // With no session or no current call this returns an empty string; otherwise it
                // returns the current call's id.
                return call == null ? "" : call.getCallId();
            }
        },
                16);
    }

    private GradientDrawable createBackground(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(1, strokeColor);
        // Converts the dp radius to pixels; for example, 8 dp at density 2.0 gives 16 px. The
        // stroke width of 1 is in raw pixels.
        drawable.setCornerRadius(theme.cornerRadiusDp * getResources().getDisplayMetrics().density);
        return drawable;
    }
}
