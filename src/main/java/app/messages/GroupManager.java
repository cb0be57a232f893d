package app.messages;

import app.protocol.message.GroupResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The group invitations waiting for an answer and the joins a group admin declined, by group
 * name; the groups themselves are the entries of the GroupBook.
 */
public class GroupManager {

	private static GroupManager instance;

	private final Map<String, Long> invites = new LinkedHashMap<>();
	private final Map<String, Integer> declined = new LinkedHashMap<>();
	private final GroupBook book;

	public GroupManager(GroupBook book) {
		this.book = book;
	}

	public static synchronized GroupManager getInstance() {
		if (instance == null) {
			instance = new GroupManager(LocationInit.getGroupBook());
		}
		return instance;
	}

	public ArrayList<GroupInfo> getGroups() {return book.getEntries();}

	public synchronized void addInvite(String groupName, long groupId) {invites.put(key(groupName), groupId);}

	public synchronized boolean hasInvite(String groupName) {return invites.containsKey(key(groupName));}

	/** The invitation to the group was answered or withdrawn. */
	public synchronized void removeInvite(String groupName, long groupId) {
		Long held = invites.get(key(groupName));
		if (held != null && (held == groupId || groupId <= 0)) invites.remove(key(groupName));
	}

	/** The admin declined the member's join: the invitation goes and the decline is kept. */
	public synchronized void declineJoin(String groupName, long groupId, int declineId) {
		removeInvite(groupName, groupId);
		declined.put(key(groupName), declineId);
	}

	public synchronized Integer getDecline(String groupName) {return declined.get(key(groupName));}

	/** A group the server confirmed: any invitation to it is settled. */
	public synchronized void onGroupResponse(GroupResponse response) {
		GroupInfo group = new GroupInfo(response);
		if (group.getIdentity() != null) invites.remove(key(group.getIdentity().getText()));
	}

	/** Removes the group of that name and owner phone and writes the groups file. */
	public void removeGroup(String groupName, String phone) {
		book.deleteGroup(groupName, phone);
		book.saveGroups();
	}

	/** Writes the groups file and asks the server for the groups again (group admin action 0). */
	public void sync() {
		book.saveGroups();
		com.lornevex.android.apps.lifering.LifeRingApplication.getInstance().getMessageProcessor().sendGroupAdmin(0, 0, 0, null, null);
	}

	/** The names of the groups, as the group list broadcast carries them. */
	public String[] getGroupIds() {
		synchronized (book) {
			ArrayList<GroupInfo> groups = book.getEntries();
			String[] ids = new String[groups.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = groups.get(i).getIdentity() == null ? "" : groups.get(i).getIdentity().getText();
			}
			return ids;
		}
	}

	private static String key(String groupName) {
		return groupName == null ? "" : groupName.trim().toLowerCase();
	}
}
