/*
 * Builds a bottom sheet for one subject object and picks its sections, child fragments and quick
 * action buttons from the subject's type: a TrackFile, a DBRecord, or anything else. onCreateView
 * inflates and themes the layout, wires the scroll view and action grid in initViews, picks the
 * visible sections in bindViews, adds child fragments, and posts a first action refresh. The
 * action list is built from AppPreferences active keys, ordered per subject type, and cut to one
 * grid row unless expanded. The section title and toggle live in the host activity and are looked
 * up again on each header update. Scroll callbacks keep two sticky-header flags that decide the
 * title and the toggle's role, while a main-thread handler re-runs the action refresh every second
 * between onResume and onPause.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.TrackFile;

public class UnifiedBottomSheetFragment extends Fragment {

    /**
     * Drives nearly every branch below through instanceof checks; a null subject fails all of them
     * and takes the generic path.
     */
    private Object subject;

    private TextView sectionTitle;
    /**
     * Serves two roles: the Show More/Show Less toggle for the action grid, or the Latest/Oldest
     * sort toggle while the activity header is stuck.
     */
    private TextView sectionToggle;

    private View activityHeader;
    /**
     * Its text is kept in step with newestFirst, the same as the section toggle's text while the
     * activity header is stuck.
     */
    private TextView activitySortToggle;

    private NestedScrollView contentScroll;
    private ImageView scrollChevron;
    private View topScrollAffordance;
    private View bottomScrollAffordance;

    private RecyclerView quickActionsRecycler;

    /**
     * Watched by updateStickyHeaders for TrackFile subjects to decide when the header reads
     * "Info".
     */
    private View textTitle;

    /**
     * Both actions views are looked up but kept GONE by bindViews and by the tail of
     * updateSectionHeader.
     */
    private View actionsTitle;
    private View actionsContainer;

    private QuickActionAdapter quickActionsAdapter;
    /**
     * Adds a top gap only to items past the first row, and only while the grid is expanded.
     */
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * Shows every action when true, only the first row when false; forced false whenever
     * hasOverflow is false.
     */
    private boolean expanded;
    /**
     * Set by refreshActions when there are more actions than grid columns; setExpanded refuses to
     * expand without it.
     */
    private boolean hasOverflow;
    /**
     * Shared sort order for the timeline child; shown as "Latest" when true and "Oldest" when
     * false.
     */
    private boolean newestFirst = true;
    /**
     * Both stuck flags are set by updateStickyHeaders and read by updateSectionHeader to choose
     * the header title.
     */
    private boolean activityHeaderStuck = false;
    private boolean infoHeaderStuck = false;
    /**
     * Read in the refresh runnable's finally block; clearing it keeps a tick that is already
     * running from rescheduling itself.
     */
    private boolean autoRefreshing = false;

    /**
     * Bound to the main looper so the posted refresh runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Re-runs the quick action refresh every second while auto refresh is on.
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The fragment may be detached between posting and running; this returns early,
                // but the finally block still reschedules.
                if (!isAdded() || getView() == null) {
                    return;
                }
                // Only TrackFile subjects are refreshed on the timer; for other subjects the ticks
                // keep the loop alive but change nothing.
                if (subject instanceof TrackFile) {
                    refreshActions();
                }
            } catch (Exception ignored) {
            } finally {
                // Because this sits in finally, the loop survives exceptions and early returns
                // until stopAutoRefresh clears the flag.
                if (autoRefreshing) {
                    handler.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * With this constructor the subject stays null, so every type check fails and the sheet shows
     * the generic details layout and default action keys.
     */
    public UnifiedBottomSheetFragment() {
    }

    public UnifiedBottomSheetFragment(Object subject) {
        this.subject = subject;
    }

    /**
     * Passes the subject straight to the constructor; no arguments Bundle is set.
     */
    public static UnifiedBottomSheetFragment newInstance(Object subject) {
        return new UnifiedBottomSheetFragment(subject);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout params and the fragment
        // manager attaches the view.
        View view = inflater.inflate(R.layout.fragment_unified_bottomsheet, container, false);

        TextScale.applyTextScale(view);
        // On the first creation contentScroll is still null here, so the updateScrollAffordances
        // call at the end of applyTheme returns early.
        applyTheme(view);
        // initViews must run before bindViews and setupChildFragments, since they post work
        // through contentScroll and quickActionsRecycler, which initViews assigns.
        initViews(view);
        bindViews(view);
        setupChildFragments();

        // Rebuilds the actions 80 ms after the view is returned; onResume also calls
        // refreshActions, so the grid is built more than once at start.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshActions();
            }
        }, 80L);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the activity header views up again, since onDestroyView drops sectionToggle, then
        // refreshes and starts the one-second loop.
        bindSectionHeader();
        refreshActions();
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        // Stopping before super.onPause ends the polling as soon as the fragment leaves the
        // foreground.
        stopAutoRefresh();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        stopAutoRefresh();
        // The section toggle lives in the host activity's layout, not in this fragment's view.
        // Clearing its listener and dropping the field release the click listener and the view
        // tied to this fragment. bindSectionHeader looks it up again on the next call.
        if (sectionToggle != null) {
            sectionToggle.setOnClickListener(null);
        }
        sectionToggle = null;
        super.onDestroyView();
    }

    /**
     * Chooses one of three content layouts: the activity timeline for DBRecords whose type is
     * special or REPORTS, Details/Photos/Media for TrackFiles, and the same details layout with
     * other labels for everything else. The report section is decided on its own. The casts and
     * unguarded calls on the text, photos, media, activity and report views assume those ids exist
     * in the inflated layout.
     */
    private void bindViews(View view) {
        TextView actionsTitleView = (TextView) view.findViewById(R.id.bottomsheet_actions_title);
        actionsTitle = actionsTitleView;
        actionsContainer = view.findViewById(R.id.bottomsheet_actions_container);
        activityHeader = view.findViewById(R.id.bottomsheet_activity_header);
        activitySortToggle = (TextView) view.findViewById(R.id.bottomsheet_activity_sort_toggle);

        TextView textTitleView = (TextView) view.findViewById(R.id.bottomsheet_text_title);
        textTitle = textTitleView;
        View detailsContainer = view.findViewById(R.id.bottomsheet_details_container);
        TextView ampRowTitle = (TextView) view.findViewById(R.id.bottomsheet_amp_row_title);

        TextView photosTitle = (TextView) view.findViewById(R.id.bottomsheet_photos_title);

        TextView mediaTitle = (TextView) view.findViewById(R.id.bottomsheet_media_title);

        TextView activityTitle = (TextView) view.findViewById(R.id.bottomsheet_activity_title);
        View activitySection = view.findViewById(R.id.bottomsheet_activity_section);
        View activityContainer = view.findViewById(R.id.bottomsheet_activity_container);

        View textContainer = view.findViewById(R.id.bottomsheet_text_container);

        View photosContainer = view.findViewById(R.id.bottomsheet_photos_container);

        View mediaContainer = view.findViewById(R.id.bottomsheet_media_container);

        View reportContainer = view.findViewById(R.id.bottomsheet_report_container);
        TextView reportTitle = (TextView) view.findViewById(R.id.bottomsheet_report_title);

        // A REPORTS DBRecord sets both showReportSection and showActivity, so it gets the timeline
        // plus the report section; a DBRecord of any other non-special type takes the generic
        // branch.
        boolean trackSubject = this.subject instanceof TrackFile;
        boolean showReportSection = this.subject instanceof DBRecord && isReportTarget((DBRecord) this.subject);
        boolean showActivity = this.subject instanceof DBRecord && isActivityCapable((DBRecord) this.subject);

        actionsTitleView.setText("Actions");
        // Resetting these before updateSectionHeader makes the header read "Quick Actions" with
        // the toggle decided by hasOverflow alone.
        expanded = false;
        activityHeaderStuck = false;
        infoHeaderStuck = false;
        updateSectionHeader();

        if (actionsTitle != null) {
            actionsTitle.setVisibility(View.GONE);
        }
        if (actionsContainer != null) {
            actionsContainer.setVisibility(View.GONE);
        }

        if (showActivity) {
            infoHeaderStuck = false;
            if (activitySection != null) {
                activitySection.setVisibility(View.VISIBLE);
            }
            if (activityHeader != null) {
                activityHeader.setVisibility(View.VISIBLE);
            }
            activityTitle.setText("ACTIVITY");
            activityTitle.setVisibility(View.VISIBLE);
            activityContainer.setVisibility(View.VISIBLE);
            // WRAP_CONTENT lets the timeline container grow with its content inside the outer
            // scroll view instead of keeping a layout-set height.
            ViewGroup.LayoutParams activityParams = activityContainer.getLayoutParams();
            if (activityParams != null) {
                activityParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                activityContainer.setLayoutParams(activityParams);
            }
            if (activitySortToggle != null) {
                activitySortToggle.setText(newestFirst ? "Latest" : "Oldest");
                // Same sort handler that updateSectionHeader gives the activity's section toggle
                // while the activity header is stuck.
                activitySortToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSortOrder();
                    }
                });
            }
            textTitleView.setVisibility(View.GONE);
            if (detailsContainer != null) {
                detailsContainer.setVisibility(View.GONE);
            }
            textContainer.setVisibility(View.GONE);
            photosTitle.setVisibility(View.GONE);
            photosContainer.setVisibility(View.GONE);
            mediaTitle.setVisibility(View.GONE);
            mediaContainer.setVisibility(View.GONE);
        } else if (trackSubject) {
            activityHeaderStuck = false;
            if (activitySection != null) {
                activitySection.setVisibility(View.GONE);
            }
            if (activityHeader != null) {
                activityHeader.setVisibility(View.GONE);
            }

            textTitleView.setText("Details");
            if (ampRowTitle != null) {
                ampRowTitle.setText("Amplification");
            }
            photosTitle.setText("Photos");
            mediaTitle.setText("Media");

            // Only the TrackFile branch fixes these heights: 184, 148 and 72 dp, converted with
            // dpToPx; on a 2.0 density screen the text container becomes 368 px.
            ViewGroup.LayoutParams textParams = textContainer.getLayoutParams();
            if (textParams != null) {
                textParams.height = dpToPx(184f);
                textContainer.setLayoutParams(textParams);
            }

            ViewGroup.LayoutParams photoParams = photosContainer.getLayoutParams();
            if (photoParams != null) {
                photoParams.height = dpToPx(148f);
                photosContainer.setLayoutParams(photoParams);
            }

            ViewGroup.LayoutParams mediaParams = mediaContainer.getLayoutParams();
            if (mediaParams != null) {
                mediaParams.height = dpToPx(72f);
                mediaContainer.setLayoutParams(mediaParams);
            }

            activityTitle.setVisibility(View.GONE);
            activityContainer.setVisibility(View.GONE);

            textTitleView.setVisibility(View.VISIBLE);
            if (detailsContainer != null) {
                detailsContainer.setVisibility(View.VISIBLE);
            }
            textContainer.setVisibility(View.VISIBLE);
            photosTitle.setVisibility(View.VISIBLE);
            photosContainer.setVisibility(View.VISIBLE);
            mediaTitle.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
        } else {
            activityHeaderStuck = false;
            infoHeaderStuck = false;
            if (activitySection != null) {
                activitySection.setVisibility(View.GONE);
            }
            if (activityHeader != null) {
                activityHeader.setVisibility(View.GONE);
            }

            textTitleView.setText("Details");
            if (ampRowTitle != null) {
                // For the generic branch the row title reads "Details" rather than
                // "Amplification".
                ampRowTitle.setText("Details");
            }
            activityTitle.setVisibility(View.GONE);
            activityContainer.setVisibility(View.GONE);

            textTitleView.setVisibility(View.VISIBLE);
            if (detailsContainer != null) {
                detailsContainer.setVisibility(View.VISIBLE);
            }
            textContainer.setVisibility(View.VISIBLE);
            photosTitle.setVisibility(View.VISIBLE);
            photosContainer.setVisibility(View.VISIBLE);
            mediaTitle.setVisibility(View.VISIBLE);
            mediaContainer.setVisibility(View.VISIBLE);
        }

        // The report section is chosen separately from the three-way branch above and appears only
        // for REPORTS DBRecords.
        reportContainer.setVisibility(showReportSection ? View.VISIBLE : View.GONE);
        reportTitle.setVisibility(showReportSection ? View.VISIBLE : View.GONE);

        if (contentScroll != null) {
            // Posted rather than called here, because during onCreateView the view is not yet
            // attached and screen positions are not yet meaningful.
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    updateStickyHeaders();
                }
            });
        }
    }

    private void initViews(View view) {
        contentScroll = (NestedScrollView) view.findViewById(R.id.bottomsheet_content_scroll);
        scrollChevron = (ImageView) view.findViewById(R.id.bottomsheet_scroll_chevron);
        topScrollAffordance = view.findViewById(R.id.bottomsheet_top_scroll_affordance);
        bottomScrollAffordance = view.findViewById(R.id.bottomsheet_bottom_scroll_affordance);
        if (contentScroll != null) {
            contentScroll.setNestedScrollingEnabled(true);
            // Every scroll step re-checks both sticky headers and the top and bottom fade views.
            contentScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateStickyHeaders();
                    updateScrollAffordances();
                }
            });
            contentScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asks the parent not to intercept for the whole gesture, and releases that
                    // request on UP or CANCEL; returning false leaves the scroll view to handle
                    // the touch itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
        }

        quickActionsRecycler = (RecyclerView) view.findViewById(R.id.bottomsheet_quick_actions_recycler);
        bindSectionHeader();
        // The span count from TextScale also sets the collapsed item limit, through
        // visibleColumnCount.
        quickActionsRecycler.setLayoutManager(new GridLayoutManager(getActivity(), TextScale.getLayoutColumns(getActivity())));
        // Disabled so the grid does not scroll on its own or take nested scrolls from
        // contentScroll.
        quickActionsRecycler.setNestedScrollingEnabled(false);
        quickActionsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Eight dp in pixels, truncated; at density 3.0 the gap is 24 px.
        final int rowGap = (int) (8 * getResources().getDisplayMetrics().density);
        itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // getChildAdapterPosition can return -1 for a view being removed, which gets no
                // gap. With 4 columns and expanded, position 4 starts row two and gets rowGap on
                // top.
                int position = parent.getChildAdapterPosition(view);
                if (position >= visibleColumnCount() && expanded) {
                    outRect.top = rowGap;
                } else {
                    outRect.top = 0;
                }
            }
        };
        quickActionsRecycler.addItemDecoration(itemDecoration);
        quickActionsAdapter = new QuickActionAdapter(new QuickActionAdapter.OnQuickActionListener() {
            @Override
            public void onQuickActionClick(QuickActionAdapter.QuickAction action) {
                // Empty or missing keys are dropped before anything is sent on.
                if (action == null || action.key == null || action.key.length() <= 0) {
                    return;
                }
                // Passes the key to the application's bottom sheet object; nothing happens when
                // the application has none.
                if (LifeRingApplication.getInstance().getBottomSheet() != null) {
                    LifeRingApplication.getInstance().getBottomSheet().performAction(action.key);
                }
            }
        });
        quickActionsRecycler.setAdapter(quickActionsAdapter);
        if (scrollChevron != null) {
            scrollChevron.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToNextPage();
                }
            });
            // Posted so the chevron and scroll view have a size before the fade views are decided.
            scrollChevron.post(new Runnable() {
                @Override
                public void run() {
                    updateScrollAffordances();
                }
            });
        }
    }

    /**
     * Activity subjects get only a TimelineFragment; all others get the text, photo and media
     * children. REPORTS DBRecords also get a report child. commit is asynchronous, so the children
     * exist only later; the 80 ms post gives the timeline time to appear before it gets the sort
     * order, and refreshActivityFragment does nothing if it is still missing.
     */
    private void setupChildFragments() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        boolean showActivity = this.subject instanceof DBRecord && isActivityCapable((DBRecord) this.subject);
        if (showActivity) {
            ft.replace(R.id.bottomsheet_activity_container, TimelineFragment.newInstance(this.subject));
        } else {
            ft.replace(R.id.bottomsheet_text_container, AmpTextFragment.newInstance(this.subject));
            ft.replace(R.id.bottomsheet_photos_container, PhotoSheetFragment.newInstance(this.subject));
            ft.replace(R.id.bottomsheet_media_container, MediaFragment.newInstance(this.subject));
        }
        if (this.subject instanceof DBRecord && isReportTarget((DBRecord) this.subject)) {
            ft.replace(R.id.bottomsheet_report_container, ReportTextBottomSheet.of(this.subject));
        }
        ft.commit();

        if (showActivity) {
            // Relies on initViews having set quickActionsRecycler first.
            quickActionsRecycler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshActivityFragment();
                }
            }, 80L);
        }
    }

    /**
     * Looks the title and toggle up in the host activity on every call, since they are outside
     * this fragment's view; both become null when detached or when the found view is not a
     * TextView. It also styles them and resets the toggle's listener to expand and collapse the
     * grid.
     */
    private void bindSectionHeader() {
        sectionTitle = getActivity() != null ? getActivity().findViewById(R.id.bottomsheet_section_title) instanceof TextView ?
                (TextView) getActivity().findViewById(R.id.bottomsheet_section_title) : null : null;
        sectionToggle = getActivity() != null ? getActivity().findViewById(R.id.bottomsheet_section_toggle) instanceof TextView ?
                (TextView) getActivity().findViewById(R.id.bottomsheet_section_toggle) : null : null;

        TextScale.applyTextScale(sectionTitle);
        TextScale.applyTextScale(sectionToggle);

        if (getActivity() != null) {
            ThemeSettings t = ThemeSettings.forContext(getActivity());
            // Rounds only the top corners of the activity's header; applyTheme rounds only the
            // bottom corners of the grid, so the two draw as one card.
            setRoundedBackground(getActivity().findViewById(R.id.bottomsheet_section_header), t.headerColor, t.baseColor, t.sectionCornerRadius, true, true, false, false);
            styleHeader(sectionTitle, t, false);
            if (sectionToggle != null) {
                sectionToggle.setTextColor(t.accentColor);
                sectionToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, t.textSizeSp);
                setCardBackground(sectionToggle, 0, t.accentColor, t.pillRadius);
            }
        }
        if (sectionToggle != null) {
            sectionToggle.setClickable(true);
            sectionToggle.setEnabled(true);
            sectionToggle.setVisibility(View.VISIBLE);
            // Each call replaces the click listener; updateSectionHeader may swap it straight
            // afterwards for the sort handler, so the toggle's role follows the latest call.
            sectionToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!expanded);
                }
            });
        }
    }

    /**
     * Returns the preferred key order for the subject. Special DBRecords get an empty list, paused
     * and active TrackFiles get their own lists, and every other subject, including REPORTS
     * DBRecords, gets the four-key default.
     */
    private List<String> buildActionKeys() {
        List<String> keys = new ArrayList<String>();
        if (subject instanceof DBRecord && isSpecialTarget((DBRecord) subject)) {
            return keys;
        }
        if (subject instanceof TrackFile) {
            if (((TrackFile) subject).isPaused()) {
                keys.add("TLEVEL");
                keys.add("TRACK_TAMP");
                keys.add("TRACK_PAMP");
                keys.add("SHARE_MSG");
                keys.add("SHARE_CHAT");
                keys.add(CommandTable.streamVideoLabel);
            } else {
                keys.add("CALL");
                keys.add("MSG_FREETEXT");
                keys.add("MUMBLE_CALL");
                keys.add("DIRECT_VIDEO");
                keys.add(CommandTable.streamVideoLabel);
                keys.add("TRACK_NAVIGATE");
                keys.add("SHARE_MSG");
                keys.add("SHARE_CHAT");
            }
            return keys;
        }
        keys.add("TRACK_TAMP");
        keys.add("DB_TAMP");
        keys.add("TRACK_NAVIGATE");
        keys.add("CALL");
        return keys;
    }

    /**
     * Keeps only the eight keys listed below, in that order, and drops every other source key. The
     * first entry per key wins. MUMBLE_CALL is skipped when voice calls are not allowed and built
     * even when not active when they are. With source [SHARE_MSG, CALL, X], a callable origin and
     * no other active keys, the result is [CALL, MUMBLE_CALL, SHARE_MSG].
     */
    private List<QuickActionAdapter.QuickAction> orderLegacyActions(List<QuickActionAdapter.QuickAction> source, AppPreferences session) {
        LinkedHashMap<String, QuickActionAdapter.QuickAction> byKey = new LinkedHashMap<String, QuickActionAdapter.QuickAction>();
        QuickActionAdapter.QuickAction action;
        String key;
        if (source != null) {
            for (QuickActionAdapter.QuickAction item : source) {
                if (item != null && item.key != null && item.key.length() > 0 && !byKey.containsKey(item.key)) {
                    byKey.put(item.key, item);
                }
            }
        }

        List<String> order = new ArrayList<String>();
        order.add("CALL");
        order.add("MSG_FREETEXT");
        order.add("MUMBLE_CALL");
        order.add("DIRECT_VIDEO");
        order.add(CommandTable.streamVideoLabel);
        order.add("TRACK_NAVIGATE");
        order.add("SHARE_MSG");
        order.add("SHARE_CHAT");

        List<QuickActionAdapter.QuickAction> result = new ArrayList<QuickActionAdapter.QuickAction>();
        for (int i = 0; i < order.size(); i++) {
            key = order.get(i);
            if ("MUMBLE_CALL".equals(key) && !canUseVoiceCall()) {
                continue;
            }
            action = byKey.get(key);
            if (action == null) {
                if ("MUMBLE_CALL".equals(key) && canUseVoiceCall()) {
                    action = buildAction(key, session);
                }
                // A key missing from the source is still built when the session lists it as
                // active.
                if (session != null && session.activeKeys != null && session.activeKeys.contains(key)) {
                    action = buildAction(key, session);
                }
            }
            if (action != null) {
                result.add(action);
            }
        }
        return result;
    }

    /**
     * Same filtering and ordering as orderLegacyActions over six keys, with no voice-call rule.
     */
    private List<QuickActionAdapter.QuickAction> orderTargetActions(List<QuickActionAdapter.QuickAction> source, AppPreferences session) {
        LinkedHashMap<String, QuickActionAdapter.QuickAction> byKey = new LinkedHashMap<String, QuickActionAdapter.QuickAction>();
        QuickActionAdapter.QuickAction action;
        String key;
        if (source != null) {
            for (QuickActionAdapter.QuickAction item : source) {
                if (item != null && item.key != null && item.key.length() > 0 && !byKey.containsKey(item.key)) {
                    byKey.put(item.key, item);
                }
            }
        }

        List<String> order = new ArrayList<String>();
        order.add("TLEVEL");
        order.add("TRACK_TAMP");
        order.add("TRACK_PAMP");
        order.add("SHARE_MSG");
        order.add("SHARE_CHAT");
        order.add(CommandTable.streamVideoLabel);

        List<QuickActionAdapter.QuickAction> result = new ArrayList<QuickActionAdapter.QuickAction>();
        for (int i = 0; i < order.size(); i++) {
            key = order.get(i);
            action = byKey.get(key);
            if (action == null && session != null && session.activeKeys != null && session.activeKeys.contains(key)) {
                action = buildAction(key, session);
            }
            if (action != null) {
                result.add(action);
            }
        }
        return result;
    }

    /**
     * Label precedence: a non-blank session label, then a built-in label for known keys, then the
     * key itself; CALL always ends up with the string resource. The icon starts from
     * CommandTable.iconIds, falls back to the stream or menu drawable, and iconForAction then
     * overrides it for known keys. Returns null for an empty key or for MUMBLE_CALL when voice
     * calls are not allowed.
     */
    private QuickActionAdapter.QuickAction buildAction(String key, AppPreferences session) {
        if (key == null || key.length() == 0) {
            return null;
        }
        if ("MUMBLE_CALL".equals(key) && !canUseVoiceCall()) {
            return null;
        }
        String label = session != null && session.labelMap != null ? session.labelMap.get(key) : null;
        if (label == null || label.trim().length() == 0) {
            if ("DB_TAMP".equals(key) || "TRACK_TAMP".equals(key)) {
                label = "Text";
            } else if ("DB_PAMP".equals(key) || "TRACK_PAMP".equals(key)) {
                label = "Photo";
            } else if ("DB_VAMP".equals(key) || "TRACK_VAMP".equals(key)) {
                label = "Video";
            } else if ("DB_AAMP".equals(key) || "TRACK_AAMP".equals(key)) {
                label = "Audio";
            } else if ("DB_NAME".equals(key) || "TRACK_NAME".equals(key)) {
                label = "Name";
            } else if ("CALL".equals(key)) {
                label = "Call";
            } else if ("MSG_FREETEXT".equals(key)) {
                label = "Message";
            } else if ("MUMBLE_CALL".equals(key)) {
                label = "VOICE CALL";
            } else if ("TRACK_NAVIGATE".equals(key)) {
                label = "Directions";
            } else if ("SHARE_MSG".equals(key)) {
                label = "Share Msg";
            } else if ("SHARE_CHAT".equals(key)) {
                label = "Share Chat";
            } else if ("DIRECT_VIDEO".equals(key)) {
                label = "Direct Video";
            } else if ("TLEVEL".equals(key)) {
                label = "Modify";
            } else if (CommandTable.streamVideoLabel.equals(key)) {
                label = "Stream";
            } else {
                label = key;
            }
        }
        // Applied after the label lookup, so the resource string beats any session label for CALL.
        if ("CALL".equals(key)) {
            label = getString(R.string.call);
        }
        Integer iconId = CommandTable.iconIds.get(key);
        // A zero or missing entry in iconIds counts as absent; for example a key with no entry
        // other than the stream label starts from menuicon.
        int res = iconId != null && iconId.intValue() != 0 ? iconId.intValue() :
                CommandTable.streamVideoLabel.equals(key) ? R.drawable.streamicon : R.drawable.menuicon;
        res = iconForAction(key, res);
        return new QuickActionAdapter.QuickAction(key, label, res, false, isDeleteAction(key));
    }

    /**
     * Maps known keys to fixed drawables, replacing the fallback; checks run top to bottom and the
     * first match wins, so DIRECT_VIDEO and the stream key both get the video icon. Unknown keys
     * keep the fallback, or the chevron drawable when the fallback is 0.
     */
    private int iconForAction(String key, int fallback) {
        if (key == null) {
            return fallback;
        }
        if ("TLEVEL".equals(key)) {
            return R.drawable.lr_lucide_pencil_line;
        }
        if ("DB_NAME".equals(key) || "TRACK_NAME".equals(key)) {
            return R.drawable.lr_lucide_type;
        }
        if ("DB_TAMP".equals(key) || "TRACK_TAMP".equals(key) || "MSG_FREETEXT".equals(key) || "SHARE_MSG".equals(key) || "SHARE_CHAT".equals(key)) {
            return R.drawable.lr_lucide_message_square;
        }
        if ("DB_PAMP".equals(key) || "TRACK_PAMP".equals(key) || "MSG_PHOTO".equals(key) || "MSG_PHOTO".equals(key)) {
            return R.drawable.lr_lucide_image;
        }
        if ("DB_AAMP".equals(key) || "TRACK_AAMP".equals(key) || "MSG_AUDIO".equals(key)) {
            return R.drawable.lr_lucide_circle_play;
        }
        if ("DB_MIC_AMP".equals(key)) {
            return R.drawable.lr_lucide_mic;
        }
        if ("DB_VAMP".equals(key) || "TRACK_VAMP".equals(key) || "MSG_VIDEO".equals(key) || "DIRECT_VIDEO".equals(key) || CommandTable.streamVideoLabel.equals(key)) {
            return R.drawable.lr_lucide_video;
        }
        if ("DB_FAMP".equals(key) || "TRACK_FAMP".equals(key)) {
            return R.drawable.lr_lucide_file;
        }
        if ("DB_DELETE".equals(key) || "DEL_WBORD".equals(key)) {
            return R.drawable.lr_lucide_trash_2;
        }
        if ("TRACK_NAVIGATE".equals(key)) {
            return R.drawable.lr_lucide_navigation;
        }
        if ("TRACK_PAMP".equals(key)) {
            return R.drawable.lr_lucide_user_check;
        }
        if ("HIST_SELECT".equals(key)) {
            return R.drawable.lr_lucide_route;
        }
        if ("CALL".equals(key) || "MUMBLE_CALL".equals(key) || "CCALL".equals(key) || "800CALL".equals(key) || "CALL".equals(key)) {
            return R.drawable.lr_lucide_phone;
        }
        if ("GROUP".equals(key) || "GROUP_ADHOC".equals(key) || "GROUP_ADMIN".equals(key) || "GROUP_INVITE".equals(key) || "GROUP_MY_GROUPS".equals(key)) {
            return R.drawable.lr_lucide_users;
        }
        return fallback != 0 ? fallback : R.drawable.lr_lucide_circle_chevron_down;
    }

    /**
     * Its result is passed as the last QuickAction argument by buildAction and refreshActions.
     */
    private boolean isDeleteAction(String key) {
        return "DB_DELETE".equals(key) || "DEL_WBORD".equals(key);
    }

    /**
     * Serves both as the grid width and as the number of actions shown when collapsed; 4 is used
     * before the grid or its GridLayoutManager exists.
     */
    private int visibleColumnCount() {
        if (quickActionsRecycler == null || !(quickActionsRecycler.getLayoutManager() instanceof GridLayoutManager)) {
            return 4;
        }
        return ((GridLayoutManager) quickActionsRecycler.getLayoutManager()).getSpanCount();
    }

    /**
     * hasOverflow comes from the last refreshActions; without overflow the grid is forced
     * collapsed and not rebuilt, otherwise refreshActions rebuilds the shown items.
     */
    private void setExpanded(boolean value) {
        if (!hasOverflow) {
            expanded = false;
            updateSectionHeader();
            return;
        }
        expanded = value;
        updateSectionHeader();
        refreshActions();
    }

    private void scrollToNextPage() {
        if (contentScroll == null) {
            return;
        }
        // Maximum scroll is the child's height minus the viewport, never below 0. The step is a
        // viewport less 48 dp and at least 1 px. With a 1000 px viewport, a 2600 px child and
        // density 2.0: max 1600, step 904, so taps scroll to 904 and then to 1600.
        int max = contentScroll.getChildCount() > 0 ?
                Math.max(0, contentScroll.getChildAt(0).getHeight() - contentScroll.getHeight()) : 0;
        int step = Math.max(1, contentScroll.getHeight() - dpToPx(48f));
        int target = Math.min(max, contentScroll.getScrollY() + step);
        contentScroll.smoothScrollTo(0, target);
    }

    private void updateScrollAffordances() {
        if (contentScroll == null) {
            return;
        }
        int max = contentScroll.getChildCount() > 0 ?
                Math.max(0, contentScroll.getChildAt(0).getHeight() - contentScroll.getHeight()) : 0;
        // A 3 dp tolerance keeps the fades hidden near the ends; at density 2.0 the top fade shows
        // only past 6 px and the bottom fade hides within 6 px of the end. The chevron follows the
        // bottom fade.
        boolean showUp = contentScroll.getScrollY() > dpToPx(3f);
        boolean showDown = max > 0 && contentScroll.getScrollY() < max - dpToPx(3f);
        setVisibleAnimated(topScrollAffordance, showUp);
        setVisibleAnimated(bottomScrollAffordance, showDown);
        setVisibleAnimated(scrollChevron, showDown);
    }

    private void setVisibleAnimated(View target, boolean visible) {
        if (target == null) {
            return;
        }
        // Visibility and alpha switch in one step; GONE also removes the view from layout.
        target.setVisibility(visible ? View.VISIBLE : View.GONE);
        target.setAlpha(visible ? 1f : 0f);
    }

    // Hides in-content headers once they scroll under the sheet header and retitles the sheet header.
    private void updateStickyHeaders() {
        if (contentScroll == null) {
            return;
        }
        boolean changed = false;
        if (isActivityVisible() && activityHeader != null) {
            int[] recyclerLoc = new int[2];
            int[] headerLoc = new int[2];
            contentScroll.getLocationOnScreen(recyclerLoc);
            activityHeader.getLocationOnScreen(headerLoc);
            // The header counts as stuck once its top on screen is within 2 dp of the scroll
            // view's top. INVISIBLE keeps its space, so content does not jump while the header
            // title takes over.
            boolean shouldStick = headerLoc[1] <= recyclerLoc[1] + dpToPx(2f);
            if (activityHeaderStuck != shouldStick) {
                activityHeaderStuck = shouldStick;
                activityHeader.setVisibility(activityHeaderStuck ? View.INVISIBLE : View.VISIBLE);
                changed = true;
            }
            // An activity subject is a DBRecord and never a TrackFile, so the info flag cannot
            // stay set here.
            if (infoHeaderStuck) {
                infoHeaderStuck = false;
                changed = true;
            }
        } else {
            if (activityHeaderStuck) {
                activityHeaderStuck = false;
                changed = true;
            }
            if (activityHeader != null) {
                // For non-activity subjects this resolves to GONE each time, matching bindViews.
                activityHeader.setVisibility(isActivityVisible() ? View.VISIBLE : View.GONE);
            }
        }

        // The same 2 dp screen-position test, applied to the details title for TrackFile subjects.
        if (isContactTarget() && textTitle != null) {
            int[] recyclerLoc = new int[2];
            int[] titleLoc = new int[2];
            contentScroll.getLocationOnScreen(recyclerLoc);
            textTitle.getLocationOnScreen(titleLoc);
            boolean shouldStickInfo = titleLoc[1] <= recyclerLoc[1] + dpToPx(2f);
            if (infoHeaderStuck != shouldStickInfo) {
                infoHeaderStuck = shouldStickInfo;
                textTitle.setVisibility(infoHeaderStuck ? View.INVISIBLE : View.VISIBLE);
                changed = true;
            }
        } else if (infoHeaderStuck) {
            infoHeaderStuck = false;
            changed = true;
        }

        // The header is rebound only when a flag flipped, not on every scrolled pixel.
        if (changed) {
            updateSectionHeader();
        }
    }

    private boolean isActivityVisible() {
        return this.subject instanceof DBRecord && isActivityCapable((DBRecord) this.subject);
    }

    private boolean isContactTarget() {
        return this.subject instanceof TrackFile;
    }

    /**
     * REPORTS records count as activity-capable too, so they get the timeline and the report
     * section together.
     */
    private boolean isActivityCapable(DBRecord record) {
        return isSpecialTarget(record) || isReportTarget(record);
    }

    private boolean isReportTarget(DBRecord record) {
        // Comparing from the constant side keeps a null type from throwing.
        return record != null && AppConstants.ServiceType.REPORTS.name().equals(record.getType());
    }

    private boolean isSpecialTarget(DBRecord record) {
        if (record == null || record.getType() == null) {
            return false;
        }
        String type = record.getType();
        // Types are compared by enum name against the record's type string.
        return type.equals(AppConstants.ServiceType.FIXEDPT.name()) ||
                type.equals(AppConstants.ServiceType.LOCATION.name()) ||
                type.equals(AppConstants.ServiceType.S2S.name());
    }

    private boolean canUseVoiceCall() {
        if (!(this.subject instanceof TrackFile)) {
            return false;
        }
        TrackFile contact = (TrackFile) this.subject;
        // Needs a TrackFile subject with an origin that the application reports as callable by its
        // id.
        return contact.getOrigin() != null &&
                LifeRingApplication.getInstance().isCallable(contact.getOrigin().getId());
    }

    private void startAutoRefresh() {
        autoRefreshing = true;
        // Removing first means a second onResume cannot start two parallel loops; the first tick
        // comes after one second.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1000L);
    }

    private void stopAutoRefresh() {
        autoRefreshing = false;
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Updates the in-content label, the section header (which shows the same label while stuck),
     * and the timeline child.
     */
    private void toggleSortOrder() {
        newestFirst = !newestFirst;
        if (activitySortToggle != null) {
            activitySortToggle.setText(newestFirst ? "Latest" : "Oldest");
        }
        updateSectionHeader();
        refreshActivityFragment();
    }

    private void refreshActivityFragment() {
        // Does nothing until the timeline child has been added by the committed transaction.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_activity_container);
        if (fragment instanceof TimelineFragment) {
            ((TimelineFragment) fragment).setNewestFirst(newestFirst);
        }
    }

    /**
     * Precedence: a stuck activity header gives "Activity" with the sort toggle; a stuck info
     * header gives "Info" with the toggle hidden; otherwise "Quick Actions" with Show More or Show
     * Less only when there is overflow. The two early returns skip the final hiding of the actions
     * views, which bindViews has already hidden.
     */
    private void updateSectionHeader() {
        bindSectionHeader();
        if (sectionTitle != null) {
            sectionTitle.setText(activityHeaderStuck && isActivityVisible() ?
                    "Activity" : (infoHeaderStuck && isContactTarget() ? "Info" : "Quick Actions"));
        }
        if (sectionToggle != null) {
            if (activityHeaderStuck && isActivityVisible()) {
                sectionToggle.setVisibility(View.VISIBLE);
                sectionToggle.setText(newestFirst ? "Latest" : "Oldest");
                // Replaces the expand listener that bindSectionHeader set above, so while stuck a
                // tap sorts the timeline instead.
                sectionToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSortOrder();
                    }
                });
                return;
            } else if (infoHeaderStuck && isContactTarget()) {
                sectionToggle.setVisibility(View.GONE);
                return;
            } else if (hasOverflow) {
                sectionToggle.setVisibility(View.VISIBLE);
                sectionToggle.setText(expanded ? "Show Less" : "Show More");
            } else {
                sectionToggle.setVisibility(View.GONE);
            }
        }
        if (actionsTitle != null) {
            actionsTitle.setVisibility(View.GONE);
        }
        if (actionsContainer != null) {
            actionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each container is checked by type, so containers this subject never filled are skipped.
     */
    private void refreshChildFragments() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_activity_container);
        if (fragment instanceof TimelineFragment) {
            ((TimelineFragment) fragment).refresh();
        }

        fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_report_container);
        if (fragment instanceof ReportTextBottomSheet) {
            ((ReportTextBottomSheet) fragment).refresh();
        }

        fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_text_container);
        if (fragment instanceof AmpTextFragment) {
            ((AmpTextFragment) fragment).refreshText();
        }

        fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_photos_container);
        if (fragment instanceof PhotoSheetFragment) {
            ((PhotoSheetFragment) fragment).refresh();
        }

        fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_media_container);
        if (fragment instanceof MediaFragment) {
            ((MediaFragment) fragment).refresh();
        }
    }

    /**
     * Does nothing once the view is gone; otherwise re-themes, rebinds the header, rebuilds the
     * actions and refreshes the children.
     */
    public void refresh() {
        View view = getView();
        if (view == null) {
            return;
        }
        applyTheme(view);
        bindSectionHeader();
        refreshActions();
        refreshChildFragments();
    }

    /**
     * Returns true whenever a timeline child is present, so the back press is treated as handled
     * no matter what the timeline did with it.
     */
    public boolean handleBackPressed() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.bottomsheet_activity_container);
        if (fragment instanceof TimelineFragment) {
            ((TimelineFragment) fragment).handleBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Builds actions from the session's active keys, orders them by buildActionKeys and appends
     * the rest in session order. TrackFiles then get their fixed key filter. The overflow flag is
     * set against the column count. With 4 columns and 6 actions, collapsed shows 4 and Show More,
     * expanded shows 6 with a gap on the second row.
     */
    private void refreshActions() {
        bindSectionHeader();
        if (quickActionsRecycler == null || quickActionsAdapter == null) {
            return;
        }

        // Asked to build menu items for the subject before AppPreferences is read; any exception
        // there is ignored and the refresh goes on.
        if (getActivity() instanceof LifeRingMain) {
            try {
                ((LifeRingMain) getActivity()).buildMenuItems(subject);
            } catch (Exception ignored) {
            }
        }
        AppPreferences session = AppPreferences.getInstance();
        LinkedHashMap<String, QuickActionAdapter.QuickAction> byKey = new LinkedHashMap<String, QuickActionAdapter.QuickAction>();
        if (session != null && session.activeKeys != null) {
            for (String key : session.activeKeys) {
                if (key == null || key.length() == 0 || byKey.containsKey(key)) {
                    continue;
                }
                String label = session.labelMap != null ? session.labelMap.get(key) : null;
                if (label == null || label.trim().length() == 0) {
                    label = key;
                }
                if ("CALL".equals(key)) {
                    label = getString(R.string.call);
                }
                // For paused TrackFiles, TRACK_PAMP and TRACK_TAMP get fixed labels, and TLEVEL or
                // a "create" label becomes "modify"; for everything else only the create-to-modify
                // swap applies.
                if (this.subject instanceof TrackFile && ((TrackFile) subject).isPaused()) {
                    if ("TRACK_PAMP".equals(key)) {
                        label = "PROFILE";
                    } else if ("TRACK_TAMP".equals(key)) {
                        label = "TEST";
                    } else if ("TLEVEL".equals(key) || getString(R.string.create).equals(label)) {
                        label = getString(R.string.modify);
                    }
                } else if (getString(R.string.create).equals(label)) {
                    label = getString(R.string.modify);
                }
                Integer iconId = CommandTable.iconIds.get(key);
                int icon = iconId != null && iconId.intValue() != 0 ? iconId.intValue()
                        : CommandTable.streamVideoLabel.equals(key) ? R.drawable.streamicon : R.drawable.menuicon;
                icon = iconForAction(key, icon);
                byKey.put(key, new QuickActionAdapter.QuickAction(key, label, icon, false, isDeleteAction(key)));
            }
        }

        List<QuickActionAdapter.QuickAction> all = new ArrayList<QuickActionAdapter.QuickAction>();
        List<String> order = buildActionKeys();
        for (int i = 0; i < order.size(); i++) {
            String key = order.get(i);
            // remove, not get, so the loop after this one appends only keys absent from the order
            // list, each once.
            QuickActionAdapter.QuickAction action = byKey.remove(key);
            // Actions are built from scratch only for subjects that are neither TrackFile nor
            // DBRecord; for those two types only active keys appear.
            if (action == null && !(this.subject instanceof TrackFile) && !(this.subject instanceof DBRecord)) {
                action = buildAction(key, session);
            }
            if (action != null) {
                all.add(action);
            }
        }
        // LinkedHashMap keeps insertion order, so leftovers follow the order of
        // session.activeKeys.
        for (QuickActionAdapter.QuickAction action : byKey.values()) {
            all.add(action);
        }
        // These reorderings also drop any key outside their fixed lists, so TrackFiles never show
        // leftover keys.
        if (this.subject instanceof TrackFile && !((TrackFile) this.subject).isPaused()) {
            all = orderLegacyActions(all, session);
        } else if (this.subject instanceof TrackFile && ((TrackFile) this.subject).isPaused()) {
            all = orderTargetActions(all, session);
        }

        int visibleLimit = visibleColumnCount();
        hasOverflow = all.size() > visibleLimit;
        if (!hasOverflow) {
            expanded = false;
        }
        updateSectionHeader();

        // An empty list hides the grid and clears overflow and expansion so the header toggle is
        // hidden too.
        if (all.isEmpty()) {
            hasOverflow = false;
            expanded = false;
            updateSectionHeader();
            quickActionsRecycler.setVisibility(View.GONE);
            return;
        }

        List<QuickActionAdapter.QuickAction> render = new ArrayList<QuickActionAdapter.QuickAction>();
        // When collapsed this is the column count, so at most one row is rendered.
        int visible = expanded ? all.size() : visibleLimit;
        for (int i = 0; i < visible && i < all.size(); i++) {
            render.add(all.get(i));
        }
        quickActionsRecycler.setVisibility(View.VISIBLE);
        quickActionsAdapter.setItems(render);
        // Re-themes the whole view after every rebuild; applyTheme returns at once if the view is
        // gone.
        applyTheme(getView());
        if (getActivity() instanceof LifeRingMain) {
            ((LifeRingMain) getActivity()).applyLayoutParams();
        }
        // The grid's height may have changed, which moves the headers below it.
        updateStickyHeaders();
    }

    /**
     * Builds fresh drawables from ThemeSettings for the root, the grid, the activity section and
     * the content cards, styles the titles, symbols, sort toggle and chevron, then redraws the
     * fade gradients and affordances. Called from onCreateView, refresh and every refreshActions,
     * so each call replaces the earlier backgrounds.
     */
    private void applyTheme(View view) {
        if (view == null) {
            return;
        }
        ThemeSettings t = ThemeSettings.forContext(view.getContext());
        view.setBackgroundColor(t.backgroundColor);
        setRoundedBackground(view.findViewById(R.id.bottomsheet_quick_actions_recycler), t.surfaceColor, t.baseColor, t.cornerRadius, false, false, true, true);
        setCardBackground(view.findViewById(R.id.bottomsheet_activity_section), t.surfaceColor, t.baseColor, t.sectionCornerRadius);
        View activityHeaderView = view.findViewById(R.id.bottomsheet_activity_header);
        if (activityHeaderView != null) {
            setRoundedBackground(activityHeaderView, t.headerColor, 0, t.sectionCornerRadius, true, true, false, false);
        }
        View activityContainerView = view.findViewById(R.id.bottomsheet_activity_container);
        if (activityContainerView != null) {
            setRoundedBackground(activityContainerView, t.surfaceColor, 0, t.sectionCornerRadius, false, false, true, true);
        }
        setBackgroundFromTheme((View) view.findViewById(R.id.bottomsheet_activity_divider), t);
        setCardBackground(view.findViewById(R.id.bottomsheet_details_container), t.surfaceColor, t.baseColor, t.cornerRadius);
        // A colour of 0 is fully transparent in ARGB, so these containers get a flat shape with no
        // visible fill or border.
        setCardBackground(view.findViewById(R.id.bottomsheet_text_container), 0, 0, 0f);
        setCardBackground(view.findViewById(R.id.bottomsheet_photos_container), 0, 0, 0f);
        setCardBackground(view.findViewById(R.id.bottomsheet_media_container), 0, 0, 0f);
        setCardBackground(view.findViewById(R.id.bottomsheet_report_container), t.surfaceColor, t.baseColor, t.cornerRadius);

        setCardBackground(view.findViewById(R.id.bottomsheet_actions_container), t.surfaceColor, t.baseColor, t.cornerRadius);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_text_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_amp_row_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_photos_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_media_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_report_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_actions_title), t, true);
        styleHeader((TextView) view.findViewById(R.id.bottomsheet_activity_title), t, false);
        styleTitle((TextView) view.findViewById(R.id.bottomsheet_amp_symbol), t);
        styleTitle((TextView) view.findViewById(R.id.bottomsheet_photos_symbol), t);
        styleTitle((TextView) view.findViewById(R.id.bottomsheet_media_symbol), t);
        setBackgroundFromTheme((View) view.findViewById(R.id.bottomsheet_photos_divider), t);
        setBackgroundFromTheme((View) view.findViewById(R.id.bottomsheet_media_divider), t);

        TextView activitySortView = (TextView) view.findViewById(R.id.bottomsheet_activity_sort_toggle);
        if (activitySortView != null) {
            activitySortView.setTextColor(t.secondaryTextColor);
            activitySortView.setTextSize(TypedValue.COMPLEX_UNIT_SP, t.textSizeSp);
            activitySortView.setTypeface(t.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
            setCardBackground(activitySortView, 0, t.accentColor, t.pillRadius);
        }
        ImageView chevron = (ImageView) view.findViewById(R.id.bottomsheet_scroll_chevron);
        styleChevron(chevron, t);
        applyGradients(t);
        updateScrollAffordances();
    }

    private void setCardBackground(View view, int fill, int stroke, float cornerDp) {
        if (view == null) {
            return;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fill);
        gd.setCornerRadius(dpToPx(cornerDp));
        // The stroke is at least 1 px; at density 0.75 one dp truncates to 0 px and is raised to
        // 1.
        gd.setStroke(Math.max(1, Math.round(dpToPx(1f))), stroke);
        view.setBackground(gd);
    }

    private int dpToPx(float dp) {
        // The cast truncates toward zero; at density 2.625, 3 dp gives 7.875 and becomes 7 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private void setRoundedBackground(View view, int fill, int stroke, float cornerDp,
                                      boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        if (view == null) {
            return;
        }
        float radius = dpToPx(cornerDp);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(fill);
        // The array holds x and y radii per corner, clockwise from top-left; each flagged corner
        // gets the same radius on both axes.
        gd.setCornerRadii(new float[]{
                topLeft ? radius : 0f, topLeft ? radius : 0f,
                topRight ? radius : 0f, topRight ? radius : 0f,
                bottomRight ? radius : 0f, bottomRight ? radius : 0f,
                bottomLeft ? radius : 0f, bottomLeft ? radius : 0f
        });
        gd.setStroke(Math.max(1, Math.round(dpToPx(1f))), stroke);
        view.setBackground(gd);
    }

    private void setBackgroundFromTheme(View view, ThemeSettings t) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(t.baseColor);
    }

    private void styleChevron(ImageView view, ThemeSettings t) {
        if (view == null || t == null) {
            return;
        }
        // A 999 dp radius is larger than half of any chevron size, so the ends become fully round;
        // monospace themes pass stroke colour 0, a transparent border.
        setCardBackground(view, t.iconBackgroundColor, t.isMonospace() ? 0 : t.baseColor, 999f);
        view.setColorFilter(t.accentColor);
        view.setAlpha(t.isDark() ? 0.92f : 0.72f);
    }

    private void styleTitle(TextView view, ThemeSettings t) {
        if (view == null) {
            return;
        }
        view.setTextColor(t.titleTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, t.textSizeSp);
        view.setTypeface(t.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
        // The chip corners are 6 dp for monospace themes and 10 dp otherwise.
        setCardBackground(view, t.chipColor, t.baseColor, t.isMonospace() ? 6f : 10f);
    }

    private void styleHeader(TextView view, ThemeSettings t, boolean primary) {
        if (view == null) {
            return;
        }
        view.setTextColor(primary ? t.primaryTextColor : t.secondaryTextColor);
        // primary picks the primary colour and size; false gives the secondary pair used for the
        // activity title and sheet title.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, primary ? t.primaryTextSize : t.secondaryTextSize);
        view.setTypeface(t.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        view.setIncludeFontPadding(false);
    }

    private void applyGradients(ThemeSettings t) {
        if (t == null) {
            return;
        }
        // Dark themes tint with the accent colour, light ones with the secondary text colour. The
        // bottom fade goes from clear at its top to medium at the bottom edge; the top fade runs
        // the other way, from topDark to clear.
        int accent = t.isDark() ? t.accentColor : t.secondaryTextColor;
        int clear = withAlpha(accent, 0.0f);
        int light = withAlpha(accent, t.isDark() ? 0.18f : 0.14f);
        int medium = withAlpha(accent, t.isDark() ? 0.42f : 0.30f);
        int softDark = withAlpha(accent, t.isDark() ? 0.18f : 0.10f);
        int topDark = withAlpha(accent, t.isDark() ? 0.42f : 0.20f);
        if (bottomScrollAffordance != null) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{clear, light, medium});
            bottomScrollAffordance.setBackground(gd);
        }
        if (topScrollAffordance != null) {
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{topDark, softDark, clear});
            topScrollAffordance.setBackground(gd);
        }
    }

    private int withAlpha(int color, float alpha) {
        // The source colour's own alpha is dropped and replaced; the fraction is scaled to 0..255
        // and clamped, so 0.42 gives 107 and 0.18 gives 46.
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
