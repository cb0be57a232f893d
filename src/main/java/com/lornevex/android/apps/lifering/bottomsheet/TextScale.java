/*
 * Reads the bottom-sheet text scale from the "bottom_sheet_text_scale" percent setting, which
 * defaults to 100 and is clamped to 85–150, and applies it to every TextView in a view tree. It
 * also picks a column count from that scale.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

public final class TextScale {
    public static float getTextScale(Context context) {
        if (context == null) return 1f;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String val = prefs.getString("bottom_sheet_text_scale", "100");
        int pct;
        try {
            pct = Integer.parseInt(val);
        } catch (Exception e) {
            pct = 100;
        }
        if (pct < 85) pct = 85;
        if (pct > 150) pct = 150;
        // Examples: "120" gives 1.2, "200" is clamped to 1.5, and "abc" falls back to 1.0.
        return pct / 100f;
    }

    public static float scaleDimension(Context context, float baseDp) {
        return baseDp * getTextScale(context);
    }

    public static void applyTextScale(View root) {
        if (root == null) return;
        Context context = root.getContext();
        if (context == null) return;
        float scale = getTextScale(context);
        applyScaleRecursive(root, scale);
    }

    private static void applyScaleRecursive(View view, float scale) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Each view's original size is stored in this tag the first time, so later calls scale
            // from that base and repeated calls do not compound.
            Object base = tv.getTag(R.id.bottomsheet_text_base_sp_tag);
            float baseSp;
            if (base instanceof Float) {
                baseSp = (Float) base;
            } else {
                // Dividing pixels by scaledDensity gives the size in sp, which is the unit that
                // setTextSize uses below.
                baseSp = tv.getTextSize() / tv.getResources().getDisplayMetrics().scaledDensity;
                tv.setTag(R.id.bottomsheet_text_base_sp_tag, baseSp);
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSp * scale);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyScaleRecursive(vg.getChildAt(i), scale);
            }
        }
    }

    /**
     * Scales of 1.35 or more give 2 columns, 1.15 up to 1.35 give 3, and anything lower gives 4;
     * e.g. 1.2 gives 3.
     */
    public static int getLayoutColumns(Context context) {
        float s = getTextScale(context);
        if (s >= 1.35f) return 2;
        if (s >= 1.15f) return 3;
        return 4;
    }
}
