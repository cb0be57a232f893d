package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import app.messages.FreeTextMessageList;
import app.messages.GroupInfo;
import app.messages.RecordFields;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.MessageProtocol.MsgType;

import server.agis.AgisServer;

/** The group screens opened from the main screen's menu send and answer group invitations and keep the groups enabled. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void inviteFromGroupAdminIsSent() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		GroupInfo group = new GroupInfo();
		group.setIdentity("RECON");
		group.setType(2);
		app.getGroupBook().addGroup(group);

		GroupAdminActivity admin = Robolectric.buildActivity(GroupAdminActivity.class, MenuStarts.opened("GROUP_ADMIN")).setup().get();
		admin.findViewById(R.id.invite).performClick();
		Intent invite = shadowOf(admin).getNextStartedActivity();
		assertEquals(GroupInviteActivity.class.getName(), invite.getComponent().getClassName());

		GroupInviteActivity form = Robolectric.buildActivity(GroupInviteActivity.class, invite).setup().get();
		((EditText) form.findViewById(R.id.phn1)).setText("5551234567");
		form.findViewById(R.id.ok).performClick();
		assertTrue(form.isFinishing());
		String sent = app.getDxLog().toText(true);
		assertTrue(sent, sent.contains(" X T ") && sent.contains(" grpi "));
		// the invite is followed by a group sync request, an admin command
		assertTrue(sent, sent.contains(" grpa "));
	}

	/** Two invitations to one group that reach the program through the server both show, with group and inviter; the accepted one is joined. */
	@Test
	public void acceptedInviteJoinsTheGroup() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		try (AgisServer server = new AgisServer(tmp.newFolder("files"), 0, 0, 0)) {
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit peer = new PeerUnit(server.getPort());
			for (String inviter : new String[] { PeerUnit.ID, "UNIT9" }) {
				// an invitation (action 4) to group ALPHA naming its inviter, in the frames the program sends its admin messages in
				GroupAdminMessage invite = new GroupAdminMessage();
				invite.setAction(4);
				invite.setTargetName(inviter);
				invite.setStatus("ALPHA");
				invite.setGroupId(9);
				peer.send(invite, "", true);
			}
			PeerUnit.await(() -> app.getDataStore().size() >= 2);

			GroupMailBoxActivity box = Robolectric.buildActivity(GroupMailBoxActivity.class, MenuStarts.opened("GROUP_MAILBOX")).setup().get();
			ListView list = box.findViewById(R.id.list);
			assertEquals("the second invitation is no duplicate of the first", 2, list.getAdapter().getCount());
			for (int i = 0; i < 2; i++) {
				RecordFields row = (RecordFields) list.getAdapter().getItem(i);
				assertEquals(i == 0 ? PeerUnit.ID : "UNIT9", row.getLatitude());
				assertTrue(row.getName(), row.getName().endsWith("ALPHA"));
			}
			shadowOf(list).performItemClick(0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// joined as a type 3 group, and the accept (admin action 5) reached the inviting unit
			assertNotNull(app.getGroupBook().findGroupByName("ALPHA", 3));
			PeerUnit.await(() -> peer.count(MsgType.MSG_GROUP_ADMIN) > 0);
			GroupAdminMessage accept = (GroupAdminMessage) peer.last(MsgType.MSG_GROUP_ADMIN).getPayload();
			assertEquals(5, accept.getAction());
			assertEquals("ALPHA", accept.getGroup().getText());
			peer.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	@Test
	public void groupTickedInMyGroupsIsEnabled() {
		GroupInfo group = new GroupInfo();
		group.setIdentity("ECHO");
		group.setType(2);
		LifeRingApplication.getInstance().getGroupBook().addGroup(group);

		GroupMyGroupsActivity mine = Robolectric.buildActivity(GroupMyGroupsActivity.class, MenuStarts.opened("GROUP_MY_GROUPS")).setup().get();
		LinearLayout rows = mine.findViewById(R.id.group_parent);
		ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
		((CheckBox) row.getChildAt(1)).performClick();
		mine.findViewById(R.id.ok).performClick();
		assertTrue(mine.isFinishing());
		assertTrue(LifeRingApplication.getInstance().getGroupBook().findGroupByName("ECHO", 2).isAdmin());
	}

	@Test
	public void groupSwitchedOnInGroupsListIsEnabled() {
		GroupInfo group = new GroupInfo();
		group.setIdentity("FOXTROT");
		group.setType(2);
		LifeRingApplication.getInstance().getGroupBook().addGroup(group);

		GroupDialogActivity groups = Robolectric.buildActivity(GroupDialogActivity.class, MenuStarts.opened("GROUP")).setup().visible().get();
		ListView list = groups.findViewById(R.id.groupLists);
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof GroupInfo && "FOXTROT".equals(((GroupInfo) item).getIdentity().getName())) {
				list.getChildAt(i).findViewById(R.id.item_group_checkbox_enable).performClick();
				assertTrue(((GroupInfo) item).isAdmin());
				return;
			}
		}
		throw new AssertionError("group not listed");
	}

	/** A joined group shown with its owner is kept enabled when ticked in My Groups. */
	@Test
	public void joinedGroupOfAnotherOwnerTickedIsEnabled() {
		GroupInfo group = new GroupInfo();
		group.setIdentity("INDIA");
		group.setType(3);
		group.setPhone("UNIT9");
		LifeRingApplication.getInstance().getGroupBook().addGroup(group);

		GroupMyGroupsActivity mine = Robolectric.buildActivity(GroupMyGroupsActivity.class, MenuStarts.opened("GROUP_MY_GROUPS")).setup().get();
		LinearLayout rows = mine.findViewById(R.id.group_parent_joined);
		ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
		((CheckBox) row.getChildAt(1)).performClick();
		mine.findViewById(R.id.ok).performClick();
		assertTrue(LifeRingApplication.getInstance().getGroupBook().findGroupByName("INDIA", 3).isAdmin());
	}

	/** After an invitation is accepted, Accept with no row picked accepts no other invitation. */
	@Test
	public void acceptWithNoRowPickedAcceptsNoOtherInvite() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Intent opened = MenuStarts.opened("GROUP_MAILBOX");
		// the mailbox keeps the application it first met; its invitations are the ones listed
		FreeTextMessageList invites = ((LifeRingApplication) ReflectionHelpers.getStaticField(GroupMailBoxActivity.class, "app")).getDataStore();
		ReflectionHelpers.setField(app, "dataStoreFreeTextMessageList", invites);
		invites.clear();
		for (String inviter : new String[] { "UNIT7", "UNIT8" }) {
			GroupAdminMessage invite = new GroupAdminMessage();
			invite.setAction(4);
			invite.setTargetName(inviter);
			invite.setStatus("HOTEL" + inviter);
			app.getDataStore().handleJoinRequest(invite);
		}
		GroupMailBoxActivity box = Robolectric.buildActivity(GroupMailBoxActivity.class, opened).setup().get();
		ListView list = box.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		box.findViewById(R.id.accept).performClick();
		assertEquals(1, list.getAdapter().getCount());
	}

	/** The menu button of a row in the groups list opens the row's menu. */
	@Test
	public void groupRowMenuButtonOpensItsMenu() {
		GroupInfo group = new GroupInfo();
		group.setIdentity("GOLF");
		group.setType(2);
		LifeRingApplication.getInstance().getGroupBook().addGroup(group);

		GroupDialogActivity groups = Robolectric.buildActivity(GroupDialogActivity.class, MenuStarts.opened("GROUP")).setup().visible().get();
		ListView list = groups.findViewById(R.id.groupLists);
		list.layout(0, 0, 480, 4000);
		list.getChildAt(0).findViewById(R.id.item_group_menu).performClick();
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
	}
}
