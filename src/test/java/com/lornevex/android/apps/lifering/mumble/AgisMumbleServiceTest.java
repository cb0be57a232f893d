package com.lornevex.android.apps.lifering.mumble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.mimerio.jumble.net.JumbleCertificateGenerator;
import com.mimerio.jumble.util.JumbleObserver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import server.mumble.MumblePeer;

/**
 * The program connects to its configured Mumble server (the stand-in on 127.0.0.1 answers
 * Authenticate with ServerSync) and a push-to-talk press goes through validateInput("ptt").
 */
@RunWith(RobolectricTestRunner.class)
public class AgisMumbleServiceTest {
	@Test
	public void connectsWithOwnSettingsAndPushToTalkIsGated() throws Exception {
		try (MumblePeer peer = new MumblePeer()) {
			LifeRingApplication app = (LifeRingApplication) RuntimeEnvironment.getApplication();
			// The service as bindService creates it; ConnectTask's intent then starts it.
			ServiceController<AgisMumbleService> controller = Robolectric.buildService(AgisMumbleService.class);
			AgisMumbleService service = controller.create().get();
			try {
				byte[] auth = MumbleLogin.connect(peer, app, controller);
				assertTrue(new String(auth, StandardCharsets.ISO_8859_1).contains("voice-key"));
				assertSame(service, app.getMumbleConnection());
				assertEquals("the first user's session", 1, service.getSessionId());

				assertTrue(app.validateInput("ptt"));
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "on"));
				ShadowLooper.idleMainLooper();
				assertTrue("push-to-talk did not start", service.isTalking());
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "off"));
				ShadowLooper.idleMainLooper();
				assertFalse(service.isTalking());

				// Without entitlement the gate refuses the next press.
				assertFalse(app.applyEntitlement(new JSONObject("{\"entitlement\":\"none\"}")));
				app.sendBroadcast(new Intent("com.mimerio.mumbleclient.action.TALK").putExtra("status", "on"));
				ShadowLooper.idleMainLooper();
				assertFalse("push-to-talk passed the licence gate", service.isTalking());
			} finally {
				controller.destroy();
			}
		}
	}

	/**
	 * A server certificate that the handshake did not trust is kept, and the voice login retried,
	 * only once the user accepts its fingerprint.
	 */
	@Test
	public void untrustedServerCertificateIsKeptOnlyWhenAccepted() throws Exception {
		try (MumblePeer peer = new MumblePeer()) {
			LifeRingApplication app = (LifeRingApplication) RuntimeEnvironment.getApplication();
			ServiceController<AgisMumbleService> controller = Robolectric.buildService(AgisMumbleService.class);
			controller.create();
			try {
				MumbleLogin.connect(peer, app, controller);
				app.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
				X509Certificate cert = JumbleCertificateGenerator.generateCertificate(new ByteArrayOutputStream());
				JumbleObserver observer = app.getJumbleObserver();
				Method failed = observer.getClass().getMethod("onTLSHandshakeFailed", X509Certificate[].class);
				failed.setAccessible(true);
				failed.invoke(observer, (Object) new X509Certificate[] { cert });
				ShadowLooper.idleMainLooper();
				assertFalse("trusted without asking", KeyStoreHelper.loadKeyStore(app).containsAlias("127.0.0.1"));

				AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				assertTrue(ask.isShowing());
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				assertEquals(cert, KeyStoreHelper.loadKeyStore(app).getCertificate("127.0.0.1"));
			} finally {
				controller.destroy();
			}
		}
	}
}
