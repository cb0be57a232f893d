/*
 * Shows the symbol catalog as a tree in which the user checks one entry, and returns that entry's
 * number to the calling activity as the "index" extra. onCreate sets up the views and either
 * restores the tree model from saved state or creates an empty one. loadFromIntent and
 * populateTree then register the catalog entries, filtered by the affiliation passed in the
 * intent, and record a tree level for each from its label. On a fresh start, onCreate adds one
 * tree node per recorded level, and restoreSelection then checks the entry that was chosen before.
 * The static depths, itemsByKey, resources and packageName are shared by every instance, and
 * depths is emptied only in onDestroy.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants.AffiliationType;
import com.lornevex.android.apps.lifering.AppConstants.TrackType;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.TreeViewList;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.InMemoryTree;
import com.lornevex.android.widget.TreeBuilder;
import com.lornevex.android.widget.TreeNodeInfo;
import com.lornevex.android.widget.TreeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Tree list of symbol entries from which the user picks one; the chosen index is
 * returned to the caller as the "index" extra.
 */
//***********************************************************************************
//	class TreeViewList2525Activity.java
//***********************************************************************************
public class TreeViewList2525Activity extends Activity {

	private TreeViewList treeView;

	/**
	 * Chooses between the two list adapters. It is Serializable so that onSaveInstanceState can
	 * store it in the bundle.
	 */
	private enum TreeType implements Serializable {
		SIMPLE, FANCY
	}

	//  array to store tree node fill information
	private static ArrayList<Integer> depths = new ArrayList<Integer>();

	//  MapSymbology Tree Menu fill values
	private static int maxDepth = 0;
	/**
	 * Registered entries, keyed by the number that registerItem stores in each entry's flags.
	 * populateTree renumbers from 0, so the keys run 0..size-1 and match the node ids that
	 * onCreate gives TreeBuilder.
	 */
	public static Hashtable<Integer, SymbolEntry> itemsByKey = new Hashtable<Integer, SymbolEntry>();

	private TreeType treeType;
	private boolean collapsible;
	private Button okButton;
	private Button cancelButton;
	private static final String TAG = TreeViewList2525Activity.class
			.getSimpleName();

	//  manages, which items are checked and which are not
	private final Set<Long> checkedIds = new HashSet<Long>();

	private TreeViewItemAdapter simpleAdapter;

	private AlternatingListAdapter fancyAdapter;

	private TreeAdapter<Long> treeManager = null;
	/**
	 * The adapter type and collapsible mode are held here until populateTree has built the
	 * adapters and can apply them.
	 */
	TreeType initialTreeType = null;
	boolean pendingCollapsible = false;

	private static Resources resources;
	static private String packageName;
	//***********************************************************************************
	//	TreeViewList2525Activity.findPosition
	//***********************************************************************************
	private int findPosition(AffiliationType id, TrackType type) {
		// Linear search that returns the first catalog position whose affiliation and dimension
		// both match, or -1. Entries with a null affiliation or dimension are skipped.
		int count = SymbolIcons.catalog.entries.size();
		for (int i = 0; i < count; i++) {
			SymbolEntry se = SymbolIcons.catalog.entries.get(i);
			if (se != null && se.affiliation != null
					&& se.dimension != null) {
				if (se.affiliation == id && se.dimension == type)
					return i;
			}
		}
		return -1;
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.getDepths
	//***********************************************************************************
	public static ArrayList<Integer> getDepths() {
		return depths;
	}

	/**
	 * Last number handed out by registerItem. populateTree sets it to -1 before each pass, so the
	 * first registered entry gets 0.
	 */
	int idCounter;

	private void registerItem(SymbolEntry item) {
		// Numbers are given in catalog order among accepted entries. A null-label entry is rolled
		// back, so the next entry reuses its number and the keys stay contiguous.
		item.flags = ++idCounter; //	unique item ID
		if (item.label == null)		//	dead item, for sure
		{
			--idCounter;	//	unique ID which can not be used
			return;
		}
		itemsByKey.put(item.flags, item);
		// The level comes from the comma count: the label "A,B,C" splits into 3 parts and gives
		// level 2. A label made only of commas splits into 0 parts and gives level 0.
		String args[] = item.label.split(",");
		int ndepth = 0;
		if (args != null) {
			ndepth = args.length;
			if (ndepth > 0)
				depths.add(ndepth - 1);
			else
				depths.add(0);
		} else
			depths.add(ndepth);
		// maxDepth tracks the largest part count, not the largest level; "A,B,C" raises it to 3.
		if (ndepth > maxDepth)
			maxDepth = ndepth;
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.findItemIndex
	//***********************************************************************************
	private int findItemIndex(SymbolEntry item) {
		// Walks keys 0..size-1, which relies on registerItem's contiguous numbering, and matches
		// labels after trimming. It returns the key, which is also the entry's tree node id.
		for (int i = 0; i < itemsByKey.size(); i++) {
			SymbolEntry ref = itemsByKey.get(i);
			if (ref != null && ref.label != null && item.label.trim().equals(ref.label.trim()))
				return i;
		}
		return -1;
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.getAppPackageName
	//***********************************************************************************
	public static String getAppPackageName() {
		return packageName;
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.getAppResources
	//***********************************************************************************
	public static Resources getAppResources() {
		return resources;
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.loadFromIntent
	//***********************************************************************************
	private void loadFromIntent() {
		// Cached statically on the first call so that the static getters can serve code that has
		// no Context.
		if (resources == null)
			resources = getResources();
		if (packageName == null)
			packageName = getPackageName();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				//	get AffiliationType type data
				AffiliationType type;
				try {
					// A missing "id" extra, or one that is not an AffiliationType, falls back to
					// ID_UNKNOWN.
					type = (AffiliationType) bundle.getSerializable("id");
					if (type == null)
						type = AffiliationType.ID_UNKNOWN;
				} catch (Exception e1) {
					type = AffiliationType.ID_UNKNOWN;
				}
				// A null affiliation makes populateTree register entries of every affiliation.
				if (SymbolCatalog.loaded)
					populateTree(type);
				else
					populateTree((AffiliationType) null);
			} catch (Exception e) {
			}
		} else
			try {
				if (SymbolCatalog.loaded)
					populateTree(AffiliationType.ID_UNKNOWN);
				else
					populateTree((AffiliationType) null);
				// This is the same call that the collapse-all menu item makes.
				treeManager.expandNode(null);	//	collapse all
			} catch (Exception e) {
			}
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.restoreSelection
	//***********************************************************************************
	private void restoreSelection() {
		Bundle bundle = getIntent().getExtras();
		try {
			if (bundle != null) {
				// The catalog position comes from "index" when present. Otherwise findPosition
				// looks it up from the "id" and "type" extras, with ID_UNKNOWN and TT_UNSET as
				// defaults.
				int index = bundle.getInt("index", -1);
				//	get AffiliationType type data
				AffiliationType type;
				TrackType dimension;
				try {
					type = (AffiliationType) bundle.getSerializable("id");
					dimension = (TrackType) bundle.getSerializable("type");
					bundle.getString("cat");
					if (type == null)
						type = AffiliationType.ID_UNKNOWN;
					if (dimension == null)
						dimension = TrackType.TT_UNSET;
				} catch (Exception e0) {
					type = AffiliationType.ID_UNKNOWN;
					dimension = TrackType.TT_UNSET;
				}
				if (index < 0)
					index = findPosition(type, dimension);
				// A position the catalog does not have, including -1 from a failed lookup, ends
				// here without collapsing the tree.
				if (index < 0 || (index >= SymbolIcons.catalog.entries.size()))
					return;
				treeManager.clear();
				long selectedPos = -1;	//	we do not know it yet
				SymbolEntry item = SymbolIcons.catalog.entries.get(index);
				// The catalog entry is mapped to its tree node id by label. That id is also the
				// key in checkedBoxes and the id handed to setItemChecked.
				if (item != null)
					selectedPos = findItemIndex(item);
				if (selectedPos < 0)
					return;
				Long selectedID = Long.parseLong(
						Integer.toString((int) selectedPos));
				// Selection is restored only when the simple adapter exists and already holds a
				// checkbox for that id. Otherwise control falls through to collapse the tree.
				if (selectedID >= 0 && simpleAdapter != null
						&& TreeViewItemAdapter.checkedBoxes.containsKey(selectedID)) {
					boolean hasKey = TreeViewItemAdapter.checkedBoxes.containsKey(
							selectedID);
					if (hasKey) {
						long pos = 0;
						Enumeration<Long> keys =
								TreeViewItemAdapter.checkedBoxes.keys();
						if (keys != null) {
							boolean found = false;
							// pos ends as the number of keys enumerated before the match. It is
							// used as the list position for scrolling.
							while (!found && keys.hasMoreElements()) {
								if (selectedID.equals(keys.nextElement()))
									found = true;
								else
									++pos;
							}
							//	key not met in the enumeration: scroll to the top
							if (!found)
								pos = 0;
						}
						treeView.setSelectionFromTop((int) pos, 0);
						simpleAdapter.setItemChecked(true, selectedID);	//	check it
					} else {
						Long pos = 0L;
						treeView.setSelectionFromTop((int) (long) pos, 0);
						simpleAdapter.setItemChecked(true, selectedID);	//	check it
					}
					return;
				}
			}
			//	no item to select: collapse all
			treeManager.expandNode(null);
		}
		catch (Exception e) {
		}
	}

	protected final void setTreeType(TreeType type) {
		treeType = type;
		// FANCY selects the alternating adapter, and every other value selects the simple one.
		switch (type) {
			case FANCY:
				treeView.setAdapter(fancyAdapter);
				break;

			default:
				treeView.setAdapter(simpleAdapter);
				break;
		}
	}

	//***********************************************************************************
	//	TreeViewList2525Activity.populateTree
	//***********************************************************************************
	public void populateTree(AffiliationType id) {
		int count = 0;
		maxDepth = 0;
		// Starting a new registration pass. Entries registered earlier are dropped from the map.
		itemsByKey.clear();
		try {
			// With an affiliation given and a non-empty catalog, only entries of that affiliation
			// are registered. The assignment inside the condition also sets count for the loop.
			if (id != null && (SymbolIcons.catalog != null && SymbolIcons.catalog.entries != null) && (count = SymbolIcons.catalog.entries.size()) > 0) {
				idCounter = -1;
				for (int i = 0; i < count; i++) {
					SymbolEntry si = SymbolIcons.catalog.entries.get(i);
					if (si != null) {
						if (si.affiliation == id)
							registerItem(si);
					}
				}
			} else
				//	if affiliation id is set to some non-zero value, register GUI items having it
				//	otherwise register them for ALL affiliation types except dead items, of course
			if (SymbolIcons.catalog != null && SymbolIcons.catalog.entries != null && (count = SymbolIcons.catalog.entries.size()) > 0) {
				idCounter = -1;
				for (int i = 0; i < count; i++) {
					SymbolEntry si = SymbolIcons.catalog.entries.get(i);
					if (si != null)
						registerItem(si);
				}
			}
			// One is added to the largest part count before it reaches the adapters. With labels
			// of at most 3 parts, the adapters receive 4.
			maxDepth += 1;
			// Both adapters share checkedIds and treeManager, so switching adapter keeps the
			// checked entries and the expansion state.
			fancyAdapter = new AlternatingListAdapter(this, checkedIds, treeManager, maxDepth);
			simpleAdapter = new TreeViewItemAdapter(this, checkedIds, treeManager, maxDepth);
			// Applied only after the adapters exist, because setTreeType hands the chosen adapter
			// to the list view.
			setTreeType(initialTreeType);
			setCollapsibleMode(pendingCollapsible);
			registerForContextMenu(treeView);
		} catch (Exception e) {
		}
	}

	// Sets whether this list menu is collapsible.
	protected final void setCollapsibleMode(boolean on) {
		collapsible = on;
		treeView.setCollapsible(collapsible);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id is the tree node id of the row that was long-pressed. Each case passes it to one
		// tree-model call and reports the item as handled.
		long id = info.id;
		switch (item.getItemId()) {
			case R.id.context_menu_expand_item:
				treeManager.collapseNode(id);
				return true;
			case R.id.context_menu_expand_all:
				treeManager.addNode(id);
				return true;
			case R.id.context_menu_delete:
				treeManager.removeNode(id);
				return true;
			case R.id.context_menu_collapse:
				treeManager.expandNode(id);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_demo);
		treeView = (TreeViewList) findViewById(R.id.mainTreeView);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton.setOnClickListener(okCancelListener);
		cancelButton.setOnClickListener(okCancelListener);
		initialTreeType = null;
		pendingCollapsible = false;
		boolean collaps = true;
		if (savedInstanceState == null) {
			// Only a fresh start gets an empty model. onCreate fills it below, after
			// loadFromIntent has recorded the levels.
			treeManager = new InMemoryTree<Long>();
			initialTreeType = TreeType.SIMPLE;
		} else {
			// These keys match the ones that onSaveInstanceState writes. A restored model already
			// holds its nodes, so it is not rebuilt.
			treeManager = (TreeAdapter<Long>) savedInstanceState.getSerializable("treeManager");
			initialTreeType = (TreeType) savedInstanceState.getSerializable("treeType");
			collaps = savedInstanceState.getBoolean("collapsible");
		}
		// Collapsible mode defaults to on for a fresh start.
		pendingCollapsible = collaps;
		loadFromIntent();	//	initialize tree items
		if (savedInstanceState == null) {
			TreeBuilder treeBuilder = new TreeBuilder<Long>(treeManager);
			// Each recorded level becomes one node, and its position in depths is its id. For
			// example, levels 0,1,1 give a root with two children, ids 0, 1 and 2.
			for (int i = 0; i < depths.size(); i++) {
				long seq_id = i;
				int level = depths.get(i);
				treeBuilder.addNextNode(seq_id, level);
			}
			Log.d(TAG, treeManager.toString());
		}
		// This runs last, because it needs the built tree and the adapters.
		restoreSelection();	//	restore current selected item by symbol ID
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		long id = info.id;
		TreeNodeInfo<Long> nodeInfo = treeManager.getNodeInfo(id);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		// Menu entries are hidden by node state. An expanded parent hides both expand entries, a
		// collapsed parent hides collapse, and a leaf hides all three, leaving only delete.
		if (nodeInfo.isWithChildren()) {
			if (nodeInfo.isExpanded()) {
				MenuItem item = menu.findItem(R.id.context_menu_expand_item);
				item.setVisible(false);
				item = menu.findItem(R.id.context_menu_expand_all);
				item.setVisible(false);
			} else {
				MenuItem item = menu.findItem(R.id.context_menu_collapse);
				item.setVisible(false);
			}
		} else {
			MenuItem item = menu.findItem(R.id.context_menu_expand_item);
			item.setVisible(false);
			item = menu.findItem(R.id.context_menu_expand_all);
			item.setVisible(false);
			item = menu.findItem(R.id.context_menu_collapse);
			item.setVisible(false);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// depths is static and registerItem appends to it, so it is cleared here. Otherwise the
		// next instance would build its tree on top of these levels.
		depths.clear();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.simple_menu_item) {
			setTreeType(TreeType.SIMPLE);
		} else if (itemID == R.id.fancy_menu_item) {
			setTreeType(TreeType.FANCY);
		} else if (itemID == R.id.collapsible_menu_item) {
			setCollapsibleMode(!collapsible);
			return true;
		} else if (itemID == R.id.expand_all_menu_item) {
			treeManager.addNode(null);
			return true;
		} else if (itemID == R.id.collapse_all_menu_item) {
			treeManager.expandNode(null);
			return true;
		} else {
			// Unknown items return false, so the framework can offer them to other handlers.
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem collapsibleItem = menu.findItem(R.id.collapsible_menu_item);
		// The title offers the opposite of the current mode: disable while collapsible is on,
		// enable while it is off.
		if (collapsible) {
			collapsibleItem.setTitle(R.string.collapsible_menu_disable);
			collapsibleItem.setTitleCondensed(getResources().getString(
					R.string.collapsible_condensed_disable));
		} else {
			collapsibleItem.setTitle(R.string.collapsible_menu_enable);
			collapsibleItem.setTitleCondensed(getResources().getString(
					R.string.collapsible_condensed_enable));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the tree model, the adapter type and the collapsible flag, which onCreate reads
		// back under the same keys.
		outState.putSerializable("treeManager", treeManager);
		outState.putSerializable("treeType", treeType);
		outState.putBoolean("collapsible", collapsible);
		super.onSaveInstanceState(outState);
	}

	final View.OnClickListener okCancelListener = new View.OnClickListener() {

		//***********************************************************************************
		//	TreeViewList2525Activity.onClick
		//***********************************************************************************
		public void onClick(View v) {
			int id = v.getId();
			// OK first scans checkedBoxes by ids 0..size-1 and returns the tag of the first
			// checked box whose tag is a Long. It finishes at once with RESULT_OK.
			if (id == R.id.ok) {
				Intent intent = new Intent();
				Object[] clickedItemIds = checkedIds.toArray();
				if (TreeViewItemAdapter.checkedBoxes != null) {
					for (Long checkedPos = 0L; checkedPos < TreeViewItemAdapter.checkedBoxes.size(); checkedPos++)
						if (TreeViewItemAdapter.checkedBoxes.containsKey(checkedPos)) {
							CheckBox checkBox = TreeViewItemAdapter.checkedBoxes.get(checkedPos);
							if (checkBox != null && checkBox.isChecked()) {
								Object obj = checkBox.getTag();
								if (obj instanceof Long) {
									intent.putExtra("index", (Long) obj);
									setResult(RESULT_OK, intent);
									finish();
									return;
								}
							}
						}
				}
				// The fallback takes one element of checkedIds. A HashSet has no defined order, so
				// with several ids the one returned is arbitrary.
				if (clickedItemIds != null && clickedItemIds.length > 0) {
					Long clickedId = (Long) clickedItemIds[0];
					intent.putExtra("index", clickedId);
				} else {
					// With nothing checked the activity stays open, so the user can still pick or
					// cancel.
					Toast.makeText(TreeViewList2525Activity.this, "Please Select Track Type", Toast.LENGTH_SHORT).show();
					return;
				}
				setResult(RESULT_OK, intent);
			} else if (id == R.id.cancel) {
				Intent intent = new Intent();
				// Cancel finishes with RESULT_CANCELED and an empty intent. Clicks from any other
				// view are ignored.
				setResult(RESULT_CANCELED, intent);
			} else
				return;
			finish();
		}
	};
}
