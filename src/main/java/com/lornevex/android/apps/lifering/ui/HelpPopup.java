/*
 * Shows a help text in a PopupWindow placed next to an anchor view. The constructor reads the
 * screen size once and builds a transparent, wrap-content popup that closes on outside touches.
 * showNear picks the top or bottom layout by which half of the screen the anchor starts in, fills
 * and themes its text view, and measures it. It then turns the anchor's on-screen rectangle into
 * an x/y position and reshows the popup there. The screen size is not read again after
 * construction.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

public class HelpPopup {
    private WindowManager windowManager;
    private PopupWindow popupWindow;
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private String helpText;


    /**
     * The two layouts are reused on every showNear call, so their text and background are
     * overwritten each time.
     */
    @SuppressWarnings("deprecation")
    public HelpPopup(Context context, int animStyle, RelativeLayout topLayout, RelativeLayout bottomLayout, String helpText) {

        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.context = context;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.helpText = helpText;
        measureScreen();
        configurePopup(animStyle);
    }



    /**
     * Returns the popup's top y: with the top layout it starts at the anchor's top, otherwise its
     * bottom meets the anchor's bottom. For example, anchor bottom 900 and popup height 200 give
     * 700. showNear then shifts the result by 21dp.
     */
    private int computeVerticalOffset(Rect r, int popupHeight, boolean shouldShowOnTop) {
        int offsetVertical = 0;

        if (shouldShowOnTop) {
            offsetVertical = r.top;
        } else {
            offsetVertical = r.bottom - popupHeight;
        }

        return offsetVertical;
    }

    /**
     * If the popup would run past the right edge it is right-aligned with the anchor and clamped
     * at 0. Otherwise a wider anchor centres it and a narrower one left-aligns it. For example,
     * with screen 1080, anchor left 900, anchor width 100 and popup width 300: 900 + 300 > 1080,
     * so x = 900 - (300 - 100) = 700.
     */
    private int computeHorizontalOffset(View viewAnchor, Rect r, int popupMeasuredWidth, int screenWidth) {
        int overallXScroll = 0;

        if ((r.left + popupMeasuredWidth) > screenWidth) {
            overallXScroll = r.left - (popupMeasuredWidth - viewAnchor.getWidth());
            if (overallXScroll < 0) {
                overallXScroll = 0;
            }
        } else {
            if (viewAnchor.getWidth() > popupMeasuredWidth) {
                overallXScroll = r.centerX() - (popupMeasuredWidth / 2);
            } else {
                overallXScroll = r.left;
            }
        }

        return overallXScroll;
    }


    /**
     * Gives the root a rectangle in the theme fill colour, with a stroke of at least 1px from the
     * rounded density. Its corners are 4dp for the tactical theme and 12dp otherwise. The text
     * gets the theme label colour and typeface. A null root or null text view is skipped.
     */
    private void applyStyle(RelativeLayout root, TextView popup) {
        ThemeSettings theme = ThemeSettings.from(context);
        if (root != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(theme.fillColor);
            float density = context.getResources().getDisplayMetrics().density;
            int strokeWidth = Math.max(1, Math.round(density));
            drawable.setStroke(strokeWidth, theme.strokeColor);
            drawable.setCornerRadius(dpToPx(theme.isTactical() ? 4 : 12));
            root.setBackgroundDrawable(drawable);
        }
        if (popup != null) {
            popup.setTextColor(theme.labelColor);
            popup.setTypeface(theme.getTypeface(context));
        }
    }

    /**
     * From API 13 on, Display.getSize is used. Earlier versions use the older getWidth and
     * getHeight. Both give the display size in pixels.
     */
    private void measureScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
    }




    /**
     * The transparent background keeps the popup window itself invisible, so only the content
     * layout's own rounded background shows.
     */
    private void configurePopup(int animStyle) {
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setAnimationStyle(animStyle);
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest. For example, 21dp at density 2.625 gives
     * 55.125 + 0.5 = 55.625, so 55.
     */
    public int dpToPx(int valueInDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (valueInDp * displayMetrics.density + 0.5f);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * Shows the popup at a location relative to the anchorView's position
     */
    public void showNear(View anchorView) {

        // Any failure while building or placing the popup, such as a missing popup_help_text view,
        // is printed, and the popup is not shown.
        try {

            RelativeLayout layout;

            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            Rect anchorRect = new Rect(location[0], location[1], location[0]
                    + anchorView.getWidth(), location[1]
                    + anchorView.getHeight());

            // An anchor whose top is below the screen middle uses the bottom layout. For example,
            // on a 1920px-high screen an anchor top of 1000 is greater than 960, so onTop is
            // false.
            boolean onTop = true;
            if (location[1] > (screenHeight / 2)) {
                onTop = false;
            }

            if (onTop) {
                layout = topLayout;
            } else {
                layout = bottomLayout;
            }

            TextView t = (TextView) layout.findViewById(R.id.popup_help_text);
            t.setText(helpText);

            applyStyle(layout, t);


            // The layout is measured before it has any parent, so it may have no params yet;
            // wrap-content ones are supplied for the measure below.
            if (layout.getLayoutParams() == null) {
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Passing 0 for both specs means UNSPECIFIED, so the measured size is the content's
            // natural size, which the offsets need.
            layout.measure(0, 0);

            int rootWidth = layout.getMeasuredWidth();
            int rootHeight = layout.getMeasuredHeight();

            int xPos = computeHorizontalOffset(anchorView, anchorRect, rootWidth, screenWidth);
            int yPos = computeVerticalOffset(anchorRect, rootHeight, onTop);

            // Moves the popup 21dp further from the anchor edge: down when it is aligned to the
            // anchor's top, up when it is aligned to the bottom.
            if (onTop) {
                yPos = yPos + dpToPx(21);
            } else {
                yPos = yPos - dpToPx(21);
            }

            popupWindow.setContentView(layout);

            // showAtLocation does nothing while the popup is already showing, so it is dismissed
            // first to reshow it with the new content and position.
            popupWindow.dismiss();

            // With NO_GRAVITY, xPos and yPos are absolute screen coordinates; the anchor only
            // supplies the window to attach to.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
