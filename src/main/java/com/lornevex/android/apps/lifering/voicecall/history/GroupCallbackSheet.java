/*
 * Shows a bottom sheet for calling back participants of a group call record. Available candidates
 * from CallAvailability become checkable rows, all preselected. Unavailable candidates and
 * participants missing from the availability data become dimmed, inert rows. selectedPeers holds
 * the checked numbers; row clicks toggle it and updateCallButton keeps the button's label and
 * enabled state in step. Pressing the button hands a copy of the selection to the
 * SelectionListener.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GroupCallbackSheet extends BottomSheetDialog
{
  private final Activity activity;
  private final Button callButton;
  private final SelectionListener listener;
  /**
   * Numbers of checked available candidates, insertion ordered so the listener receives them in
   * display order.
   */
  private final Set<String> selectedPeers = new LinkedHashSet();
  private final ThemeSettings theme;

  public GroupCallbackSheet(final Activity activity, final CallRecord record, final CallAvailability availability, final SelectionListener listener)
  {
    super(activity);
    this.activity = activity;
    this.listener = listener;
    this.theme = ThemeSettings.from(activity);
    final View view = activity.getLayoutInflater().inflate(R.layout.bottom_sheet_group_callback, null, false);
    setContentView(view);
    final LinearLayout root = (LinearLayout)view.findViewById(R.id.group_callback_root);
    final TextView title = (TextView)view.findViewById(R.id.group_callback_title);
    final TextView availableTitle = (TextView)view.findViewById(R.id.group_callback_available_label);
    final TextView unavailableTitle = (TextView)view.findViewById(R.id.group_callback_unavailable_label);
    final LinearLayout available = (LinearLayout)view.findViewById(R.id.group_callback_available);
    final LinearLayout unavailable = (LinearLayout)view.findViewById(R.id.group_callback_unavailable);
    this.callButton = (Button)view.findViewById(R.id.group_callback_call);
    final TextView helper = (TextView)view.findViewById(R.id.group_callback_helper);
    root.setBackgroundColor(this.theme.backgroundColor);
    styleTitle(title);
    styleSubtitle(availableTitle);
    styleSubtitle(unavailableTitle);
    helper.setTextColor(this.theme.secondaryTextColor);
    helper.setTextSize(this.theme.captionTextSize);
    // Every available candidate starts selected, so the button is enabled at once whenever at
    // least one is available.
    for (final CallAvailability.Candidate candidate : availability.getAvailable()) {
      this.selectedPeers.add(candidate.getNumber());
      available.addView(buildAvailableRow(candidate));
    }
    for (final CallAvailability.Candidate candidate : availability.getUnavailable()) {
      unavailable.addView(buildUnavailableRow(candidate.getLabel()));
    }
    // Unknown rows go below the unavailable candidates, one per remote participant that the
    // availability data does not account for.
    final int unknownCount = countUnknownParticipants(record, availability);
    for (int i = 0; i < unknownCount; i++) {
      unavailable.addView(buildUnavailableRow(activity.getString(R.string.call_history_unknown_person)));
    }
    availableTitle.setVisibility(availability.getAvailable().isEmpty() ? View.GONE : View.VISIBLE);
    // The unavailable header also shows when only unknown rows exist, since those rows sit in the
    // same section.
    unavailableTitle.setVisibility(!availability.getUnavailable().isEmpty() || unknownCount != 0 ? View.VISIBLE : View.GONE);
    this.callButton.setTextColor(this.theme.usesMonospace() ? Color.BLACK : Color.WHITE);
    this.callButton.setBackground(createRoundedBackground(this.theme.accentColor, this.theme.accentColor));
    this.callButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View view)
      {
        // The listener gets a fresh list, so later toggles do not alter what it received; with
        // nothing selected the click does nothing, matching the disabled button.
        if ((GroupCallbackSheet.this.listener != null) && !GroupCallbackSheet.this.selectedPeers.isEmpty()) {
          GroupCallbackSheet.this.listener.onCallsSelected(new ArrayList(GroupCallbackSheet.this.selectedPeers));
        }
      }
    });
    updateCallButton();
  }

  /**
   * Converts dp to whole pixels using display density; 48 dp at density 2.0 gives 96.
   */
  private int toPixels(final float dp)
  {
    return Math.round(dp * this.activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Treats one fewer than participantCount as the remote peers and subtracts what availability
   * already lists, never going below zero: a count of 5 with total 2 gives 4 - 2 = 2 unknown rows,
   * and a count of 0 gives 0.
   */
  private int countUnknownParticipants(final CallRecord record, final CallAvailability availability)
  {
    final int remotePeerCount = Math.max(0, record.getParticipantCount() - 1);
    return Math.max(0, remotePeerCount - availability.getTotalCount());
  }

  private GradientDrawable createRoundedBackground(final int color, final int strokeColor)
  {
    final GradientDrawable out = new GradientDrawable();
    out.setColor(color);
    out.setStroke(1, strokeColor);
    // The radius is the theme's dp value scaled by density without rounding, unlike toPixels.
    out.setCornerRadius(this.theme.cornerRadiusDp * this.activity.getResources().getDisplayMetrics().density);
    return out;
  }

  /**
   * The checkbox is neither clickable nor focusable, so the row's click handler is the only way to
   * toggle and the checkbox only mirrors selectedPeers.
   */
  private View buildAvailableRow(final CallAvailability.Candidate candidate)
  {
    final LinearLayout row = createRowLayout();
    final LinearLayout labels = buildRowLabels(candidate.getLabel(), this.activity.getString(R.string.call_history_available_now), this.theme.availableColor);
    row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
    final CheckBox checkBox = new CheckBox(this.activity);
    checkBox.setChecked(true);
    checkBox.setClickable(false);
    checkBox.setFocusable(false);
    checkBox.setButtonTintList(ColorStateList.valueOf(this.theme.accentColor));
    row.addView(checkBox, new LinearLayout.LayoutParams(toPixels(48.0F), toPixels(48.0F)));
    row.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View view)
      {
        // remove reports whether the number was selected: if it was, it is now gone and the box is
        // unchecked; if not, it is added back and the box is checked.
        final boolean checked = GroupCallbackSheet.this.selectedPeers.remove(candidate.getNumber());
        if (!checked) {
          GroupCallbackSheet.this.selectedPeers.add(candidate.getNumber());
        }
        checkBox.setChecked(!checked);
        GroupCallbackSheet.this.updateCallButton();
      }
    });
    row.setContentDescription(candidate.getLabel() + ", " + this.activity.getString(R.string.call_history_available_now));
    return row;
  }

  /**
   * Disabled, dimmed and without a listener or checkbox, so these people can never enter
   * selectedPeers.
   */
  private View buildUnavailableRow(final String label)
  {
    final LinearLayout row = createRowLayout();
    row.setEnabled(false);
    row.setAlpha(0.62F);
    row.addView(buildRowLabels(label, this.activity.getString(R.string.call_history_not_connected), this.theme.unavailableColor), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    row.setContentDescription(label + ", " + this.activity.getString(R.string.call_history_not_connected));
    return row;
  }

  /**
   * Stacks a title line in the theme's body style over a status line in the given colour.
   */
  private LinearLayout buildRowLabels(final String title, final String secondary, final int secondaryColor)
  {
    final LinearLayout labels = new LinearLayout(this.activity);
    labels.setOrientation(LinearLayout.VERTICAL);
    final TextView titleView = new TextView(this.activity);
    titleView.setText(title);
    titleView.setTextColor(this.theme.primaryTextColor);
    titleView.setTextSize(this.theme.bodyTextSize);
    titleView.setTypeface(this.theme.usesMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
    final TextView secondaryView = new TextView(this.activity);
    secondaryView.setText(secondary);
    secondaryView.setTextColor(secondaryColor);
    secondaryView.setTextSize(this.theme.captionTextSize);
    labels.addView(titleView);
    labels.addView(secondaryView);
    return labels;
  }

  private void styleSubtitle(final TextView view)
  {
    view.setTextColor(this.theme.secondaryTextColor);
    view.setTextSize(this.theme.captionTextSize);
    view.setTypeface(this.theme.usesMonospace() ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.BOLD));
  }

  private void styleTitle(final TextView view)
  {
    view.setTextColor(this.theme.primaryTextColor);
    view.setTextSize(this.theme.titleTextSize);
    view.setTypeface(this.theme.usesMonospace() ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.create("sans-serif-medium", Typeface.BOLD));
  }

  private LinearLayout createRowLayout()
  {
    final LinearLayout row = new LinearLayout(this.activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // Sets its own layout params with a top margin, which the parent uses because rows are added
    // without params.
    row.setMinimumHeight(toPixels(this.theme.usesMonospace() ? 54.0F : 62.0F));
    row.setPadding(toPixels(12.0F), toPixels(7.0F), toPixels(8.0F), toPixels(7.0F));
    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = toPixels(7.0F);
    row.setLayoutParams(params);
    row.setBackground(createRoundedBackground(this.theme.surfaceColor, this.theme.outlineColor));
    return row;
  }

  /**
   * The label shows the selection count, and with nothing selected the button is disabled and
   * dimmed.
   */
  private void updateCallButton()
  {
    this.callButton.setText(this.activity.getString(R.string.call_history_call_selected, new Object[] { Integer.valueOf(this.selectedPeers.size()) }));
    this.callButton.setEnabled(!this.selectedPeers.isEmpty());
    this.callButton.setAlpha(this.selectedPeers.isEmpty() ? 0.38F : 1.0F);
  }

  public interface SelectionListener
  {
    void onCallsSelected(List<String> peerIds);
  }
}
