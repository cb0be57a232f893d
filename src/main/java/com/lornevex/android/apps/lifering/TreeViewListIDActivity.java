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

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.InMemoryTree;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.TreeAdapter;
import com.lornevex.android.widget.TreeLoader;
import com.lornevex.android.widget.TreeNodeInfo;
import com.lornevex.android.widget.TreeViewList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/** Lets the user pick a track identity from a {@link TreeViewList}. */
public class TreeViewListIDActivity extends Activity {
	
	/** Tag for logging. */
	private static final String logTag = TreeViewListIDActivity.class.getSimpleName();
	
	/** Type of the tree view. */
	private enum TreeType implements Serializable {
		/** Simple tree view. */
		SIMPLE,

		/** Fancy tree view. */
		FANCY
    } 
	
	/** Whether the track_level / commercial_level raw resources are present. */
    public static boolean trackLevelEnabled = false;
    /**
     * Both flags are set in restoreSelection just before loadItems reads them to choose which
     * branch fills the tree.
     */
    public static boolean commercialLevelEnabled = false;

	/** Simple tree view. */
	private TreeViewItemAdapter simpleAdapter;
	
	/** Fancy tree view. */
	private AlternatingListAdapter fancyAdapter;

	/** Main view which displays the tree. */
	private TreeViewList treeView;
	
	/** Levels hierarchy. */
	private static ArrayList<Integer> levelIndices = new ArrayList<Integer>();
	
    /**
     * Holds the largest number of comma-separated label parts seen, plus one added at the end of
     * loadItems, and is passed to both adapters.
     */
    private static int maxLevel = 0;

	/** In this set are all selected items from the {@link TreeViewItemAdapter} stored. */
	private final Set<Long> selectedIds = new HashSet<Long>();
	
	/** The currently displayed tree type. */
	private TreeType currentTreeType;

	/** Data structure which backs the tree display. */
	public static Hashtable<Integer, SymbolEntry> itemTable = new Hashtable<Integer, SymbolEntry>();
	
	/** The content resources from the tree widget. */
	private static Resources cachedResources = null;

	/** The content package name from the tree widget. */
	private static String cachedPackageName = null;

	/** Used to manage the tree. */
	private TreeAdapter<Long> treeManager = null;
	
	/** Whether restoreSelection cleared the tree. */
	private boolean treeCleared = false;
	
	/**
	 * Must be set before restoreSelection runs, because loadItems passes it to setCurrentTreeType
	 * once the adapters exist.
	 */
	TreeType initialTreeType = null;
	
	boolean initialCollapsible = false;
	
	/** Default item type. */
	private String defaultType = "GRND";

	/** Toggle the collapsible condensing. */
	private boolean collapsible;

	/**
	 * Element i is paired with AppConstants.identityCodes[i] in loadItems, so both arrays must
	 * stay in the same order.
	 */
	public String[] typeCodes = {"UNK", 
									"FRD", 
									"HST",
									"AFD",
									"SUS",
									"FKR",
									"JKR",
									"NEU",
									"PND"};
	

	/**
	 * Finds the position of an entry in the item table by its affiliation.
	 * @param item entry to look up
	 * @return     key of the matching entry, or -1
	 */
	private int indexOfItem (SymbolEntry item) {
		// Walks keys 0 to size-1, which relies on loadItems assigning consecutive keys from 0.
		// Affiliations are enum constants, so == compares identity, and the first matching key
		// wins.
		for (int key = 0 ; key < itemTable.size(); key++) {
			final SymbolEntry tableItem = TreeViewListIDActivity.itemTable.get(key);
			if (tableItem == null)
			{
				continue;
			}
			if (tableItem.affiliation == null)
			{
				continue;
			}
			
			if (item.affiliation == tableItem.affiliation)
			{
				return key;
			}
		}
		return -1;
	}

	/** Finds the entry of the item table with the given affiliation.
	 * @param affiliation -- ID_UNKNOWN, ID_HOSTILE etc.
	 * @return     corresponding entry from the item table
	 */
	private SymbolEntry findItem (AppConstants.AffiliationType affiliation) {
		// A null affiliation yields null without scanning. Entries without an affiliation are
		// skipped and can never be found.
		if (affiliation == null)
		{
			return null;
		}
		for (int item = 0 ; item < itemTable.size(); item++) {
			final SymbolEntry tableItem = TreeViewListIDActivity.itemTable.get(item);
			if (tableItem == null)
			{
				continue;
			}
			if (tableItem.affiliation == null)
			{
				continue;
			}
			if (affiliation == tableItem.affiliation)
			{
				return tableItem;
			}
		}
		return null;
	}
	
	/**
	 * Gets the outline specifying the hierarchy.
	 * @return hierarchical outline
	 */
	public static ArrayList<Integer> getLevelIndices() {
		return levelIndices;
	}

	/**
	 * Gets the package name.
	 * @return package name
	 */
	public static String getCachedPackageName() {
		return cachedPackageName;
	}
	
	/**
	 * Gets the package resources.
	 * @return cached resources
	 */
	public static Resources getCachedResources() {
		return cachedResources;
	}
	
	/**
	 * Sets the currently active list element type.
	 * @param type view type
	 */
	protected final void setCurrentTreeType (TreeType type) {
		currentTreeType = type;
		// A null type throws NullPointerException at the switch. Every value other than FANCY
		// attaches the simple adapter.
		switch (currentTreeType) {
		case FANCY:
			treeView.setAdapter(fancyAdapter);
			break;
		case SIMPLE:
		default:
			treeView.setAdapter(simpleAdapter);
			break;
		}
	}
	
	/** Loads the tree data and initializes the list adapters. */
	public void loadItems (String cats) {
		
        try {
            TreeViewListIDActivity.maxLevel = 0;
            int numItems;
            // Symbols are read only when the track-level resource exists, a category is given and
            // the symbol table is non-empty. Otherwise the commercial list is used, and if that is
            // also disabled the method returns with no adapters and no context menu.
            if (trackLevelEnabled && cats != null
                    && SymbolIcons.catalog != null && SymbolIcons.catalog.entries != null
                    && (numItems = SymbolIcons.catalog.entries.size()) > 0) {
            	// Counts matches only, so the matching symbols get keys 0, 1, 2... in table order.
            	// Their flags field is overwritten with that key.
            	int nIndex = -1;
                for (int inum = 0; inum < numItems; inum++) {
                    SymbolEntry trackSymbol = SymbolIcons.catalog.entries.get(inum);
                    if (trackSymbol == null) {
                        continue;
                    }
                    // Only symbols whose whole trimmed label equals the trimmed category are kept.
                    if (trackSymbol.label.trim().equals(cats.trim())) {
                    	nIndex++;	
                    	trackSymbol.flags = nIndex;
                        if (trackSymbol.label != null) {
                            TreeViewListIDActivity.itemTable.put(trackSymbol.flags, trackSymbol);
                        } else {
                        	nIndex--;
                            continue;
                        }
                        // A label such as "GRND" has no comma, so it gives one part and depth 0.
                        // "A,B,C" gives three parts and depth 2.
                        String[] tokens = trackSymbol.label.split(",");
                        int c = 0;
                        if (tokens != null) {
                            c = tokens.length;
                            if (c > 0) {
                            	// The depth is the number of comma-separated parts minus one.
                                TreeViewListIDActivity.levelIndices.add(c-1);
                            } else {
                                TreeViewListIDActivity.levelIndices.add(0);
                            }
                        } else {
                            TreeViewListIDActivity.levelIndices.add(0);
                        }
                        if (c > TreeViewListIDActivity.maxLevel) {
                            TreeViewListIDActivity.maxLevel = c;
                        } 
                    }
                }

                // With labels of at most two parts, maxLevel ends at 3.
                TreeViewListIDActivity.maxLevel++;

                // The adapters are built only after the loop because they need the final maxLevel,
                // and setCurrentTreeType must follow because it attaches them.
                fancyAdapter = new AlternatingListAdapter(this, selectedIds,
                        treeManager, maxLevel);
                simpleAdapter = new TreeViewItemAdapter(this, selectedIds,
                        treeManager, maxLevel);
                setCurrentTreeType(initialTreeType);
                setCollapsible(initialCollapsible);
                
            } else {
            	if (commercialLevelEnabled == false) {
            		return;
            	}
                int nIndex=-1;
                // Builds at most the smaller of SymbolCatalog.trackIndex and typeCodes.length
                // entries, keyed 0 upward like the other branch.
                for (int i=0;i<SymbolCatalog.trackIndex;i++) {
                	
			        if (i >= typeCodes.length) {
			        	break;
			        }

                    SymbolEntry designationTreeEntry = new SymbolEntry();
                    nIndex++;
                	designationTreeEntry.flags = nIndex;
                	designationTreeEntry.label = AppConstants.identityCodes[i];
                	designationTreeEntry.affiliation = SymbolCatalog.parseAffiliation(typeCodes[i]);
	           	    designationTreeEntry.icon = "";
	           	    designationTreeEntry.dimension = AppConstants.TrackType.TT_UNSET;
                	
                	TreeViewListIDActivity.itemTable.put(designationTreeEntry.flags, designationTreeEntry);
                	String[] tokens = designationTreeEntry.label.split(",");
                    int c = 0;
                    if (tokens != null) {
                        c = tokens.length;
                        if (c > 0) {
                        	// The depth is the number of comma-separated parts minus one.
                        	TreeViewListIDActivity.levelIndices.add(c-1);
                        } else {
                        	TreeViewListIDActivity.levelIndices.add(0);
                        }
                    } else {
                    	TreeViewListIDActivity.levelIndices.add(0);
                    }
                    if (c > TreeViewListIDActivity.maxLevel) {
                    	TreeViewListIDActivity.maxLevel = c;
                    }
                }
                TreeViewListIDActivity.maxLevel++;
            	
                fancyAdapter = new AlternatingListAdapter(this, selectedIds, treeManager, maxLevel);
                simpleAdapter = new TreeViewItemAdapter(this, selectedIds, treeManager, maxLevel);
                setCurrentTreeType(initialTreeType);
                setCollapsible(initialCollapsible);

            }
            
            // Only reached when one of the branches built adapters. Any exception above is
            // logged, and the context menu is then left unregistered.
            registerForContextMenu(treeView);
        } catch (Exception e) {
            Log.e(logTag, "Failed to load items", e);
        }
	}
	
	/**
	 * Toggles the collapsible condensing.
	 * @param collapsible collapsible setting
	 */
	protected final void setCollapsible (boolean collapsible) {
		this.collapsible = collapsible;
		treeView.setCollapsible(this.collapsible);
	}
	
	/** OnClick handler for the OK and Cancel button click events. */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.ok) {
				final Intent resultData = new Intent();
				Object[] checkedIds = selectedIds.toArray();
				long chosenValue = 0;
				// A checked box whose tag is a Long takes precedence over selectedIds. Keys are
				// probed as 0 to size-1, and the first hit returns at once.
				if (TreeViewItemAdapter.checkedBoxes != null) {
					for (int i=0;i<TreeViewItemAdapter.checkedBoxes.size();i++) {
						Long key = Long.valueOf(i);
						if (TreeViewItemAdapter.checkedBoxes.containsKey(key)) {
							CheckBox cb = TreeViewItemAdapter.checkedBoxes.get(key);
							if (cb != null) {
								if (cb.isChecked()) {
				            		Object tag = cb.getTag();
				            		if (tag instanceof Long) {
				            			chosenValue = ((Long)tag).longValue();
				            			resultData.putExtra("index", chosenValue);
				            			setResult(RESULT_OK, resultData);
				            			finish();
				            			return;
				            		}			
								}
							}
						}
					}
				}

				
				// With nothing selected the user gets a toast, no result is set and the activity
				// stays open.
				if ((checkedIds == null) || (checkedIds.length <= 0)) {
		            Toast.makeText(TreeViewListIDActivity.this, "Please Select Track Type", Toast.LENGTH_SHORT).show();
					return;
				}
				// HashSet order is not defined, so when several ids are selected, which one is
				// returned is not fixed.
				chosenValue = (long)checkedIds[0];
				resultData.putExtra("index", chosenValue);
				setResult(RESULT_OK, resultData);
			}
			else if (v.getId() == R.id.cancel) {
				final Intent resultData = new Intent();
				setResult(RESULT_CANCELED, resultData);
			}
			else {
				// Clicks from any other view are ignored and do not finish the activity.
				return;
			}
			finish();
		}		
	};
	
	/** OK button. */
	private Button okButton;

	/** Cancel button. */
	private Button cancelButton;

	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState activity's state preserving instance
	 */
    @Override
	public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main_demo);
        
        treeView = findViewById(R.id.mainTreeView);
        
        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Restore all needed data.
        initialTreeType = null;
        initialCollapsible = false;
        // treeManager and the initial settings must exist before restoreSelection, which reaches
        // loadItems and uses all of them.
        if (savedInstanceState == null) {
        	// There's no saved state so we're doing the first initialization
        	// here.
        	treeManager = new InMemoryTree<Long>();
        	
        	// Initialize the view type with the simple design.
        	initialTreeType = TreeType.SIMPLE;
        	initialCollapsible = true;
        } else {
        	// Get the persisted tree data.
        	treeManager = (TreeAdapter<Long>)savedInstanceState.getSerializable("treeManager");
        	initialTreeType = (TreeType)savedInstanceState.getSerializable("treeType");
        	initialCollapsible = savedInstanceState.getBoolean("collapsible");
        }
        
        // Load the content.
        restoreSelection();
        
        // Node ids are positions in levelIndices, which are also the itemTable keys.
        // restoreSelection has already run, so these nodes are added after its clear().
        if (savedInstanceState == null || treeCleared) {
        	// Only do an initialization if no saved data is available or the tree was cleared.
        	final TreeLoader<Long> demoLoader = new TreeLoader<Long>(treeManager);
        	for (int i=0;i<levelIndices.size();i++) {
        		demoLoader.add((long)i, (int)levelIndices.get(i));
        	}
            Log.d(logTag, treeManager.toString());
        }
	}
	
	/** Loads the tree data and selects the item passed in the intent. */
	private void restoreSelection () {
		
        try {
            // Cached once in static fields for the static getters. Later instances keep the first
            // values.
            if (cachedResources == null) {
            	cachedResources = getResources();
            }
            if (cachedPackageName == null) {
            	cachedPackageName = getPackageName();
            }
            
        	SymbolEntry entry = null;
        	
            LifeRingApplication app = LifeRingApplication.getInstance();
            if (app == null) {
            	return;
            }
            // getIdentifier returns 0 when no such resource exists, so each flag is true only if
            // the raw resource is packaged.
            trackLevelEnabled = app.getResources().getIdentifier("track_level", "raw", app.getPackageName()) > 0 ;
            commercialLevelEnabled = app.getResources().getIdentifier("commercial_level", "raw", app.getPackageName()) > 0 ;
            
        	// With "GRND" as the category, the track-level branch keeps only symbols labelled
        	// exactly "GRND".
        	loadItems(defaultType);
	                
	        Bundle extras = getIntent().getExtras();
	        if (extras != null) {
            	AppConstants.AffiliationType id = AppConstants.AffiliationType.ID_UNKNOWN;
            	
            	// A missing "id" extra, or one of another type, falls back to ID_UNKNOWN.
            	try {
            		id = (AppConstants.AffiliationType )extras.getSerializable("id");
            		if (id == null) {
            			id = AppConstants.AffiliationType.ID_UNKNOWN;
            		}
            	} catch (Exception exc) {
            	}

	        	treeManager.clear();
	        	treeCleared = true;
                entry = findItem(id);
				long index = -1;
				if (entry != null) {
                	index = indexOfItem(entry);
				}
               
                if (index >= 0) {
                	// The key is used as a long to match the Long keys of checkedBoxes.
                	long value = Long.parseLong(Integer.toString((int)index));
                	if (value >= 0 && simpleAdapter != null
                			&& TreeViewItemAdapter.checkedBoxes.containsKey(value)) {
	            		// High light the appropriate selected field.
	            		int listIdx = -1;
	            		boolean found = false;
            			if (TreeViewItemAdapter.checkedBoxes.containsKey(value) == true) {
            				// listIdx is the position of the key in the Hashtable's enumeration,
            				// which follows no defined order.
            				Enumeration<Long> keys = TreeViewItemAdapter.checkedBoxes.keys();
    	            		if (keys != null) {
	    	            		while (keys.hasMoreElements()) {
	    	            			listIdx++;
	    	            			
	    	            			if (value == keys.nextElement()) {
	    	            				found = true;
    	    	            			break;
	    	            			}
	    	            		}		    	            			
            				}
            			}
            			if (!found) {
            				listIdx = 0;
            			}
            			treeView.setSelectionFromTop(listIdx, 0);
	            		
	            		simpleAdapter.setItemChecked(true, value);
                	} else {
                		// Collapse everything.
			            treeManager.expandNode(null);
                	}
                }
	        }
        } catch (Exception e) {
            Log.e(logTag, "Failed to restore selection", e);
        }
	}
	
	/**
	 * Creates the options menu. 
	 * @param menu options menu
	 * @return true
	 */
    @Override
	public boolean onCreateOptionsMenu (Menu menu) {
    	
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        // levelIndices is static, so without this the next instance would append its depths to the
        // old ones.
        TreeViewListIDActivity.levelIndices.clear();
    	
        super.onDestroy();
    }
    
	/**
	 * Updates the title of the collapsible menu item. 
	 * @param menu options menu
	 * @return handled status from the super class
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title offers the opposite of the current collapsible state.
		final MenuItem item = menu.findItem(R.id.collapsible_menu_item);
		if (collapsible) {
			item.setTitle(R.string.collapsible_menu_disable);
			item.setTitleCondensed(getResources().getString(R.string.collapsible_condensed_disable));
		}
		else {
			item.setTitle(R.string.collapsible_menu_enable);
			item.setTitleCondensed(getResources().getString(R.string.collapsible_condensed_enable));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles selected options menu items. 
	 * @param item menu item
	 * @return whether the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = false;
		final int itemId = item.getItemId();
		if (itemId == R.id.simple_menu_item) {
			setCurrentTreeType(TreeType.SIMPLE);
			result = true;
		}
		else if (itemId == R.id.fancy_menu_item) {
			setCurrentTreeType(TreeType.FANCY);
			result = true;
		}
		else if (itemId == R.id.collapsible_menu_item) {
			setCollapsible(!collapsible);
			result = true;
		}
		else if (itemId == R.id.expand_all_menu_item) {
			// Expand all layers of the tree.
            treeManager.addNode(null);
			result = true;
		}
		else if (itemId == R.id.collapse_all_menu_item) {
			// Collapse everything.
            treeManager.expandNode(null);
			result = true;
		}
		return result;
	}
	
	/**
	 * Creates the context menu.
	 * @param menu context menu
	 * @param view tree view
	 * @param menuInfo menu details
	 */
    @Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The adapter item id is used directly as the tree node id. The cast assumes a list-row
		// menu, which is the only view registered in loadItems.
		final long id = ((AdapterView.AdapterContextMenuInfo)menuInfo).id;
        TreeNodeInfo<Long> info = treeManager.getNodeInfo((Long)id);
        final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		// An expanded parent hides the expand items, a collapsed parent hides collapse, and a leaf
		// hides all three, leaving delete.
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				menu.findItem(R.id.context_menu_expand_item).setVisible(false);
				menu.findItem(R.id.context_menu_expand_all).setVisible(false);
			}
			else {
				menu.findItem(R.id.context_menu_collapse).setVisible(false);
			}
		}
		else {
			menu.findItem(R.id.context_menu_expand_item).setVisible(false);
			menu.findItem(R.id.context_menu_expand_all).setVisible(false);
			menu.findItem(R.id.context_menu_collapse).setVisible(false);
		}
		super.onCreateContextMenu(menu, view, menuInfo);
	}
	
	/**
	 * Handles selected context menu items. 
	 * @param item menu item
	 * @return handled status from the super class
	 */
    @Override
	public boolean onContextItemSelected (MenuItem item) {
		final int itemId = item.getItemId();
		final long id = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
		if (itemId == R.id.context_menu_collapse) {
            treeManager.expandNode((Long)id);
			return true;
		}
		else if (itemId == R.id.context_menu_expand_all) {
            treeManager.addNode((Long)id);
			return true;
		}
		else if (itemId == R.id.context_menu_expand_item) {
            treeManager.collapseNode(id);
			return true;
		}
		else if (itemId == R.id.context_menu_delete) {
            treeManager.removeNode(id);
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Saves the current UI state and data.
	 * @param outState instance saving bundle
	 */
	@Override
    protected void onSaveInstanceState (Bundle outState) {
        
        // Persist the tree data.
    	outState.putSerializable("treeManager", (Serializable)treeManager);
    	// currentTreeType is still null if loadItems returned before attaching an adapter, and
    	// onCreate then restores null.
    	outState.putSerializable("treeType", currentTreeType);
    	outState.putBoolean("collapsible", collapsible);
    	super.onSaveInstanceState(outState);
    }
}
