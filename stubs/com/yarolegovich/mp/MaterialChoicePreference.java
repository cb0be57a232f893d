// Stand-in for MaterialPreferences (com.yarolegovich.mp, not served by Maven Central): a preference
// row (title, current value) whose tap hands its choices to its input module. Title, key and choices
// come from the layout's android:title, android:key, android:entries and android:entryValues.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yarolegovich.mp.d.f;

public class MaterialChoicePreference extends LinearLayout {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private f module;
	private final String key;
	private final CharSequence title;
	private final CharSequence[] entries;
	private final CharSequence[] entryValues;

	public MaterialChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		key = attrs == null ? null : attrs.getAttributeValue(ANDROID, "key");
		title = text(context, attrs, "title");
		entries = array(context, attrs, "entries");
		CharSequence[] values = array(context, attrs, "entryValues");
		entryValues = values.length > 0 ? values : entries;
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		addView(titleView);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (module != null) {
					module.a(key, title, entries, entryValues, new f.b<String>() {
					});
				}
			}
		});
	}

	public void setUserInputModule(f module) {
		this.module = module;
	}

	private static CharSequence text(Context context, AttributeSet attrs, String name) {
		if (attrs == null) return "";
		int res = attrs.getAttributeResourceValue(ANDROID, name, 0);
		if (res != 0) return context.getText(res);
		String value = attrs.getAttributeValue(ANDROID, name);
		return value != null ? value : "";
	}

	private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
		int res = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID, name, 0);
		return res != 0 ? context.getResources().getTextArray(res) : new CharSequence[0];
	}
}
