/*
 * Turns a reading in tenths of a degree Fahrenheit into a one-decimal string, in Celsius only when
 * the unit is "celsius" in any letter case, otherwise in Fahrenheit.
 */
package com.lornevex.android.apps.lifering.util;

import java.util.Locale;

/**
 * Formats raw tenths-of-degree-Fahrenheit values for display.
 */
public final class TemperatureFormatter {

    public static String formatTemperature(float tenthsFahrenheit, String preferredUnit) {
        float fahrenheit = tenthsFahrenheit / 10.0f;
        if ("celsius".equals(normalizeUnit(preferredUnit))) {
            // Example: 986 tenths gives 98.6 °F, which becomes 37.0 °C.
            float celsius = (fahrenheit - 32.0f) * 5.0f / 9.0f;
            return String.format(Locale.US, "%.1f°C", celsius);
        }

        return String.format(Locale.US, "%.1f°F", fahrenheit);
    }

    public static String normalizeUnit(String unit) {
        return "celsius".equalsIgnoreCase(unit)
                ? "celsius"
                : "fahrenheit";
    }
}
