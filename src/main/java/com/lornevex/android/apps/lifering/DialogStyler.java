package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows alert dialogs in the colours of the current {@link ThemeSettings}. The create and show
 * methods build the dialog from its builder, show it and style it, and return it.
 */
public class DialogStyler {
	DialogStyler() {
	}

	public static AlertDialog createStyledDialog(AlertDialog.Builder builder, Context context) {
		AlertDialog dialog = builder.create();
		styleDialog(dialog, context);
		return dialog;
	}

	public static AlertDialog showStyledDialog(AlertDialog.Builder builder, Context context) {
		return createStyledDialog(builder, context);
	}

	public static AlertDialog show(AlertDialog.Builder builder, Context context) {
		return createStyledDialog(builder, context);
	}

	/** Like createStyledDialog, with the positive button filled in the accent colour. */
	public static AlertDialog createPrimaryDialog(AlertDialog.Builder builder, Context context) {
		AlertDialog dialog = createStyledDialog(builder, context);
		Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positive != null) {
			ThemeSettings theme = ThemeSettings.from(context);
			positive.setBackground(rounded(theme.accentColor, theme.buttonCornerRadius, context));
			positive.setTextColor(theme.accentTextColor);
		}
		return dialog;
	}

	public static androidx.appcompat.app.AlertDialog createStyledDialog(
			androidx.appcompat.app.AlertDialog.Builder builder, Context context) {
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		if (!dialog.isShowing()) {
			dialog.show();
		}
		ThemeSettings theme = ThemeSettings.from(context);
		styleWindow(dialog.getWindow(), theme, context);
		styleButtons(theme, dialog.getButton(DialogInterface.BUTTON_POSITIVE),
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE), dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
		return dialog;
	}

	/** Shows the dialog if it is not showing yet, then colours its window, texts and buttons. */
	public static void styleDialog(AlertDialog dialog, Context context) {
		if (dialog == null) {
			return;
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}
		ThemeSettings theme = ThemeSettings.from(context);
		styleWindow(dialog.getWindow(), theme, context);
		styleButtons(theme, dialog.getButton(DialogInterface.BUTTON_POSITIVE),
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE), dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
	}

	private static void styleWindow(Window window, ThemeSettings theme, Context context) {
		if (window == null) {
			return;
		}
		window.setBackgroundDrawable(rounded(theme.surfaceColor, theme.cardCornerRadius, context));
		TextView message = (TextView) window.findViewById(android.R.id.message);
		if (message != null) {
			message.setTextColor(theme.textColor);
			message.setTypeface(theme.getTypeface(context));
		}
		int titleId = context == null ? 0 : context.getResources().getIdentifier("alertTitle", "id", "android");
		TextView title = titleId == 0 ? null : (TextView) window.findViewById(titleId);
		if (title != null) {
			title.setTextColor(theme.titleColor);
			title.setTypeface(theme.boldTypeface(context));
			title.setAllCaps(theme.uppercaseTitles);
		}
	}

	private static void styleButtons(ThemeSettings theme, Button... buttons) {
		for (Button button : buttons) {
			if (button != null) {
				button.setTextColor(theme.accentColor);
				button.setAllCaps(theme.uppercaseTitles);
			}
		}
	}

	private static GradientDrawable rounded(int color, float radiusDp, Context context) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		float density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
		drawable.setCornerRadius(radiusDp * density);
		return drawable;
	}
}
