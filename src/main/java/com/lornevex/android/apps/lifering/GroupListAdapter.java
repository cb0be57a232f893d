/*
 * Shows the user's groups as themed cards in a ListView and applies the changes made on each row.
 * getView recycles rows through a view holder kept as the row tag, sets the enable and
 * push-to-talk boxes from the group's admin flag and the ptt_group preference, and bindRow
 * rebuilds every drawable from the current theme on each bind. One shared listener serves both
 * checkboxes and the row menu button, working out the row from the clicked view's ListView
 * ancestor; it updates the group, the ptt_group preference and, on the Mumble voice backend,
 * restarts voice. Holders are also registered by group name in the application's pendingNotices
 * map, which lets one row's change uncheck another row's push-to-talk box.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.AnimCheckBox;

import app.messages.GroupInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class GroupListAdapter extends ArrayAdapter<GroupInfo> implements PopupMenu.OnMenuItemClickListener {

    Context context;
    Activity activity;
    /**
     * The adapter's own list: super is built without objects, so getCount, getItem and the
     * listeners all read this field, and setGroups replaces it.
     */
    private ArrayList<GroupInfo> groups;

    private LayoutInflater inflater;
    /**
     * Row of the most recently opened popup menu; onMenuItemClick acts on this index, not on the
     * menu's anchor view.
     */
    private int selectedPosition = 0;
    SharedPreferences prefs;

    public GroupListAdapter(Activity activity, Context context, int textViewResourceId, ArrayList<GroupInfo> objects){

        super(context, textViewResourceId);
        this.activity = activity;
        this.context = context;
        groups = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());
    }

    /**
     * Views of one row, looked up once in createViewHolder and stored as the row's tag so a
     * recycled row skips findViewById.
     */
    public static class GroupViewHolder {
        public View cardView;
        public TextView iconView;
        public TextView nameView;
        public TextView accessView;
        public FrameLayout switchTrack;
        public View switchKnob;
        public AnimCheckBox enableCheckBox;
        public AnimCheckBox pttCheckBox;
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to nearest; for example 18 dp
     * at density 2.0 gives 36 px and 11.5 dp at density 1.5 gives round(17.25) = 17 px.
     */
    private int dpToPx(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the top alpha byte of an ARGB color and keeps its RGB; alpha is clamped to 0..1 and
     * scaled to 0..255, so 0.12 gives round(30.6) = 31 (0x1F) and 0xFF3366CC becomes 0x1F3366CC.
     */
    private int withAlpha(int color, float alpha) {
        int alphaChannel = Math.round(255 * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00FFFFFF) | (alphaChannel << 24);
    }

    private GradientDrawable buildCardBackground(ThemeSettings theme) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.cardColor);
        drawable.setCornerRadius(dpToPx(theme.terminalStyle ? 4 : theme.cardCornerRadius));
        // Stroke width is at least 1 px even when 0 dp is asked; outside terminal style the stroke
        // uses the card color, so it blends into the fill.
        drawable.setStroke(Math.max(1, dpToPx(theme.terminalStyle ? 1 : 0)), theme.terminalStyle ? theme.borderColor : theme.cardColor);
        return drawable;
    }

    private GradientDrawable buildIconBackground(ThemeSettings theme) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(theme.terminalStyle ? Color.TRANSPARENT : theme.iconColor);
        drawable.setCornerRadius(dpToPx(theme.terminalStyle ? 4 : 8));
        drawable.setStroke(Math.max(1, dpToPx(theme.terminalStyle ? 1 : 0)), theme.iconBorderColor);
        return drawable;
    }

    /**
     * Chip behind the access label: a secured group is tinted with the alert color at 10% alpha,
     * an open one with the accent color at 12%, and each is outlined in the same color at full
     * strength.
     */
    private GradientDrawable buildChipBackground(ThemeSettings theme, boolean secured) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(withAlpha(secured ? theme.alertColor : theme.accentColor, secured ? 0.10f : 0.12f));
        drawable.setCornerRadius(dpToPx(theme.terminalStyle ? 3 : 10));
        drawable.setStroke(Math.max(1, dpToPx(theme.terminalStyle ? 1 : 0)), secured ? theme.alertColor : theme.accentColor);
        return drawable;
    }

    private GroupViewHolder createViewHolder(View convertView) {
        GroupViewHolder holder = new GroupViewHolder();
        holder.cardView = convertView.findViewById(R.id.item_group_card);
        holder.iconView = convertView.findViewById(R.id.item_group_icon);
        holder.nameView = convertView.findViewById(R.id.item_group_name);
        holder.accessView = convertView.findViewById(R.id.item_group_access);
        holder.switchTrack = convertView.findViewById(R.id.item_group_switch_track);
        holder.switchKnob = convertView.findViewById(R.id.item_group_switch_knob);
        holder.enableCheckBox = convertView.findViewById(R.id.item_group_checkbox_enable);
        holder.pttCheckBox = convertView.findViewById(R.id.item_group_checkbox_ptt);

        // The menu button gets the shared listener once per inflated row, while the two checkboxes
        // get it again on every bind in getView.
        ImageButton menuButton = convertView.findViewById(R.id.item_group_menu);
        menuButton.setOnClickListener(rowClickListener);
        return holder;
    }

    /**
     * Draws the custom switch from the checked flag: the track is tinted and the knob is moved by
     * its left margin, 27 dp when checked and 4 dp when not.
     */
    private void applySwitchState(final GroupViewHolder holder, ThemeSettings theme, boolean checked) {
        GradientDrawable trackBackground = new GradientDrawable();
        trackBackground.setColor(checked ? withAlpha(theme.accentColor, 0.20f) : theme.trackColor);
        trackBackground.setCornerRadius(dpToPx(theme.terminalStyle ? 4 : 18));
        trackBackground.setStroke(Math.max(1, dpToPx(theme.terminalStyle ? 1 : 0)), checked ? theme.accentBorderColor : theme.borderColor);
        holder.switchTrack.setBackground(trackBackground);

        GradientDrawable knobBackground = new GradientDrawable();
        knobBackground.setColor(checked ? theme.accentColor : theme.knobColor);
        knobBackground.setCornerRadius(dpToPx(theme.terminalStyle ? 2 : 11.5f));
        holder.switchKnob.setBackground(knobBackground);

        FrameLayout.LayoutParams knobParams = (FrameLayout.LayoutParams) holder.switchKnob.getLayoutParams();
        knobParams.leftMargin = dpToPx(checked ? 27 : 4);
        holder.switchKnob.setLayoutParams(knobParams);

        // Each call installs a new listener on the track. A tap clicks the enable checkbox, which
        // runs rowClickListener set in getView and stores the admin flag, then redraws the switch
        // from the checkbox's new state with a freshly read theme.
        holder.switchTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.enableCheckBox.performClick();
                applySwitchState(holder, ThemeSettings.from(context), holder.enableCheckBox.isChecked());
            }
        });
    }

    private void bindRow(GroupViewHolder holder, GroupInfo groupInfo) {
        ThemeSettings theme = ThemeSettings.from(context);
        // A null group counts as neither secured nor enabled; the switch shows the group's admin
        // flag.
        boolean secured = groupInfo != null && groupInfo.isSecured();
        boolean enabled = groupInfo != null && groupInfo.isAdmin();

        holder.cardView.setBackground(buildCardBackground(theme));

        holder.iconView.setBackground(buildIconBackground(theme));
        holder.iconView.setTextColor(theme.terminalStyle ? theme.iconBorderColor : theme.iconTextColor);
        holder.iconView.setTextSize(10f);
        holder.iconView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

        holder.nameView.setTextColor(theme.textColor);
        holder.nameView.setTextSize(theme.terminalStyle ? 12f : theme.nameTextSize);
        holder.nameView.setTypeface(theme.terminalStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);

        // Terminal style shows the open label in capitals, matching the AUTH label.
        holder.accessView.setText(secured ? "AUTH" : (theme.terminalStyle ? "OPEN" : "Open"));
        holder.accessView.setTextColor(secured ? theme.alertColor : theme.accentColor);
        holder.accessView.setTextSize(10f);
        holder.accessView.setTypeface(theme.terminalStyle ? Typeface.MONOSPACE : Typeface.DEFAULT, Typeface.BOLD);
        holder.accessView.setBackground(buildChipBackground(theme, secured));

        applySwitchState(holder, theme, enabled);
    }

    public void setGroups(int textViewResourceId, ArrayList<GroupInfo> groupInfos){
        groups = groupInfos;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public int getCount(){

        return groups.size();

    }



    public GroupInfo getItem(int position){

        boolean found = false;
        // A position at or past the end of the list gives null instead of an exception.
        if(groups != null & groups.size() > position)found = true;
        return found?groups.get(position):null;
    }

    public long getItemId(int position){return position;}

    /**
     * Because the row is found from the clicked view at click time, one listener instance serves
     * every row, including recycled ones whose position has changed.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            View listViewItem = (View)v.getParent();

            // The loop exits only on a ListView ancestor, so the instanceof check after it always
            // passes.
            while(true){

                if(listViewItem instanceof ListView){

                    break;

                }
                listViewItem = (View)listViewItem.getParent();

            }

            if(listViewItem instanceof ListView){
                ListView listView = (ListView)listViewItem;
                // getPositionForView maps the clicked child back to its adapter row.
                int position = listView.getPositionForView(v);

                if(v instanceof AnimCheckBox) {
                    final AnimCheckBox checkBox = (AnimCheckBox) v;
                    if(v.getId() == R.id.item_group_checkbox_ptt){
                        // The push-to-talk box is flipped without marking groups as changed; only
                        // the enable box sets the application's groups-changed flag.
                        checkBox.setCheckedAnimated(!checkBox.isChecked(), false);
                    }else{
                        checkBox.setCheckedAnimated(!checkBox.isChecked(), true);
                        LifeRingApplication.getInstance().setGroupsChanged(true);
                    }
                    GroupInfo group = groups.get(position);


                    // Enable: the group's admin flag (enabled) follows the checkbox. If the group is
                    // unchecked while it is the push-to-talk group, push-to-talk is cleared as
                    // well.
                    switch (v.getId()) {
                        case R.id.item_group_checkbox_enable:
                            groups.get(position).setAdmin(((AnimCheckBox) v).isChecked());
                            ((GroupDialogActivity) activity).updateGroupCount();
                            // Push-to-talk is cleared only when a holder for the group's name is
                            // in pendingNotices, which happens once its row has been bound; for
                            // example, with ptt_group holding alpha, unchecking alpha unchecks
                            // that holder's box, stores an empty ptt_group and restarts voice on
                            // Mumble.
                            if(!checkBox.isChecked()){
                                String group_name = groups.get(position).getIdentity().getName();
                                // When ptt_group is unset, the default push-to-talk group from the
                                // application is compared instead.
                                if(group_name.equals(prefs.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup()))) {
                                    if (group_name != null && LifeRingApplication.getInstance().pendingNotices.containsKey(group_name)) {

                                        GroupViewHolder holder = LifeRingApplication.getInstance().pendingNotices.get(group_name);
                                        if (holder != null) {
                                            holder.pttCheckBox.setChecked(false);
                                            prefs.edit().putString("ptt_group", "").commit();
                                            if (LifeRingApplication.getInstance().getSettings().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE)
                                                LifeRingApplication.getInstance().restartVoice();
                                        }

                                    }
                                }
                            }
                            break;
                        case R.id.item_group_checkbox_ptt:
                            // A PTT group request 'X' goes out on every push-to-talk toggle,
                            // before the choice is stored.
                            LifeRingApplication.getInstance().getMessageProcessor().requestPttGroup('X', LifeRingApplication.getInstance().isPttEnabled());
                            if (checkBox.isChecked()) {
                                if (group != null) {
                                    // Only a group whose admin flag is set may hold push-to-talk;
                                    // otherwise the box is reverted, the preference emptied and a
                                    // toast shown.
                                    if (group.isAdmin()) {
                                        prefs.edit().putString("ptt_group", group.getIdentity().getName()).commit();
                                    } else {
                                        checkBox.setChecked(false);
                                        prefs.edit().putString("ptt_group", "").commit();
                                        Toast.makeText(LifeRingApplication.getInstance(), R.string.must_be_active_in_group, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }else{
                                prefs.edit().putString("ptt_group", "").commit();
                            }
                            if (LifeRingApplication.getInstance().getSettings().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE)
                                LifeRingApplication.getInstance().restartVoice();
                            // Rebinding every row leaves only the stored group's push-to-talk box
                            // checked, so checking one group visibly unchecks the previous one.
                            notifyDataSetChanged();
                            break;
                    }
                }else if(v instanceof ImageButton){
                    if(v.getId() == R.id.item_group_menu){
                        showItemMenu(v, position);
                    }
                }

            }

        }
    };
    /**
     * Binds a row from the group's admin flag and the ptt_group preference. Any exception while
     * binding is swallowed, and the view is returned as it stands.
     */
    public  View getView(final int position, View convertView, ViewGroup parent){

        try {
            GroupInfo group = getItem(position);
            GroupViewHolder holder;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_row_group, null);

                holder = createViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.enableCheckBox.setCheckedAnimated(group.isAdmin(), false);
            if (group.getIdentity().getName().equals(prefs.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup())))
                holder.pttCheckBox.setCheckedAnimated(true, false);
            else
                holder.pttCheckBox.setCheckedAnimated(false, false);

            holder.nameView.setText(group.getIdentity().getName());
            bindRow(holder, group);

            // A new listener per bind captures the current position, so a tap on the row body
            // opens GroupAddActivity in edit mode for the right group, and only when canEditGroups
            // allows it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (LifeRingApplication.getInstance().canEditGroups()) {
                        Intent intent = new Intent(activity, GroupAddActivity.class);
                        intent.putExtra("edit_mode", true);
                        intent.putExtra("position", position);
                        activity.startActivity(intent);
                    }
                }
            });

            holder.enableCheckBox.setOnClickListener(rowClickListener);
            holder.pttCheckBox.setOnClickListener(rowClickListener);

            // Registers the holder under the name just shown, so rowClickListener can later reach
            // the push-to-talk box of the row bound for that group.
            LifeRingApplication.getInstance().pendingNotices.put(holder.nameView.getText().toString(), holder);
        }catch(Exception e){}
        return  convertView;
    }

    /**
     * Remembers the row for onMenuItemClick and shows the popup; icons are turned on through
     * reflection on PopupMenu's private mPopup helper, and if any reflective step fails the menu
     * is shown without icons.
     */
    void showItemMenu(View v, int position) {

        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.group_item_menu);
        selectedPosition = position;

        // force icons on popup menu
        try {
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popupMenu);
            Class<?> classPopupHelper = menuPopupHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class});
            setForceIcons.invoke(menuPopupHelper, true);
        }
        catch (Exception e) {
            popupMenu.show();
            return;
        }

        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.group_menu_item_edit:
                // Edit returns false when group editing is not allowed, so the click is reported
                // as not handled.
                if (LifeRingApplication.getInstance().canEditGroups()) {
                    Intent intent = new Intent(activity, GroupAddActivity.class);
                    intent.putExtra("edit_mode", true);
                    intent.putExtra("position", selectedPosition);
                    activity.startActivity(intent);
                    return true;
                } else
                    return false;
            case R.id.group_menu_item_delete:
                // Deleting the push-to-talk group first clears ptt_group, then removes the group
                // by name through the group manager, refreshes the list and the dialog's count and
                // marks groups as changed.
                if(groups.get(selectedPosition).getIdentity().getName().equals(prefs.getString("ptt_group", LifeRingApplication.getInstance().getDefaultPttGroup())))
                    prefs.edit().putString("ptt_group", "").commit();
                LifeRingApplication.getInstance().getGroupManager().removeGroup(groups.get(selectedPosition).getIdentity().getName(), "");
                notifyDataSetChanged();
                ((GroupDialogActivity) activity).updateGroupCount();
                LifeRingApplication.getInstance().setGroupsChanged(true);
                return true;
            default:
                return false;
        }
    }

}
