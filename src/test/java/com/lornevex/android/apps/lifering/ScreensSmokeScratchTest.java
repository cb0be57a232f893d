package com.lornevex.android.apps.lifering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeScratchTest {
	@Test
	public void all() throws Exception {
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).get();
		while (shadowOf(main).getNextStartedActivity() != null) { }
		String[] procs = System.getProperty("procs", "MSG_FREETEXT,LOGS,TRACK_TAMP,REPORT_MEDEVAC,REPORT_UXO,SITE_AMP,CONTACT,PATH_SETUP,DISPLAY_SETUP,SERVER,SERVER_SELECT,DB_QUERY,DB_LIST,FTEXT_MENU,READ_REPORT,HELPTEXT,MSG_PHOTO,GROUP_ADMIN,GROUP_INVITE,GROUP_MY_GROUPS,GROUP_MAILBOX,NETS,HISTORY,MSG_WBSAV,MSG_WBLOAD,TLEVEL,TRACK_COMBO,TRACK_ID,EMERGENCY").split(",");
		for (String p : procs) {
			try {
				main.runCommand(p, new Intent());
				Intent in = shadowOf(main).getNextStartedActivity();
				System.out.println("### " + p + " -> " + in.getComponent().getClassName() + " " + in.getExtras());
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(in.getComponent().getClassName());
				Activity a = Robolectric.buildActivity(c, in).setup().get();
				ShadowLooper.idleMainLooper();
				System.out.println("### OK " + p);
			} catch (Throwable t) {
				System.out.println("### FAIL " + p + " " + t);
				StackTraceElement[] st = t.getStackTrace();
				for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("   at " + st[i]);
				Throwable c = t.getCause();
				while (c != null) { System.out.println("  caused " + c); StackTraceElement[] s2 = c.getStackTrace(); for (int i = 0; i < Math.min(6, s2.length); i++) System.out.println("   at " + s2[i]); c = c.getCause(); }
			}
		}
		for (String n : new String[] {"CustomizeSelfActivity", "ImageViewActivity", "CustomizedListView", "MessagesMain", "MessagesUserActivity", "ShortcutSelectActivity", "StartUpScreens", "AssistedGpsStartupActivity", "MailBoxActivity"}) {
			try {
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(LifeRingMain.PACKAGE + n);
				Robolectric.buildActivity(c).setup().get();
				ShadowLooper.idleMainLooper();
				System.out.println("### OK " + n);
			} catch (Throwable t) {
				System.out.println("### FAIL " + n + " " + t);
				StackTraceElement[] st = t.getStackTrace();
				for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("   at " + st[i]);
				Throwable c = t.getCause();
				while (c != null) { System.out.println("  caused " + c); StackTraceElement[] s2 = c.getStackTrace(); for (int i = 0; i < Math.min(6, s2.length); i++) System.out.println("   at " + s2[i]); c = c.getCause(); }
			}
		}
	}
}
