/*
 * Reports the bottom sheet as enabled only when it is supported and
 * NonEmptyChoice.hasNonEmptyChoice accepts the setting flag, value and description; unsupported
 * short-circuits before that call.
 */
package com.lornevex.android.apps.lifering.openLayer;

import com.lornevex.android.apps.lifering.bottomsheet.NonEmptyChoice;

public final class BottomSheetGate {
    public static boolean isEnabled(
            boolean supported,
            boolean settingEnabled,
            String value,
            String description) {
        return supported
                && NonEmptyChoice.hasNonEmptyChoice(
                        settingEnabled, value, description);
    }
}
