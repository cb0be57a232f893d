/*
 * Reads design files of five-column lines into CommandItem records, skips lines whose platform is
 * PC, and writes each item's key, flag bits and label into fixed grids: a 6x5 set for items with
 * page -1 and a 25x6x5 set for numbered pages. load drives the parse through splitColumns,
 * parseAddress and PlatformType2.parse, then placeItem, which gets flag bits from lookupFlag.
 * After all lines are read, load gives each primary item the secondary item with the same key as
 * its parent. All state is static and shared, and reset clears only the fire/hold/check/list
 * toggles and the current page.
 */
package com.lornevex.android.widget;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import app.messages.UpperKey;
import app.messages.ShortText;

/**
 * Data structures for handling the user interface app design files. Each line
 * of such a file describes one command button: its address, the platform it
 * belongs to, its label, its command key and its flag.
 */
public class CommandTable {

	/*
	 * All items read from the design files.
	 */

	private static ArrayList<CommandItem> items;

	public static boolean pending;
	public static boolean active;
	/*
	 * Mapping of flag names to their bit values.
	 */
	public static Hashtable<String, Integer> flagBits = new Hashtable<String, Integer>();
	/**
	 * Filled by load with the key of every item that is not PC-only; repeated keys collapse into
	 * one entry.
	 */
	public static Set<String> usedKeys = new HashSet<String>();
	/**
	 * Maps a key to the page of the first paged item found at row 0, column 4; later items with
	 * the same key do not overwrite it.
	 */
	public static Hashtable<String, Integer> keyCodes = new Hashtable<String, Integer>();
	/**
	 * Indexed [row][column] with rows 0 to 5 and columns 0 to 4; holds -1 where the item's flag
	 * name is unknown.
	 */
	public static int[][] flagGrid = new int[6][5];
	public static String[][] nameGrid = new String[6][5];
	/**
	 * The inner length of 10 is only a starting size: placeItem replaces each cell with an array
	 * exactly as long as the label.
	 */
	public static char[][][] textGrid = new char[6][5][10];
	/*
	 * Per page data for items placed on a numbered page.
	 */
	public static int[][][] pagedFlagGrid = new int[25][6][5];
	public static String[][][] pagedNameGrid = new String[25][6][5];
	public static char[][][][] pagedTextGrid = new char[25][6][5][10];

	/**
	 * -1 is the same value parseAddress gives a "-" page and ItemLevel.levelOf treats as primary;
	 * reset restores it.
	 */
	public static int currentPage = -1;

	/* Boolean state related to fires operations. */
	public static boolean firesOn = false;
	public static boolean holdOn = false;
	public static boolean checkOn = false;
	public static boolean listOn = false;

	/*
	 * Mapping between the name of the command and the id of the drawable
	 * image/icon used on the command button.
	 */
	public static HashMap<String, Integer> iconIds = new HashMap<String, Integer>();
	/*
	 * Lists of command keys categorized into logical groupings.
	 */
	public static String[] toolKeys = new String[] { "SETUP", "WBOARD",
			"VOICE", "FTEXT_MENU", "REPORT", "PLACES", "COMMAND_REQUEST",
			"MARKER", "GROUP", };

	public static String[] mapKeys = new String[] { "MAPS" };
	public static String[] commandKeys = new String[] { "COMMAND_REQUEST" };
	/*
	 * Buttons and events for fire-related operations.
	 */
	public static String firesKey = "FIRES";
	public static String fireKey = "FIRE";
	public static String holdFireKey = "HOLDFIRE";
	public static String checkFiresKey = "CHECK FIRES";
	public static String commandListKey = "COMMAND_LIST";
	public static String listKey = "LIST";
	public static String cancelKey = "CANCEL";
	public static String cancelLabel = "CANCEL";

	/*
	 * The target key that clears a drawn route.
	 */
	public static final UpperKey CLEAR = new UpperKey("CLEAR");

	/**
	 * Each triple holds a display label, a command key and the text "false".
	 */
	public static String[] fireLabels = new String[] { fireKey, firesKey,
			Boolean.FALSE.toString(), };

	public static String[] checkFiresLabels = new String[] { checkFiresKey,
			holdFireKey, Boolean.FALSE.toString(), };

	public static String[] listLabels = new String[] { listKey,
			commandListKey, Boolean.FALSE.toString(), };

	public static String[] cancelLabels = new String[] { cancelLabel,
			cancelKey, Boolean.FALSE.toString(), };

	public static int defaultTier = 1;

	/*
	 * The design file asset the menu grid is built from.
	 */
	public static String designFile = "config/agis_design.def";

	/**
	 * Read from string resources when the class is first initialized, so the application instance
	 * must already be available at that point.
	 */
	public static final String streamVideoLabel = LifeRingApplication.getInstance()
			.getString(R.string.stream_video);

	public static final String buttonSizeLabel = LifeRingApplication.getInstance()
			.getString(R.string.button_size);

	public static final ShortText spaceSeparator = new ShortText(" ");

	private CommandTable() {
	}

	/**
	 * One parsed design line; parent stays null unless load links this primary item to a secondary
	 * item with the same key.
	 */
	public static class CommandItem {

		public String label;
		public PlatformType2 platform;
		public String flagName;
		public String key;
		public ItemAddress address;
		CommandItem parent;
		public ItemLevel level;

		public CommandItem() {
		}

		@Override
		public String toString() {
			return "{Item: " + label + " " + key + " " + flagName + "}";

		}

	}

	public static enum PlatformType2 {
		PC, MOBILE, BOTH;

		/**
		 * Matching is exact and case-sensitive: "PC" gives PC, "PPC" gives MOBILE, and any other
		 * text, "BOTH" included, gives BOTH; a null target throws NullPointerException.
		 */
		public static PlatformType2 parse(String target) {
			if (target.equals("PC")) {
				return PC;
			} else if (target.equals("PPC")) {
				return MOBILE;
			}
			return BOTH;
		}
	}

	public static enum ButtonType {
		PUSH, TOGGLE, PARENT, IGNORE;

		/**
		 * Maps "SECONDARY" to PARENT, "TOGGLE" to PUSH and "STATE" to TOGGLE; anything else gives
		 * IGNORE.
		 */
		static ButtonType parse(String target) {
			if (target.equals("SECONDARY")) {
				return PARENT;
			}
			if (target.equals("TOGGLE")) {
				return PUSH;
			}
			if (target.equals("STATE")) {
				return TOGGLE;
			}
			return IGNORE;
		}

	}

	public static enum ItemLevel {
		PRIMARY, SECONDARY;
		/**
		 * Only page -1 is primary; page 0 and every higher page count as secondary.
		 */
		static ItemLevel levelOf(int page) {
			return (page == -1) ? PRIMARY : SECONDARY;
		}
	}

	/**
	 * The address or "page,row,column" string resolved into its page, row and
	 * column components.
	 *
	 */
	public static class ItemAddress {

		public int page, row, column;
	}

	/**
	 * A negative page writes into the 6x5 grids and any other page into the paged grids; a later
	 * item at the same address overwrites the earlier one, and a null label throws
	 * NullPointerException.
	 */
	private static void placeItem(CommandItem item) {
		String key = item.key;
		int flag = lookupFlag(item.flagName);
		if (item.address.page < 0) {
			CommandTable.flagGrid[item.address.row][item.address.column] = flag;
			CommandTable.nameGrid[item.address.row][item.address.column] = key;
			CommandTable.textGrid[item.address.row][item.address.column] = item.label
					.toCharArray();
		} else {
			CommandTable.pagedFlagGrid[item.address.page][item.address.row][item.address.column] = flag;
			CommandTable.pagedNameGrid[item.address.page][item.address.row][item.address.column] = key;
			CommandTable.pagedTextGrid[item.address.page][item.address.row][item.address.column] = item.label
					.toCharArray();
		}
	}

	/**
	 * Creates the list lazily and returns the same shared list every time; load only appends to
	 * it, so loading twice keeps the items from both loads.
	 */
	public static ArrayList<CommandItem> getItems() {
		if (items == null) {
			items = new ArrayList<CommandItem>();
		}
		return items;
	}

	/**
	 * Exact, case-sensitive match against mapKeys; a null key returns false because equals(null)
	 * is false.
	 */
	public static boolean isMapKey(String commandKey) {
		for (String key : mapKeys) {
			if (key.equals(commandKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new list on each call, but the items in it are the shared CommandItem objects.
	 */
	public static ArrayList<CommandItem> getPrimaryItems() {
		ArrayList<CommandItem> primary = new ArrayList<CommandItem>();
		for (CommandItem item : getItems()) {
			if (item.level == ItemLevel.PRIMARY) {
				primary.add(item);
			}
		}
		return primary;
	}

	public static boolean isToolKey(String commandKey) {
		for (String key : toolKeys) {
			if (key.equals(commandKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * put replaces any earlier value for the same key, so a key mapped twice keeps its last icon;
	 * TRACK_VAMP ends up with streamicon.
	 */
	public static void initIcons() {
		iconIds.put("MSG_CHAT", R.drawable.chaticon);
		iconIds.put("VOICE", R.drawable.talkicon);
		iconIds.put("CALL", R.drawable.talkcallicon);
		iconIds.put("MUMBLE_CALL", R.drawable.talkcallicon);
		iconIds.put("PTT", R.drawable.talkptt);
		iconIds.put("PTT_ICON", R.drawable.talkptticon);
		iconIds.put("MSG_WBCLR", R.drawable.wboardclearicon);
		iconIds.put("MSG_WBSAV", R.drawable.wboardsaveicon);
		iconIds.put("MSG_WBORD", R.drawable.wboarddrawicon);
		iconIds.put("WBOARD", R.drawable.wboardicon);
		iconIds.put("ZOOM_OUT", R.drawable.zoomouticon);
		iconIds.put("ZOOM_IN", R.drawable.zoominicon);
		iconIds.put("BLANK", R.drawable.blankicon);
		iconIds.put("TRACK_TAMP", R.drawable.text);
		iconIds.put("MSG_FREETEXT", R.drawable.texticon);
		iconIds.put("TRACK_AAMP", R.drawable.photo);
		iconIds.put("TRACK_PAMP", R.drawable.photo);
		iconIds.put("TRACK_VAMP", R.drawable.photo);
		iconIds.put("TRACK_FAMP", R.drawable.photo);
		iconIds.put("MSG_PHOTO", R.drawable.photoicon);
		iconIds.put("SETUP", R.drawable.setupicon);
		iconIds.put("GROUP_ADHOC", R.drawable.setupgroupsicon);
		iconIds.put("GROUP_ADMIN", R.drawable.admingroupsicon);
		iconIds.put("GROUP_INVITE", R.drawable.setupgroupsicon);
		iconIds.put("GROUP_MY_GROUPS", R.drawable.setupgroupsicon);
		iconIds.put("GROUP_MAILBOX", R.drawable.mboxgroupsicon);
		iconIds.put("GROUP", R.drawable.setupgroupsicon);
		iconIds.put("PING", R.drawable.setuprefreshicon);
		iconIds.put("LOGS", R.drawable.setuplogsicon);
		iconIds.put("NETS", R.drawable.talknetsicon);
		iconIds.put("CONTACT", R.drawable.emergencyicon);
		iconIds.put("EMERGENCY", R.drawable.emergencyicon);
		iconIds.put("FTEXT_MENU", R.drawable.messageicon);
		iconIds.put("READOUT_SCREEN", R.drawable.detail);
		iconIds.put("MAPS", R.drawable.mapsicon);
		iconIds.put("GPS_PLAYBACK", R.drawable.mapsicon);
		iconIds.put("MSG_WBLOAD", R.drawable.readicon);
		iconIds.put("MSGLIST", R.drawable.readicon);
		iconIds.put("TRACK_VAMP", R.drawable.streamicon);
		iconIds.put("TLEVEL", R.drawable.symbolcreateicon);
		iconIds.put("UTRK", R.drawable.symbolmoveicon);
		iconIds.put("DROPTRK", R.drawable.symboldeleteicon);
		iconIds.put("TRACK_CAMERA", R.drawable.symbolcameraicon);
		iconIds.put("HISTORY", R.drawable.symboltailicon);
		iconIds.put("HIST_SELECT", R.drawable.symboltailxicon);
		iconIds.put("SITE_AMP", R.drawable.detailicon);
		iconIds.put("INFO_MONITOR", R.drawable.detailicon);
		iconIds.put("HOME", R.drawable.centericon);
		iconIds.put("TRACK_NAVIGATE", R.drawable.directionsicon);
		iconIds.put("ADDRESS_LOOKUP", R.drawable.addressicon);
		iconIds.put("PLACES", R.drawable.placesicon);
		iconIds.put("TOGGLE_INAV", R.drawable.forceinavicon);
		iconIds.put("COMMAND_REQUEST", R.drawable.command);
		iconIds.put(firesKey, R.drawable.call_for_fire);
		iconIds.put(holdFireKey, R.drawable.holdfire_6);
		iconIds.put(commandListKey, R.drawable.detailicon);
		iconIds.put(cancelKey, R.drawable.symboldeleteicon);
		iconIds.put("MARKER", R.drawable.marker);
		iconIds.put("DB_LIST", R.drawable.read);
		iconIds.put("DB_QUERY", R.drawable.query);
		iconIds.put("DB_REPORT", R.drawable.report);
		iconIds.put("DB_FIXEDPT", R.drawable.point);
		iconIds.put("DB_NAME", R.drawable.name);
		iconIds.put("DL_NAME", R.drawable.name);
		iconIds.put("DB_UTRK", R.drawable.move);
		iconIds.put("DB_DELETE", R.drawable.symboldeleteicon);
		iconIds.put("DB_TAMP", R.drawable.text);
		iconIds.put("DB_AAMP", R.drawable.icon_audio);
		iconIds.put("DB_MIC_AMP", R.drawable.icon_mic);
		iconIds.put("DB_PAMP", R.drawable.photo);
		iconIds.put("DB_VAMP", R.drawable.video);
		iconIds.put("DB_FAMP", R.drawable.file);
		// Special case for the button_size
		iconIds.put(buttonSizeLabel, R.drawable.size);
		// With the localized label above, the plain keys SIZE and BUTTON_SIZE map to the same size
		// icon.
		iconIds.put("SIZE", R.drawable.size);
		iconIds.put("BUTTON_SIZE", R.drawable.size);
		iconIds.put("DB_STATUS", R.drawable.notepad);
		iconIds.put("CSIGN", R.drawable.notepad);
		iconIds.put("MIC", R.drawable.command);
		iconIds.put("POINTER_REMOVE",
				R.drawable.symboldeleteicon);
		iconIds.put("DIRECT_VIDEO", R.drawable.streamicon);
		iconIds.put("BARCODE", R.drawable.streamicon);
		iconIds.put("SHARE_MSG", R.drawable.messageicon);
		iconIds.put("SHARE_CHAT", R.drawable.chaticon);
	}

	/**
	 * Returns the bit value of the named flag, or -1 if the flag is unknown.
	 */
	public static int lookupFlag(String flag) {
		// flagBits starts empty, so the first call fills it through initFlags.
		if (flagBits == null || flagBits.size() < 1) {
			flagBits = new Hashtable<String, Integer>();
			initFlags();
		}
		// Scans the keys one by one and returns -1 where a plain get would return null; for
		// example "STATE" gives 8192, "HOLD" gives 327680, and "PUSH" or null gives -1.
		Enumeration<String> keys = flagBits.keys();
		while (keys.hasMoreElements()) {
			if (keys.nextElement().equals(flag)) {
				return flagBits.get(flag);
			}
		}
		return -1;
	}

	/**
	 * Reads a design file and adds its items to the table. Both the reader and
	 * the stream are closed afterwards.
	 */
	public static CommandTable load(InputStream input) throws IOException {
		// The returned instance carries no data; everything read goes into the static fields.
		CommandTable table = new CommandTable();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input));
			try {
				String line;
				String[] fields;
				ArrayList<CommandItem> secondary = new ArrayList<CommandItem>();
				ArrayList<CommandItem> primary = new ArrayList<CommandItem>();
				while ((line = reader.readLine()) != null) {
					/*
					 * Ignore blank lines and lines beginning with the
					 * semicolon.
					 */
					line = line.trim();
					if (line.length() == 0 || line.startsWith(";")) {
						continue;
					}
					/*
					 * Collapse tabs and consecutive spaces into single spaces.
					 */
					line = line.replaceAll("\\t+", " ");
					line = line.replaceAll(" +", " ");

					// Quoted labels stay whole; for example -,0,1 PPC "Zoom In" ZOOM_IN FALSE
					// gives five fields, addressed to page -1, row 0, column 1.
					fields = CommandTable.splitColumns(line);
					int len = fields.length;
					// A line with any other column count ends the load with this exception, and
					// items from earlier lines stay placed and listed.
					if (len != 5) {
						throw new IllegalArgumentException(
								"InputStream points to a file containing the wrong number of columns.");
					}
					CommandItem item = new CommandItem();
					item.address = parseAddress(fields[0]);
					item.platform = PlatformType2.parse(fields[1]);
					// PC lines are dropped before their label or key is read, so they never reach
					// items, the grids or usedKeys; MOBILE and BOTH lines are kept.
					if (item.platform.name().equals("PC")) {
						continue;
					}
					// Removes every double quote, so "Zoom In" becomes Zoom In.
					item.label = fields[2].replaceAll("\"", "");
					item.key = fields[3];
					usedKeys.add(item.key);
					// A TRACK_ID key sets SymbolCatalog.loaded to true; nothing here sets it back
					// to false.
					if (item.key != null && item.key.trim().equals("TRACK_ID".trim())) {
						SymbolCatalog.loaded = true;
					}
					item.flagName = fields[4];
					item.level = ItemLevel.levelOf(item.address.page);
					ButtonType.parse(item.flagName);
					// Placement happens before the item is listed, so a bad address throws before
					// the item is added to items.
					placeItem(item);
					getItems().add(item);
					if (item.level == ItemLevel.PRIMARY) {
						primary.add(item);
					} else {
						secondary.add(item);
					}
					// Only the page-0-or-higher item at row 0, column 4 records its page under its
					// key, and only the first one for each key.
					if (item.address.page >= 0) {
						if (item.address.row == 0) {
							if (item.address.column == 4) {
								if (!CommandTable.keyCodes
										.containsKey(item.key)) {
									CommandTable.keyCodes.put(item.key,
											item.address.page);
								}
							}
						}
					}
				}
				// For each secondary item, only the first primary item with a matching key gets it
				// as parent; when several secondary items share that key, the last one processed
				// is the parent that stays.
				for (CommandItem secondaryItem : secondary) {
					for (CommandItem primaryItem : primary) {
						if (primaryItem.key != null
								&& primaryItem.key.equals(secondaryItem.key)) {
							primaryItem.parent = secondaryItem;
							break;
						}
					}
				}
			} finally {
				// The nested finally blocks close the reader and then the stream, even when
				// parsing throws.
				reader.close();
			}
		} finally {
			input.close();
		}
		return table;
	}

	/**
	 * Leaves the grids, items, usedKeys, keyCodes and icon map unchanged.
	 */
	public static void reset() {
		CommandTable.firesOn = false;
		CommandTable.holdOn = false;
		CommandTable.checkOn = false;
		CommandTable.listOn = false;
		CommandTable.currentPage = -1;
	}

	/**
	 * Splits a line at whitespace, keeping quoted sections together.
	 */
	public static String[] splitColumns(String cmdLine) {
		// A double quote flips the open state and is kept in the field, and whitespace inside
		// quotes stays in the field; for example a "b c" d gives a, "b c" and d. An unclosed quote
		// joins the rest of the line into one field, and an empty line gives an empty array.
		String next = null;
		ArrayList<String> lines = new ArrayList<String>();
		boolean open = false;
		int len = cmdLine.length();
		for (int i = 0; i < len; i++) {
			char c = cmdLine.charAt(i);
			if (c == '\"') {
				open = !open;
			}
			if (Character.isWhitespace(c) && !open) {
				if (next != null) {
					lines.add(next);
					next = null;
				}
				continue;
			}
			if (next == null) {
				next = "";
			}
			next += c;
		}
		if (next != null) {
			lines.add(next);
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * Parses a "page,row,column" string; a page of "-" means -1.
	 */
	public static ItemAddress parseAddress(String addressString) {
		// "3,0,4" gives page 3, row 0, column 4 and "-,2,1" gives page -1; fewer than three parts
		// throws ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException, and
		// extra parts are ignored.
		String[] components = addressString.split(",");
		ItemAddress address = new ItemAddress();
		address.page = (components[0].equals("-")) ? -1 : Integer
				.valueOf(components[0]);
		address.row = Integer.valueOf(components[1]);
		address.column = Integer.valueOf(components[2]);
		return address;
	}

	/**
	 * SECONDARY is 16384, STATE is 8192 and TOGGLE is 4096, while HOLD sets bits 16 and 18 to give
	 * 327680.
	 */
	private static void initFlags() {
		flagBits.put("SECONDARY", 1 << 14);
		flagBits.put("STATE", 1 << 13);
		flagBits.put("TOGGLE", 1 << 12);
		flagBits.put("FALSE", 0);
		flagBits.put("HOLD", 1 << 16 | 1 << 18);
	}
}
