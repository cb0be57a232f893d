package com.lornevex.android.apps.lifering;

import com.lornevex.android.apps.lifering.util.ServerConnection;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.messages.DxLog;
import app.messages.LogEntry;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;

import server.agis.AgisServer;

/** Starts the link service against the server stand-in and logs the program in, as the program does. */
final class LinkLogin {
	private LinkLogin() {
	}

	static Thread logIn(LifeRingApplication app, AgisServer server) throws Exception {
		// the link's classes keep the application of the first test that loaded them in a static
		for (Class<?> c : new Class<?>[] { LongRunningService.class, ServerConnection.class }) {
			Field f = c.getDeclaredField("app");
			f.setAccessible(true);
			f.set(null, app);
		}
		app.setConnectionMode(1);
		app.getConfig().setServerAddress("127.0.0.1");
		app.getConfig().setPort(server.getPort());
		Thread link = new Thread(Robolectric.setupService(LongRunningService.class));
		link.start();
		for (int i = 0; i < 100 && !LongRunningService.isLoggedIn(); i++) Thread.sleep(100);
		app.getMessageProcessor().sendPositionReport('J');
		for (int i = 0; i < 100 && !app.getMessageProcessor().isConnected(); i++) Thread.sleep(100);
		return link;
	}

	/** Forgets what the program has sent so far (its DX log). */
	static void clearSent() {
		List<LogEntry> sent = ReflectionHelpers.getStaticField(DxLog.class, "entries");
		synchronized (sent) {
			sent.clear();
		}
	}

	/** The last packet of that type the program sent since clearSent; null when none. */
	static Packet lastSent(MsgType type) {
		Packet last = null;
		List<LogEntry> sent = ReflectionHelpers.getStaticField(DxLog.class, "entries");
		// the link thread adds to the log under its lock
		synchronized (sent) {
			for (LogEntry e : sent) {
				Packet p = ReflectionHelpers.getField(e, "message");
				if ((char) ReflectionHelpers.getField(e, "destChar") == 'X' && p.getType() == type) {
					last = p;
				}
			}
		}
		return last;
	}
}
