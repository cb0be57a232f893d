/*
 * Builds a selectable tree of symbol catalog entries and returns the chosen one to the caller as a
 * node id. In onCreate, initResources runs setupTree. setupTree gives each entry it keeps a
 * sequential id in its flags field, maps that id to the entry in the static entriesById, and
 * appends the entry's depth to the static levelCounts. A fresh tree is then built from
 * levelCounts, so node id i has depth levelCounts.get(i). When track level definitions exist,
 * entries are grouped under one root entry per affiliation; when only commercial ones exist, every
 * labelled catalog entry is registered in catalog order. The OK button returns the first checked
 * box's tag, or else an element of selectedIds, under the "index" extra.
 */
package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants.AffiliationType;
import com.lornevex.android.apps.lifering.AppConstants.TrackType;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.widget.InMemoryTree;
import com.lornevex.android.widget.LevelTreeBuilder;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.TreeAdapter;
import com.lornevex.android.widget.TreeNodeInfo;
import com.lornevex.android.widget.TreeViewList;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class TreeViewListComboActivity extends BaseActivity {

	private static final String TAG = TreeViewListComboActivity.class.getSimpleName();

	/**
	 * Node structure keyed by node id. It is saved and restored through the instance state bundle,
	 * so a restored activity does not rebuild it.
	 */
	private TreeAdapter<Long> treeManager = null;
	private TreeViewList treeView;
	private AlternatingListAdapter fancyAdapter;
	private TreeViewItemAdapter simpleAdapter;
	private boolean collapsible;
	private TreeType currentTreeType;
	/**
	 * The same set instance is passed to both adapters, so a selection survives switching between
	 * the simple and fancy views, and the OK handler reads it as a fallback.
	 */
	private final Set<Long> selectedIds = new HashSet<Long>();

	/**
	 * Chosen in onCreate, either as defaults or from the saved bundle, and applied inside
	 * setupTree once the adapters exist.
	 */
	TreeType initialTreeType = null;
	boolean initialCollapsible = false;

	/**
	 * Depth of each node, indexed by node id. It is static, so registrations from several
	 * setupTree calls accumulate until onDestroy clears it.
	 */
	private static ArrayList<Integer> levelCounts = new ArrayList<Integer>();
	/**
	 * Largest comma-separated part count of any registered label. setupTree adds one to it before
	 * handing it to the adapters.
	 */
	private static int maxLevelLength = 0;

	/**
	 * Maps a registered node id to its entry. Only entries with a non-null label are put here.
	 */
	public static Hashtable<Integer, SymbolEntry> entriesById = new Hashtable<Integer, SymbolEntry>();

	private static String packageName;
	private static Resources appResources;

	// Affiliation codes of the root entries, paired by index with AppConstants.identityCodes
	public String[] levelFiles = new String[] {
			SymbolIcons.CODE_UNKNOWN,
			SymbolIcons.CODE_FRIEND,
			SymbolIcons.CODE_HOSTILE,
			SymbolIcons.CODE_AFRIEND,
			SymbolIcons.CODE_SUSPECT,
			SymbolIcons.CODE_JOKER,
			SymbolIcons.CODE_FAKER,
			SymbolIcons.CODE_NEUTRAL,
			SymbolIcons.CODE_PENDING,
		};
	
	/**
	 * Icon name to catalog position. It is created only when font files are in use, and
	 * registerEntry skips it while it is null.
	 */
	public static Hashtable<String, Integer> nameIndex;
	/**
	 * Last id handed out. setupTree starts it at -1 so the first id is 0, and every rejected entry
	 * gives its id back by decrementing. This keeps the ids contiguous, which the LevelTreeBuilder
	 * loop and findEntryIndexByName rely on.
	 */
	int idCounter;
	/**
	 * Set in setupTree. It also changes how registerEntry counts depth, because child entries sit
	 * one level below the affiliation roots.
	 */
	boolean hasTrackLevels = false;
	boolean hasCommercialLevels = false;

	/**
	 * selectEntry compares against SELECT_SINGLE only. Any other value walks the ancestors without
	 * calling collapseNode on them.
	 */
	public static int SELECT_SINGLE = 1;
	public static int SELECT_MULTI = 2;

	private Button okButton;
	private Button cancelButton;

	private enum TreeType implements Serializable {
		SIMPLE, FANCY
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The adapter's row id for the long-pressed row, used here as the node id passed to the
		// tree operation.
		final long packedPos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
		switch (item.getItemId()) {

		case R.id.context_menu_expand_all:
			treeManager.addNode(packedPos);
			return true;

		case R.id.context_menu_expand_item:
			treeManager.collapseNode(packedPos);
			return true;

		case R.id.context_menu_collapse:
			treeManager.expandNode(packedPos);
			return true;

		case R.id.context_menu_delete:
			treeManager.removeNode(packedPos);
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
		// Single choice mode on the list. Checked state is also tracked separately, through the
		// adapters' checkbox map and selectedIds.
		treeView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		okButton = (Button) this.findViewById(R.id.ok);
		cancelButton = (Button) this.findViewById(R.id.cancel);

		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		initialTreeType = null;
		initialCollapsible = false;

		// A first start gets an empty tree, the fancy view and collapsing enabled. A restart takes
		// all three from onSaveInstanceState.
		if (null == savedInstanceState) {
			treeManager = new InMemoryTree<Long>();
			initialTreeType = TreeType.FANCY;
			initialCollapsible = true;
		}

		else {
			treeManager = (TreeAdapter<Long>) savedInstanceState.getSerializable("treeManager");
			initialTreeType = (TreeType) savedInstanceState.getSerializable("treeType");
			initialCollapsible = savedInstanceState.getBoolean("collapsible");
		}

		if (SymbolIcons.useFontFiles) {
			if (TreeViewListComboActivity.nameIndex == null) {
				TreeViewListComboActivity.nameIndex = new Hashtable<String, Integer>();
			}
		}

		// Must run after treeManager is set, because setupTree builds both adapters around it. It
		// must also run before the builder loop below, because setupTree fills levelCounts.
		initResources();

		if (null == savedInstanceState) {

			// One tree node per registered entry, at its level depth
			LevelTreeBuilder<Long> builder = new LevelTreeBuilder<Long>(treeManager);
			// Node ids match levelCounts indexes. Example: levelCounts [0, 3, 3] gives node 0 at
			// depth 0 and nodes 1 and 2 at depth 3.
			for (int i = 0; i < levelCounts.size(); i++) {
				builder.addLevel((long) i, levelCounts.get(i));
			}

			Log.d(TAG, treeManager.toString());
		}

		// Runs last because scrolling needs the simple adapter and the tree view that setupTree
		// created.
		openFromIntent();
	}

	/**
	 * Returns the first catalog position whose affiliation and dimension both match, or -1. Null
	 * entries and entries with a null affiliation or dimension are skipped.
	 */
	private int findEntryIndex(AffiliationType id, TrackType type) {
		SymbolEntry entry;

		for (int i = 0; i < SymbolIcons.catalog.entries.size(); i++) {
			entry = SymbolIcons.catalog.entries.get(i);

			if (entry == null) {
				continue;
			}
			if (entry.affiliation == null) {
				continue;
			}
			if (entry.dimension == null) {
				continue;
			}
			
			if ( (entry.affiliation == id) && (entry.dimension == type)) {

				return i;
			}
		}

		return -1;
	}
	
	public static int findEntryIndexByName(SymbolEntry otherEntry) {
	      SymbolEntry entry;
	      
	      // Walks ids 0 to size-1 as keys, which covers every stored entry only because ids are
	      // handed out contiguously from 0. The result is a node id, not a catalog position.
	      for(int i = 0; i < TreeViewListComboActivity.entriesById.size(); i++)
	      {
	         entry = TreeViewListComboActivity.entriesById.get(i);
	         
	         if(entry == null) {
	            continue;
	         }
	         if(entry.label == null) {
	            continue;
	         }
	         if(entry.affiliation == null) {
	            continue;
	         }
	         if(otherEntry.label == null) {
	            continue;
	         }
	         if(otherEntry.affiliation == null) {
	            continue;
	         }
	         // Labels are compared after trimming, so " Tank" matches "Tank" when the affiliations
	         // are equal.
	         if(otherEntry.label.trim().equals(entry.label.trim()) &&
	            (otherEntry.affiliation == entry.affiliation))
	         {
	            return i;
	         }
	      }
	      
	      return -1;
	   }
	
	/**
	 * Joker, faker, unknown and any other unlisted affiliation all map to "u". The code becomes
	 * the prefix of the root icon name, as in "f_g.png".
	 */
	private String idToCode(AffiliationType id) {

		if (id == AffiliationType.ID_FRIEND) {
			return "f";
		} else if (id == AffiliationType.ID_HOSTILE) {
			return "h";
		} else if (id == AffiliationType.ID_AFRIEND) {
			return "a";
		} else if (id == AffiliationType.ID_NEUTRAL) {
			return "n";
		} else if (id == AffiliationType.ID_PENDING) {
			return "p";
		} else if (id == AffiliationType.ID_SUSPECT) {
			return "s";
		} else {
			return "u";
		}
	}
	
	private void loadLevels(int max, AffiliationType id) {

		loadLevelsOfType(max, id, false);
	}
	
	/**
	 * Scans catalog positions 0 to max-1. When selectGround is true, only entries of this
	 * affiliation with the ground dimension are registered.
	 */
	private void loadLevelsOfType(int max, AffiliationType id, boolean selectGround) {
		SymbolEntry entry;

		for (int i = 0; i < max; i++) {

			entry = SymbolIcons.catalog.entries.get(i);
			
			if (!selectGround) {
				if ((entry != null) && (entry.affiliation == id)) {
					registerEntry(entry, i);
				}
			}
			else if ((entry != null)
					&& (entry.affiliation == id)
					&& (entry.dimension == AppConstants.TrackType.TT_GRND)) {
				
				registerEntry(entry, i);
			}
		}
	}
	
	/**
	 * pos is the catalog position and is used only for nameIndex. The node id comes from
	 * idCounter.
	 */
	private void registerEntry(SymbolEntry entry, int pos) {
		// The id is taken before the label check. A null label hands it back below, so the next
		// entry reuses it.
		entry.flags = ++idCounter;
		String[] levels;
		int len;

		
		if (entry.label != null) {
			
			entriesById.put(entry.flags, entry);
			
			if (SymbolIcons.useFontFiles && (nameIndex != null)) {
				
				nameIndex.put(entry.icon, pos);
			}
			
			levels = entry.label.split(",");
			if (levels != null) {
				
				len = levels.length;
				if (len > 0) {
					
					// Example for the label "Air,Fixed,Jet", which has 3 parts: under track levels
					// the depth is 3, one below its depth-0 affiliation root; otherwise the depth
					// is 2.
					if (hasTrackLevels) {
						levelCounts.add(len);
					} else {
						levelCounts.add(len - 1);
					}
				} else {
					
					levelCounts.add(0);
				}
			} else {

				levelCounts.add(0);
				len = 0;
			}
			// Uses the raw part count, not the depth, so maxLevelLength is one above the deepest
			// depth in the commercial case.
			if (len > maxLevelLength) {
				maxLevelLength = len;
			}
		} else {
			
			idCounter--;
		}
	}
	
	/**
	 * Flat registration of every non-null catalog entry, used when only commercial level
	 * definitions exist.
	 */
	private void registerAll(int max) {
		SymbolEntry entry;

		for (int i = 0; i < max; i++) {

			entry = SymbolIcons.catalog.entries.get(i);
			if (entry == null) {
				continue;
			} else {
				
				registerEntry(entry, i);
			}
		}
	}

	public static ArrayList<Integer> getLevelCounts() {
		return levelCounts;
	}
	
	public static String getAppPackageName() {
		
		return packageName;
	}
	
	public static Resources getAppResources() {
		
		return appResources;
	}
	
	/**
	 * The static resources and package name are filled only once per process and serve the static
	 * getters for code without a context.
	 */
	private void initResources() {
		
		if (TreeViewListComboActivity.appResources == null) {
			
			TreeViewListComboActivity.appResources = this.getResources();
		}
		
		if (TreeViewListComboActivity.packageName == null) {
			
			TreeViewListComboActivity.packageName = this.getPackageName();
		}
		
		// Any exception from building the tree is swallowed, leaving whatever setupTree had
		// finished.
		try {
			
			setupTree();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Picks a catalog position from the "index" extra, or failing that from the "id" and "type"
	 * extras. It then scrolls to and checks that entry's node id, which is its flags value, not
	 * its catalog position.
	 */
	private void openFromIntent() {
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			try {
				
				// -1 means no index was passed, which triggers the affiliation and dimension
				// lookup below.
				int pos = extras.getInt("index", -1);
				
				AffiliationType id = AffiliationType.ID_UNKNOWN;
				TrackType type = TrackType.TT_UNSET;

				try {
					
					id = (AffiliationType) extras.getSerializable("id");
					type = (TrackType) extras.getSerializable("type");
					extras.getString("cat");
					extras.getBoolean("isMyTrack", false);
					
					if (id == null) {
						
						id = AffiliationType.ID_UNKNOWN;
					}
					if (type == null) {
						
						type = TrackType.TT_UNSET;
					}
				} catch (Exception ex) {
					
					// A missing or wrongly typed extra falls back to unknown and unset, the same
					// values used for null.
					id = AffiliationType.ID_UNKNOWN;
					type = TrackType.TT_UNSET;
				}

				if (pos < 0) {
					
					pos = findEntryIndex(id, type);
				}
				// Positions outside the catalog leave the tree as it is.
				if ((pos < 0) || (pos >= SymbolIcons.catalog.entries.size())) {
					
				} else {
					
					treeManager.clear();
					SymbolEntry entry = SymbolIcons.catalog.entries.get(pos);

					if (entry != null) {
						scrollToItem(entry.flags, true);
					}
				}
			} catch (Exception ex) {
				ex.getMessage();
			}
		}
	}
	
	/**
	 * Recurses up the parent chain. In single mode it calls collapseNode on every ancestor of key.
	 * It returns key itself, not the root.
	 */
	public Long selectEntry(Long key, int selectionMode) {
		Long nodeParent = treeManager.getParent(key);
		
		if (nodeParent != null) {
			if (selectionMode == SELECT_SINGLE) {
				
				treeManager.collapseNode(nodeParent);
			}
			selectEntry(nodeParent, selectionMode);
		}

		return key;
	}
	
	/**
	 * position is a node id. When checkIt is true, the node's checkbox is also registered if
	 * needed and marked checked. Any exception stops the work silently.
	 */
	public void scrollToItem(int position, boolean checkIt) {
		Long index = (long) position;
		
		if (position < 0) {
			
			return;
		}
		
		try {
			index = Long.parseLong(Integer.toString(position));
			if (index < 0) {
				
			}
			else if (null == simpleAdapter) {
				
			}
			else if (null == treeView) {
				
			}
			else {
				
				Long keyParent = null;
				if (null != index) {
					
					keyParent = treeManager.getParent(index);
				}

				// Together with selectEntry, collapseNode ends up applied to each ancestor of the
				// target. The parent gets it here, and the grandparent upward get it inside
				// selectEntry. A root node gets it itself.
				if (keyParent == null) {
					treeManager.collapseNode(index);
				}
				else {
					
					Long parKey = selectEntry(keyParent, SELECT_SINGLE);

					treeManager.collapseNode(parKey);
				}

				TreeNodeInfo<Long> nodeInfo = treeManager.getNodeInfo(index);
				// Looks for a child view whose id equals the node id. The list scrolls only when
				// one is found and its row is above 0.
				View view = treeView.findViewById(position);
				int row = -1;

				int top = -1;
				
				if (null != view) {
					
					if (null != nodeInfo) {
						
						row = treeView.getPositionForView(view);
						if (row > 0) {
							
							top = view.getTop();
							treeView.setSelectionFromTop(row, top);
							
							int count = treeManager.getCount();
							List<Long> nodes = treeManager.getNodes();
							if ((null != nodes) && (nodes.size() > 0)) {

								for (Long key : nodes) {

									Logger2.info("Combo", "" + key);
								}
							}
						}
					}
				}
				
				if (checkIt) {

					// The static checkbox map is keyed by node id. A box is inflated and
					// registered only for ids not yet present, so repeated calls do not add
					// duplicates.
					if (!TreeViewItemAdapter.checkedBoxes.containsKey(index)) {
						
						simpleAdapter.registerCheckBox((LinearLayout) getLayoutInflater()
								.inflate(R.layout.demo_list_item, null), treeManager.getNodeInfo(index));
					}
					simpleAdapter.setItemChecked(true, index);

					row = -1;
					top = -1;

					CheckBox cb = TreeViewItemAdapter.checkedBoxes.get(index);
					
					if (null != cb) {
						
						top = cb.getTop();
						// Jumps far down first, then looks up the node's view again and moves to
						// its row if one is now found.
						treeView.setSelectionFromTop(2000, 2000);
						view = treeView.findViewById(Integer.parseInt(Long.toString((treeManager.getNodeInfo(index)
								.getId()))));

						if (null != view) {
							
							row = treeView.getPositionForView(view);
							if (row > 0) {
								
								treeView.setSelectionFromTop(row, view.getTop());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * SIMPLE uses the plain adapter. FANCY and any other value use the alternating one.
	 */
	protected final void setTreeType(TreeType type) {
		currentTreeType = type;

		TreeViewItemAdapter adapter = null;

		switch (type) {
		case SIMPLE:
			adapter = simpleAdapter;
			treeView.setAdapter(adapter);
			break;

		case FANCY:
			adapter = fancyAdapter;
			treeView.setAdapter(adapter);
			break;

		default:
			adapter = fancyAdapter;
			treeView.setAdapter(adapter);
			break;
		}
	}
	
	protected final void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		treeView.setCollapsible(this.collapsible);
	}
	
	/**
	 * Clears entriesById and maxLevelLength, then registers entries and creates both adapters with
	 * the resulting width. It also applies the initial view type and collapsible flag and
	 * registers the context menu. levelCounts is not cleared here.
	 */
	public void setupTree() {
		
		try {
			
			entriesById.clear();
			maxLevelLength = 0;

			Bundle extras = getIntent().getExtras();
			boolean isMyTrack = false;
			if (extras != null) {
				
				try {
					
					isMyTrack = extras.getBoolean("isMyTrack", false);
				} catch (Exception ex) {
					
				}
			}
			if ((SymbolIcons.catalog == null) || (SymbolIcons.catalog.entries == null)) {
				
			} else {
				
				SymbolEntry entry;

				// An empty or missing catalog registers nothing, but the adapters are still
				// created below with a width of 1.
				int max = SymbolIcons.catalog.entries.size();
				if (max > 0) {
					
					idCounter = -1;

					Application app = LifeRingApplication.getInstance();
					AffiliationType id;
					String[] labels = AppConstants.identityCodes;
					String iconName;
					
					// Level definitions are looked for as files in the app directory's font folder
					// when font files are in use, and otherwise as raw resources.
					if (SymbolIcons.useFontFiles) {

						String appDirString = AppConstants.appDir.getPath();
						File baseDir = new File(appDirString + "/" + "font");
						File fileTrack = new File(baseDir, "track_level.def");
						File fileCommercial = new File(baseDir, "commercial_level.def");
						hasTrackLevels = fileTrack.exists();
						hasCommercialLevels = fileCommercial.exists();
					} else {
						
						hasTrackLevels = app.getResources().getIdentifier("track_level", "raw", app.getPackageName()) > 0;
						hasCommercialLevels = app.getResources().getIdentifier("commercial_level", "raw", app.getPackageName()) > 0;
					}
					
					// Track levels take priority. Commercial levels are used only when no track
					// level definition exists.
					if (hasTrackLevels) {
						
						// One root entry per affiliation, with the matching entries registered below it
						for (int i = 0; i < levelFiles.length; i++) {
							
							entry = new SymbolEntry();
							entry.flags = ++idCounter;
							entry.label = labels[i];
							id = SymbolIcons.parseAffiliation(levelFiles[i]);
							entry.affiliation = id;
							iconName = idToCode(id) + "_g.png";
							entry.icon = iconName;

							entry.dimension = TrackType.TT_GRND;

							// Roots with a null, joker or faker affiliation get no id. Their
							// children are not loaded either.
							if ( (entry.affiliation == null) || 
								 (entry.affiliation == AffiliationType.ID_JOKER) || 
								 (entry.affiliation == AffiliationType.ID_FAKER) ) {
								
								idCounter--;
							} else if (!isMyTrack || (isMyTrack && ((entry.affiliation == AffiliationType.ID_FRIEND) && (entry.dimension == TrackType.TT_GRND)))) {
								
								// Example: an identity code label with no comma splits into one
								// part, so the root gets depth 0.
								entriesById.put(entry.flags, entry);
								String[] levels = entry.label.split(",");
								
								int len;
								if (levels != null) {
									
									len = levels.length;
									if (len > 0) {
										
										levelCounts.add(len - 1);
									} else {
										
										levelCounts.add(0);
									}
								} else {
									
									levelCounts.add(0);
									len = 0;
								}
								if (len > maxLevelLength) {
									
									maxLevelLength = len;
								}
								
								// Roots are registered before their children, so each child's id
								// follows its root's id in levelCounts order.
								if ((entry.affiliation != null) && !isMyTrack) {
									
									loadLevels(max, entry.affiliation);
								}
								else if ((entry.affiliation != null) && isMyTrack) {
									
									loadLevelsOfType(max, entry.affiliation, true);
								}
							} else {
								
								idCounter--;
							}
						}
					} 
					
					else if (hasCommercialLevels) {
						
						registerAll(max);
					}
				}
			}
			
			// Example: if the longest label has 3 parts, the adapters receive 4.
			maxLevelLength++;

			fancyAdapter = new AlternatingListAdapter(this, selectedIds, treeManager, maxLevelLength);
			simpleAdapter = new TreeViewItemAdapter(this, selectedIds, treeManager, maxLevelLength);

			setTreeType(initialTreeType);

			setCollapsible(initialCollapsible);

			registerForContextMenu(treeView);
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Cancel returns RESULT_CANCELED. OK returns a node id under "index", or shows a toast and
	 * stays open when nothing is selected. A click on any other view does nothing.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.cancel) {
				
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			} else if (v.getId() == R.id.ok) {
				
				Intent intent = new Intent();
				Object[] checked = selectedIds.toArray();
				long index;
				long i;
				
				if (TreeViewItemAdapter.checkedBoxes != null) {
					
					// Probes node ids 0 up to the catalog size minus one. The first checked box
					// with a Long tag is unchecked, and its tag is returned right away.
					for (i = 0; i < SymbolIcons.catalog.entries.size(); i++) {
						
						index = i;

						if (TreeViewItemAdapter.checkedBoxes.containsKey(index)) {
							
							CheckBox cb = TreeViewItemAdapter.checkedBoxes.get(index);
							if (cb != null) {
								
								if (cb.isChecked()) {
									
									Object obj = cb.getTag();
									if (obj instanceof Long) {
										
										intent.putExtra("index", (Long) obj);
										setResult(RESULT_OK, intent);
										cb.setChecked(false);
										finish();
										return;
									}
								}
							}
						}
					}
				}
				
				// Reached only when no registered box was checked. An empty selectedIds keeps the
				// activity open.
				if ((checked == null) || (checked.length <= 0)) {
					
					Toast.makeText(TreeViewListComboActivity.this, "Please Select Track Type", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				// selectedIds is a HashSet, so with several ids this is whichever comes first in
				// its iteration order.
				intent.putExtra("index", (Long) checked[0]);
				setResult(RESULT_OK, intent);
			} else {
				
				return;
			}
			
			finish();
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Shows or hides menu items by the node's state. The delete item is never hidden here.
		final long packedPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		final TreeNodeInfo<Long> info = treeManager.getNodeInfo(packedPos);
		
		getMenuInflater().inflate(R.menu.context_menu, menu);

		MenuItem removeItem = null;
		// An expanded parent hides the expand_item and expand_all entries. A collapsed parent
		// hides collapse. A leaf hides all three.
		if (info.isWithChildren()) {
			if (info.isExpanded()) {
				menu.findItem(R.id.context_menu_expand_item).setVisible(false);
				removeItem = menu.findItem(R.id.context_menu_expand_all);

			} else {
				removeItem = menu.findItem(R.id.context_menu_collapse);
			}
		} else {
			menu.findItem(R.id.context_menu_expand_item).setVisible(false);
			menu.findItem(R.id.context_menu_expand_all).setVisible(false);

			removeItem = menu.findItem(R.id.context_menu_collapse);
		}
		removeItem.setVisible(false);
		super.onCreateContextMenu(menu, view, menuInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		// levelCounts is static and is appended to on every setupTree, so it is emptied here so
		// that the next instance starts from id 0. entriesById and maxLevelLength are reset by setupTree.
		levelCounts.clear();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The whole-tree menu items call addNode and expandNode with null as the node.
		switch (item.getItemId()) {
		case R.id.expand_all_menu_item:
			treeManager.addNode(null);
			return true;
			
		case R.id.collapse_all_menu_item:
			treeManager.expandNode(null);
			return true;
			
		// Toggles collapsing on the tree view. onPrepareOptionsMenu then retitles this item to
		// offer the opposite action.
		case R.id.collapsible_menu_item:
			setCollapsible(!collapsible);
			return true;
			
		case R.id.simple_menu_item:
			setTreeType(TreeType.SIMPLE);
			return true;
			
		case R.id.fancy_menu_item:
			setTreeType(TreeType.FANCY);
			return true;
			
		default:
			return false;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem collapsibleMenuItem = menu.findItem(R.id.collapsible_menu_item);
		// When collapsing is on, the item offers to disable it, and otherwise to enable it.
		if (collapsible) {
			
			collapsibleMenuItem.setTitle(R.string.collapsible_menu_disable);
			collapsibleMenuItem.setTitleCondensed(getResources().getString(R.string.collapsible_condensed_disable));
		} else {
			
			collapsibleMenuItem.setTitle(R.string.collapsible_menu_enable);
			collapsibleMenuItem.setTitleCondensed(getResources().getString(R.string.collapsible_condensed_enable));
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These three values are what onCreate reads back when savedInstanceState is not null.
		outState.putSerializable("treeManager", treeManager);
		outState.putSerializable("treeType", currentTreeType);
		outState.putBoolean("collapsible", collapsible);
		
		super.onSaveInstanceState(outState);
	}

}
