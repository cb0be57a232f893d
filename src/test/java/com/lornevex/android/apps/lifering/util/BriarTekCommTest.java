package com.lornevex.android.apps.lifering.util;

import static org.junit.Assert.assertEquals;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LongRunningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BriarTekCommTest {

	/** The outbox went from 2 queued to 1, so the queue check erases nothing and asks for the status. */
	@Test
	public void queueCheckKeepsAnOutboxThatIsDraining() {
		ReflectionHelpers.setStaticField(BriarTekComm.class, "app", LifeRingApplication.getInstance());
		ReflectionHelpers.setStaticField(LongRunningService.class, "running", true);
		try {
			BriarTekComm.canSend = true;
			BriarTekComm.iridiumSessionIndex = 0;
			BriarTekComm.outboxCount = 2;
			BriarTekComm.setQueueCheckPending(true);
			new BriarTekComm().onReceived("$MAILBOX,0,0,0,0,0,1");
			assertEquals(BriarTekComm.statusQueryHold, BriarTekComm.lastSent);
		} finally {
			ReflectionHelpers.setStaticField(LongRunningService.class, "running", false);
		}
	}
}
