/*
 * Sizes a bottom sheet's host frame to its content and expands the sheet. It reads the content
 * view's measured height, so it gives a useful result only after that view has been measured.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class BottomSheetResizer implements Runnable {

    final FrameLayout container;
    final View view;
    final int peekHeight;
    final BottomSheetBehavior behavior;

    BottomSheetResizer(OverlapChooserSheet c, View v, int h, FrameLayout host, BottomSheetBehavior b) {
        view = v;
        peekHeight = h;
        container = host;
        behavior = b;
    }

    @Override
    public void run() {
        // A null view or an unmeasured height of 0 falls back to the full peek height.
        int contentH = (view != null) ? view.getMeasuredHeight() : 0;

        int desired = peekHeight;
        if (contentH > 0) {
            // The height is capped at the peek height: content of 240 px with a peek of 400 gives
            // 240, and content of 600 gives 400.
            desired = Math.min(contentH, peekHeight);
        }

        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Frame params also get full width and bottom gravity, so the shorter frame sits at the
        // bottom edge. Other param types only get the height, and null params leave the frame
        // unchanged.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            flp.height = desired;
            flp.gravity = Gravity.BOTTOM;
            container.setLayoutParams(flp);
        } else if (lp != null) {
            lp.height = desired;
            container.setLayoutParams(lp);
        }

        behavior.setPeekHeight(desired, true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        container.requestLayout();
    }
}
