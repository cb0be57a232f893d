package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.util.ReportStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.messages.FreeTextMessageList;
import app.messages.ListEntry;
import app.messages.SegmentList;
import app.messages.ShortText;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.messages.VesselRecord;
import app.protocol.message.BaseMessage;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.MessageProtocol.MsgType;
import app.protocol.message.Packet;
import app.transfer.Kind;
import app.transfer.Transfer;

import server.agis.AgisServer;

/** The report and message forms opened from the main screen's menu, filled and sent. */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sentMedevacIsStoredAndOpensInReports() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		MedevacActivity form = Robolectric.buildActivity(MedevacActivity.class, MenuStarts.opened("REPORT_MEDEVAC")).setup().get();
		((EditText) form.findViewById(R.id.frequency)).setText("45.750");
		((EditText) form.findViewById(R.id.urgent)).setText("2");
		form.findViewById(R.id.ok).performClick();
		assertTrue(form.isFinishing());

		SegmentList reports = app.getStatusMessages();
		assertEquals(0, reports.getSegment(reports.size() - 1).kind);
		ReportStore store = new ReportStore(app).open();
		assertArrayEquals(new String[] {"45.750"}, store.queryColumn("freq", null));
		store.close();

		ReadReportActivity read = Robolectric.buildActivity(ReadReportActivity.class, MenuStarts.opened("READ_REPORT")).setup().get();
		ListView list = read.findViewById(android.R.id.list);
		int row = list.getAdapter().getCount() - 1;
		View shown = list.getAdapter().getView(row, null, list);
		assertEquals("Medevac", ((TextView) shown.findViewById(R.id.field1)).getText().toString());
		shadowOf(list).performItemClick(row);
		String report = ((TextView) read.findViewById(R.id.reportBody)).getText().toString();
		assertTrue(report, report.contains("45.750"));
	}

	/** A medevac request the store cannot save keeps the form open and tells the user. */
	@Test
	public void unsavedMedevacKeepsTheFormOpen() {
		ReportStore store = new ReportStore(LifeRingApplication.getInstance()).open();
		store.database.execSQL("DROP TABLE repTable");
		store.database.execSQL("CREATE TABLE repTable (_id integer primary key)");
		store.close();
		MedevacActivity form = Robolectric.buildActivity(MedevacActivity.class, MenuStarts.opened("REPORT_MEDEVAC")).setup().get();
		((EditText) form.findViewById(R.id.frequency)).setText("45.750");
		form.findViewById(R.id.ok).performClick();
		assertFalse(form.isFinishing());
		assertEquals("Report could not be saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uxoReportIsStoredAndSent() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionMode(1);
		UxoActivity form = Robolectric.buildActivity(UxoActivity.class, MenuStarts.opened("REPORT_UXO")).setup().get();
		((EditText) form.findViewById(R.id.frequency)).setText("31.500");
		((EditText) form.findViewById(R.id.number)).setText("3");
		String before = app.getDxLog().toText(true);
		form.findViewById(R.id.ok).performClick();
		assertTrue(form.isFinishing());

		ReportStore store = new ReportStore(app).open();
		int row = Arrays.asList(store.queryColumn("freq", null)).indexOf("31.500");
		assertEquals("3", store.queryColumn("number", null)[row]);
		// stored as a sighting report
		assertEquals("2", store.queryColumn("reporttype", null)[row]);
		store.close();
		String sent = app.getDxLog().toText(true);
		String newest = sent.substring(0, sent.indexOf('\n'));
		assertTrue(sent, newest.contains(" X T ") && newest.contains(" rpt ") && sent.endsWith(newest + "\n" + before));
	}

	@Test
	public void contactPickReturnsCategoryAndCancelReturnsNone() {
		ContactTrackActivity pick = Robolectric.buildActivity(ContactTrackActivity.class, MenuStarts.opened("CONTACT")).setup().get();
		pick.findViewById(R.id.ied).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(2, shadowOf(pick).getResultIntent().getIntExtra("cat", -1));

		ContactTrackActivity cancelled = Robolectric.buildActivity(ContactTrackActivity.class, MenuStarts.opened("CONTACT")).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void ampTextIsSetOnTheSelectedTrack() {
		TrackFile unit = new TrackFile();
		unit.setKey(new UpperKey("unit8"));
		unit.setOrigin(new UpperKey("unit8"));
		unit.setTrackNumber(8);
		LifeRingApplication.getInstance().getSessionManager().addTrack(unit);
		LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
		LifeRingMain.getMapOverlay().setSelectedIndex(8);
		try {
			main.runCommand("TRACK_TAMP", new Intent());
			ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
			AmpActivity amp = Robolectric.buildActivity(AmpActivity.class, open.intent).setup().get();
			EditText body = amp.findViewById(R.id.amp_msg_body);
			body.setText("BRIDGE OUT!");
			amp.findViewById(R.id.ok).performClick();
			assertFalse(amp.isFinishing());
			assertEquals("Alphanumeric characters only", ShadowToast.getTextOfLatestToast());
			body.setText("BRIDGE OUT");
			amp.findViewById(R.id.ok).performClick();
			shadowOf(main).receiveResult(open.intent, shadowOf(amp).getResultCode(), shadowOf(amp).getResultIntent());
			assertEquals("BRIDGE OUT", unit.getDetails().getAmplification());
		} finally {
			LifeRingMain.getMapOverlay().setSelectedIndex(-1);
		}
	}

	/** Logged in, the gallery photo accepted on the photo screen with a caption is uploaded to the server (as the screen scaled it) and announced to another unit with that caption. */
	@Test
	public void chosenPhotoIsSentWithItsCaption() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			File photo = tmp.newFile("gate.jpg");
			Files.write(photo.toPath(), new byte[512]);
			LifeRingMain main = Robolectric.buildActivity(LifeRingMain.class).setup().get();
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit peer = new PeerUnit(server.getPort());
			app.getFileTransferQueue().clear();
			Gallery.picked = photo;
			Robolectric.setupContentProvider(Gallery.class, "media");
			main.runCommand("MSG_PHOTO", new Intent());
			ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
			shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
			ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
			PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class, open.intent).setup().get();
			((EditText) screen.findViewById(R.id.photo_caption_text)).setText("GATE");
			screen.findViewById(R.id.photo_select_button).performClick();
			shadowOf(main).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			assertEquals("GATE", shadowOf(screen).getResultIntent().getStringExtra("caption"));

			// queued before the periodic task starts the transfer service, sent once it runs
			ServiceController<FileTransferService> service = transferService(app);
			File stored = new File(root, photo.getName());
			for (int i = 0; i < 200 && stored.length() < photo.length(); i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertTrue("the photo did not reach the server", stored.isFile());
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
			// the server relays the upload's announcement to the other unit, with the caption
			PeerUnit.await(() -> peer.count(MsgType.MSG_FILEXFER) > 0);
			FileTransferMessage announced = (FileTransferMessage) peer.last(MsgType.MSG_FILEXFER).getPayload();
			assertEquals(photo.getName(), announced.getFileName());
			assertEquals("GATE", announced.getComment());
			service.destroy();
			peer.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	/** The transfer service, once the program's periodic task has started it. */
	private static ServiceController<FileTransferService> transferService(LifeRingApplication app) {
		Intent transfers = null;
		for (int i = 0; i < 100 && transfers == null; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				transfers = FileTransferService.class.getName().equals(started.getComponent().getClassName()) ? started : transfers;
			}
		}
		assertNotNull("the transfer service was not started", transfers);
		return Robolectric.buildService(FileTransferService.class, transfers).create().startCommand(0, 1);
	}

	/** A photo another unit has uploaded and announces is fetched from the server and filed in the inbox. */
	@Test
	public void photoAnnouncedByAnotherUnitIsFiledInTheInbox() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		File root = tmp.newFolder("server");
		try (AgisServer server = new AgisServer(root, 0, 0, 0)) {
			Files.write(new File(root, "quay.jpg").toPath(), "quay".getBytes(StandardCharsets.US_ASCII));
			Robolectric.buildActivity(LifeRingMain.class).setup();
			Thread link = LinkLogin.logIn(app, server);
			PeerUnit peer = new PeerUnit(server.getPort());
			for (int i = 0; i < 100 && peer.count(MsgType.MSG_NETUSERS) == 0; i++) Thread.sleep(50);
			ServiceController<FileTransferService> service = transferService(app);
			int before = app.getMessageSender().size();

			// the announcement in the form a unit sends it, from PEER
			Transfer upload = new Transfer();
			upload.setKind(Kind.PRIMARY);
			upload.setTrailer(new ShortText("PEER"));
			upload.setChecksum("quay.jpg");
			upload.setSize(4);
			upload.setMarkerKind('P');
			upload.setMarkerSuffix('P');
			upload.setMarkerIndex(-1);
			LinkLogin.clearSent();
			app.getFileTransferQueue().sendTransferStatus(upload, 'C', 'C', 'R');
			Packet announcement = LinkLogin.lastSent(MsgType.MSG_FILEXFER);
			announcement.getPayload().getHeader().setAddressText("PEER");
			peer.send((BaseMessage) announcement.getPayload(), "*", true);

			for (int i = 0; i < 200 && app.getMessageSender().size() == before; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			FreeTextMessageList box = app.getMessageSender();
			assertEquals(before + 1, box.size());
			assertEquals("quay.jpg", box.messageAt(box.size() - 1).getText().getValue());
			service.destroy();
			peer.socket.close();
			LongRunningService.requestClose();
			link.join(5000);
		}
	}

	@Test
	public void deletingAReportOfTheHookedTrackRemovesThatReport() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackFile track = new TrackFile();
		track.setKey(new UpperKey("UNIT5"));
		track.setOrigin(new UpperKey("UNIT5"));
		track.setTrackNumber(5);
		track.setRoute(new UpperKey("ALPHA"));
		app.getSessionManager().addTrack(track);
		SegmentList reports = app.getStatusMessages();
		reports.clear();
		ListEntry other = new ListEntry(new VesselRecord("45.750", "1", "0", "0", "0", "0", "", "", "", "", "", "", "", "BRAVO", "1700000000001", 0));
		reports.addSegment(other);
		reports.addSegment(new ListEntry(new VesselRecord("45.750", "2", "0", "0", "0", "0", "", "", "", "", "", "", "", "ALPHA", "1700000000002", 0)));

		ReadReportActivity read = Robolectric.buildActivity(ReadReportActivity.class,
				new Intent(app, ReadReportActivity.class).putExtra("trackNum", 5).putExtra("hooked", true)).setup().get();
		ListView list = read.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		read.findViewById(R.id.delete).performClick();
		assertEquals(1, reports.size());
		assertSame(other, reports.getSegment(0));
	}
}
