package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

/**
 * The interface look chosen in the settings: theme (Civilian or Tactical), appearance (System, Light
 * or Dark; Tactical is always Dark), font size and drawer transparency. Screens read colours, text
 * sizes in sp, corner radii in dp and typefaces from it.
 */
public class ThemeSettings {
	public static final String THEME_CIVILIAN = "Civilian";
	public static final String THEME_TACTICAL = "Tactical";

	public final int backgroundColor, background, windowBackgroundColor, pageBackground, listBackground, normalBg,
			normalBackground;
	public final int sheetBackgroundColor, panelColor, deckSurfaceColor;
	public final int surfaceColor, surface, cardColor, cardBackgroundColor, cardBackground, tileBackground,
			itemBackgroundColor, inputBackgroundColor, plainFill, incomingFill, bubbleFill, dateHeaderFill, iconBackgroundColor,
			avatarBackgroundColor, badgeBackground, buttonBackgroundColor, headerColor, baseColor, fillColor, inputColor;
	public final int surfaceColorAlt, trackColor;
	public final int textColor, text, primaryTextColor, primaryText, titleColor, titleTextColor, bodyColor,
			inputTextColor, composeTextColor, nameColor, headerTextColor, valueTextColor, incomingTextColor, labelColor,
			actionBarTitleColor, toolbarTitleColor, toolbarText, ampTextColor, avatarTextColor, statusTextColor, iconTextColor,
			selectedTitleColor;
	public final int secondaryTextColor, secondaryText, subtitleColor, timeColor, mutedTextColor, hintColor, hint,
			hintTextColor, inputHintColor, composeHintColor, labelText, inactiveText, inactiveTextColor, subtleColor,
			noAmpTextColor, toolbarSubtitleColor, selectedSubtitleColor, disabledIconColor, unavailableColor, controlColor,
			knobColor;
	public final int accentColor, accent, textAccent, highlightColor, activeColor, activeAccentColor, primaryColor,
			buttonColor, buttonFillColor, primaryButtonColor, sendButtonColor, fabColor, pillColor, chipColor, tintColor,
			checkedColor, emphasisColor, activeIconBackgroundColor, badgeColor, sendIconColor, bellActiveColor, buttonIconColor,
			selectedTextColor, accentBorderColor, selectedDividerColor, busyTextColor;
	public final int accentTextColor, onAccentColor, onActiveColor, primaryButtonIconColor, fabIconColor, badgeTextColor,
			outgoingTextColor, outgoingTimeColor, activeTextColor, activeIconColor;
	public final int borderColor, strokeColor, outlineColor, outline, cardStrokeColor, deckStrokeColor, inputBorderColor,
			buttonStrokeColor, iconBorderColor, surfaceBorder, bubbleStroke, dateHeaderStroke, handleColor;
	public final int dividerColor;
	public final int iconColor, iconTint, menuIconColor;
	public final int barColor, toolbarColor, toolbarBackground, toolbar;
	public final int selectedBackgroundColor, selectedBg, selectedBackground, selectedSurface, selectedRowColor,
			highlightBackgroundColor, accentContainerColor, outgoingFill, rippleColor, selectedColor, selectedSurfaceColor;
	public final int dangerColor, alertColor, dangerFillColor, removeIconColor, recordButtonColor;
	public final int dangerBackgroundColor, removeBackgroundColor;
	public final int warningColor;
	public final int liveColor, availableColor;
	public final float bodyTextSize, textSize, bodySize, textSizeSp, baseTextSize, composeTextSize, inputTextSize,
			primaryTextSize, ampTextSize, detailTextSize, buttonTextSize;
	public final float labelTextSize, sectionTextSize, subtitleTextSize, subtitleSize, tabTextSize, summaryTextSize,
			segmentTextSize;
	public final float nameTextSize;
	public final float headerTextSize, noAmpTextSize;
	public final float titleTextSize, titleSize, headingTextSize;
	public final float secondaryTextSize, smallTextSize, pillTextSize, chipTextSize, statusTextSize, minTextSize;
	public final float captionTextSize, captionSize, timeSize, footerTextSize;
	public final float badgeTextSize;
	public final float largeTextSize;
	public final float cornerRadius, cornerRadiusDp, cardCornerRadius, sectionCornerRadius, buttonCornerRadius,
			controlCornerRadius, bubbleRadius, headerCornerRadius, panelCornerRadius;
	public final int lightCardBg = 0xFFFFFFFF, darkCardBg = 0xFF1E1E1E;
	public final float padding, strokeWidth, disabledAlpha, horizontalPadding, rowMinHeight;
	public final float pillCornerRadius, pillRadius, sheetCornerRadius, sharpCornerRadius, monospaceCardCornerRadius;
	public final boolean dark, darkMode, monospaceStyle, terminalStyle, uppercaseTitles, squareStyle, highlightEnabled;
	private final boolean tactical;
	private final String theme, appearance, fontSize, transparency;

	private ThemeSettings(String theme, String appearance, String fontSize, String transparency, boolean systemNight) {
		this.theme = normalizeTheme(theme);
		this.fontSize = normalizeFontSize(fontSize);
		this.transparency = normalizeTransparency(transparency);
		tactical = isTacticalTheme(this.theme);
		this.appearance = forcesDarkAppearance(this.theme) ? "Dark" : normalizeAppearance(appearance);
		dark = darkMode = "Dark".equals(this.appearance) || ("System".equals(this.appearance) && systemNight);
		monospaceStyle = terminalStyle = uppercaseTitles = squareStyle = highlightEnabled = tactical;
		float scale = "Small".equals(this.fontSize) ? 0.9f : "Large".equals(this.fontSize) ? 1.15f
				: "Extra Large".equals(this.fontSize) ? 1.3f : 1f;
		int sheetAlpha = "Balanced".equals(this.transparency) ? 0xE6 : "Clear".equals(this.transparency) ? 0xB3 : 0xFF;

		int bg, surf, surfAlt, txt, txtSecondary, acc, border, divider, icon, bar;
		if (tactical) {
			bg = 0xFF000000; surf = 0xFF0A0F0A; surfAlt = 0xFF141A14; txt = 0xFF33FF66; txtSecondary = 0xFF1FA83F;
			acc = 0xFF39FF14; border = 0xFF1F5F2A; divider = 0xFF143D1B; icon = 0xFF33FF66; bar = 0xFF000000;
		} else if (darkMode) {
			bg = 0xFF121212; surf = 0xFF1E1E1E; surfAlt = 0xFF2A2A2A; txt = 0xFFEEEEEE; txtSecondary = 0xFFAAAAAA;
			acc = 0xFF4FC3F7; border = 0xFF3A3A3A; divider = 0xFF2E2E2E; icon = 0xFFDDDDDD; bar = 0xFF1E1E1E;
		} else {
			bg = 0xFFF5F5F5; surf = 0xFFFFFFFF; surfAlt = 0xFFECEFF1; txt = 0xFF212121; txtSecondary = 0xFF616161;
			acc = 0xFF1976D2; border = 0xFFD0D0D0; divider = 0xFFE0E0E0; icon = 0xFF424242; bar = 0xFFFFFFFF;
		}
		int sheet = (surf & 0x00FFFFFF) | (sheetAlpha << 24);
		int onAcc = isLight(acc) ? 0xFF000000 : 0xFFFFFFFF;
		int sel = mix(surf, acc, 0.2f);
		int danger = 0xFFD32F2F, dangerBg = mix(surf, danger, 0.15f), warn = 0xFFFFA000, live = 0xFF43A047;
		backgroundColor = background = windowBackgroundColor = pageBackground = listBackground = normalBg = normalBackground =
				bg;
		sheetBackgroundColor = panelColor = deckSurfaceColor = sheet;
		surfaceColor = surface = cardColor = cardBackgroundColor = cardBackground = tileBackground = itemBackgroundColor =
				inputBackgroundColor = plainFill = incomingFill = bubbleFill = dateHeaderFill = iconBackgroundColor =
				avatarBackgroundColor = badgeBackground = buttonBackgroundColor = buttonFillColor = headerColor = baseColor = fillColor = inputColor =
				surf;
		surfaceColorAlt = trackColor = surfAlt;
		textColor = text = primaryTextColor = primaryText = titleColor = titleTextColor = bodyColor = inputTextColor =
				composeTextColor = nameColor = headerTextColor = valueTextColor = incomingTextColor = labelColor =
				actionBarTitleColor = toolbarTitleColor = toolbarText = ampTextColor = avatarTextColor = statusTextColor =
				iconTextColor = selectedTitleColor = txt;
		secondaryTextColor = secondaryText = subtitleColor = timeColor = mutedTextColor = hintColor = hint = hintTextColor =
				inputHintColor = composeHintColor = labelText = inactiveText = inactiveTextColor = subtleColor = noAmpTextColor =
				toolbarSubtitleColor = selectedSubtitleColor = disabledIconColor = unavailableColor = controlColor = knobColor =
				txtSecondary;
		accentColor = accent = textAccent = highlightColor = activeColor = activeAccentColor = primaryColor = buttonColor =
				primaryButtonColor = sendButtonColor = fabColor = pillColor = chipColor = tintColor =
				checkedColor = emphasisColor = activeIconBackgroundColor = badgeColor = sendIconColor = bellActiveColor =
				buttonIconColor = selectedTextColor = accentBorderColor = selectedDividerColor = busyTextColor = acc;
		accentTextColor = onAccentColor = onActiveColor = primaryButtonIconColor = fabIconColor = badgeTextColor =
				outgoingTextColor = outgoingTimeColor = activeTextColor = activeIconColor = onAcc;
		borderColor = strokeColor = outlineColor = outline = cardStrokeColor = deckStrokeColor = inputBorderColor =
				buttonStrokeColor = iconBorderColor = surfaceBorder = bubbleStroke = dateHeaderStroke = handleColor = border;
		dividerColor = divider;
		iconColor = iconTint = menuIconColor = icon;
		barColor = toolbarColor = toolbarBackground = toolbar = bar;
		selectedBackgroundColor = selectedBg = selectedBackground = selectedSurface = selectedRowColor =
				highlightBackgroundColor = accentContainerColor = outgoingFill = rippleColor = selectedColor =
				selectedSurfaceColor = sel;
		dangerColor = alertColor = dangerFillColor = removeIconColor = recordButtonColor = danger;
		dangerBackgroundColor = removeBackgroundColor = dangerBg;
		warningColor = warn;
		liveColor = availableColor = live;
		bodyTextSize = textSize = bodySize = textSizeSp = baseTextSize = composeTextSize = inputTextSize = primaryTextSize =
				ampTextSize = detailTextSize = buttonTextSize = scale * 14f;
		labelTextSize = sectionTextSize = subtitleTextSize = subtitleSize = tabTextSize = summaryTextSize = segmentTextSize =
				scale * 13f;
		nameTextSize = scale * 15f;
		headerTextSize = noAmpTextSize = scale * 16f;
		titleTextSize = titleSize = headingTextSize = scale * 18f;
		secondaryTextSize = smallTextSize = pillTextSize = chipTextSize = statusTextSize = minTextSize = scale * 12f;
		captionTextSize = captionSize = timeSize = footerTextSize = scale * 11f;
		badgeTextSize = scale * 10f;
		largeTextSize = scale * 20f;
		cornerRadius = cornerRadiusDp = cardCornerRadius = sectionCornerRadius = buttonCornerRadius = controlCornerRadius =
				bubbleRadius = headerCornerRadius = panelCornerRadius = tactical ? 2f : 12f;
		padding = 12f;
		strokeWidth = tactical ? 1.5f : 1f;
		disabledAlpha = 0.4f;
		horizontalPadding = 16f;
		rowMinHeight = 48f;
		pillCornerRadius = pillRadius = tactical ? 2f : 999f;
		sheetCornerRadius = tactical ? 2f : 16f;
		sharpCornerRadius = monospaceCardCornerRadius = 2f;
	}

	/** The look the context's preferences choose; the defaults without a context. */
	ThemeSettings(Context context) {
		this(context == null ? null : prefs(context).getString("interface_theme", THEME_CIVILIAN),
				context == null ? null : prefs(context).getString("interface_appearance", "System"),
				context == null ? null : prefs(context).getString("interface_font_size", "Standard"),
				context == null ? null : prefs(context).getString("interface_drawer_transparency", "Solid"),
				context != null && (context.getResources().getConfiguration().uiMode
						& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static ThemeSettings from(Context context) {
		return new ThemeSettings(context);
	}

	public static ThemeSettings get(Context context) { return from(context); }
	public static ThemeSettings of(Context context) { return from(context); }
	public static ThemeSettings forContext(Context context) { return from(context); }
	public static ThemeSettings forActivity(Context context) { return from(context); }
	public static ThemeSettings getInstance(Context context) { return from(context); }
	public static ThemeSettings load(Context context) { return from(context); }

	private static String pick(String value, String fallback, String... choices) {
		if (value != null) {
			String v = value.trim().replace('_', ' ');
			for (String choice : choices) {
				if (choice.equalsIgnoreCase(v)) {
					return choice;
				}
			}
		}
		return fallback;
	}

	public static String normalizeTheme(String value) {
		return pick(value, THEME_CIVILIAN, THEME_CIVILIAN, THEME_TACTICAL);
	}

	public static String normalizeAppearance(String value) {
		return pick(value, "System", "System", "Light", "Dark");
	}

	public static String normalizeFontSize(String value) {
		return pick(value, "Standard", "Small", "Standard", "Large", "Extra Large");
	}

	public static String normalizeTransparency(String value) {
		return pick(value, "Solid", "Solid", "Balanced", "Clear");
	}

	public static String normalizeDrawerTransparency(String value) {
		return normalizeTransparency(value);
	}

	public static boolean isTacticalTheme(String theme) {
		return THEME_TACTICAL.equals(normalizeTheme(theme));
	}

	/** The tactical theme is always dark. */
	public static boolean isDarkTheme(String theme) {
		return isTacticalTheme(theme);
	}

	public static boolean forcesDarkAppearance(String theme) {
		return isDarkTheme(theme);
	}

	private static boolean isLight(int color) {
		return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) > 160;
	}

	private static int mix(int base, int over, float amount) {
		return Color.rgb(Math.round(Color.red(base) + (Color.red(over) - Color.red(base)) * amount),
				Math.round(Color.green(base) + (Color.green(over) - Color.green(base)) * amount),
				Math.round(Color.blue(base) + (Color.blue(over) - Color.blue(base)) * amount));
	}

	public String getTheme() { return theme; }
	public String getAppearance() { return appearance; }

	public boolean isTactical() { return tactical; }
	public boolean isDark() { return darkMode; }
	public boolean isDarkMode() { return darkMode; }
	public boolean isDarkTheme() { return darkMode; }
	public boolean isLightTheme() { return !darkMode; }
	public boolean isMonospace() { return tactical; }
	public boolean isMonospaceTheme() { return tactical; }
	public boolean usesMonospace() { return tactical; }
	public boolean useMonospaceFont() { return tactical; }
	public boolean isHighContrast() { return tactical; }
	public boolean isRectangular() { return tactical; }
	public boolean square() { return tactical; }
	public boolean usesSharpCorners() { return tactical; }
	public boolean isCompact() { return tactical; }
	public boolean isCompactTheme() { return tactical; }
	public boolean isCapsStyle() { return tactical; }
	public boolean isUppercaseTitles() { return tactical; }
	public boolean hasLightAccent() { return isLight(accentColor); }
	public boolean hasCustomTypeface() { return tactical; }

	public Typeface getTypeface(Context context) { return tactical ? Typeface.MONOSPACE : Typeface.DEFAULT; }
	public Typeface regularTypeface(Context context) { return getTypeface(context); }
	public Typeface getRegularTypeface(Context context) { return getTypeface(context); }
	public Typeface bodyTypeface(Context context) { return getTypeface(context); }
	public Typeface getBodyTypeface(Context context) { return getTypeface(context); }
	public Typeface getTextTypeface(Context context) { return getTypeface(context); }
	public Typeface inputTypeface(Context context) { return getTypeface(context); }
	public Typeface getInputTypeface(Context context) { return getTypeface(context); }
	public Typeface subtitleTypeface(Context context) { return getTypeface(context); }
	public Typeface customTypeface(Context context) { return getTypeface(context); }
	public Typeface boldTypeface(Context context) {
		return tactical ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.DEFAULT_BOLD;
	}
	public Typeface getBoldTypeface(Context context) { return boldTypeface(context); }
	public Typeface titleTypeface(Context context) { return boldTypeface(context); }
	public Typeface getTitleTypeface(Context context) { return boldTypeface(context); }
	public Typeface buttonTypeface(Context context) { return boldTypeface(context); }
}
