/*
 * Restyles an activity at runtime from ThemeSettings, starting with the window and system bar
 * colors and the support action bar. It then walks every view under the content root recursively,
 * choosing a styling method by widget class. Each styling method reads colors, sizes and typefaces
 * from the same ThemeSettings instance. Some choices depend on a view's resource entry name, and
 * isCompact switches corner radius, padding, caps and elevation.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;

public final class ThemeApplier {
    /**
     * Converts density-independent pixels to rounded physical pixels; for example, 8dp at density
     * 2.0 gives 16px.
     */
    private static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable createRoundedBackground(Context context, int fillColor, int strokeColor,
            float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // The max keeps the stroke visible on screens where 1dp rounds to 0px, which happens at
        // any density below 0.5.
        drawable.setStroke(Math.max(1, dpToPx(context, 1)), strokeColor);
        drawable.setCornerRadius(dpToPx(context, cornerDp));
        return drawable;
    }

    private static SpannableString styledTitle(CharSequence title, ThemeSettings theme) {
        SpannableString spannable = new SpannableString(title == null ? "" : title);
        // Android rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans, so an empty or null title
        // gets no color span.
        if (spannable.length() > 0) {
            spannable.setSpan(new ForegroundColorSpan(theme.titleColor), 0, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private static String getViewName(View view, Context context) {
        // A view with no id, or whose id has no resource name, yields "", so the name checks
        // simply fail to match.
        if (view == null || context == null || view.getId() == View.NO_ID) return "";
        try {
            return context.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    public static void applyTheme(Activity activity) {
        if (activity == null) return;
        ThemeSettings theme = ThemeSettings.get(activity);
        Window window = activity.getWindow();
        if (window != null) {
            window.getDecorView().setBackgroundColor(theme.backgroundColor);
            // The bar color setters exist only from API 21, so older devices keep their default
            // bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(theme.barColor);
                window.setNavigationBarColor(theme.barColor);
            }
        }
        applyActionBarTheme(activity, theme);
        // android.R.id.content is the root of the activity's own layout, so the walk leaves the
        // action bar and system decor alone.
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            content.setBackgroundColor(theme.backgroundColor);
            applyThemeToView(content, theme, activity);
        }
    }

    private static void applyActionBarTheme(Activity activity, ThemeSettings theme) {
        // Only AppCompat activities expose the support action bar; other activities keep their
        // default bar.
        if (!(activity instanceof AppCompatActivity)) return;
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setBackgroundDrawable(new ColorDrawable(theme.barColor));
        actionBar.setTitle(styledTitle(activity.getTitle(), theme));
        // The back arrow is replaced only when up navigation is shown. mutate gives this copy its
        // own state, so the tint does not change the same drawable used elsewhere.
        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            Drawable up = activity.getResources().getDrawable(
                    R.drawable.lr_lucide_chevron_left).mutate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                up.setTint(theme.accentColor);
            } else {
                up.setColorFilter(theme.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            actionBar.setHomeAsUpIndicator(up);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compact themes draw a flat bar; other themes raise it by 1dp.
            actionBar.setElevation(theme.isCompact() ? 0f : dpToPx(activity, 1));
        }
    }

    private static void applyThemeToView(View view, ThemeSettings theme, Context context) {
        if (view == null) return;
        // The order matters here. EditText and Button are TextView subclasses, and Spinner,
        // ListView and ScrollView are ViewGroups, so the specific checks must come first or those
        // widgets would get the generic TextView or ViewGroup style.
        if (view instanceof EditText) {
            styleEditText((EditText) view, theme, context);
        } else if (view instanceof Spinner) {
            styleSpinner((Spinner) view, theme, context);
        } else if (view instanceof android.widget.Button) {
            styleButton((android.widget.Button) view, theme, context);
        } else if (view instanceof android.widget.ListView) {
            styleListView((android.widget.ListView) view, theme);
        } else if (view instanceof ScrollView) {
            view.setBackgroundColor(theme.backgroundColor);
        } else if (view instanceof TextView) {
            styleTextView((TextView) view, theme, context);
        } else if (view instanceof ViewGroup) {
            view.setBackgroundColor(theme.backgroundColor);
        }
        // Runs after the styling branch, so the children of every container, including lists and
        // scroll views, are styled too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyThemeToView(group.getChildAt(i), theme, context);
            }
        }
    }

    private static void styleButton(android.widget.Button button, ThemeSettings theme, Context context) {
        String name = getViewName(button, context);
        // Buttons are classed by resource entry name: "delete" and "delete_all" get the danger
        // colors and "ok" gets the accent fill. Any other name gets the surface fill with accent
        // text.
        boolean isDanger = "delete".equals(name) || "delete_all".equals(name);
        boolean isPositive = "ok".equals(name);
        int fill = isPositive ? theme.accentColor : (isDanger ? theme.dangerFillColor : theme.surfaceColor);
        int stroke = isPositive ? theme.accentColor : (isDanger ? theme.dangerColor : theme.borderColor);
        // On the accent fill, positive text uses the background color in compact themes and opaque
        // white otherwise.
        button.setTextColor(isPositive ? (theme.isCompact() ? theme.backgroundColor : 0xffffffff)
                : (isDanger ? theme.dangerColor : theme.accentColor));
        button.setTypeface(theme.buttonTypeface(context), Typeface.BOLD);
        button.setTextSize(theme.textSize);
        button.setAllCaps(theme.isCompact());
        button.setBackgroundDrawable(createRoundedBackground(context, fill, stroke,
                theme.isCompact() ? 3f : 8f));
    }

    private static void styleEditText(EditText editText, ThemeSettings theme, Context context) {
        editText.setTextColor(theme.textColor);
        editText.setHintTextColor(theme.secondaryTextColor);
        editText.setTypeface(theme.inputTypeface(context));
        editText.setTextSize(theme.textSize);
        editText.setBackgroundDrawable(createRoundedBackground(context, theme.surfaceColor, theme.borderColor,
                theme.isCompact() ? 3f : 8f));
        int horizontal = dpToPx(context, theme.isCompact() ? 8 : 10);
        int vertical = dpToPx(context, theme.isCompact() ? 5 : 7);
        editText.setPadding(horizontal, vertical, horizontal, vertical);
    }

    private static void styleListView(android.widget.ListView listView, ThemeSettings theme) {
        listView.setBackgroundColor(theme.surfaceColor);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(1);
        listView.setDivider(new ColorDrawable(theme.borderColor));
    }

    private static void styleSpinner(Spinner spinner, ThemeSettings theme, Context context) {
        spinner.setBackgroundDrawable(createRoundedBackground(context, theme.surfaceColor, theme.borderColor,
                theme.isCompact() ? 3f : 8f));
        // Only horizontal padding is set, which leaves the spinner's height to its content.
        spinner.setPadding(dpToPx(context, 8), 0, dpToPx(context, 8), 0);
    }

    private static void styleTextView(TextView textView, ThemeSettings theme, Context context) {
        if (textView == null) return;
        // Views named "reportBody" get the secondary color and the small size; every other
        // TextView gets the main color and size.
        textView.setTextColor(isReportBody(textView, context) ? theme.secondaryTextColor : theme.textColor);
        textView.setTypeface(theme.bodyTypeface(context));
        textView.setTextSize(isReportBody(textView, context) ? theme.smallTextSize : theme.textSize);
        textView.setIncludeFontPadding(false);
    }

    private static boolean isReportBody(TextView textView, Context context) {
        return "reportBody".equals(getViewName(textView, context));
    }
}
