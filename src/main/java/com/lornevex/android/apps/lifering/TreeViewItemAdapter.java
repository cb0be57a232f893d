/*
 * Fills the rows of a tree list of symbol entries and keeps a single checked selection across
 * them. Each row's label and icon are looked up by node id in static tables of whichever of three
 * activity types hosts the adapter. Binding tags each row's checkbox with its node id and records
 * it in the static checkedBoxes table. The shared listener forwards changes to setItemChecked,
 * which keeps only the newest id in checkedIds, unchecks every other registered box and refreshes.
 * Leaf clicks go through the row's checkbox, and group clicks go to the base tree adapter.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.AppConstants.AffiliationType;
import com.lornevex.android.apps.lifering.AppConstants.TrackType;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.TreeAdapter;
import com.lornevex.android.widget.TreeNodeInfo;
import com.lornevex.android.widget.TreeViewAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Extends the TreeViewAdapter class, to populate the tree nodes with content
 */
class TreeViewItemAdapter extends TreeViewAdapter<Long> {
	// all checkboxes bound in the tree view list, keyed by item id
	public static Hashtable<Long, CheckBox> checkedBoxes = new Hashtable<Long, CheckBox>();
	
	/**
	 * The host activity; its concrete type selects which static table supplies names and icons.
	 */
	private final Activity activity;
	/**
	 * Selected node ids, supplied by the caller; checking an item replaces the set's contents with
	 * that item's id.
	 */
	private final Set<Long> checkedIds;

	public TreeViewItemAdapter(Activity activity, Set<Long> checkedIds,
			TreeAdapter<Long> treeAdapter,int layout) {
		super(activity, treeAdapter,layout);
		this.activity = activity;
		this.checkedIds = checkedIds;		
	}

	// handle user click event for both parent and child list item
	@Override
	public void handleItemClick(View view, Object rawId) {
		Long id = (Long) rawId;
		TreeNodeInfo<Long> info = getModel().getNodeInfo(id);

		if (!info.isWithChildren()) {
			// handle node item
			ViewGroup vg = (ViewGroup) view;
			// A leaf click is routed through the checkbox so the check listener and setItemChecked
			// run exactly as for a direct tap.
			CheckBox cb = (CheckBox) vg.findViewById(R.id.demo_list_checkbox);
			cb.performClick();
		} else {
			// handle parent, expand or collapse
			super.handleItemClick(view, rawId);

			// select the first child node from the expanded group
			// in the hierarchy to be shown at the top of the tree view
			// list
			if (info.getLevel() == 0 && !info.isExpanded()) {
				// Gets the first checked entry, scanning ids upward from 0, or null when no
				// registered box is checked.
				SymbolEntry firstCheckEntry = updateItemWidth();
				if (firstCheckEntry != null) {
					try {
						// The long id becomes an int key for the static entry table; an id outside
						// int range throws, and the outer empty catch swallows it.
						int tempId = Integer.parseInt(Long.toString(id));
						SymbolEntry entry = null;
						if (TreeViewListComboActivity.entriesById
								.containsKey(tempId)) {
							entry = TreeViewListComboActivity.entriesById
									.get(tempId);
						}

						// Acts only when the clicked group's affiliation differs from the checked
						// entry's. A probe entry with the group's affiliation and the checked
						// entry's trimmed label finds the matching row index.
						if (entry != null
								&& entry.affiliation != firstCheckEntry.affiliation) {
							// need to find an entry to replace the checked
							// entry in
							// the situation we just expanded
							SymbolEntry findEntry = new SymbolEntry();
							findEntry.affiliation = entry.affiliation;
							findEntry.label = firstCheckEntry.label != null ? firstCheckEntry.label
									.trim() : null;
							int entryIdx = TreeViewListComboActivity
									.findEntryIndexByName(findEntry);
							if (entryIdx >= 0) {
								if (activity instanceof TreeViewListComboActivity) {
									try {
										// The id to select is parsed from the checked entry's
										// flags field, while the found index is used only for
										// scrolling.
										Long newID = Long
												.parseLong(Integer
														.toString(firstCheckEntry.flags));
										((TreeViewListComboActivity) activity)
												.selectEntry(
														newID,
														TreeViewListComboActivity.SELECT_MULTI);
										((TreeViewListComboActivity) activity)
												.scrollToItem(entryIdx,false);
									} catch (Exception ex) {
										String errmsg = ex.getMessage();
										if (errmsg == null)
											errmsg = "error handle item click";
										else
											errmsg = "error handle item click "
													+ errmsg;
										Toast.makeText(
												(TreeViewListComboActivity) activity,
												errmsg,
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public View createContentView(TreeNodeInfo<Long> node) {
		// New rows are inflated without a parent and then filled by the same binding that recycled
		// rows get.
		LayoutInflater layoutInflator = getActivity().getLayoutInflater();
		LinearLayout item = (LinearLayout) layoutInflator.inflate(
				R.layout.demo_list_item, null);
		return bindContentView(item, node);
	}

	@Override
	public LinearLayout bindContentView(View consView, TreeNodeInfo<Long> node) {
		LinearLayout item = (LinearLayout) consView;
		TextView textView = (TextView) item
				.findViewById(R.id.demo_list_item_description);
		Long textId = -1L;

		textId = node.getId().longValue();
		String itemName = getItemName(textId);
		textView.setText(itemName);

		// Rows with a negative id get only their text, with no checkbox registration, icon or
		// listener.
		if (textId >= 0) {
			CheckBox cb = (CheckBox) item
					.findViewById(R.id.demo_list_checkbox);
			textId = node.getId();
			Object oldTag = cb.getTag();
			// A recycled row's box may still be registered under its previous id. It is removed
			// only if the table still maps that id to this very box, so a newer binding of the old
			// id is kept.
			if (oldTag != null && checkedBoxes.get(oldTag) == cb)
				checkedBoxes.remove(oldTag);
			cb.setTag(node.getId());
			try {
				// The platform's own check drawable is looked up by name; an exception here leaves
				// the layout's button drawable in place.
				int ResourceId = Resources.getSystem().getIdentifier(
						"btn_check", "drawable", "android");
				cb.setButtonDrawable(ResourceId);
			} catch (Exception e) {
			}

			// track all checkBoxes initialized, put into a hashtable
			checkedBoxes.put(textId, cb);

			// set level icon
			ImageView level = (ImageView) item
					.findViewById(R.id.demo_list_item_level);
			Drawable icon = getItemIcon(node.getId());
			if (icon != null) {
				level.setImageDrawable(icon);
				// The icon is pinned to a square whose side is SymbolCatalog.lineWidth cast to
				// int.
				int width = (int) SymbolCatalog.lineWidth;
				level.setAdjustViewBounds(false);
				level.setMaxHeight(width);
				level.setMaxWidth(width);
				level.setMinimumHeight(width);
				level.setMinimumWidth(width);
			}

			// Top-level groups get no checkbox, and every other row shows whether its id is in
			// checkedIds.
			if (node.isWithChildren() && node.getLevel() == 0) {
				cb.setVisibility(View.GONE);
			} else {
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(checkedIds.contains(node.getId()));
			}
			// Every box shares this one listener, which reads the node id back from the tag.
			cb.setOnCheckedChangeListener(checkListener);
		}

		return item;
	}

	// register the checkbox of an already bound item
	public void registerCheckBox(LinearLayout item, TreeNodeInfo<Long> node) {
		try {
			Long textId = -1L;
			textId = node.getId();
			if (textId >= 0) {
				CheckBox cb = (CheckBox) item
						.findViewById(R.id.demo_list_checkbox);
				// Unlike binding, this only retags and registers the box; its checked state,
				// visibility and listener are left as they are, and any failure is ignored.
				cb.setTag(node.getId());
				cb.setButtonDrawable(Resources.getSystem().getIdentifier(
						"btn_check", "drawable", "android"));
				checkedBoxes.put(textId, cb);
			}
		} catch (Exception ex) {
		}
	}

	private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			Long id = (Long) cb.getTag();
			setItemChecked(isChecked, id);
		}
	};

	/**
	 * For the first two activity types, a label containing commas shows only its last segment,
	 * e.g. "A,B,C" shows "C". For the id activity, the affiliation name wins when track levels are
	 * enabled and the entry has one. Otherwise the label shows when commercial levels are enabled,
	 * and otherwise the name is empty.
	 */
	private String getItemName(long id) {
		String result = "";
		SymbolEntry item=null;
		if (activity instanceof TreeViewList2525Activity) {
			if (TreeViewList2525Activity.itemsByKey != null) {
				item = TreeViewList2525Activity.itemsByKey
						.get((int) id);
				if (item != null) {
					boolean hasComma = item.label.contains(",");
					result = (hasComma) ? lastSegment(item.label)
							: item.label;
				}
			}
		} else if (activity instanceof TreeViewListComboActivity) {
			if (TreeViewListComboActivity.entriesById != null) {
				item = TreeViewListComboActivity.entriesById
						.get((int) id);
				if (item != null) {
					boolean hasComma = item.label.contains(",");
					result = (hasComma) ? lastSegment(item.label)
							: item.label;
				}
			}
		} else if (activity instanceof TreeViewListIDActivity) {
			if (TreeViewListIDActivity.itemTable != null) {
				item = TreeViewListIDActivity.itemTable
						.get((int) id);
				if (item != null) {
					if (item.affiliation != null
							&& TreeViewListIDActivity.trackLevelEnabled)
						return getAffiliationLabel(item.affiliation);
				}
				if (item != null
						&& TreeViewListIDActivity.commercialLevelEnabled) {
					result = item.label;
				}
			}
		}
		return result;
	}

	/**
	 * Affiliations with no case here, such as ID_FAKER or ID_JOKER, give an empty string.
	 */
	private String getAffiliationLabel(AffiliationType type) {
		String result = "";
		switch (type) {
		case ID_UNKNOWN:
			result = SymbolCatalog.affUnknown;
			break;
		case ID_FRIEND:
			result = SymbolCatalog.affFriend;
			break;
		case ID_HOSTILE:
			result = SymbolCatalog.affHostile;
			break;
		case ID_AFRIEND:
			result = SymbolCatalog.affAssumedFriend;
			break;
		case ID_SUSPECT:
			result = SymbolCatalog.affSuspect;
			break;
		case ID_NEUTRAL:
			result = SymbolCatalog.affNeutral;
			break;
		case ID_PENDING:
			result = SymbolCatalog.affPending;
			break;
		}
		return result;
	}

	private String lastSegment(String name) {
		String result = "";
		if (name != null) {
			// split drops trailing empty strings, so "A,B," gives "B", and a name made only of
			// commas gives an empty array and so the empty result.
			String[] splits = name.split(",");
			if (splits != null && splits.length > 0)
				return splits[splits.length - 1];
		}
		return result;
	}

	/**
	 * Returns null when the id has no entry, when no case applies or when any step throws.
	 */
	private Drawable getItemIcon(long id) {
		Drawable result = null;
		Resources resx = null;
		String packname = "";
		SymbolEntry item=null;
		if (activity instanceof TreeViewList2525Activity) {
			if (TreeViewList2525Activity.itemsByKey != null) {
				item = TreeViewList2525Activity.itemsByKey
						.get((int) id);
				resx = TreeViewList2525Activity.getAppResources();
				packname = TreeViewList2525Activity
						.getAppPackageName();
			}
		} else if (activity instanceof TreeViewListComboActivity) {
			if (TreeViewListComboActivity.entriesById != null) {
				item = TreeViewListComboActivity.entriesById
						.get((int) id);
				resx = TreeViewListComboActivity.getAppResources();
				packname = TreeViewListComboActivity
						.getAppPackageName();
			}
		} else if (activity instanceof TreeViewListIDActivity) {
            if (TreeViewListIDActivity.itemTable != null) {
                item = TreeViewListIDActivity.itemTable.get((int) id);
                resx = TreeViewListIDActivity.getCachedResources();
                packname = TreeViewListIDActivity.getCachedPackageName();
            }
		}

		if (item != null) {
			try {

				// Font mode uses the combo activity's name index whatever the host type; an icon
				// missing from the index leaves the result null.
				if (SymbolCatalog.useFontFiles
						&& TreeViewListComboActivity.nameIndex != null) {
					if (TreeViewListComboActivity.nameIndex
							.containsKey(item.icon)) {
						int idx = TreeViewListComboActivity.nameIndex
								.get(item.icon).intValue();
						result = LifeRingApplication.getInstance().loadDrawableFromPath(idx,
								AppConstants.appDir + "/font/" + item.icon);
					}
				} else {
					String fileName = "";
					// indexOf finds the first dot, so "a.b.png" gives "a"; a name with no dot, or
					// starting with a dot, leaves fileName empty.
					int lastSep = item.icon.indexOf(".");
					if (lastSep > 0)
						fileName = item.icon.substring(0, lastSep);

					if (resx != null && packname != null
							&& packname.length() > 0) {
						int ResourceId = resx.getIdentifier(fileName,
								"drawable", packname);
						// The named resource is used only if found and the entry has a label;
						// otherwise a generic icon is chosen from the entry's affiliation,
						// dimension and category.
						if (ResourceId > 0 && item.label != null) {
							result = resx.getDrawable(ResourceId);
						} else {
							result = findIcon(item.affiliation, item.dimension,
									item.category, resx);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the tree node ids held at each position.
		return getItemAt(position);
	}

	/**
	 * Only ids from 0 up to the catalog's entry count are checked, and it returns the combo
	 * table's entry for the first registered box that is checked.
	 */
	private SymbolEntry updateItemWidth() {
		if (checkedBoxes != null) {
			for (long i = 0; i < SymbolIcons.catalog.entries.size(); i++) {
				if (checkedBoxes.containsKey(i)) {
					CheckBox cb = checkedBoxes.get(i);
					if (cb != null && cb.isChecked()) {
						try {
							SymbolEntry result = null;
							int idx = Integer.parseInt(Long.toString(i));
							if (TreeViewListComboActivity.entriesById
									.containsKey(idx)) {
								result = TreeViewListComboActivity.entriesById
										.get(idx);
							}
							if (result != null)
								return result;
						} catch (Exception ex) {

						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The catalog is searched only if the app has a track_level or commercial_level raw resource.
	 * The search takes the first entry whose category matches (ignoring case and surrounding
	 * spaces) together with affiliation and dimension. That entry yields a cached drawable or a
	 * drawable resource named after its .png file; when none is found, a generic icon is picked by
	 * affiliation group and dimension.
	 */
	private Drawable findIcon(AffiliationType affiliation,
			TrackType dimension, String category, Resources appResources) {
		Drawable result = null;
		LifeRingApplication app = LifeRingApplication.getInstance();
		// look for the first entry matching category, affiliation and dimension
		if (app != null && appResources != null && category != null
				&& category.length() > 0) {
			if (SymbolIcons.catalog != null && SymbolIcons.catalog.entries != null) {

				// try to load a suitable drawable from the app drawables

				boolean tlevel = appResources.getIdentifier("track_level",
						"raw", app.getPackageName()) > 0;
				boolean clevel = appResources.getIdentifier("commercial_level",
						"raw", app.getPackageName()) > 0;

				if (tlevel || clevel) {

					SymbolEntry entry = null;
					String fileName = "";
					int ResourceId = 0;

					for (int i = 0; i < SymbolIcons.catalog.entries.size(); i++) {
						entry = SymbolIcons.catalog.entries.get(i);
						if (appResources != null && entry != null) {
							if (entry.category.toLowerCase().trim()
									.equals(category.toLowerCase().trim())) {
								if (entry.affiliation == affiliation
										&& entry.dimension == dimension) {
									fileName = "";

									int dotIdx = entry.icon.indexOf(".png");

									// The cache, keyed by catalog index i, is checked before the
									// file name is parsed.
									if (SymbolCatalog.drawableCache != null
											&& SymbolCatalog.drawableCache
													.containsKey(i)) {
										return SymbolCatalog.drawableCache
												.get(i);
									}

									// Only icon names containing ".png" are loaded, and the part
									// before it names the drawable; a matching entry without such
									// a resource lets the loop go on.
									if (dotIdx >= 0 && app != null) {
										fileName = entry.icon.substring(0,
												dotIdx);
										ResourceId = appResources
												.getIdentifier(
														fileName,
														"drawable",
														app.getPackageName());
										if (ResourceId > 0) {
											return loadDrawable(i,
													ResourceId);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// fall back to a generic icon for the affiliation and dimension
		if (affiliation.equals(AffiliationType.ID_UNKNOWN)
				|| affiliation.equals(AffiliationType.ID_NEUTRAL)
				|| affiliation.equals(AffiliationType.ID_PENDING)) {
			// Unknown, neutral and pending share the unknown icons, e.g. neutral with TT_SEA gives
			// seaUnknownIcon, and any other dimension gives the plain unknown icon.
			if (dimension.equals(TrackType.TT_AIR))
				result = SymbolIcons.airUnknownIcon;
			else if (dimension.equals(TrackType.TT_SEA))
				result = SymbolIcons.seaUnknownIcon;
			else if (dimension.equals(TrackType.TT_EW))
				result = SymbolIcons.insetUnknownIcon;
			else if (dimension.equals(TrackType.TT_FIXED))
				result = SymbolIcons.fixUnknownIcon;
			else
				result = SymbolIcons.unknownIcon;
		} else if (affiliation.equals(AffiliationType.ID_FRIEND)
				|| affiliation.equals(AffiliationType.ID_AFRIEND)) {
			// Friend and assumed friend share icons, and any dimension besides air, sea, EW or
			// fixed counts as ground.
			if (dimension.equals(TrackType.TT_AIR))
				result = SymbolIcons.airFriendIcon;
			else if (dimension.equals(TrackType.TT_SEA))
				result = SymbolIcons.seaFriendIcon;
			else if (dimension.equals(TrackType.TT_EW))
				result = SymbolIcons.insetFriendIcon;
			else if (dimension.equals(TrackType.TT_FIXED))
				result = SymbolIcons.fixFriendIcon;
			else
				result = SymbolIcons.groundFriendIcon;
		} else if (affiliation.equals(AffiliationType.ID_HOSTILE)
				|| affiliation.equals(AffiliationType.ID_SUSPECT)
				|| affiliation.equals(AffiliationType.ID_FAKER)
				|| affiliation.equals(AffiliationType.ID_JOKER)) {
			// Hostile, suspect, faker and joker share the hostile icons, again with ground as the
			// default dimension.
			if (dimension.equals(TrackType.TT_AIR))
				result = SymbolIcons.airHostileIcon;
			else if (dimension.equals(TrackType.TT_SEA))
				result = SymbolIcons.seaHostileIcon;
			else if (dimension.equals(TrackType.TT_EW))
				result = SymbolIcons.insetHostileIcon;
			else if (dimension.equals(TrackType.TT_FIXED))
				result = SymbolIcons.fixHostileIcon;
			else
				result = SymbolIcons.groundHostileIcon;
		} else {
			// set a default
			result = SymbolIcons.unknownIcon;
		}

		return result;
	}

	/**
	 * Checking makes id the only member of checkedIds, unchecks every other registered box and
	 * refreshes; unchecking just drops id from checkedIds.
	 */
	public void setItemChecked(boolean isChecked, Long id) {
		if (isChecked) {
			Iterator<Long> iter = checkedIds.iterator();
			while (iter != null && iter.hasNext()) {
				long key = iter.next();
				checkedIds.remove(key);
			}

			// replace with the new one
			checkedIds.add(id);

			// de-checked all others not matching the selected ones in the
			// node hierarchy
			int size = 0;
			if (activity instanceof TreeViewListIDActivity) {
				ArrayList<Integer> colVals = TreeViewListIDActivity
						.getLevelIndices();
				size = colVals.size();
			} else if (activity instanceof TreeViewListComboActivity) {
				ArrayList<Integer> colVals = TreeViewListComboActivity
						.getLevelCounts();
				size = colVals.size();
			} else if (activity instanceof TreeViewList2525Activity) {
				ArrayList<Integer> colVals = TreeViewList2525Activity
						.getDepths();
				size = colVals.size();
			}

			// Unchecking another box fires the shared listener, which re-enters this method with
			// false and removes that box's id; the newly added id is left alone.
			for (Long key : checkedBoxes.keySet()) {
				if (!key.equals(id)) {
					CheckBox cb = checkedBoxes.get(key);
					cb.setChecked(false);
				}
			}

			if (checkedBoxes.containsKey(id)) {
				CheckBox checkedBox = checkedBoxes.get(id);
				checkedBox.setChecked(true);
			}

			refresh();
		} else
			checkedIds.remove(id);
	}

	/**
	 * Drawables are cached in SymbolCatalog.drawableCache keyed by catalog index, not resource id;
	 * with no cache, each call loads afresh and stores nothing.
	 */
	public Drawable loadDrawable(int DrawableId, int ResourceId) {
		Drawable result = null;
		if (SymbolCatalog.drawableCache != null
				&& SymbolCatalog.drawableCache.containsKey(DrawableId))
			return SymbolCatalog.drawableCache.get(DrawableId);

		Resources appResources = LifeRingApplication.getInstance().getResources();
		result = appResources.getDrawable(ResourceId);
		if (result != null && SymbolCatalog.drawableCache != null)
			SymbolCatalog.drawableCache.put(DrawableId, result);
		return result;
	}
}
