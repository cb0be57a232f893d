/*
 * Keeps the activity's window on during navigation by turning calls from the activity into
 * KeepAwakeState updates and carrying them out. An update can set or clear FLAG_KEEP_SCREEN_ON, or
 * show or dismiss a one-time, non-cancelable prompt whose answer is saved to default shared
 * preferences. Each public method changes one condition, passes the whole set to the state and
 * hands the returned StateUpdate to applyUpdate. After dispose, the public methods return at once.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;

public final class KeepAwakeController {
    private final LifeRingMain activity;
    private final SharedPreferences preferences;
    private final KeepAwakeState state;
    private AlertDialog promptDialog;
    /**
     * These three condition flags are re-sent in full to the state on every change.
     */
    private boolean navigating;
    private boolean awakeRequested;
    private boolean tracking;
    private boolean disposed;

    /**
     * The state starts from the two stored preference keys, each defaulting to false.
     */
    public KeepAwakeController(LifeRingMain activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        state = new KeepAwakeState(
                preferences.getBoolean("keep_screen_awake_navigation", false),
                preferences.getBoolean("did_prompt_keep_screen_awake_navigation", false)
        );
    }

    /**
     * A null screen state means "no change", so the window flag is touched only on a transition. A
     * dismiss is handled before a show.
     */
    private void applyUpdate(KeepAwakeState.StateUpdate update) {
        Boolean shouldKeepAwake = update.getScreenState();
        if (shouldKeepAwake != null) {
            if (shouldKeepAwake) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        if (update.getDismissPrompt()) {
            dismissPrompt();
        }
        if (update.getShowPrompt()) {
            showPrompt();
        }
    }

    private void savePreferences(boolean promptSeen, boolean keepAwake) {
        preferences.edit()
                .putBoolean("did_prompt_keep_screen_awake_navigation", promptSeen)
                .putBoolean("keep_screen_awake_navigation", keepAwake)
                .apply();
    }

    private void dismissPrompt() {
        // The field is cleared before the dialog is dismissed, so showPrompt can build a new
        // dialog later.
        AlertDialog dialog = promptDialog;
        promptDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showPrompt() {
        // This guard blocks a second dialog, and any dialog once the controller is disposed or the
        // activity is finishing.
        if (disposed || promptDialog != null || activity.isFinishing()) {
            return;
        }
        promptDialog = DialogStyler.createStyledDialog(
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.keep_screen_awake_navigation_prompt)
                        .setCancelable(false)
                        .setPositiveButton(R.string.keep_awake, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons clear the field, save the answer as seen, then let
                                // the state decide the screen flag.
                                promptDialog = null;
                                savePreferences(true, true);
                                applyUpdate(state.accept());
                            }
                        })
                        .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                promptDialog = null;
                                savePreferences(true, false);
                                applyUpdate(state.decline());
                            }
                        }),
                activity);
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        // Clearing every condition makes the state clear the window flag if it was set; disposed
        // is set last so this final update still runs.
        navigating = false;
        awakeRequested = false;
        tracking = false;
        applyUpdate(state.setConditions(navigating, awakeRequested, tracking));
        dismissPrompt();
        disposed = true;
    }

    public void onLayerChanged(OpenLayerRenderer renderer) {
        if (disposed) {
            return;
        }
        // Navigation is marked active and the preferences are re-read before the layer is checked,
        // so the state sees current settings.
        navigating = true;
        refreshFromPreferences();
        updateForLayer(renderer);
    }

    public void setAwakeRequested(boolean requested) {
        if (disposed) {
            return;
        }
        awakeRequested = requested;
        applyUpdate(state.setConditions(navigating, awakeRequested, tracking));
    }

    public void onNavigationStopped() {
        if (disposed) {
            return;
        }
        navigating = false;
        applyUpdate(state.setConditions(navigating, awakeRequested, tracking));
    }

    public void updateForLayer(OpenLayerRenderer renderer) {
        // A null renderer counts as not requesting awake.
        setAwakeRequested(renderer != null && renderer.isWebViewShown());
    }

    public void setTrackingActive(boolean active) {
        if (disposed) {
            return;
        }
        tracking = active;
        applyUpdate(state.setConditions(navigating, awakeRequested, tracking));
    }

    public void refreshFromPreferences() {
        if (disposed) {
            return;
        }
        boolean keepAwakeSetting = preferences.getBoolean("keep_screen_awake_navigation", false);
        boolean promptSeen = preferences.getBoolean("did_prompt_keep_screen_awake_navigation", false);
        applyUpdate(state.setPreferences(keepAwakeSetting, promptSeen));
    }

    public void setKeepAwakePreference(boolean enabled) {
        if (disposed) {
            return;
        }
        // Any open prompt is closed first, because choosing the setting directly counts as
        // answering it.
        dismissPrompt();
        savePreferences(true, enabled);
        applyUpdate(state.setAwakeChoice(enabled));
    }
}
