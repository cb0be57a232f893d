/*
 * Decides from two stored preferences and three runtime conditions whether the screen should stay
 * on, and whether the keep-awake prompt should be shown or dismissed. Every mutator ends in
 * evaluate, which reports only changes.
 */
package com.lornevex.android.apps.lifering;

public final class KeepAwakeState {
    private boolean keepAwakeSetting;
    private boolean promptSeen;
    private boolean navigating;
    private boolean tracking;
    private boolean layer;
    /**
     * lastApplied is the last screen state that was reported; it starts false, so an initial "off"
     * is never reported.
     */
    private boolean lastApplied;
    /**
     * pending is true while a prompt has been asked for and not yet answered or withdrawn.
     */
    private boolean pending;

    public KeepAwakeState(boolean keepAwakeSetting, boolean promptSeen) {
        this.keepAwakeSetting = keepAwakeSetting;
        this.promptSeen = promptSeen;
    }

    /**
     * Staying awake requires the setting and all three conditions.
     */
    public static boolean allConditionsMet(boolean keepAwakeSetting, boolean navigating, boolean tracking, boolean layer) {
        return keepAwakeSetting && navigating && tracking && layer;
    }

    public static boolean promptNeeded(boolean promptSeen, boolean navigating, boolean tracking, boolean layer) {
        return !promptSeen && navigating && tracking && layer;
    }

    public StateUpdate accept() {
        promptSeen = true;
        keepAwakeSetting = true;
        pending = false;
        return evaluate();
    }

    public StateUpdate setAwakeChoice(boolean enabled) {
        promptSeen = true;
        keepAwakeSetting = enabled;
        pending = false;
        return evaluate();
    }

    public StateUpdate setPreferences(boolean keepAwakeSetting, boolean promptSeen) {
        this.keepAwakeSetting = keepAwakeSetting;
        this.promptSeen = promptSeen;
        if (promptSeen) {
            pending = false;
        }
        return evaluate();
    }

    public StateUpdate setConditions(boolean navigating, boolean tracking, boolean layer) {
        this.navigating = navigating;
        this.tracking = tracking;
        this.layer = layer;
        return evaluate();
    }

    public StateUpdate decline() {
        promptSeen = true;
        keepAwakeSetting = false;
        pending = false;
        return evaluate();
    }

    private StateUpdate evaluate() {
        boolean shouldKeepAwake = allConditionsMet(keepAwakeSetting, navigating, tracking, layer);
        Boolean screenState = null;
        // Only transitions are reported; for example, two evaluations that both give true report
        // true once, then null.
        if (shouldKeepAwake != lastApplied) {
            lastApplied = shouldKeepAwake;
            screenState = shouldKeepAwake;
        }

        boolean needsPrompt = promptNeeded(promptSeen, navigating, tracking, layer);
        // An open prompt is dismissed as soon as any condition drops or the prompt is marked seen.
        boolean dismissPrompt = pending && !needsPrompt;
        if (dismissPrompt) {
            pending = false;
        }

        // pending makes showPrompt true once per unanswered prompt, even when evaluate runs many
        // times.
        boolean showPrompt = needsPrompt && !pending;
        if (showPrompt) {
            pending = true;
        }

        return new StateUpdate(screenState, showPrompt, dismissPrompt);
    }

    public static final class StateUpdate {
        private final Boolean screenState;
        private final boolean showPrompt;
        private final boolean dismissPrompt;

        private StateUpdate(Boolean screenState, boolean showPrompt, boolean dismissPrompt) {
            this.screenState = screenState;
            this.showPrompt = showPrompt;
            this.dismissPrompt = dismissPrompt;
        }

        public Boolean getScreenState() {
            return screenState;
        }

        public boolean getDismissPrompt() {
            return dismissPrompt;
        }

        public boolean getShowPrompt() {
            return showPrompt;
        }
    }
}
