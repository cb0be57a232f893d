/*
 * Decodes and encodes a map-availability message: a mode, a map count and one record per map, read
 * either from a binary frame of packed 4-byte words or from a newline-split field list. Both the
 * byte constructor and parseFields rebuild the static entries list, so every MapMessage shares one
 * list and the latest decode replaces what earlier instances see. getSummary and toBytes walk that
 * list up to mapCount, so the count and the list must agree before either is called. toBytes
 * writes each 20-byte entry in the same word order the byte constructor reads it.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;
import java.util.List;

import app.messages.MapAvailability;
import app.fields.FieldParser;

public class MapMessage extends BaseMessage implements Message2 {

	private static final String logTag = AppConstants.appTag;
	@SuppressWarnings("unused")
	private static final String simpleName = MapMessage.class.getSimpleName();

	private int mapCount;
	private int mode;

	/**
	 * Static, so it belongs to the class rather than to one message; getEntries, getSummary and
	 * toBytes on any instance read whichever list was built last.
	 */
	private static List<MapAvailability> entries = new ArrayList<MapAvailability>();

	/**
	 * Bytes consumed by the binary decode (4-byte header plus 20 per entry); getLength reports it,
	 * and it stays 0 for messages built from fields.
	 */
	private int endOffset = 0;
	private int offset = 0;

	public MapMessage() {
		super();
		messageType = MessageProtocol.MsgType.MSG_MAP_AVAIL;
		setEnabled(false);
	}

	/**
	 * @param fields the list of String fields to parse
	 * @param offset the field offset to start at
	 */
	public MapMessage(final List<String> fields, int offset) {
		super();
		messageType = MessageProtocol.MsgType.MSG_MAP_AVAIL;
		setEnabled(false);
		parseFields(fields, offset);
	}

	/**
	 * @param binary the binary message to decode
	 */
	public MapMessage(final byte[] binary) {
		super();
		messageType = MessageProtocol.MsgType.MSG_MAP_AVAIL;
		setEnabled(false);

		byte[] temp = new byte[4];
		System.arraycopy(binary, 0, temp, 0, 4);
		// Header word: 1 bit of mode, 5 bits of map count (so at most 31 maps), then 10 and 16
		// bits that are read but not used.
		int[] bits = ByteCodec.unpackBits(temp, new int[] { 1, 5, 10, 16 });

		setMode(bits[0]);
		setMapCount(bits[1]);
		// -- each map entry takes 20 bytes after the 4 byte header
		int offsetStep = 20;
		// Replaces the shared list so entries from an earlier decode are not mixed into this one.
		entries = new ArrayList<MapAvailability>();
		for (int z = 0; z < getMapCount(); z++) {
			// Entry z occupies bytes 4+20z through 23+20z, so it needs at least 24+20z bytes; for
			// a 44-byte frame with a count of 3, entries 0 and 1 are read and the loop stops at
			// z=2 (64 > 44).
			if (24 + (offsetStep * z) > binary.length) {
				break;
			}
			MapAvailability mapEntry = new MapAvailability();

			temp = new byte[4];
			System.arraycopy(binary, 4 + (offsetStep * z), temp, 0, 4);
			bits = ByteCodec.unpackBits(temp, new int[] { 25, 1, 6 });
			// Sign-magnitude: 25 bits of magnitude and a sign bit, scaled by 10000, so magnitude
			// 1234567 with sign 1 gives -123.4567.
			double width = (bits[1] == 1) ? bits[0] * -1.0 : bits[0];
			width /= 10000.0d;
			mapEntry.setWidth(width);

			temp = new byte[4];
			System.arraycopy(binary, 8 + (offsetStep * z), temp, 0, 4);
			// The X extent and height words carry a 26-bit magnitude and 5 reserved bits, one bit
			// wider than the width and Y extent words.
			bits = ByteCodec.unpackBits(temp, new int[] { 26, 1, 5 });
			double originX = (bits[1] == 1) ? bits[0] * -1.0 : bits[0];
			originX /= 10000.0d;
			mapEntry.setExtentA(originX);

			temp = new byte[4];
			System.arraycopy(binary, 12 + (offsetStep * z), temp, 0, 4);
			bits = ByteCodec.unpackBits(temp, new int[] { 25, 1, 6 });
			double originY = (bits[1] == 1) ? bits[0] * -1.0 : bits[0];
			originY /= 10000.0d;
			mapEntry.setExtentB(originY);

			temp = new byte[4];
			System.arraycopy(binary, 16 + (offsetStep * z), temp, 0, 4);
			bits = ByteCodec.unpackBits(temp, new int[] { 26, 1, 5 });
			double height = (bits[1] == 1) ? bits[0] * -1.0 : bits[0];
			height /= 10000.0d;
			mapEntry.setHeight(height);

			temp = new byte[4];
			System.arraycopy(binary, 20 + (offsetStep * z), temp, 0, 4);
			// Last word: two 8-bit characters form the name, then two 4-bit codes; the trailing 8
			// bits are ignored.
			bits = ByteCodec.unpackBits(temp, new int[] { 8, 8, 4, 4, 8 });

			String name = "";
			name += (char) bits[0];
			name += (char) bits[1];
			mapEntry.setName(name);
			mapEntry.setSource(bits[2]);
			mapEntry.setType(bits[3]);
			entries.add(mapEntry);
		}

		// Shrinks the count to the entries actually read, so a truncated frame keeps mapCount
		// equal to the list size and endOffset matches the bytes used.
		setMapCount(entries.size());
		endOffset = 4 + (offsetStep * getMapCount());
	}

	/**
	 * @return the entries
	 */
	public static List<MapAvailability> getEntries() {
		return entries;
	}

	/**
	 * @return the length
	 */
	@Override
	public int getLength() {
		return endOffset;
	}

	/**
	 * @param m the mode to set
	 */
	public void setMode(final int m) {
		mode = m;
	}

	/**
	 * @param fields the list of String fields to parse
	 */
	@Override
	public void parseFields(List<String> fields, int fieldOffset) {
		parseFields(new FieldParser(fields, "\n"), fieldOffset);
	}

	/**
	 * @param parser the parser holding the fields
	 */
	@Override
	public void parseFields(FieldParser parser, int fieldOffset) {
		offset = fieldOffset;
		entries = new ArrayList<MapAvailability>();

		// On a null parser or an out-of-range offset only an error is logged; entries has already
		// been emptied while mapCount and mode keep their old values.
		if ((parser == null) || (parser.getFields() == null) || (fieldOffset < 0) || (fieldOffset >= parser.getFields().size())) {
			Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", simpleName, fieldOffset));
		} else {
			context = new MessageHeader(parser, offset);
			offset = context.getOffset();

			// Count comes before mode here, while the binary header puts mode first.
			setMapCount(parser.fieldInt(offset++));

			setMode(parser.fieldInt(offset++));

			// -- each map file takes 7 fields
			int remainingFields = parser.getFields().size() - offset;
			// Every remaining field must belong to a map record of 7 fields; if the total is not a
			// multiple of 7, or gives a different number of records than mapCount, nothing is
			// added and entries stays empty.
			int moduloOffset = remainingFields % 7;
			if (moduloOffset != 0) {
				Log.e(logTag, String.format("%s - Invalid number of remaining fields [%d] : offset [%d] = modulus [%d]", simpleName, remainingFields, 7, moduloOffset));
			} else {
				int files = remainingFields / 7;
				if (files != mapCount) {
					Log.e(logTag, String.format("%s - Invalid number of remaining fields [%d] compared to number of map files on message [%d]", simpleName, files, mapCount));
				} else {
					MapAvailability map;
					for (int i = 0; i < mapCount; i++) {
						map = new MapAvailability();

						// Record field order: type code, unit, name, width, height, Y extent, X
						// extent; getSummary writes them back in this order.
						map.setTypeCode(parser.fieldChar(offset++));
						map.setUnitChar(parser.fieldChar(offset++));
						map.setName(parser.fieldString(offset++));
						map.setWidth(parser.fieldDouble(offset++));
						map.setHeight(parser.fieldDouble(offset++));
						map.setExtentB(parser.fieldDouble(offset++));
						map.setExtentA(parser.fieldDouble(offset++));

						entries.add(map);
					}
				}
			}
		}
	}

	/**
	 * @param m the mapCount to set
	 */
	public void setMapCount(int m) {
		mapCount = m;
	}

	/**
	 * @return the detail
	 */
	@Override
	public String getDetail() {
		StringBuffer buff = new StringBuffer();
		buff.append(super.getDetail());
		buff.append(mapCount);
		return buff.toString();
	}

	/**
	 * @return the count, the mode and seven fields per map, in the order parseFields reads them
	 */
	@Override
	public String getSummary() {
		StringBuffer buff = new StringBuffer(context.describe());
		buff.append(":").append(mapCount).append(":").append(mode);
		// Reads entries by index up to mapCount, so the shared list must hold at least mapCount
		// maps.
		for (int i = 0; i < getMapCount(); i++) {
			MapAvailability map = getEntries().get(i);
			buff.append(":").append(map.getTypeCode()).append(":").append(map.getUnitChar()).append(":").append(map.getName())
					.append(":").append(map.getWidth()).append(":").append(map.getHeight())
					.append(":").append(map.getExtentB()).append(":").append(map.getExtentA());
		}
		return buff.toString();
	}

	/**
	 * @return the byte array version
	 */
	@Override
	public byte[] toBytes() {
		byte[] binary = new byte[0];

		// -- bit layouts of the entry fields
		int[] bits1 = { 25, 1, 6 };
		int[] bits2 = { 26, 1, 5 };
		int[] bits3 = { 8, 8, 4, 4, 8 };

		// -- header: mode, map count, reserved bits
		int[] header = new int[4];
		header[0] = getMode();
		header[1] = getMapCount();
		header[2] = 0;
		header[3] = 0;
		// Mode and count share the first word in the layout the byte constructor unpacks; the 10-
		// and 16-bit fields are written as zero.
		binary = ByteCodec.concat(binary, ByteCodec.packBits(header, new int[] { 1, 5, 10, 16 }));

		List<MapAvailability> availableMaps = getEntries();

		// Iterates to mapCount rather than the list size, so the same agreement between the count
		// and the shared list is required here.
		for (int i = 0; i < getMapCount(); i++) {
			int[] bits = new int[3];
			double width = availableMaps.get(i).getWidth();
			// Negative values are stored as a positive magnitude plus a sign bit of 1, matching
			// the decoder, which multiplies by -1 when that bit is set.
			if (width < 0.0) {
				bits[0] = ByteCodec.encodeLatitude(width * -1.0);
				bits[1] = 1; // -- sign flag
			} else {
				bits[0] = ByteCodec.encodeLatitude(width);
				bits[1] = 0; // -- sign flag
			}
			bits[2] = 0; // -- reserved bits
			binary = ByteCodec.concat(binary, ByteCodec.packBits(bits, bits1));

			bits = new int[3];
			double originx = availableMaps.get(i).getExtentA();
			if (originx < 0.0) {
				bits[0] = ByteCodec.encodeLongitude(originx * -1.0);
				bits[1] = 1; // -- sign flag
			} else {
				bits[0] = ByteCodec.encodeLongitude(originx);
				bits[1] = 0; // -- sign flag
			}
			bits[2] = 0; // -- reserved bits
			binary = ByteCodec.concat(binary, ByteCodec.packBits(bits, bits2));

			bits = new int[3];
			double originy = availableMaps.get(i).getExtentB();
			if (originy < 0.0) {
				bits[0] = ByteCodec.encodeLatitude(originy * -1.0);
				bits[1] = 1; // -- sign flag
			} else {
				bits[0] = ByteCodec.encodeLatitude(originy);
				bits[1] = 0; // -- sign flag
			}
			bits[2] = 0; // -- reserved bits
			binary = ByteCodec.concat(binary, ByteCodec.packBits(bits, bits1));

			bits = new int[3];
			double height = availableMaps.get(i).getHeight();
			if (height < 0.0) {
				bits[0] = ByteCodec.encodeLongitude(height * -1.0);
				bits[1] = 1; // -- sign flag
			} else {
				bits[0] = ByteCodec.encodeLongitude(height);
				bits[1] = 0; // -- sign flag
			}
			bits[2] = 0; // -- reserved bits
			binary = ByteCodec.concat(binary, ByteCodec.packBits(bits, bits2));

			bits = new int[5];
			// The name must have at least two characters, since only the first two are packed into
			// the final word.
			bits[0] = availableMaps.get(i).getName().charAt(0);
			bits[1] = availableMaps.get(i).getName().charAt(1);
			bits[2] = availableMaps.get(i).getUnitCode();
			bits[3] = availableMaps.get(i).getUnitType();
			bits[4] = 0; // -- reserved bits
			binary = ByteCodec.concat(binary, ByteCodec.packBits(bits, bits3));

		}

		return binary;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @return the mapCount
	 */
	public int getMapCount() {
		return mapCount;
	}

}
