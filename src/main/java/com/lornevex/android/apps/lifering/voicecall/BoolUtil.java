/*
 * Returns true only when both given flags are false.
 */
package com.lornevex.android.apps.lifering.voicecall;

public final class BoolUtil {
    public static boolean neither(boolean a, boolean b) {
        return !a && !b;
    }
}
