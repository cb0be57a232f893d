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
}
