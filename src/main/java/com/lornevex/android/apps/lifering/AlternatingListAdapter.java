package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.TreeAdapter;
import com.lornevex.android.widget.TreeNodeInfo;

import java.util.Set;

/**
 * Tree row adapter that varies text size and background with node depth.
 */
final class AlternatingListAdapter extends TreeViewItemAdapter {
    public AlternatingListAdapter(final Activity aActivity, final Set<Long> aChecked, final TreeAdapter<Long> aAdapter, final int aTextSize) {
        super(aActivity, aChecked, aAdapter, aTextSize);

    }

    /**
     * Used to configure the row's content view with the tree node's title.<br>
     *
     * @param aRowView  The row's content view
     * @param aNodeInfo Node info used to populate the view
     */
    @Override
    public LinearLayout bindContentView(final View aRowView, final TreeNodeInfo<Long> aNodeInfo) {
        final LinearLayout viewLayout = super.bindContentView(aRowView, aNodeInfo);

        /// decrease font size for each level
        final TextView titleTextView = (TextView) viewLayout.findViewById(R.id.demo_list_item_description);
        // Text gets two points smaller per level: level 0 gives 20 and level 3 gives 14. Level 10
        // gives 0, and deeper levels go negative.
        titleTextView.setTextSize(20 - (aNodeInfo.getLevel() * 2));

        return viewLayout;
    }

    /**
     * Gives rows on odd levels a gray background
     */
    @Override
    public Drawable getItemBackground(final TreeNodeInfo<Long> aNodeInfo) {
        // Odd levels get a gray background and even levels none, so the shading alternates by
        // depth.
        if (aNodeInfo.getLevel() % 2 == 1) {
            return new ColorDrawable(Color.GRAY);
        } else {
            return null;
        }
    }

}
