package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.protocol.message.DbContentMessage;
import app.protocol.message.EntityRecord;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DBLocalTest {

	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("dblocal").toFile();
		DBLocal.setStoreDir(dir);
		DBLocal.clearAll();
	}

	@After
	public void tearDown() {
		DBLocal.clearAll();
	}

	private static DBRecord record(String number, String parent, int subType, long modified) {
		DBRecord r = new DBRecord();
		r.setType(ServiceType.FIXEDPT.toString());
		r.setDbRecordNumber(number);
		r.setParentRecordNumber(parent);
		r.setRecordSubType(subType);
		r.setModifiedTime(modified);
		return r;
	}

	/** Records kept locally are written to the store file and read back with the upload queue. */
	@Test
	public void recordsSurviveSaveAndLoad() {
		DBLocal.putRecord(record("42", "", 0, 1L), false, true);
		DBLocal.setLastSendTime(777L);
		assertTrue(DBLocal.saveAll());

		DBLocal.clearAll();
		assertNull(DBLocal.getRecord(ServiceType.FIXEDPT, "42"));
		assertTrue(DBLocal.loadAll());

		DBRecord back = DBLocal.getRecordByType(ServiceType.FIXEDPT.toString(), " 42 ");
		assertNotNull(back);
		assertFalse(DBLocal.isPendingQueueEmpty());
		assertEquals(777L, DBLocal.getLastSendTime());
	}

	/** The latest properties (17) or status (13) child of a record wins by modified time. */
	@Test
	public void latestChildIsChosenBySubTypeAndTime() {
		DBRecord parent = record("10", "", 0, 1L);
		DBLocal.putRecord(parent, false);
		DBLocal.putRecord(record("11", "10", 17, 100L), false);
		DBRecord newest = record("12", "10", 17, 300L);
		DBLocal.putRecord(newest, false);
		DBLocal.putRecord(record("13", "10", 13, 900L), false);

		assertSame(newest, DBLocal.findLatestRecordV17(parent));
		assertEquals("13", DBLocal.findLatestRecordV13(parent).getDbRecordNumber());
		assertNull(DBLocal.findLatestRecordV13(record("99", "", 0, 0L)));
	}

	@Test
	public void removedRecordsLeaveStoreAndQueue() {
		DBLocal.putRecord(record("5", "", 0, 1L), false, true);
		DBLocal.removeRecord(ServiceType.FIXEDPT.toString(), "5");
		assertNull(DBLocal.getRecord(ServiceType.FIXEDPT, "5"));
		assertTrue(DBLocal.isPendingQueueEmpty());
	}

	/** A received record of only its five named fields (no subtype or text) is stored, as is a subtype 11 one without text. */
	@Test
	public void receivedRecordsWithoutTrailingFieldsAreStored() {
		String[][] lines = { { "11112222333344445555666677778888", "E,12.50000,-3.25000,1000,2000" },
				{ "11112222333344445555666677779999", "E,12.50000,-3.25000,1000,2000,11," } };
		for (String[] line : lines) {
			DBRecord out = record(line[0], "", 0, 1L);
			DbContentMessage sent = new DbContentMessage(out);
			sent.setContent(line[1]);
			new DbContentMessage(sent.toBytes(), "5551234", 1700000000000L);

			DBRecord in = DBLocal.getRecord(ServiceType.FIXEDPT, line[0]);
			assertNotNull(line[1], in);
			assertEquals(12.5, in.getLatitude(), 0);
		}
	}

	/** A source record (subtype 1) older than its parent's source leaves that source as it is. */
	@Test
	public void olderSourceRecordKeepsTheNewerSource() {
		String parentNumber = "99998888777766665555444433332222";
		DBRecord parent = record(parentNumber, "", 0, 1L);
		parent.setSource(new EntityRecord(AppConstants.AffiliationType.ID_FRIEND, AppConstants.TrackType.TT_GRND, "", null, 0, 0, 0, 1700000100L));
		DBLocal.putRecord(parent, false);
		DbContentMessage sent = new DbContentMessage(record("11112222333344445555666677776666", parentNumber, 1, 1L));
		sent.setContent("E,12.50000,-3.25000,1000,2000,1,X;2;1");
		// sent at 1700000000 seconds, before the source's stamp
		new DbContentMessage(sent.toBytes(), "5551234", 1700000000000L);
		assertEquals(1700000100L, DBLocal.getRecord(ServiceType.FIXEDPT, parentNumber).getSource().getStamp());
	}

	/** Plain-encoded content with a non-ASCII name is read back whole. */
	@Test
	public void receivedRecordWithAnAccentKeepsItsEnd() {
		LifeRingApplication.getInstance().setEncodingMode(AppConstants.EncodingMode.NORMAL);
		DbContentMessage sent = new DbContentMessage(record("11112222333344445555666677775555", "", 0, 1L));
		sent.setContent("Z\u00fcrich,12.50000,-3.25000,1000,2000");
		new DbContentMessage(sent.toBytes(), "5551234", 1700000000000L);
		assertEquals(2000L, DBLocal.getRecord(ServiceType.FIXEDPT, "11112222333344445555666677775555").getEndTime());
	}
}
