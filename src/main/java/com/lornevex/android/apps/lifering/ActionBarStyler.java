package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/** Colours an activity's action bar and title from the current {@link ThemeSettings}. */
public final class ActionBarStyler {
	private ActionBarStyler() {
	}

	private static ActionBar actionBarOf(Activity activity) {
		return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	public static void styleActionBar(Activity activity) {
		ActionBar actionBar = actionBarOf(activity);
		if (actionBar == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.from(activity);
		actionBar.setBackgroundDrawable(new ColorDrawable(theme.barColor));
		actionBar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(activity, activity.getTitle());
	}

	public static void setActionBarTitle(Activity activity, CharSequence title) {
		ActionBar actionBar = actionBarOf(activity);
		if (actionBar == null) {
			activity.setTitle(title);
			return;
		}
		ThemeSettings theme = ThemeSettings.from(activity);
		SpannableString text = new SpannableString(title == null ? "" : title);
		text.setSpan(new ForegroundColorSpan(theme.titleColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(text);
	}
}
