/*
 * Single-page ViewPager2 adapter whose page is a UnifiedBottomSheetFragment built from the current
 * item. Every position reports the same id, itemId, and containsItem accepts only that id, so
 * raising the counter makes the old fragment unknown and forces a new one on the next update.
 * setItem raises it only when the reference changes and does not notify by itself; refresh always
 * raises it and notifies. performAction broadcasts the key as "proc".
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

public class QuickActionsPagerAdapter extends FragmentStateAdapter implements LifeRingApplication.BottomSheetController {
    Object item;

    private final Context context;

    private long itemId = 0;

    public QuickActionsPagerAdapter(FragmentActivity activity, Object item, Context context) {
        super(activity);
        this.item = item;
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        return itemId;
    }

    public void setItem(Object data) {
        if (item != data) {
            itemId++;
        }
        item = data;
    }

    @Override
    public boolean containsItem(long itemId) {
        return itemId == this.itemId;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Fragment createFragment(int position) {
        return UnifiedBottomSheetFragment.newInstance(item);
    }

    public CharSequence getPageTitle(int position) {
        return "Quick Actions";
    }

    public Object getItem() {
        return item;
    }

    public void refresh() {
        itemId++;
        super.notifyDataSetChanged();
    }

    /** A quick action of the sheet runs as the main screen's command of the same key. */
    @Override
    public void performAction(String key) {
        context.sendBroadcast(new Intent(LifeRingMain.ACTION_BUTTON_PRESS).putExtra("proc", key));
    }
}
