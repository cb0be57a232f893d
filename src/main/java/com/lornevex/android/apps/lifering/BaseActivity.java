/*
 * Base activity that records the root of whatever content view is set. On destroy it walks that
 * tree depth-first, clearing background and image drawables, then drops the reference. It requests
 * garbage collection on pause, resume and destroy. reportSelection joins strings with '|' and
 * hands the result to the application's storeSelection.
 */
package com.lornevex.android.apps.lifering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /** Root view of the content. */
    private ViewGroup rootView = null;

    /**
     * Clean up the view
     *
     * @param v The view to clean up
     */
    private void clearView(View v) {
        try {
            v.setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignore
        }
        try {
            // Each clear sits in its own try, so a failure in one does not stop the other. A view
            // that is not an ImageView throws ClassCastException here and skips only the image
            // part.
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
            iv.setBackgroundDrawable(null);
        } catch (Exception e) {
            // ignore
        }
    }


    protected void onDestroy() {
        super.onDestroy();
        clearViewTree(rootView);
        rootView = null;
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        System.gc();
    }

    @Override
    protected void onResume() {

        System.gc();
        super.onResume();
    }

    /**
     * Recursively clean up all views in the view hierarchy
     *
     * @param av The view to clean up and traverse the hierarchy of
     */
    private void clearViewTree(View av) {
        if (null != av) {
            try {
                // Leaf views fail this cast and land in the catch, which ends recursion there.
                // Children are cleared before their parent reaches clearView.
                ViewGroup vg = (ViewGroup) av;
                int childViewCount = vg.getChildCount();
                for (int i = 0; i < childViewCount; i++) {
                    clearViewTree(vg.getChildAt(i));
                }
            } catch (Exception e) {
                // ignore
            }
            clearView(av);
        }
    }

    public boolean reportSelection(String[] optStrings) {

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < optStrings.length; i++) {
            sb.append(optStrings[i]).append("|");
        }
        String joined = sb.toString().trim();

        // Example: {"a","b"} builds "a|b|", and the substring drops the final bar to give "a|b".
        // An empty array gives "", because Math.max keeps the end index at 0. trim only strips
        // leading whitespace from the first element, since the text always ends in a bar.
        LifeRingApplication.getInstance().storeSelection(joined.substring(0, Math.max(0, joined.length() - 1)));

        return false;
    }

    public void setContentView(int layoutResID) {
        final LayoutInflater inflater = LayoutInflater.from(this);
        // The cast requires the layout's root to be a ViewGroup; routing through
        // setContentView(View) is what records rootView.
        setContentView((ViewGroup) inflater.inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        rootView = (ViewGroup) v;
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        rootView = (ViewGroup) v;
    }
}
