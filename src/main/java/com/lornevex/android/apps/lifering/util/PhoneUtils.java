/*
 * Normalizes phone number text.
 */
package com.lornevex.android.apps.lifering.util;

public final class PhoneUtils {

    
    public static String normalize(final String input) {
    	if (input == null)
    		return "";
        final String trimmed = input.trim();

        if (trimmed.startsWith("+")) return trimmed;

        final String digits = trimmed.replaceAll("[^0-9]", "");

        // For example, (555) 123-4567 strips to ten digits and returns 15551234567. Text starting
        // with + comes back trimmed as is, and other unmatched text comes back trimmed with its
        // punctuation kept.
        if (digits.length() == 10) return "1" + digits;

        if ((digits.length() == 11) && (digits.startsWith("1"))) return digits;

        return trimmed;
    }

}
