/*
 * Builds a button menu as a LinearLayout that holds a secondary panel with two rows of five toggle
 * buttons and a main row of five, all tagged with CommandTable.CommandItem entries loaded once
 * from the design file. A click goes through onClick, which does one of four things: returns the
 * secondary rows to the switches layout, loads a page of items into them with showSecondary, hands
 * the click to a registered listener, or routes it through handleButtonEvent and handleLocalButton
 * to broadcastPress, which sends an application broadcast. The static lastProc and CommandTable's
 * static state are shared by every instance. The app's pttIndex is read and rewritten by several
 * handlers. initButtons, run by both constructors, must fill the button arrays before any other
 * method indexes them; lock appearance is then reapplied whenever labels change.
 */
package com.lornevex.android.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.Whiteboard;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.RidCommListener;
import com.lornevex.android.widget.CommandTable.CommandItem;

import app.messages.AppPreferences;
import app.messages.LocationInit;
import app.messages.StationRecord;
import app.messages.TrackFile;

import java.util.ArrayList;
import java.util.HashMap;

import org.velrolor.osm.tileprovider.AgisTileProvider;
import org.velrolor.osm.views.RotateView;

public class MenuGrid extends LinearLayout implements View.OnClickListener {

	private static final String logTag = AppConstants.appTag;

	private LifeRingApplication app = LifeRingApplication.getInstance();

	private static final String className = MenuGrid.class.getSimpleName();

	/**
	 * Key of the secondary page last shown: showSecondary's caller in onClick sets it, and
	 * refreshButtons sets it to SWITCHES. onClick compares against it so that a second press of
	 * the same page button restores the switches layout. It is static, so all instances share it.
	 */
	public static String lastProc = "";

	public static String pttName = "PTT";

	/**
	 * handleButtonEvent acts only on SELECT; the other values pass through it with no effect.
	 */
	public static enum ButtonEvent2 {
		SELECT, FOCUS, UNFOCUS, UNSELECT, REFRESH
	}

	/**
	 * Once a listener is set, onClick gives it every CommandItem click except a repeat of lastProc
	 * and SWITCHES, and the built-in paging and dispatch are skipped.
	 */
	public interface OnButtonClickListener {
		void onButtonClick(View v, Object tag);
	}

	/**
	 * Five buttons found inside secondaryMenu. initButtons gives them placeholder String tags;
	 * refreshButtons and showSecondary then replace these with CommandItems.
	 */
	public ToggleButton[] row1Buttons;

	public ToggleButton[] row2Buttons;

	/**
	 * Main row buttons, tagged with design items 0 to 4 and labelled from textGrid row 0.
	 */
	public ToggleButton[] mainButtons;

	public ToggleButton hintButton;
	public ToggleButton mapButton;
	public ToggleButton helpButton;
	public ToggleButton infoButton;
	public ToggleButton exitButton;
	public ToggleButton extraButton;
	public ToggleButton lockButton;
	public ToggleButton menuToggle;
	public ToggleButton nextButton;
	public ToggleButton panelButton;
	public ToggleButton queueButton;
	public ToggleButton resetButton;
	public ToggleButton photoToggle;

	public static HashMap<String, Boolean> checkedStates = new HashMap<String, Boolean>();

	TableRow buttonRow;

	OnButtonClickListener buttonListener;

	/**
	 * While this is above zero, handleButtonEvent does not forward SELECT events to
	 * handleLocalButton.
	 */
	public static int selectBlocks = 0;

	public static boolean enabled = false;

	/**
	 * When true, refreshHistoryChecks also checks the HISTORY button.
	 */
	public boolean historyPending = false;

	/**
	 * View.isShown is true only when the row and all its ancestors are visible.
	 */
	public boolean isRowShown() {
		return buttonRow.isShown();
	}

	/**
	 * Needs a selected track that is the user's own track, matched by station id. With a match, it
	 * flips pttIndex: from 6 to 1, or to 0 when the re-read selection is negative; from any other
	 * value to 6. For example, pttIndex 6 with track 3 selected becomes 1. With no selection or
	 * another track, it shows a toast and unchecks the pressed button. Nothing is broadcast.
	 */
	public void toggleOwnTrack(View v) {
		int trackPointer = LifeRingApplication.getInstance().getTrackManager().getSelectedIndex();
		TrackFile checkedTrack = LifeRingApplication.getInstance().getTrackManager().getTrack(
				trackPointer);
		if (trackPointer < 0) {
			Toast.makeText(app, R.string.please_select_a_track,
					Toast.LENGTH_SHORT).show();
			if (v != null) {
				((ToggleButton) v).setChecked(false);
			}
			return;
		} else {
			// A null track takes the else branch, so it gets the own-track toast.
			if (checkedTrack != null
					&& checkedTrack.getStationId().equals(
							AppPreferences.getOwnTrack().getStationId())) {
				if (app.pttIndex == 6) {
					trackPointer = LifeRingApplication.getInstance()
							.getTrackManager().getSelectedIndex();
					if (trackPointer >= 0) {
						app.pttIndex = 1;
					} else
						app.pttIndex = 0;
				} else
					app.pttIndex = 6;
				return;
			} else {
				Toast.makeText(app, "Please select your own track to use this function",
						Toast.LENGTH_SHORT).show();
				if (v != null) {
					((ToggleButton) v).setChecked(false);
				}
				return;
			}
		}
	}

	int fixedBackgroundId;

	void setSecondaryMode(int pageIndex) {
	}

	/**
	 * Only a SELECT event while selectBlocks is zero reaches handleLocalButton.
	 */
	void handleButtonEvent(String action, ButtonEvent2 event, View v) {
		if (event == ButtonEvent2.SELECT) {
			if (selectBlocks > 0) {
				for (int i = 0; i < 162; i++) {
				}
			}

			if (selectBlocks == 0) {
				handleLocalButton(action, v);
			}
		}
	}

	/**
	 * Sends ACTION_BUTTON_PRESS with extras. proc is the action. tag is an Integer or String taken
	 * from a ToggleButton's tag, or v itself when v is a String. checked is the ToggleButton's
	 * state. Any exception while building or sending is dropped silently.
	 */
	public void broadcastPress(String action, Object v) {
		String cmd = app.getCommandKey(action);
		// Permission gate. PTT and PTT_ICON always pass, and the emergency command passes while
		// the own track is in emergency. Everything else needs isCommandAllowed. handleLocalButton
		// applies the same gate first, but it may rename the action before this second check; for
		// example, ZOOM_IN is checked again as zoom_in.
		if (!"PTT".equals(action)
				&& !"PTT_ICON".equals(action)
				&& !("emergency".equals(cmd) && AppPreferences.getOwnTrack() != null
						&& AppPreferences.getOwnTrack().getData().getStatus().isEmergency())
				&& !app.isCommandAllowed(cmd)) {
			return;
		}

		try {
			Intent i = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
			i.putExtra("proc", action);
			if (v != null && v instanceof ToggleButton) {
				// A CommandItem tag is neither Integer nor String, so a button tagged that way
				// sends only proc and checked.
				if (((ToggleButton) v).getTag() instanceof Integer) {
					int tag = (Integer) ((ToggleButton) v).getTag();
					i.putExtra("tag", tag);
					// An integer-tagged READOUT_SCREEN press also records its page in
					// CommandTable.currentPage.
					if (action.equals("READOUT_SCREEN"))
						CommandTable.currentPage = tag;
				} else if (((ToggleButton) v).getTag() instanceof String) {
					i.putExtra(
							"tag",
							(String) ((ToggleButton) v).getTag());
				}

				i.putExtra("checked", ((ToggleButton) v).isChecked());
			} else if (v != null && v instanceof String) {
				i.putExtra("tag", (String) v);
			}

			LifeRingApplication.getInstance().sendBroadcast(i);
		} catch (Exception e) {
		}
	}

	public void handleButton(String action) {
		broadcastPress(action, null);
	}

	/**
	 * Dispatch for local actions. After the permission gate, each action is handled here and
	 * returned, or rewritten, or left as is. Everything that does not return falls through to
	 * handleButton at the end and is broadcast without a view.
	 */
	void handleLocalButton(String action, View view) {
		String cmd = app.getCommandKey(action);
		if (!("emergency".equals(cmd)
				&& AppPreferences.getOwnTrack() != null
				&& AppPreferences.getOwnTrack().getData().getStatus().isEmergency())
				&& !"PTT".equals(action) && !"PTT_ICON".equals(action)
				&& !app.isCommandAllowed(cmd))
			return;

		// Any permitted press ends whiteboard drawing mode.
		if (Whiteboard.drawingTool != Whiteboard.DrawingTool.drawing_off) {
			Whiteboard.drawingTool = Whiteboard.DrawingTool.drawing_off;
		}
		// Zoom actions are broadcast under lowercase names.
		if (action.equals("ZOOM_IN"))
			action = "zoom_in";
		else if (action.equals("ZOOM_OUT"))
			action = "zoom_out";
		else if (action.equals("OFFSET")) {
			// OFFSET toggles pttIndex: 2 becomes 0, and any other value becomes 2. It is then
			// broadcast as offset.
			if (app.pttIndex == 2) {
				setSecondaryMode(0);
				app.pttIndex = 0;
			} else {
				setSecondaryMode(2);
				app.pttIndex = 2;
			}
			action = "offset";
		} else if (action.equals("SWITCHES")) {
			// SWITCHES refreshes and shows the switches layout when the panel is hidden, and hides
			// the panel otherwise. Either way it is broadcast as READOUT_OFF.
			if (secondaryMenu.getVisibility() == View.GONE)
				refreshButtons();
			else
				secondaryMenu.setVisibility(View.GONE);
			action = "READOUT_OFF";
		} else if (action.equals("HISTORY")
				|| action.equals("HIST_SELECT")
				|| action.equals("HOME")
				|| action.equals("EMERGENCY")
				|| action.equals("MSGLIST")
				|| action.equals("MSG_FREETEXT")
				|| action.equals("MSG_WBORD")
				|| action.equals("MSG_WBCLR")
				|| action.equals("MSG_WBSAV")
				|| action.equals("MSG_WBLOAD")
				|| action.equals("TRACK_NAVIGATE")
				|| action.equals("ADDRESS_LOOKUP")
				|| action.equals("MSG_CHAT")
				|| action.equals("NETS")
				|| action.equals("SYSTEM_SETUP")
				|| action.equals("DISPLAY_SETUP")
				|| action.equals("PATH_SETUP")
				|| action.equals("TRACK_TAMP")
				|| action.equals("SERVER_SELECT")) {
			// broadcast unchanged by handleButton below
		} else if (action.equals("INFO_MONITOR")) {
			// INFO_MONITOR is sent as READOUT with the item's key as the tag. The view's tag must
			// be a CommandItem; if the cast fails, nothing is sent.
			try {
				broadcastPress("READOUT", ((CommandTable.CommandItem) view.getTag()).key);
			} catch (Exception e) {
			}
			return;
		} else if (action.equals("TRACK_PAMP")
				|| action.equals("TRACK_VAMP")) {
		} else if (action.equals("GROUP")
				|| action.equals("GROUP_ADHOC")) {
			// handleGroupAction broadcasts the action itself, so this branch returns to avoid a
			// second broadcast. A false result puts secondary mode back to 0.
			setSecondaryMode(3);
			if (!handleGroupAction(view, action))
				setSecondaryMode(0);
			return;
		} else if (action.equals("MAPS_IMAP")
				|| action.equals("MAPS_CMAP")
				|| action.equals("MAPS_MVMAP")
				|| action.equals("MAPS_CVMAP")
				|| action.equals("MAPS_MMAP")
				|| action.equals("MAPS_IMAGE")
				|| action.equals("MAPS_OTHER")
				|| action.equals("MAPS_AVAIL")
				|| action.equals("HELPTEXT")) {
		} else if (action.equals("UTRK")) {
			// UTRK is handled entirely by toggleOwnTrack and is not broadcast.
			toggleOwnTrack(view);
			return;
		} else if (action.equals("DROPTRK")) {
			// DROPTRK is broadcast only when a track is selected; otherwise a toast is shown and
			// the press ends here.
			int trackPointer = LifeRingApplication.getInstance().getTrackManager().getSelectedIndex();
			if (trackPointer < 0) {
				Toast.makeText(app, R.string.please_select_a_track,
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (action.equals("TRACK_CAMERA")) {
		} else if (action.equals("TRACK_ID_UNKN")
				|| action.equals("TRACK_ID_FRND")
				|| action.equals("TRACK_ID_AFRND")
				|| action.equals("TRACK_ID_HOSTILE")) {
		} else if (action.equals("TRACK_TYPE_AIR")
				|| action.equals("TRACK_TYPE_SEA")
				|| action.equals("TRACK_TYPE_GRD")) {
			// Track type actions are consumed here with no broadcast.
			return;
		} else if (action.equals("PING")) {
			LifeRingApplication.getInstance().getTrackManager().ping();
			return;
		} else if (action.equals("DISP_TN")) {
			// Display and filter toggles flip a static flag on LifeRingMain and set isSyncing,
			// without broadcasting.
			LifeRingMain.setTrackNumbersShown(!LifeRingMain.isTrackNumbersShown());
			LifeRingApplication.getInstance().isSyncing = true;
			return;
		} else if (action.equals("DX") || action.equals("LOG_DUMP")
				|| action.equals("SETUP_DUMP")) {
			// These report actions are consumed here; their text comes from buildInfoText.
			return;
		} else if (action.equals("VEH_HOST")
				|| action.equals("VEF_FRD")
				|| action.equals("VEH_UNK")
				|| action.equals("AIR_HOST")
				|| action.equals("AIR_FRD")
				|| action.equals("TLEVEL")
				|| action.equals("TRACK_ID")
				|| action.equals("CONTACT")
				|| action.equals("READ_REPORT")
				|| action.equals("REPORT_MEDEVAC")
				|| action.equals("REPORT_UXO")
				|| action.equals("REPORT_SPOT")
				|| action.equals("EXT_SEND")
				|| action.equals("SND_WBORD")
				|| action.equals("DEL_WBORD")) {
		} else if (action.equals("TRACK_FILTER_HOSTILE")) {
			LifeRingMain.setHostileFilter(!LifeRingMain.isHostileFilter());
			LifeRingApplication.getInstance().isSyncing = true;
			return;
		} else if (action.equals("TRACK_FILTER_FRND")) {
			LifeRingMain.setFriendlyFilter(!LifeRingMain.isFriendlyFilter());
			LifeRingApplication.getInstance().isSyncing = true;
			return;
		} else if (action.equals("TRACK_FILTER_UNKN")) {
			LifeRingMain.setUnknownFilter(!LifeRingMain.isUnknownFilter());
			LifeRingApplication.getInstance().isSyncing = true;
			return;
		} else if (action.equals("TN") || action.equals("IMEI")
				|| action.equals("MSG_PHOTO")) {
		} else if (action.equals("PTT") || action.equals("CALL")) {
			// With a radio (the RADIO setting) push-to-talk runs over the radio gateway's PTT
			// screen.
			if (action.equals("PTT") && app.getConfig().isRadio()) {
				// The view's context may not be an Activity, and FLAG_ACTIVITY_NEW_TASK lets
				// startActivity work from any context. CALL, and PTT without a radio, fall through
				// to the broadcast.
				getContext().startActivity(new Intent(getContext(), com.jalrinor.mssptt.PttActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}
		} else if (action.equals("READOUT_SCREEN")) {
			// Clears the readout state before broadcasting. handleButton passes no view, so
			// currentPage stays -1 on this path.
			CommandTable.checkOn = false;
			CommandTable.currentPage = -1;
		} else if (action.equals("MAPS_HEADING_UP")) {

		} else if (action.equals("LOGS")) {

		}

		handleButton(action);
	}

	public void setMenuButtonChecks(String procName) {
		setButtonChecked(procName, true);
	}

	/**
	 * Searches column by column, testing row1 before row2 at each index, and stops at the first
	 * key match. For example, a key on row2Buttons[3] is found after testing row1 and row2 at 0 to
	 * 2 and row1[3]. The main row is never searched, and an unmatched key changes nothing.
	 */
	public void setButtonChecked(String button, boolean checked) {
		boolean matched = false;
		int i = 0;
		while (!matched && i < 5) {
			Object o = row1Buttons[i].getTag();
			if (o != null && o instanceof CommandTable.CommandItem
					&& ((CommandTable.CommandItem) o).key.equals(button)) {
				matched = true;
				row1Buttons[i].setChecked(checked);
			} else {
				o = row2Buttons[i].getTag();
				if (o != null && o instanceof CommandTable.CommandItem
						&& ((CommandTable.CommandItem) o).key.equals(button)) {
					matched = true;
					row2Buttons[i].setChecked(checked);
				} else {
					++i;
				}
			}
		}
	}

	public void setSecondaryArea(LinearLayout l) {
	}

	/**
	 * When showing, the row is made visible first so that the grow animation can be seen. When
	 * hiding, GONE is set only in onAnimationEnd so that the shrink animation plays before the row
	 * disappears.
	 */
	public void animateRow(boolean onOff) {
		int aniId;
		if (onOff)
			aniId = R.anim.grow_from_bottom;
		else
			aniId = R.anim.shrink_to_bottom;
		Animation animation = AnimationUtils
				.loadAnimation(getContext(), aniId);
		if (onOff) {
			buttonRow.setVisibility(View.VISIBLE);
		} else {
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					buttonRow.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
		}

		buttonRow.startAnimation(animation);
	}

	/**
	 * Updated on every ToggleButton click in onClick.
	 */
	private ToggleButton lastSelected;
	public LinearLayout secondaryMenu;

	public MenuGrid(Context context) {
		super(context);

		initButtons();
	}

	int secondaryAreaId = -1;

	/**
	 * Reads the MenuGrid styleable by index: index 1 is the secondary area's view id and index 0
	 * is the fixed background id, with -1 when either is absent. When an area id is given, the
	 * context must be an Activity for the cast to succeed.
	 */
	public MenuGrid(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context
				.obtainStyledAttributes(attrs, com.lornevex.android.apps.lifering.R.styleable.MenuGrid);
		secondaryAreaId = a.getResourceId(1, -1);
		Logger2.debug(logTag, "secondaryAreaId="+secondaryAreaId);
		Activity activity;
		if (secondaryAreaId != -1) {
			activity = (Activity) context;
			setSecondaryArea((LinearLayout) activity
					.findViewById(secondaryAreaId));
		} else {
			Log.w(className, "Invalid secondaryArea attribute. "
					+ "Will need to set the secondary area manually.");
		}
		fixedBackgroundId = a.getInteger(0, -1);
		Logger2.debug(logTag, "fixedButtonBackgroundId="+fixedBackgroundId);
		// The TypedArray must be recycled after its last read; nothing reads it afterward.
		a.recycle();

		initButtons();
		// The whole grid is hidden when the application's audio flag is off.
		if (LifeRingApplication.getInstance().audioOn == false) {
			setVisibility(View.GONE);
		}
	}

	public boolean ready = false;

	/**
	 * Lays the grid out vertically in portrait and horizontally otherwise. The secondary panel is
	 * added before the main layout is inflated, so the two rows come before the main row. Any
	 * failure is logged and the constructor carries on with whatever was built.
	 */
	private void initButtons() {
		int orientation = LifeRingApplication.getInstance().getResources().getConfiguration().orientation;
		setOrientation(orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL
				: LinearLayout.HORIZONTAL);
		try {
			// The buttons take their commands from the design file, read once.
			if (CommandTable.getItems().isEmpty()) {
				CommandTable.initIcons();
				// CommandTable is static, so only the first MenuGrid created loads the design
				// file.
				CommandTable.load(getContext().getAssets().open(CommandTable.designFile));
			}
			int[] row2ButtonIds = { R.id.row2Button0, R.id.row2Button1,
					R.id.row2Button2, R.id.row2Button3, R.id.row2Button4 };

			LayoutInflater inflater = LayoutInflater.from(getContext());

			// Inflated with no parent, so the root's layout attributes are not applied; addView
			// gives the panel the LinearLayout default parameters.
			secondaryMenu = (LinearLayout) inflater.inflate(
					R.layout.secondary_menu, null);
			row2Buttons = new ToggleButton[row2ButtonIds.length];

			for (int i = 0; i < row2ButtonIds.length; ++i) {
				row2Buttons[i] = (ToggleButton) secondaryMenu
						.findViewById(row2ButtonIds[i]);
				row2Buttons[i].setOnClickListener(this);
				String tagGuess = String.format("row2Button%d", i);
				// Placeholder String tags until refreshButtons, below, assigns the CommandItems.
				row2Buttons[i].setTag(tagGuess);
			}

			int[] row1ButtonIds = { R.id.row1Button0, R.id.row1Button1,
					R.id.row1Button2, R.id.row1Button3, R.id.row1Button4, };
			row1Buttons = new ToggleButton[row1ButtonIds.length];
			for (int i = 0; i < row1ButtonIds.length; ++i) {
				row1Buttons[i] = (ToggleButton) secondaryMenu
						.findViewById(row1ButtonIds[i]);
				row1Buttons[i].setOnClickListener(this);
				String tagGuess = String.format("row1Button%d", i);

				row1Buttons[i].setTag(tagGuess);
			}

			secondaryMenu.setVisibility(View.VISIBLE);
			addView(secondaryMenu);
			// Attaches menu_grid to this view. The findViewById calls below depend on it, and they
			// would return null if run earlier.
			inflater.inflate(R.layout.menu_grid, this);

			int[] mainButtonIds = { R.id.mainButton0, R.id.mainButton1,
					R.id.mainButton2, R.id.mainButton3, R.id.mainButton4,
			};
			mainButtons = new ToggleButton[mainButtonIds.length];
			for (int i = 0; i < mainButtonIds.length; ++i) {
				mainButtons[i] = (ToggleButton) findViewById(mainButtonIds[i]);
				mainButtons[i].setOnClickListener(this);
				// The main row carries the design file's first five items (row 0 of the main grid).
				String label = new String(CommandTable.textGrid[0][i]);
				mainButtons[i].setTag(CommandTable.getItems().get(i));
				mainButtons[i].setText(label);
				mainButtons[i].setTextOn(label);
				mainButtons[i].setTextOff(label);
			}
			// Rows 1 and 2 start on the switches layout.
			refreshButtons();
			// Runs after every button has a CommandItem tag, so the lock pass can find a key for
			// each of them.
			refreshLocks();

		} catch (Exception e) {

			Log.e(logTag, "MenuGrid -- Error inflating menu.", e);
		}
	}

	/**
	 * Page p fills the rows from design items 15+10p to 24+10p: row1 gets the first five and row2
	 * the next five. For example, page 2 gives row1 items 35 to 39 and row2 items 40 to 44. Labels
	 * come from pagedTextGrid, and pttIndex changes only when nextFrame is not negative. The
	 * lastProc parameter hides the static field, so the MAPS and TTYPE tests read the caller's
	 * key.
	 */
	public void showSecondary(int pageIndex, int nextFrame, String lastProc) {
		if( app.pttIndex != nextFrame && nextFrame >= 0)
			app.pttIndex = nextFrame;
		secondaryMenu.setVisibility(View.VISIBLE);
		for (int i = 0; i < 5; i++) {
			row1Buttons[i]
					.setTag(CommandTable.getItems().get(i + pageIndex * 10 + 15));
			row2Buttons[i].setTag(CommandTable.getItems().get(i + 5 + pageIndex * 10 + 15));
			row1Buttons[i].setText(new String(
					CommandTable.pagedTextGrid[pageIndex][0][i]));
			row1Buttons[i].setTextOn(new String(
					CommandTable.pagedTextGrid[pageIndex][0][i]));
			row1Buttons[i].setTextOff(new String(
					CommandTable.pagedTextGrid[pageIndex][0][i]));
			row2Buttons[i].setText(new String(
					CommandTable.pagedTextGrid[pageIndex][1][i]));
			row2Buttons[i].setTextOn(new String(
					CommandTable.pagedTextGrid[pageIndex][1][i]));
			row2Buttons[i].setTextOff(new String(
					CommandTable.pagedTextGrid[pageIndex][1][i]));
			row1Buttons[i].setChecked(false);
			row2Buttons[i].setChecked(false);

			CommandItem cmd = (CommandItem)row1Buttons[i].getTag();
			updateButtonLock(row1Buttons[i], cmd.key);
			cmd = (CommandItem)row2Buttons[i].getTag();
			updateButtonLock(row2Buttons[i], cmd.key);
		}
		// After all ten buttons are cleared, row1's last button is checked.
		row1Buttons[4].setChecked(true);

		// Each config map index is checked as paired here with a button key. Heading-up is checked
		// when either rotation mode is on.
		if (lastProc != null && lastProc.equals("MAPS")) {
			LocationInit config = app.getConfig();
			if (config != null) {
				if (config.isMapEnabled(0))
					setMenuButtonChecks("MAPS_IMAP");
				if (config.isMapEnabled(1))
					setMenuButtonChecks("MAPS_MMAP");
				if (config.isMapEnabled(3))
					setMenuButtonChecks("MAPS_IMAGE");
				if (config.isMapEnabled(2))
					setMenuButtonChecks("MAPS_CMAP");
				if (config.isMapEnabled(4))
					setMenuButtonChecks("MAPS_OTHER");
				if (config.isMapEnabled(5))
					setMenuButtonChecks("MAPS_CVMAP");
				if (config.isMapEnabled(6))
					setMenuButtonChecks("MAPS_MVMAP");
				if (config.isShowAvailable())
					setMenuButtonChecks("MAPS_AVAIL");
			}
			if (RotateView.compassRotatePhone
					|| RotateView.headingRotate)
				setMenuButtonChecks("MAPS_HEADING_UP");
		}

		if (lastProc != null && lastProc.equals("TTYPE")) {

			// getIdentifier returns 0 for a missing drawable, so the catalog fallback runs only
			// when neither level drawable exists.
			int resId = app.getResources()
				.getIdentifier("track_level", "drawable", app.getPackageName());
			resId = (resId > 0) ? resId : app.getResources()
						.getIdentifier("commercial_level", "drawable", app.getPackageName());
			if (resId > 0) {

			}
			else if (SymbolIcons.catalog != null) {
				// without level icons, fill empty slots with the catalog's switchable categories
				ArrayList<SymbolCatalog.SymbolEntry> entries =
						SymbolIcons.catalog.getEntries();
				if (entries != null) {
					int n = entries.size();
					if( n > 0) {
						// A single cursor i walks the catalog across both loops, taking one entry
						// for each empty-labelled slot. An entry that is not a switch is still
						// used up, and that slot stays empty for the next entry. For example, with
						// entries [switch, other, switch] and row2 slots 0 to 2 empty, slot 0 gets
						// entry 0, slot 1 stays empty, and slot 2 gets entry 2.
						int i = 0;
						for( int k = 0; k < 5; ++k) {
							if (i < n && row2Buttons[k].getText().toString().length() <= 0) {
								SymbolCatalog.SymbolEntry e= entries.get(i++);
								if (e != null && e.group == SymbolCatalog.SymbolEntry.groupSwitch) {
									CommandTable.CommandItem cmd = new CommandTable.CommandItem();
									 cmd.key = "cat_"+e.category;
									 cmd.flagName = "TOGGLE";
									 // The label drops the four-character cat_ prefix and keeps at
									 // most five characters. For example, category vehicles gives
									 // key cat_vehicles and label vehic.
									 String label = (cmd.key.length() > 9) ? cmd.key.substring(4,9) : cmd.key.substring(4);
									 cmd.label = label;
									row2Buttons[k].setTag(cmd);
									row2Buttons[k].setText(label);
									row2Buttons[k].setTextOn(label);
									row2Buttons[k].setTextOff(label);
									row2Buttons[k].setChecked(false);
								}
							}
						}
						for( int k = 0; k < 5; ++k) {
							// Only slots 0 to 3 of row1 are filled, so the checked row1Buttons[4]
							// is kept.
							if (i < n && row1Buttons[k].getText().toString().length() <= 0 && k < 4) {
								if (i < n) {
									SymbolCatalog.SymbolEntry e = entries.get(i++);
									if (e != null && e.group == SymbolCatalog.SymbolEntry.groupSwitch) {
										CommandTable.CommandItem cmd = new CommandTable.CommandItem();
										cmd.key = "cat_"+e.category;
										cmd.flagName = "TOGGLE";
										String label = (cmd.key.length() > 9) ? cmd.key.substring(4,9):cmd.key.substring(4);
										cmd.label = label;
										row1Buttons[k].setTag(cmd);
										row1Buttons[k].setText(label);
										row1Buttons[k].setTextOn(label);
										row1Buttons[k].setTextOff(label);
										row1Buttons[k].setChecked(false);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns one record per track that is both in net and listed. Each record holds a one-letter
	 * net code, with L for any other type, the location followed by two tabs, and the comment
	 * followed by a newline. The "" + prefix turns a null location or comment into the text null.
	 * Grid holds the station id value, and active holds whether the track is verified.
	 */
	public ArrayList<StationRecord> getStationList() {
		ArrayList<StationRecord> stationList = new ArrayList<StationRecord>();

		String temp;
		for (TrackFile file : LifeRingApplication.getInstance().getTrackManager().getTracks()) {
			StationRecord stationRecord = new StationRecord();
			if (file != null && file.isInNet() && file.isListed()) {
				stationRecord.setCallSign(file.getCallSign().getText());
				switch (file.getData().getStatus().getNetType()) {
				case IN_NET_SMS:
					temp = "S";
					stationRecord.setName(temp);
					break;
				case IN_NET_TCP:
					temp = "T";
					stationRecord.setName(temp);
					break;
				case IN_NET_PDT:
					temp = "P";
					stationRecord.setName(temp);
					break;
				case REMOTE_NET:
					temp = "R";
					stationRecord.setName(temp);
					break;
				default:
					temp = "L";
					stationRecord.setName(temp);
					break;
				}
				temp = "" + LifeRingApplication
						.getInstance()
						.formatLocation(
								file.getData().getReport()
										.getLocation());
				stationRecord.setLocation(temp + "\t\t");
				temp = "" + file.getData().getReport().getComment() + "\n";
				stationRecord.setComment(temp);
				stationRecord.setGrid(file.getStationId().getValue());
				stationRecord.setActive(file.isVerified());
				stationList.add(stationRecord);
			}

		}
		return stationList;
	}

	/**
	 * An empty action gives an empty string. DISPLAY_SETUP and P_LIST build and return their own
	 * text, and any other unknown action returns the empty string.
	 */
	public String buildInfoText(String action) {
		StringBuffer buf = null;
		String temp = "";
		if (action.length() <= 0)
			return temp;
		buf = new StringBuffer();

		if (action.equals("DX")) {
			buf.append("Data Reduction\n\n");
		} else if (action.equals("LOG_DUMP")) {
			buf.append("Log Reduction\n\n");
		} else if (action.equals("DISPLAY_SETUP")) {
			LocationInit config = app.getConfig();
			buf.append("Setup Params\n\n");
			if (LifeRingApplication.getInstance().getBuildInfo().isDtcsEnabled())
				temp = "Compiled for DTCS\n";
			else {
				// In sync mode 4 the server and port text come from RidCommListener instead of the
				// config.
				if (app.getSyncMode() == 4) {
					temp = "Server " + RidCommListener.getLastCommand()
							+ " Port  "
							+ RidCommListener.getBufferSize()
							+ "\n";
				} else {
					temp = "Server " + config.getServerHost()
							+ " Port  "
							+ config.getServerPort()
							+ "\n";
				}
			}
			buf.append(temp);
			buf.append("UID = " + app.getUid() + "\n");
			buf.append("Version " + LifeRingApplication.getInstance().getVersionInfo()
					+ "\n");
			buf.append("License " + app.getLicense().getType()+" "+app.getLicense().getSerial()+" "+app.getLicense().getStatus()+"\n");
			temp = "";
			// Flags are joined with their own spacing; for example, binary plus packed gives "
			// Binary Pack". Encryption adds the cipher mode's ordinal.
			if (config.isBinary())
				temp += " Binary ";
			if (config.isAck())
				temp += " Ack ";
			if (config.isPacked())
				temp += "Pack";
			if (config.isEncrypted())
				temp += " Encrypt " + app.getCipher().getMode().ordinal();
			buf.append("MsgSpec " + temp + "\n");

			String ip = LongRunningService.getLocalAddress();
			temp = (ip != null) ? "IP: " + ip + "\n" : "IP: not found\n";
			buf.append(temp);
			if (config.isMilitary())
				buf.append("Compiled for Military\n");
			if (AgisTileProvider.MAP_ZOOM_TILE_OFFSET > 0)
				buf.append("Map Zoom Offset = "
						+ AgisTileProvider.MAP_ZOOM_TILE_OFFSET
						+ "\n");
			if (app.getConfig().getPersistence() != 0)
				buf.append("Persistent\n");

			return buf.toString();
		} else if (action.equals("P_LIST")) {
			// Writes one line per in-net track: call sign, three tabs, a code with two tabs, the
			// location, then the comment.
			for (TrackFile file : app.getTrackManager().getTracks()) {
				if (file.isInNet()) {
					buf.append(file.getCallSign().getText() + "\t\t\t");
					// Unlike getStationList, net types outside these cases get no code, and the listed
					// flag is not checked.
					switch (file.getData().getStatus().getNetType()) {
					case LOCAL:
						temp = "L\t\t";
						buf.append(temp);
						break;
					case IN_NET_SMS:
						temp = "S\t\t";
						buf.append(temp);
						break;
					case IN_NET_TCP:
						temp = "T\t\t";
						buf.append(temp);
						break;
					case IN_NET_PDT:
						temp = "P\t\t";
						buf.append(temp);
						break;
					case REMOTE_NET:
						temp = "R\t\t";
						buf.append(temp);
						break;
					default:
						break;
					}

					temp = LifeRingApplication
							.getInstance().formatLocation(
									file.getData().getReport().getLocation());
					buf.append(temp);
					temp = "" + file.getData().getReport().getComment() + "\n";
					buf.append(temp);
				}
			}
			return buf.toString();
		} else {
			return temp;
		}

		// DX and LOG_DUMP end here, returning their header with the empty temp appended.
		return buf.append(temp).toString();
	}

	public void setOnButtonClickListener(OnButtonClickListener listener) {
		buttonListener = listener;
	}

	public void setFixedButtonBackgroundId(int id) {
		this.fixedBackgroundId = id;
	}

	/**
	 * These getters return the internal arrays themselves, so callers share them with this view.
	 */
	public Button[] getMainButtons() {
		return mainButtons;
	}

	public Button[] getRow1Buttons() {
		return row1Buttons;
	}

	public Button[] getRow2Buttons() {
		return row2Buttons;
	}

	public void setLastSelectedButton(ToggleButton selected) {
		this.lastSelected = selected;
	}

	public ToggleButton getLastSelectedButton() {
		return lastSelected;
	}

	/**
	 * Broadcasts the action; handleLocalButton puts secondary mode back to 0 when this returns
	 * false.
	 */
	public boolean handleGroupAction(View view, String action) {
		handleButton(action);
		return false;
	}

	/**
	 * Click routing. A repeat of lastProc restores the switches layout. SWITCHES goes straight to
	 * handleLocalButton, bypassing both the listener and selectBlocks. A set listener takes any
	 * other CommandItem click. Otherwise, SECONDARY items page, zoom is broadcast, known keys go
	 * through handleButtonEvent, and the rest go out as a font-button broadcast.
	 */
	@Override
	public void onClick(View v) {
		Object t = v.getTag();
		if (v instanceof ToggleButton) {
			lastSelected = (ToggleButton) v;
		}
		if (t != null && t instanceof CommandTable.CommandItem) {
			CommandTable.CommandItem cmd = (CommandTable.CommandItem) t;
			// SWITCHES and TLEVEL are excluded, so pressing them again runs their handlers instead
			// of restoring the layout.
			if (cmd.key.equals(lastProc) && !lastProc.equals("SWITCHES")
					&& !lastProc.equals("TLEVEL")) {
				refreshButtons();
				return;
			}
			if (cmd.key.equals("SWITCHES")) {
				CommandTable.reset();
				handleLocalButton(cmd.key, v);
			}
			else if (buttonListener != null) {
				buttonListener.onButtonClick(v, t);
			} else {
				if (cmd.flagName.equals("SECONDARY")
						&& !cmd.key.equals("TLEVEL")) {

					// keyCodes maps the key to a page index, and each SECONDARY key other than
					// TLEVEL needs an entry there, because unboxing a missing entry throws.
					// Passing the current pttIndex as nextFrame leaves it unchanged.
					showSecondary(CommandTable.keyCodes.get(cmd.key),
							app.pttIndex, cmd.key);
					lastProc = cmd.key;
					LifeRingMain.MarkerOverlay mapOverlay = LifeRingMain.getMapOverlay();
					// The map overlay's selection is used, or -1 when there is no overlay.
					int trackPointer = -1;
					if( mapOverlay != null)
						trackPointer = mapOverlay.getSelectedIndex();
					if (cmd.key.equals("TRACK")
							|| (cmd.key.equals("TTYPE") && trackPointer >= 0))
						refreshTrackIdChecks(trackPointer);
					else if (cmd.key.equals("MAPS"))
						updateFilterChecks();
					else if (cmd.key.equals("SETUP"))
						refreshHistoryChecks(trackPointer);
					return;
				} else if (cmd.key.equals("ZOOM_OUT")
						|| cmd.key.equals("ZOOM_IN")) {
					// Zoom is broadcast under its uppercase key here, because this path skips the
					// rename in handleLocalButton.
					handleButton(cmd.key);
				}
				else if( CommandTable.usedKeys.contains(cmd.key)) {
					handleButtonEvent(cmd.key, ButtonEvent2.SELECT, v);
				}
				else {
					// Keys outside usedKeys are broadcast as ACTION_FONT_BUTTON_PRESS with no
					// permission gate.
					Intent intent = new Intent("com.lornevex.android.private.ACTION_FONT_BUTTON_PRESS");
					intent.putExtra("proc", cmd.key);
					LifeRingApplication.getInstance().sendBroadcast(intent);
				}

			}
		} else if (t != null) {
			// A button whose tag is not a CommandItem, such as a placeholder String, is sent as
			// READOUT_SCREEN with that tag.
			broadcastPress("READOUT_SCREEN", v);
		}
		// Unless its flag is STATE, a command button is unchecked after each click so that it
		// behaves as a momentary button. The early returns above skip this step.
		if (v != null && v instanceof ToggleButton && t != null) {
			if (t instanceof CommandItem
					&& !((CommandItem) t).flagName.equals("STATE"))
				((ToggleButton) v).setChecked(false);
		}
	}

	/**
	 * Checks only the first main-row button whose key matches; the other buttons are left as they
	 * are.
	 */
	public void setPrimaryButtonChecks(String buttonTag) {
		for (int i = 0; i < 5; ++i) {
			Object o = mainButtons[i].getTag();
			if (o != null && o instanceof CommandItem) {
				if (((CommandItem) o).key.equals(buttonTag)) {
					mainButtons[i].setChecked(true);
					break;
				}
			}
		}
	}

	public View findViewByTag(Object data) {
		return findViewInTree(this, data);
	}

	/**
	 * Depth-first, pre-order search that compares tags with equals; the first match is returned. A
	 * null data value returns null.
	 */
	private static View findViewInTree(ViewGroup group, Object data) {
		View returnedView = null;
		if (data != null) {
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				View child = group.getChildAt(i);
				Object childData = child.getTag();
				if (childData != null && childData.equals(data)) {
					returnedView = child;
					break;
				} else if (child instanceof ViewGroup) {
					returnedView = findViewInTree((ViewGroup) child, data);
					if (returnedView != null)
						break;
				}
			}
		}
		return returnedView;
	}

	/**
	 * Applies lock/enable visual state to a button based on whether the user has
	 * permission for the command.
	 */
	private void updateButtonLock(Button btn, String key) {
		// The accessibility description is built from the button's current text, so labels must be
		// set before this runs. refreshButtons and showSecondary both set text first.
		String cmd = app.getCommandKey(key);
		boolean locked = !app.isUnlocked(cmd);
		btn.setAlpha(locked ? 0.55f : 1.0f);
		CharSequence base = btn.getText();
		CharSequence desc = base
				+ (locked ? " \u2014 Locked. Reach out to your administrator for access." : "");
		btn.setContentDescription(desc);
	}

	/**
	 * Recursively walks the button tree and updates lock state on all buttons.
	 */
	public void refreshLocks() {
		// Starts at this view, so the main row and both secondary rows are covered.
		updateLockStates(this);
	}

	/**
	 * The key comes from a CommandItem tag, or else from a String stored under the keyed tag
	 * app_name. A plain String tag, such as a placeholder, is ignored, and so is any button with
	 * neither tag.
	 */
	private void updateLockStates(View v) {
		if (v instanceof Button) {
			Object t = v.getTag();
			Object cmdTag = v.getTag(com.cyvavia.media.android.R.string.app_name);
			String key = null;
			if (t instanceof CommandTable.CommandItem) {
				key = ((CommandTable.CommandItem) t).key;
			} else if (cmdTag instanceof String) {
				key = (String) cmdTag;
			}
			if (key != null) {
				updateButtonLock((Button) v, key);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				updateLockStates(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Restores the switches layout. Row1 gets design items 5 to 9 and row2 gets items 10 to 14,
	 * with labels from textGrid rows 1 and 2, and every button is cleared. It then marks SWITCHES
	 * as lastProc, shows the panel, checks mainButtons[4], and turns pttIndex 6 into 1. When the
	 * own track is verified, EMERGENCY and CONTACT are checked.
	 */
	public void refreshButtons() {
		for (int i = 0; i < 5; i++) {
			row1Buttons[i].setTag(CommandTable.getItems().get(i + 5));
			row2Buttons[i].setTag(CommandTable.getItems().get(i + 10));
			row1Buttons[i].setText(new String(
					CommandTable.textGrid[1][i]));
			row2Buttons[i].setText(new String(
					CommandTable.textGrid[2][i]));
			row1Buttons[i].setTextOn(new String(
					CommandTable.textGrid[1][i]));
			row2Buttons[i].setTextOn(new String(
					CommandTable.textGrid[2][i]));
			row1Buttons[i].setTextOff(new String(
					CommandTable.textGrid[1][i]));
			row2Buttons[i].setTextOff(new String(
					CommandTable.textGrid[2][i]));
			row1Buttons[i].setChecked(false);
			row2Buttons[i].setChecked(false);

			CommandItem cmd = (CommandItem) row1Buttons[i].getTag();
			updateButtonLock(row1Buttons[i], cmd.key);
			cmd = (CommandItem) row2Buttons[i].getTag();
			updateButtonLock(row2Buttons[i], cmd.key);
		}
		lastProc = "SWITCHES";

		if (secondaryMenu.getVisibility() == View.GONE) {
			secondaryMenu.setVisibility(View.VISIBLE);
		}
		mainButtons[4].setChecked(true);
		if (app.pttIndex == 6)
			app.pttIndex = 1;
		if (AppPreferences.getOwnTrack() != null) {
			if (AppPreferences.getOwnTrack().isVerified()) {
				setButtonChecked("EMERGENCY", true);
				setButtonChecked("CONTACT", true);
			}
		}

	}

	public void refreshTrackIdChecks(int trackPointer) {
		TrackFile checkedTrack = LifeRingApplication.getInstance().getTrackManager().getTrack(
				trackPointer);
		if (checkedTrack != null) {
			// The affiliation is read before checkAffiliation runs, so the button is chosen from
			// that earlier value. Any other value passes an empty key.
			AppConstants.AffiliationType id = checkedTrack
					.getData().getStatus().getAffiliation();
			checkedTrack.getData().getStatus().checkAffiliation();
			if (id != null) {
				String button = "";
				if (id == AppConstants.AffiliationType.ID_UNKNOWN)
					button = "TRACK_ID_UNKN";
				else if (id == AppConstants.AffiliationType.ID_FRIEND)
					button = "TRACK_ID_FRND";
				else if (id == AppConstants.AffiliationType.ID_HOSTILE)
					button = "TRACK_ID_HOSTILE";
				else if (id == AppConstants.AffiliationType.ID_AFRIEND)
					button = "TRACK_ID_AFRND";
				setButtonChecked(button, true);
			}
		}
	}

	/**
	 * HIST_SELECT is checked when the selected track has any history or points; HISTORY is checked
	 * when historyPending is set.
	 */
	public void refreshHistoryChecks(int trackPointer) {

		if (trackPointer >= 0) {
			TrackFile file = LifeRingApplication
					.getInstance().getTrackManager().getTrack(trackPointer);
			if (file != null && (file.getHistoryCount() > 0 || file.getPointCount() > 0)) {
				setButtonChecked("HIST_SELECT", true);
			}
		}
		if (historyPending)
			setButtonChecked("HISTORY", true);

	}

	/**
	 * Only sets checks and never clears them; it relies on showSecondary having unchecked every
	 * button just before it runs.
	 */
	private void updateFilterChecks() {
		if (LifeRingMain.isTrackNumbersShown())
			setMenuButtonChecks("DISP_TN");
		if (LifeRingMain.isFriendlyFilter())
			setMenuButtonChecks("TRACK_FILTER_FRND");
		if (LifeRingMain.isHostileFilter())
			setMenuButtonChecks("TRACK_FILTER_HOSTILE");
		if (LifeRingMain.isUnknownFilter())
			setMenuButtonChecks("TRACK_FILTER_UNKN");
	}

}
