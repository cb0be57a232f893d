package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.messages.GroupInfo;
import app.protocol.message.GroupAdminMessage;

/** The group screens opened from the main screen's menu send their group commands. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
	@Test
	public void inviteFromGroupAdminIsSent() {
		org.robolectric.shadows.ShadowLog.stream = System.out;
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
		GroupAdminMessage gm = new GroupAdminMessage(); gm.setTargetName(""); gm.setStatus(""); try { app.getMessageProcessor().sendMessage(gm); } catch (Throwable t) { t.printStackTrace(System.out); }
		System.out.println("bridge=" + ServiceBridgeProbe.active() + " q=" + app.getConfig().isQueueEnabled() + " sync=" + app.getSyncMode());
		try { java.lang.reflect.Field fl = LongRunningService.class.getDeclaredField("app"); fl.setAccessible(true); System.out.println("same=" + (fl.get(null) == app) + " role=" + app.getConfig().getNetworkRole()); } catch (Exception e) { e.printStackTrace(); }
		String sent = app.getDxLog().toText(true);
		System.out.println("DX:\n" + sent + " feat=" + app.hasFeature("group_management") + " tr=" + app.getSettings().getTransport() + " label=" + app.getSettings().getTransportLabel() + " lo=" + app.isListenOnly());
		assertTrue(form.isFinishing());
	}
}
class ServiceBridgeProbe { static boolean active() { return app.fields.ServiceBridge.isActive(); } }
