/*
 * Picks reload when reloadNonEmpty is true, else whenIsNonEmpty, and reports whether it holds
 * non-whitespace text, with null counting as empty.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

public final class NonEmptyChoice {
    public static boolean hasNonEmptyChoice(boolean reloadNonEmpty, String reload, String whenIsNonEmpty) {
        String pick = (reloadNonEmpty ? reload : whenIsNonEmpty);
        pick = (pick == null ? "" : pick.trim());
        return pick.length() > 0;
    }
}
