/*
 * Decodes a database response, either from delimited text fields or from a binary packet, into a
 * list of DBRecord entries, and stores location entries in the local record store. The binary
 * constructor moves a byte cursor (offset) through a fixed block of four header slots and then a
 * body whose layout depends on the response type, and getLength reports where that cursor stopped.
 * Location ('L') entries can trigger DbRecordRequest messages for parents not yet stored. 'U'
 * responses add ids to the application's pending set and then broadcast an update intent.
 */
package app.protocol.message;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.messages.DBRecord;
import app.fields.FieldParser;

/**
 * A Message object that encapsulates a database response.
 */
public class DbResponseMessage extends BaseMessage implements Message2 {

	/** The number of database entries. */
	private int entryCount;

	/**
	 * Request number from the header, copied into every entry so each record can be matched to its
	 * request.
	 */
	private int sequence;

	/** The response type. */
	private char responseType;

	/** The database entries. */
	private ArrayList<DBRecord> entries = new ArrayList<DBRecord>();

	/**
	 * Byte cursor of the binary constructor; the position where parsing stops is what getLength
	 * returns. The text path never sets it, so it stays 0 there.
	 */
	private int offset;

	/**
	 * Construct a new DbResponseMessage from a list of fields (one message per
	 * line).
	 * 
	 * @param list
	 *            A list of fields (one message per line).
	 */
	public DbResponseMessage(List<String> list, int offset) {
		setEnabled(false);
		this.messageType = MessageProtocol.MsgType.MSG_DB_RESPONSE;

		parseFields(new FieldParser(list, "\n"), offset);
	}

	public DbResponseMessage(byte[] packetData) {

		try {
			setEnabled(false);
			this.messageType = MessageProtocol.MsgType.MSG_DB_RESPONSE;

			byte[] byteArray4 = new byte[4];
			byte[] byteArray16 = new byte[16];

			System.arraycopy(packetData, 0, byteArray4, 0, 4);

			// The first 32 bits hold an 8-bit entry count, an 8-bit response type character and a
			// 3-bit sequence; the last 13 bits are not read.
			int[] fields = ByteCodec.unpackFields(packetData, new int[] { 8, 8,
					3, 13 });

			entryCount = fields[0];
			responseType = (char) fields[1];
			sequence = fields[2];

			offset = 4;

			DBRecord entry;

			StringBuffer strBuffer;

			// Each header slot is 24 bytes: 8 bytes of type text in two 4-byte chunks, then a
			// 16-byte record number rendered as hex.
			for (int k = 0; k < entryCount; k++) {

				entry = new DBRecord();
				entry.setRequestNumber(sequence);

				strBuffer = new StringBuffer();

				for (int kl = 0; kl < 2; kl++) {
					System.arraycopy(packetData, offset, byteArray4, 0, 4);
					strBuffer.append(ByteCodec.decodeChunk(byteArray4));

					offset += 4;
				}

				entry.setType(strBuffer.toString().trim());

				System.arraycopy(packetData, offset, byteArray16, 0, 16);
				String dbNumber = LifeRingApplication.getInstance()
						.toHex(byteArray16);
				offset += 16;

				entry.setDbRecordNumber(dbNumber);
				entries.add(entry);
			}

			// the header block always holds room for four entries
			offset += (4 - entryCount) * 24;

			// Bodies start after all four 24-byte slots, used or not: with entryCount 1 the cursor
			// reaches 28, the skip adds 3 * 24 = 72, and the body begins at byte 100.
			if (responseType == 'L') {
				// Parent ids already requested while parsing this packet, so several children of
				// one missing parent cause only one request.
				Set<String> detachedParentIds = new HashSet<String>();

				// Each location body is 188 bytes: 4 for latitude, 4 for longitude and flag, 16
				// for the parent id, 68 for the name, 28 for details and 68 for the label.
				for (int k = 0; k < entryCount; k++) {
					entry = entries.get(k);

					int latLngField;

					System.arraycopy(packetData, offset, byteArray4, 0, 4);
					// Latitude sits in the top 25 bits; the low 7 bits are not read.
					latLngField = ByteCodec.unpackFields(byteArray4, new int[] {
							25, 7 })[0];
					entry.setLatitude(ByteCodec.decodeLatitude(latLngField));
					offset += 4;

					System.arraycopy(packetData, offset, byteArray4, 0, 4);
					// A 26-bit longitude, 5 unread bits, then one flag bit.
					fields = ByteCodec.unpackFields(byteArray4, new int[] { 26,
							5, 1 });

					entry.setLongitude(ByteCodec.decodeLongitude(fields[0]));
					entry.setIgnoreLegacyFlag2(fields[2] == 1 ? true : false);
					offset += 4;

					System.arraycopy(packetData, offset, byteArray16, 0, 16);

					entry.setParentRecordNumber(LifeRingApplication.getInstance().toHex(byteArray16));
					offset += 16;

					strBuffer = new StringBuffer();
					byte[] subBuffer = new byte[68];

					// 68 bytes of UTF-16LE give at most 34 characters; trim removes surrounding
					// padding.
					System.arraycopy(packetData, offset, subBuffer, 0, 68);

					strBuffer.append(new String(subBuffer, Charset
							.forName("UTF-16LE")).trim());

					offset += 68;

					entry.setName(strBuffer.toString().trim());

					strBuffer = new StringBuffer();

					for (int kl = 0; kl < 7; kl++) {
						System.arraycopy(packetData, offset, byteArray4, 0, 4);
						strBuffer.append(ByteCodec.decodeChunk(byteArray4));

						offset += 4;
					}

					entry.setDetails(strBuffer.toString().trim());

					strBuffer = new StringBuffer();

					subBuffer = new byte[68];
					System.arraycopy(packetData, offset, subBuffer, 0, 68);
					strBuffer.append(new String(subBuffer, Charset
							.forName("UTF-16LE")).trim());

					offset += 68;

					entry.setLabel(strBuffer.toString().trim());
					entry.setText(strBuffer.toString().trim());

					// For subtype 0 the label holds ';'-separated parts. For example, for a
					// fixed-point or S2S record, 'x;A;B;K' gives identity A, track type B and key
					// K, and the key is optional. For a report, part 0 becomes the code.
					if (entry.getRecordSubType() == 0) {
						String[] comps = strBuffer.toString().split(";");

						if ((entry.getRecordType() == AppConstants.ServiceType.FIXEDPT)
								|| (entry.getRecordType() == AppConstants.ServiceType.S2S)) {
							if ((comps != null) && (comps.length >= 3)) {
								entry.setIdentityFromString(comps[1]);
								entry.setTrackTypeFromString(comps[2]);

								if (comps.length > 3) {
									entry.setKey(comps[3].trim());
								}
							}
						} else if (entry.getRecordType() == AppConstants.ServiceType.REPORTS) {
							if ((comps != null) && (comps.length > 0)) {
								entry.setCode(comps[0].trim());
							}
						}
					}

					// request an unknown parent record once per parent id
					if (!entry.getParentRecordNumber().trim().contains("00000000000000000000000000000000")
							&& !entry.getParentRecordNumber().trim().equals("")) {
						// A parent id containing 32 zeros, or an empty one, counts as no parent;
						// only a parent missing from the local store is requested.
						if (DBLocal.getRecord(
								entry.getRecordType(), entry.getParentRecordNumber()) == null) {
							if (!detachedParentIds.contains(entry
									.getParentRecordNumber())) {
								detachedParentIds.add(entry
										.getParentRecordNumber());

								// The request carries the own address as metadata and is sent
								// through the application's message processor.
								BaseMessage message = new DbRecordRequest(0, entry.getParentRecordNumber(), entry.getType());
								
								message.setMetadata(LifeRingApplication.getInstance()
										.getSettings().getOwnAddress());

								LifeRingApplication.getInstance()
										.getMessageProcessor().sendMessage(message);
							}
						}
					}

					// A record that is already stored is left unchanged; only new ids are added.
					if (DBLocal.getRecord(
							entry.getRecordType(), entry.getDbRecordNumber()) == null) {
						DBLocal.putRecord(entry, false);
					}
				}
			} else if (responseType == 'U') {

				// Each update body is 92 bytes: 28 bytes of text that is read but not kept, then
				// 64 bytes whose trimmed text becomes the pending id.
				for (int k = 0; k < entryCount; k++) {
					strBuffer = new StringBuffer();

					for (int kl = 0; kl < 7; kl++) {
						System.arraycopy(packetData, offset, byteArray4, 0, 4);
						strBuffer.append(ByteCodec.decodeChunk(byteArray4));

						offset += 4;
					}

					strBuffer.toString().trim();

					strBuffer = new StringBuffer();

					for (int kl = 0; kl < 16; kl++) {
						System.arraycopy(packetData, offset, byteArray4, 0, 4);
						strBuffer.append(ByteCodec.decodeChunk(byteArray4));

						offset += 4;
					}

					// The pending set is shared, so the add happens while holding its lock; if the
					// set is null, the id is dropped.
					if (LifeRingApplication.getInstance().getPendingIds() != null) {
						synchronized (LifeRingApplication.getInstance()
								.getPendingIds()) {
							LifeRingApplication.getInstance().getPendingIds()
									.add(strBuffer.toString().trim());
						}
					}
				}

				// broadcast local message:
				Intent intent = new Intent(
						"com.lornevex.android.private.COMPANY_UPDATE");
				// The intent is sent once, after all ids have been added.
				LifeRingApplication.getInstance().sendBroadcast(intent);

			} else {
				Log.i(TAG, "Unsupported DBResponse Message. "
						+ "Response Type:" + responseType);
			}
		} catch (Exception ex) {
			// A failure partway through, such as a packet shorter than its counts claim, leaves
			// the message with no entries while offset keeps the position it had reached.
			ex.printStackTrace();
			entries.clear();
			entryCount = 0;
		}
	}

	@Override
	public int getLength() {
		return offset;
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		int iOffset = offset;

		if ((parser == null) || (parser.getFields() == null) || (offset < 0)
				|| (offset >= parser.getFields().size())) {
			return;
		}

		this.context = new MessageHeader(parser, offset);

		iOffset = context.getOffset();

		// Text order differs from the binary header: sequence, then count, then type, then one
		// skipped field.
		sequence = parser.fieldInt(iOffset++);

		entryCount = parser.fieldInt(iOffset++);

		responseType = parser.fieldChar(iOffset++);

		iOffset++;

		DBRecord entry = null;

		for (int i = 0; i < entryCount; i++) {
			entry = new DBRecord();
			entry.setRequestNumber(sequence);
			// Each entry starts with a numeric record id and a type; 'L' entries then read five
			// more fields.
			entry.setDbRecordNumber("" + parser.fieldInt(iOffset++));
			entry.setType(parser.fieldString(iOffset++));

			if (responseType == 'L') {
				entry.setLatitude(parser.fieldDouble(iOffset++));
				entry.setLongitude(parser.fieldDouble(iOffset++));
				entry.setName(parser.fieldString(iOffset++));
				entry.setDetails(parser.fieldString(iOffset++));
				entry.setLabel(parser.fieldString(iOffset++));

				entries.add(entry);

				// Unlike the binary path, each text entry is stored without first checking for an
				// existing record.
				DBLocal.putRecord(entry, false);
			} else {
				Log.i(TAG, "Unsupported DBResponse Message. "
						+ "Response Type:" + responseType);
				// Any other type stops at the first entry, so the list stays empty.
				break;
			}
		}
	}

	/**
	 * Returns the array of entries.
	 * 
	 * @return The entries.
	 */
	public ArrayList<DBRecord> getEntries() {
		return entries;
	}

	/**
	 * Returns the sequence.
	 * 
	 * @return The sequence
	 */
	public int getSequence() {
		return sequence;
	}
}
