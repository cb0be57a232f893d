/*
 * Restyles status, name and response views in two layouts from one ThemeSettings snapshot per
 * call. Each entry point reads the settings once, then passes each view to a helper that sets
 * colors, text sizes and typefaces. Backgrounds are GradientDrawable rectangles whose corner
 * radius and stroke width are converted from dp using the display density. A monospace theme
 * switches typefaces to MONOSPACE, uppercases buttons, and changes solid-button text and input
 * corners.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Restyles existing views from the ThemeSettings built for a context. Every view argument may be
 * null and each helper skips nulls, so a layout passes only the views it has.
 */
public final class ThemeStyler {

    public static void applyTheme(Context context,
                                  View root,
                                  View statusContainer,
                                  ImageView statusIcon,
                                  TextView statusLabel,
                                  TextView nameView,
                                  View nameContainer,
                                  EditText responseEdit,
                                  Button sendButton,
                                  Button leaveButton) {
        ThemeSettings style = ThemeSettings.from(context);

        // The root gets a flat color with no border; only the containers and controls below get
        // rounded drawables.
        if (root != null) {
            root.setBackgroundColor(style.backgroundColor);
        }

        // The status strip uses the header color and headerCornerRadius, unlike the panel radius
        // used for the name container.
        applyRoundedBackground(statusContainer, style.headerColor, style.borderColor, style.headerCornerRadius, context);
        styleImageView(statusIcon, style, context);
        styleBoldTextView(statusLabel, style);
        styleTextView(nameView, style);
        applyRoundedBackground(nameContainer, style.surfaceColor, style.borderColor, style.panelCornerRadius, context);
        styleEditText(responseEdit, style, context);
        // Send gets the solid accent style and Leave the outline style.
        styleButton(sendButton, style, true, context);
        styleButton(leaveButton, style, false, context);
    }

    public static void applyThemeVariant(Context context,
                                         View statusContainer,
                                         TextView statusTitle,
                                         View userContainer,
                                         ImageView userIcon,
                                         TextView userLabel,
                                         TextView userName,
                                         View responseContainer,
                                         EditText responseEdit,
                                         TextView responseHint,
                                         Button sendButton,
                                         Button leaveButton) {
        // Uses the same helpers as applyTheme, but the containers here take the surface,
        // icon-background and background colors, and there is no root view to color.
        ThemeSettings style = ThemeSettings.from(context);

        applyRoundedBackground(statusContainer, style.surfaceColor, style.borderColor, style.panelCornerRadius, context);
        styleBoldTextView(statusTitle, style);

        applyRoundedBackground(userContainer, style.iconBackgroundColor, style.borderColor, style.controlCornerRadius, context);
        styleImageView(userIcon, style, context);
        styleBoldTextView(userLabel, style);
        styleTextView(userName, style);

        applyRoundedBackground(responseContainer, style.backgroundColor, style.borderColor, style.controlCornerRadius, context);
        styleEditText(responseEdit, style, context);
        // This must follow styleEditText: setting a transparent color replaces the rounded
        // drawable just applied, so responseContainer's background shows behind the text.
        if (responseEdit != null) {
            responseEdit.setBackgroundColor(Color.TRANSPARENT);
        }
        styleTextView(responseHint, style);
        if (responseHint != null) {
            // Hint text is right-aligned here, after styleTextView, which sets no gravity.
            responseHint.setGravity(Gravity.RIGHT);
        }

        styleButton(sendButton, style, true, context);
        styleButton(leaveButton, style, false, context);
    }

    private static void applyRoundedBackground(View view,
                                               int fillColor,
                                               int strokeColor,
                                               float radiusDp,
                                               Context context) {
        // Without a context there is no density, so the view keeps its existing background.
        if (view == null || context == null) {
            return;
        }

        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // The radius arrives in dp; at density 2.0, a 12dp radius becomes 24px.
        drawable.setCornerRadius(radiusDp * density);
        // Stroke width is one dp rounded to whole pixels with a floor of 1. Density 2.0 gives 2px,
        // while 0.4 rounds to 0 and is raised to 1.
        drawable.setStroke(Math.max(1, Math.round(density)), strokeColor);
        view.setBackground(drawable);
    }

    private static void styleButton(Button button, ThemeSettings style, boolean solid, Context context) {
        if (button == null) {
            return;
        }

        // Solid buttons fill and outline in the accent color; outline buttons get a transparent
        // fill and a border-colored stroke.
        int backgroundColor = solid ? style.accentColor : Color.TRANSPARENT;
        int strokeColor = solid ? style.accentColor : style.borderColor;
        // On a solid button the text is white, or the background color under the monospace theme.
        // On an outline button the text is the accent color.
        button.setTextColor(solid ? (style.isMonospaceTheme() ? style.backgroundColor : Color.WHITE) : style.accentColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.buttonTextSize);
        // Both typefaces are requested with BOLD style; all caps applies only to the monospace
        // theme.
        button.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
        button.setAllCaps(style.isMonospaceTheme());
        applyRoundedBackground(button, backgroundColor, strokeColor, style.controlCornerRadius, context);
    }

    public static void styleEditText(EditText editText, ThemeSettings style, Context context) {
        if (editText == null) {
            return;
        }

        editText.setTextColor(style.textColor);
        editText.setHintTextColor(style.secondaryTextColor);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.inputTextSize);
        editText.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT);
        editText.setIncludeFontPadding(false);
        // Five minimum lines with top-start gravity make this a multi-line box whose text begins
        // at the top-left, or top-right in right-to-left layouts.
        editText.setMinLines(5);
        editText.setGravity(Gravity.TOP | Gravity.START);
        // The corner radius is fixed per theme, 7dp for monospace and 12dp otherwise, rather than
        // taken from controlCornerRadius.
        applyRoundedBackground(editText, style.surfaceColor, style.borderColor, style.isMonospaceTheme() ? 7f : 12f, context);
    }

    private static void styleImageView(ImageView imageView, ThemeSettings style, Context context) {
        if (imageView == null) {
            return;
        }

        // Tints the image with the accent color, and the same accent color draws the icon
        // background's border.
        imageView.setColorFilter(style.accentColor);
        applyRoundedBackground(imageView, style.iconBackgroundColor, style.accentColor, style.controlCornerRadius, context);
    }

    private static void styleTextView(TextView textView, ThemeSettings style) {
        if (textView == null) {
            return;
        }

        // Body text uses the secondary color and body size, while styleBoldTextView below uses the
        // primary text color and title size.
        textView.setTextColor(style.secondaryTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.bodyTextSize);
        textView.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT);
        textView.setIncludeFontPadding(false);
    }

    private static void styleBoldTextView(TextView textView, ThemeSettings style) {
        if (textView == null) {
            return;
        }

        textView.setTextColor(style.textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.titleTextSize);
        textView.setTypeface(style.isMonospaceTheme() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD, Typeface.BOLD);
        textView.setIncludeFontPadding(false);
    }
}
