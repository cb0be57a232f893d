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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.messages.GroupInfo;
import app.protocol.message.ByteCodec;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.Packet;

/** The group screens opened from the main screen's menu send and answer group invitations and keep the groups enabled. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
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

	@Test
	public void acceptedInviteJoinsTheGroup() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		// an invitation (action 4) from 5559876 to group ALPHA
		byte[] wire = ByteCodec.concat(ByteCodec.concat(ByteCodec.concat(ByteCodec.encodeKey("5559876"),
				ByteCodec.encodeText("ALPHA")), ByteCodec.encodeText("")),
				ByteCodec.packFields(new int[] { 4, 0, 0, 9, 0 }, new int[] { 8, 4, 4, 4, 12 }));
		app.getMessageProcessor().handleGroupAdmin(new Packet(1, new GroupAdminMessage(wire)));

		GroupMailBoxActivity box = Robolectric.buildActivity(GroupMailBoxActivity.class, MenuStarts.opened("GROUP_MAILBOX")).setup().get();
		shadowOf((ListView) box.findViewById(R.id.list)).performItemClick(0);
		String before = app.getDxLog().toText(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.isFinishing());
		// joined as a type 3 group, and the accept (admin action 5) went out
		assertNotNull(app.getGroupBook().findGroupByName("ALPHA", 3));
		String sent = app.getDxLog().toText(true);
		String newest = sent.substring(0, sent.indexOf('\n'));
		assertTrue(sent, newest.contains(" X T ") && newest.contains(" grpa 5 ") && sent.endsWith(newest + "\n" + before));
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
}
