package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.messages.GroupInfo;
import server.agis.AgisServer;

/** A group made from the groups list is authorized by the server, closes the add screen and then shows in the lists. */
@RunWith(RobolectricTestRunner.class)
public class GroupDialogActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AgisServer server;
	private final javax.net.ssl.SSLSocketFactory plainSsl = HttpsURLConnection.getDefaultSSLSocketFactory();

	@After
	public void stop() throws Exception {
		HttpsURLConnection.setDefaultSSLSocketFactory(plainSsl);
		if (server != null) server.close();
	}

	@Test
	public void createdGroupShowsInList() throws Exception {
		server = new AgisServer(tmp.newFolder("files"), 0, 0, 0);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryHost("127.0.0.1:" + server.getHttpsPort());
		app.getConfig().setUserRole(0);

		ActivityController<GroupDialogActivity> groups = Robolectric.buildActivity(GroupDialogActivity.class).setup();
		ListView list = groups.get().findViewById(R.id.groupLists);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.group_create_row).performClick();
		Intent add = shadowOf(groups.get()).getNextStartedActivity();
		assertEquals(GroupAddActivity.class.getName(), add.getComponent().getClassName());

		groups.pause();
		GroupAddActivity form = Robolectric.buildActivity(GroupAddActivity.class, add).setup().get();
		((EditText) form.findViewById(R.id.add_group_name)).setText("recon2");
		form.getSupportActionBar().getCustomView().findViewById(R.id.group_add_save_button).performClick();
		for (int i = 0; i < 100 && !form.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("group not added", inBook("RECON2"));
		assertTrue("the add screen stays open", form.isFinishing());
		// the own group is one the admin screen offers
		GroupAdminActivity admin = Robolectric.buildActivity(GroupAdminActivity.class, MenuStarts.opened("GROUP_ADMIN")).setup().get();
		android.widget.Spinner offered = admin.findViewById(R.id.group_name);
		boolean listed = false;
		for (int i = 0; i < offered.getAdapter().getCount(); i++) {
			listed |= String.valueOf(offered.getAdapter().getItem(i)).contains("RECON2");
		}
		assertTrue("group not offered on the admin screen", listed);

		groups.resume();
		boolean shown = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			shown |= item instanceof GroupInfo && "RECON2".equals(((GroupInfo) item).getIdentity().getName());
		}
		assertTrue("group not in list", shown);
	}

	/** A group the server cannot be reached for keeps the add screen open and says the create failed. */
	@Test
	public void unreachedServerKeepsTheAddScreenOpen() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setPrimaryHost("127.0.0.1:1");
		app.getConfig().setUserRole(0);
		GroupAddActivity form = Robolectric.buildActivity(GroupAddActivity.class).setup().get();
		((EditText) form.findViewById(R.id.add_group_name)).setText("recon3");
		form.getSupportActionBar().getCustomView().findViewById(R.id.group_add_save_button).performClick();
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.group_create_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	/** A user without the right to change groups picks Delete on a group: the group stays. */
	@Test
	public void deleteNeedsTheRightToChangeGroups() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.getConfig().setUserRole(2);
		GroupInfo group = new GroupInfo();
		group.setIdentity("BRAVO");
		app.getGroupBook().addGroup(group);

		GroupDialogActivity groups = Robolectric.buildActivity(GroupDialogActivity.class).setup().get();
		ListView list = groups.findViewById(R.id.groupLists);
		int row = 0;
		while (!"BRAVO".equals(((GroupInfo) list.getAdapter().getItem(row)).getIdentity().getName())) row++;
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("group deleted without the right to change groups", inBook("BRAVO"));
	}

	private static boolean inBook(String name) {
		for (GroupInfo g : LifeRingApplication.getInstance().getGroupBook().getEntries()) {
			if (name.equals(g.getIdentity().getName())) return true;
		}
		return false;
	}
}
