package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import app.messages.LocationInit;
import app.messages.ServerDefinitionStore;
import com.lornevex.android.apps.lifering.aisi.AisiMain;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.lang.ref.WeakReference;

public class LifeRingPreferences
		extends PreferenceActivity
		implements Preference.OnPreferenceChangeListener {
	
	private static final String logTag = AppConstants.appTag;
	private static final String TAG = LifeRingPreferences.class.getSimpleName();
	private static WeakReference<LifeRingPreferences> currentInstance = new WeakReference<LifeRingPreferences>(null);

	private LifeRingApplication application = LifeRingApplication.getInstance(); 
	private LocationInit settings = application.getConfig();

	Preference displayShortcutPref;
	Preference serverIntentPref;
	Preference videoPreference;
	private EditTextPreference handsetNumberPref;
	private boolean labelChanged;
	private boolean foreground;
	private boolean listChanged = false;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Refreshes the map status summary every two seconds while the screen is in the foreground
	private final Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			if (foreground && mapDeliveryPreference != null) {
				String defaultStatus;
				if (application.getMapStatus() == 2) {
					defaultStatus = "Map status unavailable";
				} else {
					defaultStatus = "Cache only - sign in to check";
				}
				String username = application.getCurrentUser() != null ? application.getCurrentUser().getDisplayName() : defaultStatus;
				mapDeliveryPreference.setSummary(username);
				mainHandler.postDelayed(this, 2000);
			}
		}
	};

	private ServerDefinitionStore endpoints = LifeRingApplication.getInstance().getServiceState();

	Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent endpointIntent;

			if (preference == serverIntentPref) {
				endpointIntent = new Intent(application, ServerPreferenceActivity.class);
				startActivityForResult(endpointIntent, 130);
			} else if (preference == videoPreference) {
				endpointIntent = new Intent(application, ServerPreferenceActivity.class);
				endpointIntent.putExtra("server_mode", "video");
				startActivityForResult(endpointIntent, 130);
			} else if (preference == displayShortcutPref) {
				radioModeFlag = true;
				Intent shortcutIntent = new Intent(application, ShortcutSelectActivity.class);
				startActivity(shortcutIntent);
			} else if (preference == aisiPreference) {
				Intent aisi = new Intent(application, AisiMain.class);
				startActivityForResult(aisi, 141);
			} else {
				return true;
			}
			onLeavingSettings();
			return true;
		}
	};

	private Preference appearancePreference;
	private Preference mapDeliveryPreference;
	Preference aisiPreference;
	private boolean dialogShowing = false;
	private boolean endpointChanged = false;
	private boolean radioModeFlag = false;
	private boolean newUiPending = false;
	private boolean restartRequired = false;

	private String getUpdateProfileUrl() {
		String host = "127.0.0.1";
		try {
			if (application != null && application.getConfig() != null
					&& application.getConfig().getServerAddress() != null
					&& application.getConfig().getServerAddress().length() > 0) {
				host = application.getConfig().getServerAddress();
			}
		} catch (Exception ignored) {
		}
		return "https://" + host + "/" + getString(R.string.update_profile_endpoint);
	}

	private boolean isConnected() {
		try {
			if (application.getSession() == null || application.getSession().isValid() == false) {
				if (application.getConfig() == null || application.getConfig().isEnabled() == false) {
					return false;
				}
			}
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	private void showProfileDialog() {
		final ThemeSettings theme = ThemeSettings.from(this);
		final Dialog profileDialog = new Dialog(this);
		profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(theme.background);

		LayoutInflater inflater = LayoutInflater.from(this);
		Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.settings_toolbar, layout, false);
		styleToolbarTitle(toolbar, "Profile");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
			}
		});
		LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.addView(toolbar, toolbarParams);

		final WebView view = new WebView(this);
		view.setBackgroundColor(theme.background);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDomStorageEnabled(true);
		view.getSettings().setAllowContentAccess(true);
		view.getSettings().setAllowFileAccess(true);
		view.addJavascriptInterface(new JsBridge(profileDialog, view), "androidInterface");
		view.setWebChromeClient(new WebChromeClient());
		view.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				try {
					String issuerDName = null;
					SslCertificate sslCert = error != null ? error.getCertificate() : null;
					if (sslCert != null) {
						if (Build.VERSION.SDK_INT < 30) {
							issuerDName = sslCert.getIssuedBy().getDName();
						} else {
							issuerDName = sslCert.getX509Certificate().getIssuerDN().getName();
						}
					}
					DialogStyler.createStyledDialog(
						new AlertDialog.Builder(LifeRingPreferences.this)
						.setMessage("Self signed certificate detected: " + issuerDName)
						.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.proceed();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								handler.cancel();
								profileDialog.dismiss();
							}
						}),
						LifeRingPreferences.this
					);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.cancel();
				}
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		layout.addView(view, params);

		profileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				try {
					view.stopLoading();
					view.destroy();
				} catch (Exception ignored) {
				}
			}
		});
		profileDialog.setContentView(layout);
		styleDialog(profileDialog, true);
		profileDialog.show();
		styleDialog(profileDialog, true);
		view.loadUrl(getUpdateProfileUrl());
	}

	private boolean isNavigationOrientation() {
		return settings != null && settings.getMode() == 0;
	}
	
	private String getEndpointSummary() {
		try {
			if (application != null && application.getConfig() != null) {
				String host = application.getConfig().getVideoHost();
				String port = application.getConfig().getVideoPort();
				if (host != null && host.trim().length() > 0 && port != null && port.trim().length() > 0) {
					return host.trim() + ":" + port.trim();
				}
			}
		} catch (Exception ignored) {
		}
		return "Active video endpoint";
	}

	private int dpToPx(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
	}

	private static int getOrientationSetting(SharedPreferences prefs, LifeRingApplication application) {
		int defaultMode = 0;
		try {
			if (application.getConfig() != null) {
				defaultMode = application.getConfig().getOrientation();
			}
		} catch (Exception ignored) {
		}
		try {
			return Integer.parseInt(prefs.getString("orient_preference", String.valueOf(defaultMode)));
		} catch (Exception ignored) {
			return defaultMode;
		}
	}

	private int pickColor(ThemeSettings theme, boolean highlighted) {
		if (highlighted) return highlightColor(theme);
		return theme.isHighContrast() ? theme.inactiveText : theme.secondaryText;
	}

	private Drawable createTintedIcon(int resId, ThemeSettings theme) {
		Drawable drawable = getResources().getDrawable(resId).mutate();
		if (Build.VERSION.SDK_INT >= 21) {
			drawable.setTint(theme.iconTint);
		}
		return drawable;
	}

	private Drawable createBackground(ThemeSettings theme) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(theme.isHighContrast() ? Color.TRANSPARENT : theme.surface);
		drawable.setCornerRadius(dpToPx(theme.isHighContrast() ? 3 : 16));
		drawable.setStroke(dpToPx(theme.isHighContrast() ? 1 : 0.5f), theme.isHighContrast() ? theme.accent : theme.outline);
		return drawable;
	}

	private Drawable createPreferenceBackground(ThemeSettings theme, Preference preference) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(isSelectedPreference(preference) && theme.isHighContrast() ? theme.selectedSurface : theme.surface);
		drawable.setCornerRadius(dpToPx(theme.isHighContrast() ? 6 : 8));
		if (theme.isHighContrast()) {
			drawable.setStroke(dpToPx(1), theme.surfaceBorder);
		}
		return drawable;
	}

	private Drawable createCornerBackground(ThemeSettings theme, boolean highlighted, boolean first, boolean last) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(highlighted ? selectedFillColor(theme) : Color.TRANSPARENT);
		drawable.setCornerRadii(cornerRadii(theme, first, last));
		if (theme.isHighContrast()) {
			drawable.setStroke(dpToPx(0.5f), theme.accent);
		}
		return drawable;
	}

	private View buildEditDialogView(final EditTextPreference pref, ThemeSettings theme, final Dialog dialog) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackground(createPanelBackground(theme));
		root.setPadding(dpToPx(theme.isHighContrast() ? 27 : 18), dpToPx(theme.isHighContrast() ? 22 : 18), dpToPx(theme.isHighContrast() ? 27 : 18), dpToPx(theme.isHighContrast() ? 22 : 18));
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rootParams.setMargins(0, 0, 0, 0);
		root.setLayoutParams(rootParams);

		TextView label = new TextView(this);
		label.setText(theme.isHighContrast() ? "VALUE" : "Value");
		label.setTextColor(theme.labelText);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 10 : theme.captionSize);
		label.setTypeface(theme.boldTypeface(this));
		root.addView(label);

		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(getPreferenceText(pref));
		input.setSelectAllOnFocus(true);
		input.setInputType(inputTypeFor(pref.getKey()));
		input.setTextColor(theme.primaryText);
		input.setHintTextColor(theme.secondaryText);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 24 : 21);
		input.setTypeface(theme.boldTypeface(this));
		input.setBackground(createInputBackground(theme));
		input.setPadding(dpToPx(14), 0, dpToPx(14), 0);
		InputFilter filter = inputFilterFor(pref.getKey());
		if (filter != null) {
			input.setFilters(new InputFilter[] {filter});
		}
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dpToPx(theme.isHighContrast() ? 54 : 50));
		inputParams.setMargins(0, dpToPx(9), 0, dpToPx(18));
		root.addView(input, inputParams);

		TextView apply = new TextView(this);
		apply.setText(theme.isHighContrast() ? "APPLY" : "Apply");
		apply.setGravity(Gravity.CENTER);
		apply.setTextColor(theme.isHighContrast() ? theme.background : Color.WHITE);
		apply.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
		apply.setTypeface(theme.boldTypeface(this));
		apply.setBackground(createApplyBackground(theme));
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyEdit(pref, input, dialog, v, true);
			}
		});
		root.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(theme.isHighContrast() ? 46 : 44)));

		if (isResettable(pref.getKey())) {
			TextView reset = new TextView(this);
			reset.setText(theme.isHighContrast() ? "RESET TO DEFAULT" : "Reset to Default");
			reset.setGravity(Gravity.CENTER);
			reset.setTextColor(theme.accent);
			reset.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
			reset.setTypeface(theme.boldTypeface(this));
			reset.setBackground(createResetBackground(theme));
			reset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					input.setText(defaultValueFor(pref.getKey()));
					input.setSelection(input.getText() != null ? input.getText().length() : 0);
					applyEdit(pref, input, dialog, v, false);
				}
			});
			LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dpToPx(theme.isHighContrast() ? 46 : 44));
			resetParams.setMargins(0, dpToPx(10), 0, 0);
			root.addView(reset, resetParams);
		}
		return root;
	}

	private View buildRow(String label, boolean checked, ThemeSettings theme, View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dpToPx(theme.isHighContrast() ? 76 : 58));
		row.setPadding(0, 0, 0, 0);
		row.setBackground(createCheckedDrawable(theme, checked));
		row.setOnClickListener(listener);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, 0, 0, dpToPx(theme.isHighContrast() ? 2 : 1));
		row.setLayoutParams(rowParams);

		View mark = new View(this);
		mark.setBackgroundColor(theme.accent);
		mark.setVisibility((checked && theme.isHighContrast()) ? View.VISIBLE : View.INVISIBLE);
		row.addView(mark, new LinearLayout.LayoutParams(dpToPx(5), ViewGroup.LayoutParams.MATCH_PARENT));

		TextView text = new TextView(this);
		text.setText(theme.isHighContrast() ? label.toUpperCase() : label);
		text.setTextColor(checked ? checkColor(theme) : theme.primaryText);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.bodySize);
		text.setTypeface(checked ? theme.boldTypeface(this) : theme.regularTypeface(this));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.setMargins(dpToPx(theme.isHighContrast() ? 29 : 16), 0, dpToPx(12), 0);
		row.addView(text, textParams);

		TextView check = new TextView(this);
		check.setText(checked ? "\u2713" : "");
		check.setTextColor(checkColor(theme));
		check.setGravity(Gravity.CENTER);
		check.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.isHighContrast() ? 28 : 20);
		check.setTypeface(theme.boldTypeface(this));
		check.setBackground(createCheckBackground(theme, checked));
		row.addView(check, new LinearLayout.LayoutParams(dpToPx(theme.isHighContrast() ? 78 : 44), ViewGroup.LayoutParams.MATCH_PARENT));
		return row;
	}

	private ListView findParentListView(View view) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ListView) {
				return (ListView) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	private CharSequence buildSummary(Preference preference, ThemeSettings theme) {
		String label = preference.getTitle() != null ? preference.getTitle().toString() : "";
		String subtitle = "";
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			subtitle = formatEntry(getEntryLabel(list, getListValue(list)));
		}
		if (subtitle.length() == 0) {
			return label;
		}
		if (theme.isHighContrast()) {
			subtitle = subtitle.toUpperCase();
		}
		String rendered = label + "  " + subtitle;
		SpannableString spannable = new SpannableString(rendered);
		int labelColor = theme.secondaryText;
		int start = rendered.length() - subtitle.length();
		spannable.setSpan(new ForegroundColorSpan(labelColor), start, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), start, rendered.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	public static String getFollowViewMode(SharedPreferences prefs) {
		return MapModes.normalizeFollowMode(prefs.getString("follow_view_preference", "centered"));
	}

	private String getPreferenceText(EditTextPreference pref) {
		if (pref == null) {
			return "";
		}
		String key = pref.getKey();
		if ("handset_name".equals(key) && settings != null && settings.getProfile() != null && settings.getProfile().getName() != null) {
			return settings.getProfile().getName().trim();
		}
		if ("handset_number".equals(key) && settings != null && settings.getPhone() != null && settings.getPhone().getNumber() != null) {
			return settings.getPhone().getNumber().trim();
		}
		String text = pref.getText();
		return text != null ? text.trim() : "";
	}

	private String getListValue(ListPreference pref) {
		if (pref == null) {
			return "";
		}
		String value = pref.getValue();
		if (value != null && value.length() > 0) {
			return value;
		}
		String key = pref.getKey();
		String fallback = defaultForKey(key);
		if (key != null) {
			try {
				fallback = PreferenceManager.getDefaultSharedPreferences(application).getString(key, fallback);
			} catch (Exception ignored) {
			}
		}
		if (fallback != null && fallback.length() > 0) {
			return fallback;
		}
		CharSequence[] values = pref.getEntryValues();
		if (values != null && values.length > 0 && values[0] != null) {
			return values[0].toString();
		}
		return "";
	}

    private String getEntryLabel(ListPreference pref, String value) {
		if (pref == null || value == null) {
			return "";
		}
		CharSequence[] entries = pref.getEntries();
		CharSequence[] entryValues = pref.getEntryValues();
		if (entries != null && entryValues != null) {
			for (int i = 0; i < entries.length && i < entryValues.length; i++) {
				if (value.equals(entryValues[i].toString())) {
					return entries[i].toString();
				}
			}
		}
		return value;
	}

	private String findEndpointName(String host, int type, int pathIndex) {
        if (host != null && host.length() > 0) {
            for (int i = 0; i < endpoints.getCount(); i++) {
                if (ServerDefinitionStore.getDefinition(i).getHost().trim().equals(host.trim())
                        && ServerDefinitionStore.getDefinition(i).getType() == type
                        && ServerDefinitionStore.getDefinition(i).getPort().trim().equals(ServerDefinitionStore.getDefinition(i).getPath(pathIndex).trim())) {
                    return ServerDefinitionStore.getDefinition(i).getName();
                }
            }
        }
        return null;
    }

	private void styleDialog(Dialog dialog, boolean extraSpace) {
		if (dialog == null || dialog.getWindow() == null) {
			return;
		}
		ThemeSettings theme = ThemeSettings.from(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(theme.background));
		dialog.getWindow().getDecorView().setBackgroundColor(theme.background);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.windowAnimations = R.style.LifeRingSettingsPickerAnimation;
		dialog.getWindow().setAttributes(params);
		if (extraSpace) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Put a value in the preferences.
	 *
	 */
	public static void putPreference(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}
		editor.commit();
	}

	private void applyEdit(EditTextPreference preference, EditText input, Dialog dialog, View button, boolean dismissAfter) {
		String newValue = input.getText() != null ? input.getText().toString().trim() : "";
		if (newValue.length() == 0) {
			return;
		}
		if (!isValidValue(preference, newValue)) {
			return;
		}
		if ("handset_name".equals(preference.getKey())) {
			newValue = newValue.toUpperCase().trim();
			input.setText(newValue);
			input.setSelection(input.getText() != null ? input.getText().length() : 0);
		}
		updatePreference((Preference) preference, (Object) newValue);
		preference.setText(newValue);
		if (dismissAfter) {
			dialog.dismiss();
		}
		refreshParentList(button);
	}

	private void applyProfileTitle(Preference pref) {
		if (pref == null) {
			return;
		}
		String value = "LifeRing";
		try {
			if (settings != null && settings.getProfile() != null && settings.getProfile().getName() != null
					&& settings.getProfile().getName().trim().length() > 0) {
				value = settings.getProfile().getName().trim();
			}
		} catch (Exception ignored) {
		}
		pref.setTitle(value);
		pref.setSummary("Open profile settings");
	}

}
