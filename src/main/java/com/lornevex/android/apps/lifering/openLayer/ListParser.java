package com.lornevex.android.apps.lifering.openLayer;

/**
 * Splits comma-delimited list values.
 */
final class ListParser {

    /**
     * Split a list-typed setting value into its element array.
     *
     * @param value  raw setting string (may be {@code null})
     * @return a non-null {@code String[]}.  For {@code null} or empty input
     *         the result is an empty array; for {@code "a,,b"} it is
     *         {@code ["a", "", "b"]}.  Trailing empty elements are dropped.
     */
    static String[] splitList(String value) {
        if (value != null && !value.isEmpty()) {
            // Leading and middle empties are kept, so ",a," gives ["", "a"] and "," gives an empty
            // array.
            return value.split(",");
        }
        return new String[0];
    }
}
