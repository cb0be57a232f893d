/*
 * Takes the leading emoji cluster from text by trimming whitespace, reading the first code point,
 * then either pairing two regional indicators or absorbing following modifiers and joiner
 * sequences; the private range predicates classify code points for that scan.
 */
package com.lornevex.android.apps.lifering.photoeditor;

/**
 * Pure emoji string helpers.
 */
public final class EmojiUtils {
    /**
     * Extracts the first emoji grapheme-like segment from a string.
     *
     * @param text Input emoji text.
     * @return First emoji segment without surrounding whitespace.
     */
    public static String firstGrapheme(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        int index = 0;
        int cp = trimmed.codePointAt(index);
        index += Character.charCount(cp);

        // At most two indicators are taken, so four in a row return only the first pair; a lone
        // indicator followed by anything else returns just itself.
        if (isRegionalIndicator(cp) && index < trimmed.length()) {
            int next = trimmed.codePointAt(index);
            if (isRegionalIndicator(next)) {
                index += Character.charCount(next);
            }
            return trimmed.substring(0, index);
        }

        while (index < trimmed.length()) {
            int next = trimmed.codePointAt(index);
            if (isGraphemeExtender(next)) {
                index += Character.charCount(next);
                continue;
            }
            // A joiner is consumed only when a code point follows it, and that code point is taken
            // whole without classification; a trailing joiner ends the segment before it.
            if (next == 0x200D && index + Character.charCount(next) < trimmed.length()) {
                index += Character.charCount(next);
                next = trimmed.codePointAt(index);
                index += Character.charCount(next);
                continue;
            }
            break;
        }
        return trimmed.substring(0, index);
    }

    /**
     * Returns whether a code point modifies the preceding emoji grapheme.
     */
    private static boolean isGraphemeExtender(int cp) {
        // 0x20E3 lets keycap sequences such as a digit, selector and keycap stay together.
        return isVariationSelector(cp)
                || isSkinToneModifier(cp)
                || cp == 0x20E3
                || isTagCharacter(cp);
    }

    private static boolean isTagCharacter(int cp) {
        return cp >= 0xE0020 && cp <= 0xE007F;
    }

    private static boolean isRegionalIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    private static boolean isSkinToneModifier(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }

    private static boolean isVariationSelector(int cp) {
        return (cp >= 0xFE00 && cp <= 0xFE0F)
                || (cp >= 0xE0100 && cp <= 0xE01EF);
    }

}
