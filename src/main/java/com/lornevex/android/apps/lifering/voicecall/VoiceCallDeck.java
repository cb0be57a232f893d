/*
 * Drives an in-app voice-call panel in the main activity, turning each call snapshot it is given
 * into an expanded card or a 60dp compact strip, with the call's controls and a bottom sheet for
 * participants and invites. The application object supplies a deck id when the constructor
 * registers, and from then on it decides through describeCallStatus whether each snapshot bound
 * here is current. It also tells the deck whether the panel should stay expanded and whether an
 * auto-collapse timeout is due. In return, the deck reports the height it occupies through
 * updateCallLevel after each expand or compact change, using a CompactionGate token to tie every
 * report to the request that caused it. The lifecycle methods resume, pause,
 * onConfigurationChanged and destroy gate the per-second ticker, the ringtone, the timeout and any
 * running animation. bindCall may be called from any thread and reposts itself to the deck's
 * Handler.
 */
package com.lornevex.android.apps.lifering.voicecall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.voicecall.history.ActiveCalls;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Every view is looked up once in the constructor. If the root deck view is missing, the public
 * entry points that check foregroundDeck do nothing, so the rest of the state is never touched.
 */
public final class VoiceCallDeck {

    private final LifeRingMain activity;
    private final LifeRingApplication app;
    /**
     * Gate that pairs each expand or compact request, identified by the token from start(), with
     * the layout pass that finally reports its size. Stale callbacks carry an old sequence and can
     * be told apart.
     */
    private final CallStateMachine.CompactionGate sheetTracker =
            new CallStateMachine.CompactionGate();
    private final View foregroundDeck;
    private final View surfaceDeck;
    private final View compactSurface;
    private final TextView avatarView;
    private final TextView partyView;
    private final TextView statusView;
    private final TextView durationView;
    private final TextView compactPartyView;
    private final TextView compactStatusView;
    private final TextView compactDurationView;
    private final ImageView compactIcon;
    private final ImageView compactMutedIcon;
    private final TextView compactPttMutedView;
    private final View compactLiveDot;
    private final ImageView expandIcon;
    private final ImageButton collapseButton;
    private final View answerGroup;
    private final View declineGroup;
    private final View muteGroup;
    private final View pttMuteGroup;
    private final View audioGroup;
    private final View participantsGroup;
    private final View hangupGroup;
    private final View endAllGroup;
    private final ImageButton answerButton;
    private final ImageButton declineButton;
    private final ImageButton muteButton;
    private final ImageButton pttMuteButton;
    private final ImageButton audioRouteButton;
    private final ImageButton participantsButton;
    private final ImageButton hangupButton;
    private final ImageButton endAllButton;
    private final TextView muteLabel;
    private final TextView pttMuteLabel;
    private final TextView audioLabel;
    private final TextView participantsLabel;
    private final TextView hangupLabel;
    private final TextView endAllLabel;
    /**
     * The no-argument Handler binds to the constructing thread's Looper. bindCall's repost reaches
     * the main thread only if the deck is built there.
     */
    private final Handler handler = new Handler();
    /**
     * Redraws once per second so the elapsed-time text advances. The active-call check runs before
     * the redraw and again before rescheduling, so the chain stops on the first tick that finds
     * the call inactive or the deck paused. updateTicker restarts it.
     */
    private final Runnable refreshTicker = new Runnable() {
        @Override
        public void run() {
            if (!CallUiUtils.isActiveCall(resumed, call)) {
                return;
            }
            refreshUi();
            if (CallUiUtils.isActiveCall(resumed, call)) {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Posted 1400ms after a call ends so the "ended" text stays on screen briefly. It hides the
     * deck only if no new call was bound in the meantime, and bindCall also removes it when a call
     * arrives.
     */
    private final Runnable hideDeck = new Runnable() {
        @Override
        public void run() {
            if (call == null && foregroundDeck != null) {
                foregroundDeck.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Invite state for the participant sheet: candidates, the current selection, pending invites
     * and failures.
     */
    private final CandidateSelector inviteSelection = new CandidateSelector();
    /**
     * Polls once per second while any invite is pending. It redraws the sheet when expirePending
     * reports a change and stops rescheduling once nothing is pending.
     */
    private final Runnable selectionTicker = new Runnable() {
        @Override
        public void run() {
            if (inviteSelection.expirePending(SystemClock.elapsedRealtime())) {
                renderParticipants();
            }
            if (inviteSelection.hasPending()) {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Identity the application assigned to this deck at registration. It is passed back on app
     * calls and captured by layout listeners so callbacks from an older registration can be
     * dropped.
     */
    private long deckId;
    /**
     * Current call snapshot, or null when no call is bound. Most handlers read it at click time
     * rather than capturing it.
     */
    private VoiceCallState call;
    /**
     * True between resume and pause. It gates the ringtone, the refresh ticker, posting of the
     * auto-collapse timeout and forwarding of incoming-call events.
     */
    private boolean resumed;
    private boolean destroyed;
    /**
     * Looping ringtone player, non-null only while it is actually playing. stopRingtone clears it
     * before releasing it.
     */
    private MediaPlayer ringtone;
    /**
     * Auto-collapse runnable created by scheduleTimeout. It may exist without being posted when
     * the deck was not resumed at scheduling time.
     */
    private Runnable pendingTimeout;
    private ValueAnimator deckAnimator;
    /**
     * End state of the running animation (token, mode, target height), so pause can jump straight
     * to where the animation was heading.
     */
    private long savedOffset;
    private boolean savedExpanded;
    private int savedHeight;
    /**
     * Null means no mode has been chosen for the current binding. The next setExpanded then
     * applies without animation, and updateDeckHeight and restoreDeckHeight treat null as
     * expanded.
     */
    private Boolean expandedState;
    /**
     * Expanded height in pixels, recomputed on each configuration change from
     * CallUiUtils.heightFor.
     */
    private int expandedHeight;
    /**
     * Top margin from the layout, kept so the inset listener can set the margin to base plus inset
     * instead of stacking insets on repeated dispatches.
     */
    private int topMarginBase;
    private int statusBarInset;
    private View.OnLayoutChangeListener layoutListener;
    private BottomSheetDialog participantsSheet;
    private LinearLayout participantList;
    /**
     * Last non-null call seen. It survives call becoming null so the end path can tell a busy
     * result (hide at once) from a normal end (show "ended" first).
     */
    private VoiceCallState lastCall;
    /**
     * lastCallId and lastSeenTime make each call revision's invite failure apply once. A new call
     * id resets the revision watermark to 0.
     */
    private String lastCallId = "";
    private long lastSeenTime;

    /**
     * Order matters here: the inset listener and theme are set before the first height is set.
     * updateForConfiguration computes expandedHeight before updateDeckHeight uses it. deckId is
     * obtained before bindCall, because bindCall passes deckId to the app.
     */
    public VoiceCallDeck(LifeRingMain activity) {
        this.activity = activity;
        app = LifeRingApplication.getInstance();
        foregroundDeck = activity.findViewById(R.id.voice_call_foreground_deck);
        surfaceDeck = activity.findViewById(R.id.voice_call_deck_surface);
        compactSurface = activity.findViewById(R.id.voice_call_deck_compact_surface);
        avatarView = activity.findViewById(R.id.voice_call_deck_avatar);
        partyView = activity.findViewById(R.id.voice_call_deck_party);
        statusView = activity.findViewById(R.id.voice_call_deck_status);
        durationView = activity.findViewById(R.id.voice_call_deck_duration);
        compactPartyView = activity.findViewById(R.id.voice_call_deck_compact_party);
        compactStatusView = activity.findViewById(R.id.voice_call_deck_compact_status);
        compactDurationView = activity.findViewById(R.id.voice_call_deck_compact_duration);
        compactIcon = activity.findViewById(R.id.voice_call_deck_compact_icon);
        compactMutedIcon = activity.findViewById(R.id.voice_call_deck_compact_muted);
        compactPttMutedView = activity.findViewById(R.id.voice_call_deck_compact_ptt_muted);
        compactLiveDot = activity.findViewById(R.id.voice_call_deck_compact_live);
        expandIcon = activity.findViewById(R.id.voice_call_deck_expand);
        collapseButton = activity.findViewById(R.id.voice_call_deck_collapse);
        answerGroup = activity.findViewById(R.id.voice_call_deck_answer_group);
        declineGroup = activity.findViewById(R.id.voice_call_deck_decline_group);
        muteGroup = activity.findViewById(R.id.voice_call_deck_mute_group);
        pttMuteGroup = activity.findViewById(R.id.voice_call_deck_ptt_mute_group);
        audioGroup = activity.findViewById(R.id.voice_call_deck_audio_group);
        participantsGroup = activity.findViewById(R.id.voice_call_deck_participants_group);
        hangupGroup = activity.findViewById(R.id.voice_call_deck_hangup_group);
        endAllGroup = activity.findViewById(R.id.voice_call_deck_end_all_group);
        answerButton = activity.findViewById(R.id.voice_call_deck_answer);
        declineButton = activity.findViewById(R.id.voice_call_deck_decline);
        muteButton = activity.findViewById(R.id.voice_call_deck_mute);
        pttMuteButton = activity.findViewById(R.id.voice_call_deck_ptt_mute);
        audioRouteButton = activity.findViewById(R.id.voice_call_deck_audio_route);
        participantsButton = activity.findViewById(R.id.voice_call_deck_participants);
        hangupButton = activity.findViewById(R.id.voice_call_deck_hangup);
        endAllButton = activity.findViewById(R.id.voice_call_deck_end_all);
        muteLabel = activity.findViewById(R.id.voice_call_deck_mute_label);
        pttMuteLabel = activity.findViewById(R.id.voice_call_deck_ptt_mute_label);
        audioLabel = activity.findViewById(R.id.voice_call_deck_audio_label);
        participantsLabel = activity.findViewById(R.id.voice_call_deck_participants_label);
        hangupLabel = activity.findViewById(R.id.voice_call_deck_hangup_label);
        endAllLabel = activity.findViewById(R.id.voice_call_deck_end_all_label);
        // With no root view the deck stays inert. bindCall, onConfigurationChanged and refresh all
        // test foregroundDeck before touching views.
        if (foregroundDeck == null) {
            Log.e("VoiceCallDeck", "VC_TRACE side=android phase=deck_attach result=missing_root");
            return;
        }
        setupInsets();
        bindClickListeners();
        applyTheme();
        updateForConfiguration(activity.getResources().getConfiguration());
        updateDeckHeight();
        if (app != null) {
            deckId = app.setSyncState(this);
            bindCall(app.getActiveSession());
        }
        Log.i("VoiceCallDeck", "VC_TRACE side=android phase=deck_attach result=ready");
    }

    /**
     * Scales by display density; for example, 60dp at density 2.0 gives 120px.
     */
    private float dpToPx(float dp) {
        return dp * activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Fill is the selected color only for SELECTED rows. The stroke goes by precedence: FAILED
     * gets the danger color, PENDING or SELECTED get the accent, anything else gets the outline.
     */
    private Drawable participantBackground(
            ThemeSettings theme,
            CandidateSelector.SelectionState state) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(
                state == CandidateSelector.SelectionState.SELECTED
                        ? theme.selectedBackgroundColor : theme.cardBackgroundColor);
        background.setCornerRadius(dpToPx(theme.usesSharpCorners()
                ? 8f : 14f));
        int stroke = state == CandidateSelector.SelectionState.FAILED
                ? theme.dangerColor
                : state == CandidateSelector.SelectionState.PENDING
                || state == CandidateSelector.SelectionState.SELECTED
                ? theme.accentColor : theme.outlineColor;
        // Rounding 1dp can give 0 on low-density screens (0.4 rounds to 0), so the stroke is
        // floored at one pixel. The same floor appears on every stroke in this file.
        background.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                stroke);
        return background;
    }

    /**
     * Applies one visibility to all eight control groups. The end-of-call path uses it to strip
     * controls while "ended" is shown.
     */
    private void setActionGroupsVisibility(int visibility) {
        answerGroup.setVisibility(visibility);
        declineGroup.setVisibility(visibility);
        muteGroup.setVisibility(visibility);
        pttMuteGroup.setVisibility(visibility);
        audioGroup.setVisibility(visibility);
        participantsGroup.setVisibility(visibility);
        hangupGroup.setVisibility(visibility);
        endAllGroup.setVisibility(visibility);
    }
    
    /**
     * Waits for the compact layout to settle before reporting height. The listener captures the
     * deck id and call id at attach time, and it gives up if either changes, if the deck is
     * destroyed or if the call is gone.
     */
    private void attachLayoutListener(int fallback, long sequence) {
        removeLayoutListener();
        long owner = deckId;
        VoiceCallState current = call;
        String callId = current == null ? null : current.getCallId();
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View view,
                    int left,
                    int top,
                    int right,
                    int bottom,
                    int previousLeft,
                    int previousTop,
                    int previousRight,
                    int previousBottom) {
                // A replaced listener can still receive a callback already in dispatch. Comparing
                // against the field, which removeLayoutListener clears first, makes such stale
                // callbacks return.
                if (layoutListener != this) {
                    return;
                }
                if (destroyed
                        || deckId != owner
                        || call == null
                        || callId == null
                        || !callId.equals(call.getCallId())) {
                    // Cancelling the gate as well as removing the listener keeps a half-finished
                    // compact request from resolving later for the wrong call.
                    removeLayoutListener();
                    sheetTracker.cancel();
                    return;
                }
                // Measured height of this pass; for example, top 40 and bottom 160 give 120, which
                // the gate weighs against the fallback target height.
                int measured = bottom - top;
                CallStateMachine.ExpansionState state =
                        sheetTracker.onSizeChanged(
                                sequence,
                                measured,
                                fallback);
                // NONE means the gate is not yet satisfied, so the listener stays attached for a
                // later layout pass.
                if (state == CallStateMachine.ExpansionState.NONE) {
                    return;
                }
                removeLayoutListener();
                notifyExpandState(state, measured);
            }
        };
        foregroundDeck.addOnLayoutChangeListener(
                layoutListener);
    }
    
    /**
     * Appends a small caps label to participantList. Only renderParticipants calls it, after
     * checking that the list exists.
     */
    private void addSectionHeader(
            int labelResId,
            ThemeSettings theme) {
        TextView header = new TextView(activity);
        header.setText(labelResId);
        header.setTextColor(theme.secondaryTextColor);
        header.setTextSize(12f);
        header.setTypeface(Typeface.create(
                "sans-serif-medium",
                Typeface.NORMAL));
        header.setAllCaps(true);
        header.setPadding(
                0,
                Math.round(dpToPx(18f)),
                0,
                Math.round(dpToPx(6f)));
        participantList.addView(header);
    }
    
    /**
     * Disabled controls are dimmed to 42% opacity, and group, button and label are disabled
     * together so neither the icon tint nor the label color disagrees with the alpha.
     */
    private void setControlEnabled(
            View group,
            ImageButton button,
            TextView label,
            boolean enabled) {
        group.setAlpha(enabled ? 1f : .42f);
        group.setEnabled(enabled);
        button.setEnabled(enabled);
        label.setEnabled(enabled);
    }
    
    /**
     * Background and icon colors use the precedence primary, then destructive, then warning, then
     * default. refreshUi calls this on each redraw to swap icons and the warning look for mute
     * states.
     */
    private void styleRoundButton(
            ImageButton button,
            int icon,
            boolean primary,
            boolean warning,
            boolean destructive) {
        ThemeSettings theme = ThemeSettings.from(activity);
        int background = primary
                ? theme.primaryButtonColor
                : destructive
                ? theme.dangerBackgroundColor
                : warning ? theme.highlightBackgroundColor : theme.buttonBackgroundColor;
        int iconColor = primary
                ? theme.primaryButtonIconColor
                : destructive
                ? theme.dangerColor
                : warning ? theme.highlightColor : theme.accentColor;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(background);
        circle.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                theme.outlineColor);
        button.setBackground(circle);
        // mutate gives this button its own drawable state so the tint does not leak to other users
        // of the same resource drawable.
        Drawable drawable = DrawableCompat
                .wrap(activity.getResources().getDrawable(icon)).mutate();
        // ColorStateList takes the first matching spec, so the not-enabled spec must come before
        // the empty catch-all. Disabled icons use alpha 100 of 255, about 39%.
        DrawableCompat.setTintList(
                drawable,
                new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_enabled},
                                new int[0]},
                        new int[]{
                                Color.argb(100, Color.red(iconColor),
                                        Color.green(iconColor),
                                        Color.blue(iconColor)),
                                iconColor}));
        button.setImageDrawable(drawable);
    }
    
    /**
     * Same wrap-and-mutate tinting as the round buttons, with a single color for all states.
     */
    private void tintIcon(
            ImageView view,
            int icon,
            int color) {
        Drawable drawable = DrawableCompat
                .wrap(activity.getResources().getDrawable(icon)).mutate();
        DrawableCompat.setTintList(
                drawable,
                ColorStateList.valueOf(color));
        view.setImageDrawable(drawable);
    }
    
    /**
     * Builds a simple action for the current call id and hands it to the app. It does nothing when
     * there is no app or call, or when createSimple returns null.
     */
    private void dispatchAction(VoiceCallAction.ActionType action) {
        if (app != null && call != null) {
            VoiceCallAction callAction = VoiceCallAction.createSimple(action, call.getCallId());
            if (callAction != null) {
                app.handleCallAction(callAction);
            }
        }
    }
    
    /**
     * Converts the occupied pixel height back to dp for the app, rounded and floored at 1. For
     * example, a sumPadding result of 184px at density 2.0 is reported as 92.
     */
    private void notifyExpandState(
            CallStateMachine.ExpansionState state,
            int contentHeight) {
        if (state == CallStateMachine.ExpansionState.NONE
                || call == null
                || app == null) {
            return;
        }
        int occupiedHeight = CallUiUtils.sumPadding(
                contentHeight,
                topMarginBase,
                statusBarInset);
        app.updateCallLevel(
                this,
                deckId,
                call.getCallId(),
                state == CallStateMachine.ExpansionState.EXPANDED,
                Math.max(
                        1,
                        Math.round(occupiedHeight
                                / activity.getResources()
                                .getDisplayMetrics().density)));
    }
    /**
     * Replaces any earlier timeout. When it fires, the app decides through updateCallState whether
     * the session it was scheduled for still warrants a collapse, and only then does the deck
     * animate to compact.
     */
    private void scheduleTimeout(
            final String callId,
            final long session,
            long delay) {
        cancelTimeout();
        pendingTimeout = new Runnable() {
            @Override
            public void run() {
                pendingTimeout = null;
                // A destroyed deck must not call back into the app, since destroy has already
                // unregistered it with endCall.
                if (destroyed) {
                    return;
                }
                if (app != null
                        && app.updateCallState(
                        VoiceCallDeck.this,
                        deckId,
                        callId,
                        session)) {
                    setExpanded(false, true);
                }
            }
        };
        // While paused the runnable is kept but not posted. Resume later rebinds the call, which
        // schedules afresh if the app still reports a pending timeout.
        if (resumed) {
            handler.postDelayed(
                    pendingTimeout,
                    Math.max(0L, delay));
        }
    }
    /**
     * With keepProgress the deck jumps to the running animation's saved end state, which pause
     * uses so the layout is never left between heights. Without it, any pending compact report is
     * abandoned.
     */
    private void finishAnimation(boolean keepProgress) {
        ValueAnimator animator = deckAnimator;
        if (animator != null) {
            // The field is cleared before cancel because cancel also fires onAnimationEnd. The end
            // listener then sees a mismatch and skips its own applyDeckState.
            deckAnimator = null;
            animator.cancel();
        }
        if (keepProgress && animator != null) {
            applyDeckState(savedExpanded, savedHeight, savedOffset);
            return;
        }
        if (!keepProgress) {
            removeLayoutListener();
            sheetTracker.cancel();
        }
    }
    /**
     * Resets both alphas the crossfade may have left partial and shows exactly one surface.
     */
    private void setDeckHeight(boolean expanded, int height) {
        ViewGroup.LayoutParams params = foregroundDeck.getLayoutParams();
        params.height = height;
        foregroundDeck.setLayoutParams(params);
        surfaceDeck.setAlpha(1f);
        compactSurface.setAlpha(1f);
        surfaceDeck.setVisibility(expanded ? View.VISIBLE : View.GONE);
        compactSurface.setVisibility(expanded ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Settles a mode. Expanded needs no gate report here. Compact asks the gate whether the
     * request with this sequence can resolve now; if so it reports at once and drops the listener,
     * otherwise the layout listener reports later.
     */
    private void applyDeckState(
            boolean expanded,
            int height,
            long sequence) {
        if (expanded) {
            removeLayoutListener();
            setDeckHeight(true, height);
            return;
        }
        setDeckHeight(false, height);
        CallStateMachine.ExpansionState state =
                sheetTracker.requestCompact(sequence);
        if (state != CallStateMachine.ExpansionState.NONE) {
            removeLayoutListener();
            notifyExpandState(state, height);
        }
    }
    
    /**
     * Repeating the current mode returns early. Otherwise any animation and pending compact report
     * are dropped and a new gate token is started.
     */
    private void setExpanded(boolean expanded, boolean animate) {
        if (expandedState != null && expandedState.booleanValue() == expanded) {
            return;
        }
        boolean firstState = expandedState == null;
        expandedState = Boolean.valueOf(expanded);
        finishAnimation(false);
        // Compact height is fixed at 60dp, for example 180px at density 3.0.
        final int target = expanded
                ? expandedHeight
                : Math.round(dpToPx(60f));
        final CallStateMachine.Token token =
                sheetTracker.start(expanded);
        setDeckHeight(token.state == CallStateMachine.ExpansionState.EXPANDED, target);
        // The listener is attached before any animation so the compact layout pass cannot be
        // missed.
        if (!expanded) {
            attachLayoutListener(target, token.token);
        }
        // The change is applied at once when animation is off, when this is the first mode after
        // binding, or when the deck is hidden.
        if (!animate || firstState
                || foregroundDeck.getVisibility() != View.VISIBLE
                || !isAnimationsEnabled()) {
            applyDeckState(expanded, target, token.token);
            return;
        }
        // The new height was only written to params and has not been laid out, so getHeight still
        // gives the old height. If the deck was never laid out, the params height, already the
        // target, is used and only the crossfade runs.
        final int start = foregroundDeck.getHeight() > 0
                ? foregroundDeck.getHeight()
                : foregroundDeck.getLayoutParams().height;
        // Both surfaces stay visible during the 200ms crossfade. The incoming surface fades from 0
        // to 1 while the outgoing one fades out.
        surfaceDeck.setVisibility(View.VISIBLE);
        compactSurface.setVisibility(View.VISIBLE);
        surfaceDeck.setAlpha(expanded ? 0f : 1f);
        compactSurface.setAlpha(expanded ? 1f : 0f);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        deckAnimator = animator;
        savedOffset = token.token;
        savedExpanded = expanded;
        savedHeight = target;
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float progress = ((Float) animator.getAnimatedValue()).floatValue();
                ViewGroup.LayoutParams params = foregroundDeck.getLayoutParams();
                // Linear interpolation; for example, from 120px to 700px at progress 0.5 the
                // height is 410px.
                params.height = Math.round(start + (target - start) * progress);
                foregroundDeck.setLayoutParams(params);
                surfaceDeck.setAlpha(expanded ? progress : 1f - progress);
                compactSurface.setAlpha(expanded ? 1f - progress : progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ignores end callbacks from animators that finishAnimation or a newer setExpanded
                // has replaced.
                if (deckAnimator != animation) {
                    return;
                }
                deckAnimator = null;
                applyDeckState(expanded, target, token.token);
            }
        });
        animator.start();
    }
    
    /**
     * Expanded height depends on orientation and screen height in dp; for example, 2400px at
     * density 3.0 is 800dp, passed to heightFor and converted back to pixels.
     */
    private void updateForConfiguration(Configuration config) {
        if (foregroundDeck == null) {
            return;
        }
        final boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int screenHeightDp = Math.round(
                activity.getResources().getDisplayMetrics().heightPixels
                        / activity.getResources().getDisplayMetrics().density);
        expandedHeight = Math.round(dpToPx(CallUiUtils.heightFor(landscape, screenHeightDp)));
    }
    
    /**
     * Rebuilds every themed background and tint from the current ThemeSettings, so refresh can
     * call it again after a theme change. In sharp-corner themes the deck surfaces take the
     * theme's radius; otherwise they use 24dp (card) and 30dp (strip).
     */
    private void applyTheme() {
        if (foregroundDeck == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.from(activity);
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(theme.deckSurfaceColor);
        surface.setCornerRadius(dpToPx(theme.usesSharpCorners()
                ? theme.sharpCornerRadius : 24f));
        surface.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                theme.deckStrokeColor);
        surfaceDeck.setBackground(surface);
        GradientDrawable compact = new GradientDrawable();
        compact.setColor(theme.deckSurfaceColor);
        compact.setCornerRadius(dpToPx(theme.usesSharpCorners()
                ? theme.sharpCornerRadius : 30f));
        compact.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                theme.deckStrokeColor);
        compactSurface.setBackground(compact);
        GradientDrawable avatar = new GradientDrawable();
        avatar.setShape(GradientDrawable.OVAL);
        avatar.setColor(theme.avatarBackgroundColor);
        avatar.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                theme.deckStrokeColor);
        avatarView.setBackground(avatar);
        avatarView.setTextColor(theme.avatarTextColor);
        partyView.setTextColor(theme.primaryTextColor);
        statusView.setTextColor(theme.secondaryTextColor);
        durationView.setTextColor(theme.accentColor);
        compactPartyView.setTextColor(theme.primaryTextColor);
        compactStatusView.setTextColor(theme.secondaryTextColor);
        compactDurationView.setTextColor(theme.accentColor);
        compactPttMutedView.setTextColor(theme.highlightColor);
        GradientDrawable compactIconBackground = new GradientDrawable();
        compactIconBackground.setShape(GradientDrawable.OVAL);
        compactIconBackground.setColor(theme.highlightBackgroundColor);
        compactIconBackground.setStroke(
                Math.max(1, Math.round(dpToPx(1f))),
                theme.deckStrokeColor);
        compactIcon.setBackground(compactIconBackground);
        tintIcon(compactIcon, R.drawable.lr_lucide_phone, theme.highlightColor);
        GradientDrawable live = new GradientDrawable();
        live.setShape(GradientDrawable.OVAL);
        live.setColor(theme.highlightColor);
        // The live dot's 1.5dp ring is drawn in the surface color rather than the stroke color.
        live.setStroke(
                Math.max(1, Math.round(dpToPx(1.5f))),
                theme.deckSurfaceColor);
        compactLiveDot.setBackground(live);
        tintIcon(compactMutedIcon, R.drawable.lr_lucide_mic_off, theme.highlightColor);
        tintIcon(expandIcon, R.drawable.lr_lucide_circle_chevron_down, theme.accentColor);
        tintIcon(collapseButton, R.drawable.lr_lucide_circle_chevron_down, theme.accentColor);
        // The answer and decline labels are not kept as fields, so they are looked up here just
        // for coloring.
        TextView[] labels = new TextView[]{
                activity.findViewById(R.id.voice_call_deck_answer_label),
                activity.findViewById(R.id.voice_call_deck_decline_label),
                muteLabel,
                pttMuteLabel,
                audioLabel,
                participantsLabel,
                hangupLabel,
                endAllLabel
        };
        for (TextView label : labels) {
            label.setTextColor(theme.secondaryTextColor);
        }
        styleRoundButton(
                answerButton,
                R.drawable.lr_lucide_phone,
                true,
                false,
                false);
        styleRoundButton(
                declineButton,
                R.drawable.lr_lucide_x,
                false,
                false,
                true);
        styleRoundButton(
                muteButton,
                R.drawable.lr_lucide_mic,
                false,
                false,
                false);
        styleRoundButton(
                pttMuteButton,
                R.drawable.lr_lucide_volume_2,
                false,
                false,
                false);
        styleRoundButton(
                audioRouteButton,
                R.drawable.lr_lucide_volume_2,
                false,
                false,
                false);
        styleRoundButton(
                participantsButton,
                R.drawable.lr_lucide_users,
                false,
                false,
                false);
        styleRoundButton(
                hangupButton,
                R.drawable.lr_lucide_phone,
                false,
                false,
                true);
        styleRoundButton(
                endAllButton,
                R.drawable.lr_lucide_phone,
                false,
                false,
                true);
    }
    /**
     * On API 26 and later the platform reports whether animators run. Earlier versions read the
     * global animator scale, where 0 means off, defaulting to 1 when the setting is absent and
     * assuming enabled if the read fails.
     */
    private boolean isAnimationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ValueAnimator.areAnimatorsEnabled();
        }
        try {
            return Settings.Global.getFloat(
                    activity.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f) != 0f;
        } catch (RuntimeException ignored) {
            return true;
        }
    }
    
    /**
     * The expand and collapse handlers ask the app to confirm that the current call id and state
     * are still current (validateCall and checkCallState) before changing the mode. Both cancel
     * the auto-collapse timeout first so it cannot undo the user's choice.
     */
    private void bindClickListeners() {
        View.OnClickListener expand = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceCallState current = call;
                if (app == null
                        || current == null
                        || !app.validateCall(
                        VoiceCallDeck.this,
                        deckId,
                        current.getCallId(),
                        current.getState())) {
                    return;
                }
                cancelTimeout();
                setExpanded(true, true);
            }
        };
        compactSurface.setOnClickListener(expand);
        // Reports the compact strip to accessibility services as a Button, because it is a plain
        // view with a click action.
        compactSurface.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View view,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
            }
        });
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceCallState current = call;
                if (app == null
                        || current == null
                        || !app.checkCallState(
                        VoiceCallDeck.this,
                        deckId,
                        current.getCallId(),
                        current.getState())) {
                    return;
                }
                cancelTimeout();
                setExpanded(false, true);
            }
        });
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchAction(VoiceCallAction.ActionType.ANSWER);
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchAction(VoiceCallAction.ActionType.DECLINE);
            }
        });
        // Chooses MUTE or UNMUTE from the snapshot's current local mute flag. Nothing happens
        // unless CallUiUtils.hasAudio says the call has audio.
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canInteract()) {
                    return;
                }
                dispatchAction(call != null && call.getLocalMuted()
                        ? VoiceCallAction.ActionType.UNMUTE
                        : VoiceCallAction.ActionType.MUTE);
            }
        });
        // Toggles push-to-talk receive muting the same way, from getPttReceiveMuted.
        pttMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!canInteract()) {
                    return;
                }
                dispatchAction(call != null && call.getPttReceiveMuted()
                        ? VoiceCallAction.ActionType.UNMUTE_PTT_RECEIVE
                        : VoiceCallAction.ActionType.MUTE_PTT_RECEIVE);
            }
        });
        // Calls setMumbleTransmitting with the inverse of isSpeakerOn, then redraws right away
        // rather than waiting for the next snapshot.
        audioRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app != null && canInteract()) {
                    app.setMumbleTransmitting(!app.isSpeakerOn());
                    refreshUi();
                }
            }
        });
        participantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showParticipants();
            }
        });
        // An outgoing call still ringing is cancelled; in every other state the user leaves.
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (call == null) {
                    return;
                }
                dispatchAction("ringing".equals(call.getState())
                        && "outgoing".equals(call.getDirection())
                        ? VoiceCallAction.ActionType.CANCEL
                        : VoiceCallAction.ActionType.LEAVE);
            }
        });
        // END_ALL is sent only when the snapshot allows ending the call for everyone.
        endAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (call == null || !call.getCanEndForEveryone()) {
                    return;
                }
                dispatchAction(VoiceCallAction.ActionType.END_ALL);
            }
        });
    }
    /**
     * The inset listener needs margin params and API 21 or later. Without them the deck keeps its
     * layout margin and statusBarInset stays 0.
     */
    private void setupInsets() {
        if (!(foregroundDeck.getLayoutParams()
                instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        topMarginBase = ((ViewGroup.MarginLayoutParams) foregroundDeck.getLayoutParams()).topMargin;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        foregroundDeck.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(
                    View view,
                    WindowInsets insets) {
                // The larger of the status bar inset and, on API 28 and later, the display
                // cutout's safe top; for example, base 16 and inset 63 give a top margin of 79.
                statusBarInset = insets.getSystemWindowInsetTop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && insets.getDisplayCutout() != null) {
                    statusBarInset = Math.max(statusBarInset, insets.getDisplayCutout().getSafeInsetTop());
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int next = topMarginBase + statusBarInset;
                // Params are rewritten only on a real change, avoiding a relayout-and-inset loop.
                // The occupied height is then reported again because the margin is part of it.
                if (params.topMargin != next) {
                    params.topMargin = next;
                    view.setLayoutParams(params);
                    refreshLayoutHeight();
                }
                return insets;
            }
        });
        // Requests the first inset dispatch so the margin is right before any call is shown.
        foregroundDeck.requestApplyInsets();
    }

    private boolean canInteract() {
        return CallUiUtils.hasAudio(call);
    }

    /**
     * Removes the posted runnable and forgets it, so a later scheduleTimeout starts clean.
     */
    private void cancelTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
        }
        pendingTimeout = null;
    }

    /**
     * Stops the invite ticker and clears participantList, which makes later renderParticipants
     * calls no-ops until the sheet is rebuilt.
     */
    private void dismissParticipants() {
        handler.removeCallbacks(selectionTicker);
        if (participantsSheet != null) {
            participantsSheet.dismiss();
        }
        participantsSheet = null;
        participantList = null;
    }

    /**
     * Reports the current mode again after a margin change. It uses the laid-out height, or the
     * expected one (expanded height or 60dp) before the first layout.
     */
    private void refreshLayoutHeight() {
        if (call == null || expandedState == null) {
            return;
        }
        boolean expanded = expandedState.booleanValue();
        int height = foregroundDeck.getHeight() > 0
                ? foregroundDeck.getHeight()
                : expanded ? expandedHeight : Math.round(dpToPx(60f));
        notifyExpandState(
                expanded
                        ? CallStateMachine.ExpansionState.EXPANDED
                        : CallStateMachine.ExpansionState.COMPACT,
                height);
    }

    /**
     * The field is cleared before removal so a callback already in flight fails its identity
     * check.
     */
    private void removeLayoutListener() {
        View.OnLayoutChangeListener listener = layoutListener;
        layoutListener = null;
        if (listener != null) {
            foregroundDeck.removeOnLayoutChangeListener(listener);
        }
    }

    /**
     * Builds a view model from the snapshot, the speaker state and the current epoch time in
     * seconds, then applies it to both the expanded and compact views. The ticker repeats this
     * each second.
     */
    private void refreshUi() {
        if (call == null || foregroundDeck == null) {
            return;
        }
        CallUiUtils.CallViewModel viewModel = CallUiUtils.buildViewModel(
                call,
                app != null && app.isSpeakerOn(),
                System.currentTimeMillis() / 1000L);
        foregroundDeck.setVisibility(
                viewModel.active
                        ? View.VISIBLE
                        : View.GONE);
        partyView.setText(viewModel.title);
        avatarView.setText(viewModel.initials);
        statusView.setText(viewModel.statusText);
        ThemeSettings theme = ThemeSettings.from(activity);
        // A busy call colors its status text with the busy color in both layouts.
        statusView.setTextColor(
                "busy".equals(call.getState())
                        ? theme.busyTextColor : theme.secondaryTextColor);
        durationView.setText(viewModel.elapsedText);
        // The duration rows are hidden when the elapsed text is empty, for instance before the
        // call connects.
        durationView.setVisibility(
                viewModel.elapsedText.isEmpty()
                        ? View.GONE : View.VISIBLE);
        compactPartyView.setText(viewModel.title);
        compactStatusView.setText(viewModel.statusText);
        compactStatusView.setTextColor(
                "busy".equals(call.getState())
                        ? theme.busyTextColor : theme.secondaryTextColor);
        compactDurationView.setText(
                viewModel.elapsedText);
        compactDurationView.setVisibility(
                viewModel.elapsedText.isEmpty()
                        ? View.GONE : View.VISIBLE);
        compactMutedIcon.setVisibility(
                viewModel.muteEnabled
                        ? View.VISIBLE : View.GONE);
        compactPttMutedView.setVisibility(
                viewModel.pttReceiveMuted
                        ? View.VISIBLE : View.GONE);
        // The strip's spoken description combines title, elapsed time, mic state and push-to-talk
        // state into one string resource.
        compactSurface.setContentDescription(
                activity.getString(
                        R.string.voice_call_compact_accessibility,
                        viewModel.title,
                        viewModel.elapsedText, activity.getString(
                                viewModel.muteEnabled
                                        ? R.string.voice_call_muted : R.string.voice_call_microphone_on)
                                + ", " + activity.getString(viewModel.pttReceiveMuted
                                ? R.string.voice_call_ptt_muted : R.string.voice_call_ptt_audible)));
        // Collapse is offered only for an "active" call.
        collapseButton.setVisibility(
                "active".equals(call.getState())
                        ? View.VISIBLE
                        : View.GONE);
        answerGroup.setVisibility(
                viewModel.incoming
                        ? View.VISIBLE
                        : View.GONE);
        declineGroup.setVisibility(
                viewModel.incoming
                        ? View.VISIBLE
                        : View.GONE);
        // The audio controls appear while the view model's connecting flag is set. Their enabled
        // state comes from the separate connected flag, so they can be shown dimmed.
        muteGroup.setVisibility(
                viewModel.connecting
                        ? View.VISIBLE
                        : View.GONE);
        pttMuteGroup.setVisibility(
                viewModel.connecting
                        ? View.VISIBLE
                        : View.GONE);
        audioGroup.setVisibility(
                viewModel.connecting
                        ? View.VISIBLE
                        : View.GONE);
        setControlEnabled(
                muteGroup,
                muteButton,
                muteLabel,
                viewModel.connected);
        setControlEnabled(
                pttMuteGroup,
                pttMuteButton,
                pttMuteLabel,
                viewModel.connected);
        setControlEnabled(
                audioGroup,
                audioRouteButton,
                audioLabel,
                viewModel.connected);
        participantsGroup.setVisibility(
                viewModel.canAddParticipant
                        ? View.VISIBLE
                        : View.GONE);
        // The hang-up group shows for group or live calls, while end-for-everyone follows
        // canHangUp.
        hangupGroup.setVisibility(
                viewModel.group || viewModel.live
                        ? View.VISIBLE
                        : View.GONE);
        endAllGroup.setVisibility(
                viewModel.canHangUp
                        ? View.VISIBLE
                        : View.GONE);
        muteLabel.setText(
                viewModel.muteEnabled
                        ? R.string.voice_call_unmute
                        : R.string.voice_call_mute);
        styleRoundButton(
                muteButton,
                viewModel.muteEnabled
                        ? R.drawable.lr_lucide_mic_off
                        : R.drawable.lr_lucide_mic,
                false,
                viewModel.muteEnabled,
                false);
        pttMuteLabel.setText(
                viewModel.pttReceiveMuted
                        ? R.string.voice_call_unmute_ptt
                        : R.string.voice_call_mute_ptt);
        styleRoundButton(
                pttMuteButton,
                viewModel.pttReceiveMuted
                        ? R.drawable.lr_lucide_volume_x
                        : R.drawable.lr_lucide_volume_2,
                false,
                viewModel.pttReceiveMuted,
                false);
        audioLabel.setText(
                R.string.voice_call_speaker);
        styleRoundButton(
                audioRouteButton,
                R.drawable.lr_lucide_volume_2,
                false,
                viewModel.foreground,
                false);
        // The label prefers "add people" when invites are allowed, then a count when there are
        // participants, else the plain participants label.
        participantsLabel.setText(
                call.getCanAddParticipants()
                        ? activity.getString(R.string.voice_call_add_people)
                        : viewModel.participantCount > 0
                        ? activity.getString(
                        R.string.voice_call_people_count,
                        Integer.valueOf(viewModel.participantCount))
                        : activity.getString(R.string.voice_call_participants));
        // The label is cancel for group calls, leave when canHangUp is set, and end call
        // otherwise.
        hangupLabel.setText(viewModel.group
                ? R.string.voice_call_cancel
                : viewModel.canHangUp
                ? R.string.voice_call_leave
                : R.string.voice_call_end_call);
        endAllLabel.setText(R.string.voice_call_end_for_everyone);
    }

    /**
     * Rebuilds the whole sheet from scratch on each call. The participant section lists entries
     * from ActiveCalls.filterActiveCalls. The add-people section with candidates and the add
     * button appears only when the call allows adding participants.
     */
    private void renderParticipants() {
        if (participantList == null || call == null) {
            return;
        }
        ThemeSettings theme = ThemeSettings.from(activity);
        participantList.removeAllViews();
        int horizontal = Math.round(dpToPx(24f));
        participantList.setPadding(
                horizontal,
                Math.round(dpToPx(20f)),
                horizontal,
                Math.round(dpToPx(28f)));
        participantList.setBackgroundColor(theme.sheetBackgroundColor);

        TextView title = new TextView(activity);
        title.setText(R.string.voice_call_participant_sheet_title);
        title.setTextColor(theme.primaryTextColor);
        title.setTextSize(22f);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        participantList.addView(title);

        addSectionHeader(R.string.voice_call_in_this_call, theme);
        for (VoiceCallState.Participant participant
                : ActiveCalls.filterActiveCalls(call.getParticipants())) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(dpToPx(58f)));
            // An empty display name falls back to the uid. The local user, matched by a
            // case-insensitive uid comparison, is labelled "You".
            String name = participant.getDisplayName().isEmpty()
                    ? participant.getUid() : participant.getDisplayName();
            boolean local = app != null && participant.getUid().equalsIgnoreCase(app.getLocalUserName());
            TextView nameView = new TextView(activity);
            nameView.setText(local
                    ? activity.getString(R.string.voice_call_you) : name);
            nameView.setTextColor(theme.primaryTextColor);
            nameView.setTextSize(16f);
            nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.addView(nameView);
            // The detail line joins the local user's real name and the participant state; for
            // example, name "N" and state "joined" give "N - joined", and a remote participant
            // shows only the state.
            String detail = local && !name.isEmpty() ? name : "";
            if (!participant.getState().isEmpty()) {
                detail += (detail.isEmpty() ? "" : " - ") + participant.getState();
            }
            if (!detail.isEmpty()) {
                TextView detailView = new TextView(activity);
                detailView.setText(detail);
                detailView.setTextColor(theme.secondaryTextColor);
                detailView.setTextSize(13f);
                row.addView(detailView);
            }
            participantList.addView(row);
        }
        if (!call.getCanAddParticipants()) {
            return;
        }
        addSectionHeader(R.string.voice_call_add_people, theme);
        List<CandidateSelector.Candidate> candidates = inviteSelection.getCandidates();
        if (candidates.isEmpty()) {
            TextView empty = new TextView(activity);
            empty.setText(R.string.voice_call_no_people_available);
            empty.setTextColor(theme.secondaryTextColor);
            empty.setTextSize(14f);
            empty.setPadding(0, 0, 0, Math.round(dpToPx(12f)));
            participantList.addView(empty);
        }
        // Each candidate row reflects its selection state. Pending rows are not clickable, so an
        // invite in flight cannot be toggled.
        for (final CandidateSelector.Candidate candidate : candidates) {
            CandidateSelector.SelectionState state = inviteSelection.getState(candidate.getId());
            boolean pending = state == CandidateSelector.SelectionState.PENDING;
            boolean failed = state == CandidateSelector.SelectionState.FAILED;
            String reason = inviteSelection.getFailureReason(candidate.getId());
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(dpToPx(64f)));
            row.setPadding(Math.round(dpToPx(12f)), Math.round(dpToPx(8f)), Math.round(dpToPx(10f)), Math.round(dpToPx(8f)));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = Math.round(dpToPx(8f));
            row.setLayoutParams(rowParams);
            row.setBackground(participantBackground(theme, state));
            row.setClickable(!pending);
            row.setFocusable(!pending);
            // Avatar showing the candidate's first letter.
            TextView initial = new TextView(activity);
            // Expects a non-empty label, since substring(0, 1) of an empty string throws.
            initial.setText(candidate.getLabel().substring(0, 1).toUpperCase());
            initial.setGravity(Gravity.CENTER);
            initial.setTextColor(theme.accentColor);
            initial.setTextSize(14f);
            initial.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(theme.selectedBackgroundColor);
            circle.setStroke(Math.max(1, Math.round(dpToPx(1f))), theme.outlineColor);
            initial.setBackground(circle);
            initial.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(initial, new LinearLayout.LayoutParams(Math.round(dpToPx(40f)), Math.round(dpToPx(40f))));
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            LinearLayout textBlock = new LinearLayout(activity);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            textBlock.setPadding(Math.round(dpToPx(12f)), 0, 0, 0);
            row.addView(textBlock, textParams);
            TextView nameView = new TextView(activity);
            nameView.setText(candidate.getLabel());
            nameView.setTextColor(theme.primaryTextColor);
            nameView.setTextSize(16f);
            nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            textBlock.addView(nameView);
            // Status text precedence: pending shows "inviting". Failed shows busy, unavailable, or
            // "not confirmed" for any other reason. Otherwise 0, meaning no status resource.
            int statusText = pending ? R.string.voice_call_inviting : failed
                    ? "busy".equals(reason)
                    ? R.string.voice_call_on_another_call
                    : "unavailable".equals(reason)
                    ? R.string.voice_call_unavailable
                    : R.string.voice_call_invite_not_confirmed
                    : 0;
            TextView status = new TextView(activity);
            if (statusText != 0) {
                status.setText(statusText);
            } else if (!candidate.getId().equalsIgnoreCase(candidate.getLabel())) {
                status.setText(candidate.getId());
            }
            status.setTextColor(failed ? theme.dangerColor : pending ? theme.accentColor : theme.secondaryTextColor);
            status.setTextSize(13f);
            // An empty status view is left out so the name centers vertically.
            if (status.length() > 0) textBlock.addView(status);
            View check;
            int checkSize;
            // Pending rows show a tinted 32dp spinner. The others show a 48dp checkbox that only
            // mirrors SELECTED, since the row's click handler does the toggling.
            if (pending) {
                ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                Drawable progressDrawable = DrawableCompat.wrap(progress.getIndeterminateDrawable()).mutate();
                DrawableCompat.setTintList(progressDrawable, ColorStateList.valueOf(theme.accentColor));
                progress.setIndeterminateDrawable(progressDrawable);
                progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                check = progress;
                checkSize = Math.round(dpToPx(32f));
            } else {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setChecked(state == CandidateSelector.SelectionState.SELECTED);
                checkBox.setButtonTintList(ColorStateList.valueOf(failed ? theme.dangerColor : theme.accentColor));
                checkBox.setClickable(false);
                checkBox.setFocusable(false);
                checkBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                check = checkBox;
                checkSize = Math.round(dpToPx(48f));
            }
            row.addView(check, new LinearLayout.LayoutParams(checkSize, checkSize));
            // The indicators are hidden from accessibility, so the row's description carries the
            // label plus the same status wording the visible text uses.
            String accessibility = candidate.getLabel();
            if (pending)
                accessibility += ", " + activity.getString(R.string.voice_call_inviting);
            else if (failed) {
                accessibility += ", " + activity.getString("busy".equals(reason)
                        ? R.string.voice_call_on_another_call : "unavailable".equals(reason)
                        ? R.string.voice_call_unavailable : R.string.voice_call_invite_not_confirmed);
            }
            row.setContentDescription(accessibility);
            // Toggles selection through the selector and redraws to show the new state and button
            // count.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inviteSelection.select(candidate.getId());
                    renderParticipants();
                }
            });
            participantList.addView(row);
        }
        // Shows the selected count and is enabled only when at least one candidate is selected.
        Button addSelected = new Button(activity);
        int selected = inviteSelection.selectedCount();
        addSelected.setText(activity.getString(R.string.voice_call_add_selected, selected));
        addSelected.setEnabled(selected > 0);
        addSelected.setAllCaps(false);
        addSelected.setMinHeight(Math.round(dpToPx(48f)));
        addSelected.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (call == null || app == null) {
                            return;
                        }
                        // dispatchSelected receives the current elapsed-realtime clock and returns
                        // the ids just sent, so expirePending can later time out the pending ones.
                        List<String> ids =
                                inviteSelection.dispatchSelected(
                                        SystemClock.elapsedRealtime());
                        VoiceCallAction action =
                                VoiceCallAction.createInvite(
                                        call.getCallId(),
                                        ids);
                        boolean sent =
                                action != null
                                        && app.handleCallAction(
                                        action);
                        // If the invite could not be built or the app refused it, those ids become
                        // failed at once. Otherwise the one-second expiry ticker restarts from
                        // now.
                        if (!sent) {
                            inviteSelection.markFailed(ids);
                        } else {
                            handler.removeCallbacks(
                                    selectionTicker);
                            handler.postDelayed(
                                    selectionTicker,
                                    1000L);
                        }
                        renderParticipants();
                    }
                });
        participantList.addView(addSelected);
    }

    /**
     * Sets the initial params height from expandedState, where null counts as expanded.
     */
    private void updateDeckHeight() {
        ViewGroup.LayoutParams params = foregroundDeck.getLayoutParams();
        boolean expanded = expandedState == null || expandedState.booleanValue();
        params.height = expanded
                ? expandedHeight
                : Math.round(dpToPx(60f));
        foregroundDeck.setLayoutParams(params);
    }

    /**
     * Reapplies the current mode after a configuration change. With no mode or no call the deck is
     * just sized. Otherwise a fresh gate token is started so the new height is reported again.
     */
    private void restoreDeckHeight() {
        boolean expanded = expandedState == null || expandedState.booleanValue();
        int target = expanded
                ? expandedHeight
                : Math.round(dpToPx(60f));
        if (expandedState == null || call == null) {
            setDeckHeight(expanded, target);
            return;
        }
        CallStateMachine.Token token =
                sheetTracker.start(expanded);
        setDeckHeight(token.state == CallStateMachine.ExpansionState.EXPANDED, target);
        if (expanded) {
            setDeckHeight(true, target);
            return;
        }
        // For compact, the listener is attached before asking the gate. If requestCompact does not
        // resolve, the current laid-out height is offered directly, with the target as fallback,
        // before waiting for layout.
        attachLayoutListener(target, token.token);
        setDeckHeight(false, target);
        CallStateMachine.ExpansionState state =
                sheetTracker.requestCompact(token.token);
        if (state == CallStateMachine.ExpansionState.NONE) {
            state = sheetTracker.onSizeChanged(
                    token.token,
                    foregroundDeck.getHeight(),
                    target);
        }
        if (state != CallStateMachine.ExpansionState.NONE) {
            removeLayoutListener();
            notifyExpandState(state, target);
        }
    }

    /**
     * Refreshes candidates and exclusions before drawing. A sheet that is already showing is
     * reused; otherwise a new one is built with a fresh list inside a scroll view that fills the
     * sheet.
     */
    private void showParticipants() {
        if (call == null) {
            return;
        }
        syncWithCall();
        if (participantsSheet == null
                || !participantsSheet.isShowing()) {
            participantList = new LinearLayout(activity);
            participantList.setOrientation(
                    LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(
                    participantList,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            participantsSheet = new BottomSheetDialog(activity);
            participantsSheet.setContentView(scroll);
        }
        renderParticipants();
        participantsSheet.show();
    }

    /**
     * The field is cleared first so no other path touches a player being released. stop can throw
     * in some player states; release still runs.
     */
    private void stopRingtone() {
        MediaPlayer current = ringtone;
        ringtone = null;
        if (current == null) {
            return;
        }
        try {
            current.stop();
        } catch (RuntimeException ignored) {
        }
        current.release();
    }

    /**
     * Unlike cancelTimeout, this keeps the pendingTimeout reference and only removes its posting.
     */
    private void cancelScheduledAction() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
        }
    }

    /**
     * Pushes the call id, current participants as exclusions and the app's invite candidates into
     * the selector, with null candidates when there is no app.
     */
    private void syncWithCall() {
        if (call == null) {
            return;
        }
        inviteSelection.setSessionId(call.getCallId());
        inviteSelection.setExcluded(call.getParticipants());
        inviteSelection.setCandidates(
                app == null
                        ? null
                        : app.buildInviteCandidates(
                        call.getCallId()));
        if (!call.getCallId().equals(lastCallId)) {
            lastCallId = call.getCallId();
            lastSeenTime = 0L;
        }
        // A failed invite reported in a snapshot is applied once per revision. For example,
        // revision 5 naming an invite uid marks it failed and sets the watermark to 5; later
        // snapshots at revision 5 skip it.
        if (call.getRevision() > lastSeenTime
                && !call.getInviteUid().isEmpty()) {
            inviteSelection.markFailedWithReason(
                    Collections.singletonList(
                            call.getInviteUid()),
                    call.getInviteReason());
            lastSeenTime = call.getRevision();
        }
        // Stops the expiry ticker once no invite is pending.
        if (!inviteSelection.hasPending()) {
            handler.removeCallbacks(selectionTicker);
        }
        if (participantsSheet != null
                && participantsSheet.isShowing()) {
            renderParticipants();
        }
    }

    /**
     * Removing before posting keeps a single ticker chain, and the first redraw runs immediately
     * rather than a second later.
     */
    private void updateTicker() {
        handler.removeCallbacks(refreshTicker);
        if (CallUiUtils.isActiveCall(resumed, call)) {
            handler.post(refreshTicker);
        }
    }

    /**
     * Plays only while resumed and bound to an incoming call that is ringing, and stops in every
     * other case. A ringtone already playing is left alone, so repeated snapshots do not restart
     * it.
     */
    private void updateRingtone() {
        boolean shouldPlay = resumed
                && call != null
                && "incoming".equals(call.getDirection())
                && "ringing".equals(call.getState());
        if (!shouldPlay) {
            stopRingtone();
            return;
        }
        if (ringtone != null) {
            return;
        }
        AssetFileDescriptor afd =
                null;
        MediaPlayer player = null;
        try {
            afd =
                    activity.getResources().openRawResourceFd(
                            R.raw.call);
            if (afd == null) {
                return;
            }
            player = new MediaPlayer();
            // Ringtone usage on API 21 and later, the ring stream on older versions, so the
            // system's ring volume applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(
                                        AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(
                                        AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            } else {
                player.setAudioStreamType(AudioManager.STREAM_RING);
            }
            player.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            player.setLooping(true);
            // prepare is synchronous, so start follows directly. On any failure the player is
            // released and ringtone stays null, so the next snapshot tries again.
            player.prepare();
            player.start();
            ringtone = player;
        } catch (IOException | RuntimeException ignored) {
            if (player != null) {
                player.release();
            }
        } finally {
            // The descriptor can be closed once setDataSource has returned, and it is closed on
            // every path.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * destroyed is set first so late timeouts and reposted bindCall calls return early. Tearing
     * down animation, timers and the sheet comes before unregistering from the app with endCall.
     */
    public void destroy() {
        destroyed = true;
        pause();
        finishAnimation(false);
        cancelTimeout();
        handler.removeCallbacks(hideDeck);
        handler.removeCallbacks(selectionTicker);
        dismissParticipants();
        if (app != null) {
            app.endCall(this, deckId);
        }
    }

    /**
     * The animation is dropped without jumping to its end. Then expandedHeight is recomputed for
     * the new screen and the current mode is reapplied.
     */
    public void onConfigurationChanged(Configuration config) {
        if (!destroyed
                && foregroundDeck != null
                && config != null) {
            finishAnimation(false);
            updateForConfiguration(config);
            restoreDeckHeight();
        }
    }

    /**
     * Renders a new snapshot, or the end of a call when given null. The app's describeCallStatus
     * acts as a filter: a snapshot it does not recognize leaves the deck as it is.
     */
    public void bindCall(final VoiceCallState newCall) {
        if (destroyed || foregroundDeck == null) {
            Log.i("VoiceCallDeck", "VC_TRACE side=android phase=deck_render_drop destroyed=" + destroyed + " rootAvailable=" + (foregroundDeck != null));
            return;
        }
        // Calls from other threads are reposted to the deck's Handler, which reruns the whole
        // method there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bindCall(newCall);
                }
            });
            return;
        }
        Log.i("VoiceCallDeck", "VC_TRACE side=android phase=deck_render callId=" + (newCall == null ? "" : newCall.getCallId()) + " state=" + (newCall == null ? "none" : newCall.getState()) + " direction=" + (newCall == null ? "none" : newCall.getDirection()) + " resumed=" + resumed);
        if (newCall == null) {
            CallStateMachine.ActiveStatus activeStatus =
                    null;
            if (app != null) {
                activeStatus = app.describeCallStatus(
                        deckId,
                        null,
                        "ended",
                        SystemClock.elapsedRealtime());
                // Without an app, activeStatus stays null; the later setExpanded call is guarded
                // by the same app check.
                if (!activeStatus.found) {
                    return;
                }
            }
            cancelTimeout();
            finishAnimation(false);
            // expandedState is cleared before setExpanded so the end state applies as a first
            // state, without animation.
            expandedState = null;
            call = null;
            dismissParticipants();
            updateTicker();
            if (app != null) {
                setExpanded(activeStatus.persistent, false);
            }
            stopRingtone();
            // After a busy result the deck hides at once. Otherwise it shows "ended" without
            // controls for 1400ms through hideDeck. If the deck was already hidden or never showed
            // a call, it simply hides.
            if (lastCall != null && foregroundDeck.getVisibility() == View.VISIBLE) {
                if ("busy".equals(lastCall.getState())) {
                    foregroundDeck.setVisibility(View.GONE);
                    return;
                }
                statusView.setText(R.string.voice_call_ended);
                durationView.setText("");
                compactStatusView.setText(R.string.voice_call_ended);
                compactDurationView.setText("");
                compactDurationView.setVisibility(View.GONE);
                setActionGroupsVisibility(View.GONE);
                handler.postDelayed(hideDeck, 1400L);
                return;
            }
            foregroundDeck.setVisibility(View.GONE);
            return;
        }
        if (app == null) {
            return;
        }
        CallStateMachine.ActiveStatus status =
                app.describeCallStatus(
                        deckId,
                        newCall.getCallId(),
                        newCall.getState(),
                        SystemClock.elapsedRealtime());
        if (!status.found) {
            return;
        }
        // A pending hide from a previous end must not hide this new call.
        handler.removeCallbacks(hideDeck);
        call = newCall;
        lastCall = newCall;
        syncWithCall();
        updateTicker();
        // The app decides through status.persistent whether the panel is expanded; the change is
        // not animated on binding.
        setExpanded(status.persistent, false);
        // A timeout the app still has running is rescheduled for its remaining time. An "active"
        // call without one keeps any existing timeout, while other states cancel it.
        if (status.wasActive) {
            scheduleTimeout(call.getCallId(), status.activeId, status.remainingMs);
        } else if (!"active".equals(call.getState())) {
            cancelTimeout();
        }
        refreshUi();
        // The incoming-ringing event is forwarded only while the deck is resumed.
        if (resumed && "incoming".equals(newCall.getDirection()) && "ringing".equals(newCall.getState()) && app != null) {
            app.forwardCallEvent(newCall.getCallId());
        }
        updateRingtone();
    }

    /**
     * True only when both call id and state equal the bound snapshot's; null arguments or no call
     * give false.
     */
    public boolean matchesCall(String callId, String state) {
        return call != null && callId != null && state != null && callId.equals(call.getCallId()) && state.equals(call.getState());
    }

    /**
     * Stops sound and the ticker and removes the posted timeout. The animation jumps to its end so
     * the paused layout matches the chosen mode.
     */
    public void pause() {
        resumed = false;
        stopRingtone();
        handler.removeCallbacks(refreshTicker);
        cancelScheduledAction();
        finishAnimation(true);
    }

    /**
     * resumed is set before rebinding so the ringtone, timeout posting and event forwarding see
     * the deck as visible. updateTicker runs again because bindCall can return before restarting
     * the ticker.
     */
    public void resume() {
        resumed = true;
        if (app != null) bindCall(app.getActiveSession());
        updateTicker();
    }

    /**
     * Reapplies theme colors and content, and redraws the participant sheet if it has been built.
     */
    public void refresh() {
        if (!destroyed && foregroundDeck != null) {
            applyTheme();
            refreshUi();
            if (participantList != null) renderParticipants();
        }
    }

}
