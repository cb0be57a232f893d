package app.messages;

import java.util.ArrayList;

/**
 * The groups the user owns or has joined, in the order they were read from agis_groups.def.
 */
public class GroupBook {

	/** GroupInfo type of a group the user owns; 3 is a group the user joined. */
	public static final int TYPE_OWN = 2;

	private final ArrayList<GroupInfo> entries = new ArrayList<>();

	public GroupBook() {
	}

	public synchronized ArrayList<GroupInfo> getEntries() {return entries;}
	public synchronized int getEntryCount() {return entries.size();}
	public synchronized int size() {return entries.size();}
	public synchronized void clear() {entries.clear();}
	public synchronized GroupInfo getEntry(int i) {return (i >= 0 && i < entries.size()) ? entries.get(i) : null;}
	public GroupInfo get(int i) {return getEntry(i);}

	/** Adds the group, or replaces the entry that is the same group. */
	public synchronized void addGroup(GroupInfo group) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).isSameGroup(group)) {
				entries.set(i, group);
				return;
			}
		}
		entries.add(group);
	}

	/** The group of that type whose identity is name. */
	public synchronized GroupInfo findGroupByName(String name, int type) {
		if (name == null) return null;
		for (GroupInfo g : entries) {
			if (g.getType() == type && g.getIdentity() != null && name.trim().equals(g.getIdentity().getText().trim())) return g;
		}
		return null;
	}

	/** The number of groups the user owns. */
	public synchronized int countPrimaryGroups() {
		int n = 0;
		for (GroupInfo g : entries) {
			if (g.getType() == TYPE_OWN) n++;
		}
		return n;
	}

	private GroupInfo selected;

	public void add(GroupInfo group) {addGroup(group);}
	public int getCount() {return size();}
	public boolean hasGroups() {return size() > 0;}

	/** The group names, in list order; with activeOnly, only the groups the user is active in. */
	public synchronized ArrayList<String> getGroupNames(boolean activeOnly) {
		ArrayList<String> names = new ArrayList<>();
		for (GroupInfo g : entries) {
			if ((!activeOnly || g.isAdmin()) && g.getIdentity() != null) names.add(g.getIdentity().getName());
		}
		return names;
	}
	public void addItem(GroupInfo group) {addGroup(group);}

	/** The name of the group at that position; null when there is none. */
	public synchronized String getTextForIndex(int i) {
		GroupInfo g = getEntry(i);
		return g != null && g.getIdentity() != null ? g.getIdentity().getText() : null;
	}

	/** True while the user is active in one of the groups. */
	public synchronized boolean isActive() {
		for (GroupInfo g : entries) {
			if (g.isAdmin()) return true;
		}
		return false;
	}

	/** Removes the entry that is the same group. */
	public synchronized void removeGroup(GroupInfo group) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).isSameGroup(group)) {
				entries.remove(i);
				return;
			}
		}
	}

	/** Puts the group at the position, or adds it when the position is not in the list. */
	public synchronized void updateGroup(GroupInfo group, int position) {
		if (position >= 0 && position < entries.size()) entries.set(position, group);
		else addGroup(group);
	}

	public GroupInfo find(Label name, int type) {return name == null ? null : findGroupByName(name.getText(), type);}

	/** Makes the group of that name and type the current one; none when there is no such group. */
	public synchronized GroupInfo select(String name, int type) {
		selected = findGroupByName(name, type);
		return selected;
	}

	/** The name of the current group; with fallback, the first group's when none is current. */
	public synchronized Label getCurrentLabel(boolean fallback) {
		GroupInfo g = selected != null ? selected : (fallback && !entries.isEmpty() ? entries.get(0) : null);
		return g != null && g.getIdentity() != null ? g.getIdentity() : new Label("");
	}

	/** The groups are kept as GROUP lines of the user loc-init file, which this writes. */
	public void saveGroups() {
		LocationInit config = com.lornevex.android.apps.lifering.LifeRingApplication.getInstance().getConfig();
		if (config != null) config.saveLocInit();
	}

	public void remove(GroupInfo group) {removeGroup(group);}

	/** Removes the group of that name (any type) whose phone is the given one. */
	public synchronized void deleteGroup(String name, String phone) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			GroupInfo g = entries.get(i);
			String p = g.getPhone() == null ? "" : g.getPhone();
			if (g.getIdentity() != null && g.getIdentity().getText().trim().equalsIgnoreCase(name == null ? "" : name.trim())
					&& p.trim().equals(phone == null ? "" : phone.trim())) {
				entries.remove(i);
			}
		}
	}
}
