/*
 * Turns raw client codes and vitals numbers into display values for member rows. clientTypeFrom
 * maps two code characters to a client type with a label, or to null when no type matches.
 * buildVitalsLine joins only the positive readings, with a middle-dot separator.
 */
package com.lornevex.android.apps.lifering.v1;

import com.lornevex.android.apps.lifering.util.TemperatureFormatter;

final class ClientStatusFormatter {
    enum ClientType {
        WATCH("Watch"),
        WEB("Web"),
        REMOTE_PC("Remote PC"),
        ANDROID("Android"),
        IOS("iOS"),
        PC("PC");

        private final String label;

        ClientType(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * The second character wins first ('w', 'W', 'R'); any other value except 0 or 'A' gives null.
     * Only then is the first character read: ('I', 0) gives IOS, but ('I', 'x') gives null.
     */
    static ClientType clientTypeFrom(char ownerType, char tagCode) {
        if (tagCode == 'w') {
            return ClientType.WATCH;
        }
        if (tagCode == 'W') {
            return ClientType.WEB;
        }
        if (tagCode == 'R') {
            return ClientType.REMOTE_PC;
        }
        if (tagCode != 0 && tagCode != 'A') {
            return null;
        }
        if (ownerType == 'A') {
            return ClientType.ANDROID;
        }
        if (ownerType == 'I') {
            return ClientType.IOS;
        }
        if (ownerType == 'P') {
            return ClientType.PC;
        }
        return null;
    }

    /**
     * Non-positive values are skipped, and blood pressure needs both parts: 72, 0, 98, 120, 80
     * gives "HR 72 · O₂ 98% · BP 120/80".
     */
    static String buildVitalsLine(String status, int heartRate, float temperature, int oxygenSaturation, int systolic, int diastolic,
                                  String temperatureUnit) {
        StringBuilder line = new StringBuilder(status == null ? "" : status);
        if (heartRate > 0) {
            appendSeparated(line, "HR " + heartRate);
        }
        if (temperature > 0) {
            appendSeparated(line, TemperatureFormatter.formatTemperature(temperature, temperatureUnit));
        }
        if (oxygenSaturation > 0) {
            appendSeparated(line, "O\u2082 " + oxygenSaturation + "%");
        }
        if (systolic > 0 && diastolic > 0) {
            appendSeparated(line, "BP " + systolic + "/" + diastolic);
        }
        return line.toString();
    }

    /**
     * Separator only when something is already present, so the line never starts with a dot.
     */
    private static void appendSeparated(StringBuilder line, String value) {
        if (line.length() > 0) {
            line.append(" \u00b7 ");
        }
        line.append(value);
    }
}
