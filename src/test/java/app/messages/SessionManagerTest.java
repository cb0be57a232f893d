package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.MessageDatabase;

import app.fields.FieldParser;
import app.protocol.message.AttachmentMessage;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.MessageProtocol;
import app.protocol.message.Packet;
import app.protocol.message.TextMessage;
import app.protocol.message.TrackMessage;
import app.protocol.message.TrackAmplifyMessage;
import app.transfer.Transfer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The last message sent, read back as the receiving unit parses it. */
	private static Packet lastSent() {
		LinkedList<LogEntry> sentLog = ReflectionHelpers.getStaticField(DxLog.class, "entries");
		Packet sent = ReflectionHelpers.getField(sentLog.getLast(), "message");
		return new Packet(0, sent.toFieldString());
	}

	/** A unit's announced photo is asked for with the size and time it was announced with, though the file is not on this handset. */
	@Test
	public void photoRequestCarriesTheAnnouncedSizeAndTime() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionState(2);
		app.setConnectionMode(1);
		File photo = tmp.newFile("pier.jpg");
		Files.write(photo.toPath(), new byte[1234]);
		TrackFile own = SessionManager.getOwnTrack();
		assertTrue(app.attachFile(own, photo.getPath(), 'P'));
		app.getMessageProcessor().sendTrackUpdate(own, new UpperKey("*"), 'P', true, false);
		Packet announced = lastSent();
		announced.getPayload().getHeader().setAddress(new UpperKey("unit6"));
		long modified = photo.lastModified() / 1000L;
		assertTrue(photo.delete());

		app.getMessageProcessor().handleTrackAttached(announced, AppConstants.MessageOrigin.MSG_SRC_TCP);
		TrackFile unit = app.getSessionManager().findTrack(new UpperKey("unit6"));
		app.getMessageProcessor().sendFileRequest(unit, 'P');

		AttachmentMessage request = (AttachmentMessage) lastSent().getPayload();
		assertEquals(1234L, request.getFileSize());
		assertEquals(modified, request.getDuration());
	}

	/** A unit asking for the own track's photo gets it uploaded under the track number it asked with. */
	@Test
	public void requestedPhotoIsQueuedForUpload() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionState(2);
		app.setConnectionMode(1);
		File photo = tmp.newFile("mast.jpg");
		Files.write(photo.toPath(), new byte[64]);
		assertTrue(app.attachFile(SessionManager.getOwnTrack(), photo.getPath(), 'P'));
		TrackFile unit = track("unit4", 3);
		unit.getDetails().setPhotoAttached(true);
		app.getSessionManager().addTrack(unit);
		app.getMessageProcessor().sendFileRequest(unit, 'P');
		Packet request = lastSent();
		request.getPayload().getHeader().setAddress(new UpperKey("unit4"));
		app.getFileTransferQueue().clear();

		app.getMessageProcessor().handleAttachedRequest(request, AppConstants.MessageOrigin.MSG_SRC_TCP);

		assertEquals(1, app.getFileTransferQueue().size());
		Transfer upload = app.getFileTransferQueue().getTransfer(0);
		assertEquals("mast.jpg", upload.getChecksum());
		assertEquals(photo.getParent(), upload.getTitle());
		assertEquals(3, upload.getMarkerIndex());
		assertEquals('P', upload.getMarkerKind());
		assertEquals("UNIT4", upload.getTrailer().getValue().toUpperCase());
	}

	private static TrackFile track(String key, int number) {
		TrackFile t = new TrackFile();
		t.setKey(new UpperKey(key));
		t.setOrigin(new UpperKey(key));
		t.setTrackNumber(number);
		return t;
	}

	/** Tracks heard of are kept after the own track; a newer copy of one replaces it. */
	@Test
	public void tracksAreFoundAndReplacedByKeyAndNumber() {
		SessionManager sm = new SessionManager();
		assertTrue(SessionManager.getOwnTrack().isOwnTrack());

		sm.addTrack(track("unit1", 4));
		TrackFile newer = track("UNIT1", 4);
		sm.addTrack(newer);
		sm.addTrack(track("unit1", 5));

		assertEquals(3, SessionManager.getTrackCount());
		assertSame(newer, sm.find(new UpperKey("unit1"), 4));
		assertSame(newer, sm.getTrack(4));
		assertNull(sm.findTrack(new UpperKey("unit9")));
	}

	/** An update goes out once per change of the track. */
	@Test
	public void attachedUpdateIsNeededOnlyAfterAChange() {
		SessionManager sm = new SessionManager();
		TrackFile t = sm.addTrack(track("unit2", 1));

		assertTrue(SessionManager.needsAttachedUpdate(t));
		assertFalse(SessionManager.needsAttachedUpdate(t));
		t.setUpdateTime(1000L);
		assertTrue(SessionManager.needsAttachedUpdate(t));
		assertFalse(SessionManager.needsAttachedUpdate(null));
	}

	/**
	 * Tracks silent for longer than their timeout are dropped; the own track stays, the track the user selected
	 * stays selected when an earlier track times out, and the listeners hear of the dropped one.
	 */
	@Test
	public void staleTracksAreDropped() {
		SessionManager sm = new SessionManager();
		TrackFile stale = track("old", 1);
		stale.setTimeoutSec(10);
		sm.addTrack(stale);
		stale.setUpdateTime(System.currentTimeMillis() - 60000L);
		TrackFile fresh = track("new", 1);
		fresh.setTimeoutSec(10);
		sm.addTrack(fresh);
		fresh.setUpdateTime(System.currentTimeMillis());
		sm.setVisibleAt(sm.indexOf(fresh), true);
		java.util.List<TrackFile> told = new java.util.ArrayList<>();
		sm.addListener(told::add);

		sm.unmarkOld();

		assertEquals(2, SessionManager.getTrackCount());
		assertNull(sm.findTrack(new UpperKey("old")));
		assertEquals(1, fresh.getIndex());
		assertSame(fresh, SessionManager.getActiveTrack());
		assertTrue("removal not told", told.contains(stale));
	}

	/** A unit that leaves takes all its tracks along; the own track stays even with that address. */
	@Test
	public void leavingUnitLosesItsTracks() {
		SessionManager sm = new SessionManager();
		SessionManager.getOwnTrack().setAddress(new UpperKey("unit3"));
		TrackFile first = track("unit3", 1);
		first.setAddress(new UpperKey("unit3"));
		sm.addTrack(first);
		sm.addTrack(track("unit3", 2));
		sm.addTrack(track("unit4", 1));

		sm.removeUser(new UpperKey("UNIT3"));

		assertEquals(2, SessionManager.getTrackCount());
		assertNull(sm.find(new UpperKey("unit3"), 1));
		assertNull(sm.find(new UpperKey("unit3"), 2));
		assertTrue(SessionManager.getOwnTrack().isOwnTrack());
	}

	/** A unit's announced photo is requested once; after it has been fetched it is not asked for again. */
	@Test
	public void announcedPhotoIsRequestedUntilItHasBeenFetched() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.setConnectionState(2);
		TrackFile unit = track("unit8", 3);
		unit.getDetails().setPhotoAttached(true);
		app.getSessionManager().addTrack(unit);

		app.getMessageProcessor().sendFileRequest(unit, 'P');
		assertEquals("photo requested", 1, unit.getMediaState());

		app.getSessionManager().updateFixState(unit.getOrigin(), 3, 'P', 2);
		app.getMessageProcessor().sendFileRequest(unit, 'P');
		assertEquals("a fetched photo is not requested again", 2, unit.getMediaState());
	}

	/** The device's own address, as the settings take it without a startup file, is the own track's: a sent text's copy is filed under it. */
	@Test
	public void sentTextIsFiledUnderTheOwnAddress() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		app.getConfig().loadStartupLocInit();
		app.setConnectionState(2);

		app.getMessageProcessor().sendFreeText(false, ' ', ' ', "CHECK IN", null);

		FreeTextMessageList box = app.getMessageSender();
		TextMessage copy = box.messageAt(box.size() - 1);
		assertEquals("A1B2C3D4", copy.getHeader().getAddress().getValue());
		assertEquals("A1B2C3D4", AppPreferences.getInstance().getLocalKey().getValue());
	}

	/** A text AMP another unit set on one of its tracks lands on that track, and the unit's name labels it. */
	@Test
	public void receivedAmpLandsOnTheTrackItWasSetOn() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		TrackAmplifyMessage amp = new TrackAmplifyMessage();
		amp.setTrackType(4);
		amp.setTrackTextValue("BRIDGE OUT");
		amp.setMetadata(new UpperKey("unit6"));
		app.getSessionManager().onTrackAmplify(new Packet(1, amp), AppConstants.MessageOrigin.MSG_SRC_TCP);
		assertEquals("BRIDGE OUT", app.getSessionManager().find(new UpperKey("unit6"), 4).getDetails().getAmplification());

		AppPreferences.getInstance().setUserName("BRAVO");
		assertEquals("BRAVO", SessionManager.getOwnTrack().getRoute().getValue());
	}

	/** A file notice received twice is filed once: the repeat is not stored again. */
	@Test
	public void repeatedFileNoticeIsStoredOnce() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		FileTransferMessage notice = new FileTransferMessage();
		notice.setMetadata(new UpperKey("unit6"));
		notice.setAddress("pier.jpg");
		app.getMessageSender().addIncomingMessage(notice, MessageProtocol.MsgType.MSG_FILEXFER);
		app.getMessageSender().addIncomingMessage(notice, MessageProtocol.MsgType.MSG_FILEXFER);

		MessageDatabase db = new MessageDatabase(app).open();
		assertEquals(1, db.queryColumn("msg", null, null).length);
		db.close();
	}

	/** A sea report's notes and label holding commas read back whole from the track record, and the fields after them stay in place. */
	@Test
	public void seaTextWithCommasSurvivesTheTrackRecord() {
		TrackSpecific written = new TrackSpecific();
		written.getSeaData().setName("PIER 4, NORTH");
		written.getSeaData().setContact("HARBOUR, OPS");
		written.getSeaData().setMode(3);

		TrackSpecific read = new TrackSpecific();
		read.restoreFromFields(new FieldParser(written.toRecordString(), ","), 0);
		assertEquals("PIER 4, NORTH", read.getSeaData().getName().getValue());
		assertEquals("HARBOUR, OPS", read.getSeaData().getContact().getText());
		assertEquals(3, read.getSeaData().getMode());
	}
}
