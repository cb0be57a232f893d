package app.protocol.message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte and bit codec of the binary AGIS messages.
 *
 * Bit fields are packed most significant bit first: the first value takes the top bits of the
 * first byte, so {12, 1, 3, 16} fills one big-endian 32-bit word. Numbers are big-endian.
 * Text travels in "code6": five 6-bit characters per 4-byte word (the low 2 bits are spare).
 * Code 0 is padding; codes 1 to 63 are the characters ' ' to '^', lower case goes as upper case
 * and other characters as '?'. Latitude and longitude travel as degrees * 1e4, two's complement
 * in 25 and 26 bits; callers that send a separate sign bit pass the magnitude.
 */
public final class ByteCodec {

	private ByteCodec() {
	}

	// ---- bit fields

	public static byte[] packBits(int[] values, int[] widths) {
		int total = 0;
		for (int w : widths)
			total += w;
		byte[] out = new byte[(total + 7) / 8];
		int bit = 0;
		for (int i = 0; i < widths.length; i++) {
			long v = i < values.length ? values[i] & 0xFFFFFFFFL : 0;
			for (int b = widths[i] - 1; b >= 0; b--, bit++) {
				if (((v >>> b) & 1) != 0)
					out[bit >> 3] |= (byte) (0x80 >>> (bit & 7));
			}
		}
		return out;
	}

	public static int[] unpackBits(byte[] data, int[] widths) {
		int[] out = new int[widths.length];
		int bit = 0;
		for (int i = 0; i < widths.length; i++) {
			long v = 0;
			for (int b = 0; b < widths[i]; b++, bit++) {
				int idx = bit >> 3;
				int set = idx < data.length ? (data[idx] >> (7 - (bit & 7))) & 1 : 0;
				v = (v << 1) | set;
			}
			out[i] = (int) v;
		}
		return out;
	}

	public static byte[] packFields(int[] values, int[] widths) { return packBits(values, widths); }
	public static byte[] pack(int[] values, int[] widths) { return packBits(values, widths); }
	public static byte[] encodeFields(int[] values, int[] widths) { return packBits(values, widths); }
	public static byte[] encodeInts(int[] values, int[] widths) { return packBits(values, widths); }
	public static byte[] encodeBits(int[] values, int[] widths) { return packBits(values, widths); }
	public static byte[] joinFields(int[] values, int[] widths) { return packBits(values, widths); }

	public static int[] unpackFields(byte[] data, int[] widths) { return unpackBits(data, widths); }
	public static int[] decodeFields(byte[] data, int[] widths) { return unpackBits(data, widths); }
	public static int[] decodeBits(byte[] data, int[] widths) { return unpackBits(data, widths); }
	public static int[] unpackInts(byte[] data, int[] widths) { return unpackBits(data, widths); }
	public static int[] splitFields(byte[] data, int[] widths) { return unpackBits(data, widths); }

	// ---- byte arrays

	public static byte[] concat(byte[] a, byte[] b) {
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	public static byte[] concatBytes(byte[] a, byte[] b) { return concat(a, b); }
	public static byte[] append(byte[] a, byte[] b) { return concat(a, b); }
	public static byte[] appendBytes(byte[] a, byte[] b) { return concat(a, b); }

	public static byte[] reverse(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = data[data.length - 1 - i];
		return out;
	}

	public static byte[] reverseBytes(byte[] data) { return reverse(data); }

	// ---- numbers (big-endian)

	/** Unsigned big-endian value of all bytes of data. */
	public static long readLong(byte[] data) {
		long v = 0;
		for (byte b : data)
			v = (v << 8) | (b & 0xFF);
		return v;
	}

	public static long toLong(byte[] data) { return readLong(data); }
	public static long bytesToLong(byte[] data) { return readLong(data); }
	public static long decodeLong(byte[] data) { return readLong(data); }
	public static long readUnsigned(byte[] data) { return readLong(data); }
	public static int toInt(byte[] data) { return (int) readLong(data); }
	public static int decodeInt(byte[] data) { return (int) readLong(data); }

	/** The low count bytes of value, big-endian. */
	public static byte[] encodeInt(long value, int count) {
		byte[] out = new byte[count];
		for (int i = count - 1; i >= 0; i--) {
			out[i] = (byte) value;
			value >>= 8;
		}
		return out;
	}

	/** A decimal number given as text; text that is not a number gives zeros. */
	public static byte[] encodeInt(String value, int count) {
		long v = 0;
		try {
			v = Long.parseLong(value == null ? "" : value.trim());
		} catch (NumberFormatException e) {
			v = 0;
		}
		return encodeInt(v, count);
	}

	/** 4 bytes: the wire's times, sizes and ids are 32 bits. */
	public static byte[] longBytes(long value) { return encodeInt(value, 4); }
	public static byte[] longToBytes(long value) { return encodeInt(value, 4); }
	public static byte[] packLong(long value) { return encodeInt(value, 4); }
	public static byte[] fromLong(long value) { return encodeInt(value, 4); }
	public static byte[] encodeLong(long value) { return encodeInt(value, 4); }

	/** A dotted IPv4 address as its 4 bytes; anything else gives 4 zero bytes. */
	public static byte[] encodeLong(String address) {
		return encodeAddress(address);
	}

	public static byte[] encodeAddress(String address) {
		byte[] out = new byte[4];
		if (address == null)
			return out;
		String[] parts = address.trim().replace("/", "").split("\\.");
		if (parts.length != 4)
			return out;
		try {
			for (int i = 0; i < 4; i++)
				out[i] = (byte) Integer.parseInt(parts[i]);
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return out;
	}

	/** Sum of the unsigned bytes, kept to the 20 bits of the binary header's checksum field. */
	public static int checksum(byte[] data) {
		int sum = 0;
		for (byte b : data)
			sum += b & 0xFF;
		return sum & 0xFFFFF;
	}

	// ---- flags

	public static int toBit(boolean b) { return b ? 1 : 0; }
	public static int boolBit(boolean b) { return b ? 1 : 0; }
	public static int boolToInt(boolean b) { return b ? 1 : 0; }
	public static int toFlag(boolean b) { return b ? 1 : 0; }
	public static boolean toFlag(int v) { return v != 0; }
	public static boolean toBoolean(int v) { return v != 0; }
	public static boolean intToBool(int v) { return v != 0; }
	public static boolean intToBoolean(int v) { return v != 0; }

	// ---- coordinates and motion

	public static int encodeLatitude(double lat) { return (int) Math.round(lat * 10000.0); }
	public static double decodeLatitude(int v) { return signed(v, 25) / 10000.0; }
	public static int encodeLongitude(double lon) { return (int) Math.round(lon * 10000.0); }
	public static double decodeLongitude(int v) { return signed(v, 26) / 10000.0; }

	private static int signed(int v, int bits) {
		return (v << (32 - bits)) >> (32 - bits);
	}

	/** A magnitude in millionths (its sign travels in its own bit). */
	public static double decode25Bit(int v) { return v / 1000000.0; }
	public static double decode26Bit(int v) { return v / 1000000.0; }

	/** Whole units, 13 bits. */
	public static int encodeSpeed(double speed) { return (int) Math.max(0, Math.round(speed)) & 0x1FFF; }
	public static double decodeSpeed(int v) { return v; }

	/** Steps of 10, 11 bits. */
	public static int encodeAltitude(double altitude) { return (int) Math.max(0, Math.round(altitude / 10.0)) & 0x07FF; }
	public static double decodeAltitude(int v) { return v * 10.0; }

	/** Whole degrees 0 to 359, 9 bits. */
	public static int encodeHeading(double heading) { return (int) (((Math.round(heading) % 360) + 360) % 360); }
	public static double decodeHeading(int v) { return v; }

	/** Thousandths of a degree 0 to 359.999, 21 bits. */
	public static int encodeAngle(double angle) { return (int) (((Math.round(angle * 1000.0) % 360000) + 360000) % 360000); }
	public static double decodeAngle(int v) { return v / 1000.0; }

	// ---- code6 text

	public static int encodeChar(char c) {
		c = Character.toUpperCase(c);
		if (c < ' ' || c > '^')
			c = '?';
		return c - ' ' + 1;
	}

	public static int charBit(char c) { return encodeChar(c); }

	/** Code 0 (padding) gives a space. */
	public static char decodeChar(int code) {
		code &= 0x3F;
		return code == 0 ? ' ' : (char) (code - 1 + ' ');
	}

	public static char decodeSuffix(int code) { return decodeChar(code); }

	/** ceil(length / 5) words of five characters, at least one. */
	public static byte[] encodeText(String text) {
		if (text == null)
			text = "";
		int words = Math.max(1, (text.length() + 4) / 5);
		byte[] out = new byte[words * 4];
		for (int w = 0; w < words; w++) {
			int word = 0;
			for (int i = 0; i < 5; i++) {
				int k = w * 5 + i;
				int code = k < text.length() ? encodeChar(text.charAt(k)) : 0;
				word |= code << (26 - 6 * i);
			}
			System.arraycopy(encodeInt(word, 4), 0, out, w * 4, 4);
		}
		return out;
	}

	public static byte[] encodeWord(String text) { return encodeText(text); }
	public static byte[] encodeChunk(String text) { return encodeText(text); }
	public static byte[] textBytes(String text) { return encodeText(text); }
	public static byte[] packText(String text) { return encodeText(text); }
	public static byte[] textToBytes(String text) { return encodeText(text); }
	public static byte[] stringToBytes(String text) { return encodeText(text); }
	public static byte[] encodeString(String text) { return encodeText(text); }

	/** A 16-byte field: up to 20 characters, padded with zero words. */
	public static byte[] encodeKey(String text) {
		byte[] out = new byte[16];
		if (text != null && text.length() > 20)
			text = text.substring(0, 20);
		byte[] enc = encodeText(text);
		System.arraycopy(enc, 0, out, 0, Math.min(16, enc.length));
		return out;
	}

	public static byte[] nameBytes(String text) { return encodeKey(text); }
	public static byte[] encodeField(String text) { return encodeKey(text); }
	public static byte[] encodeFixedText(String text) { return encodeKey(text); }

	/** Decodes every whole 4-byte word; padding codes are dropped. */
	public static String decodeText(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int w = 0; w + 4 <= data.length; w += 4) {
			int word = (int) readLong(new byte[] { data[w], data[w + 1], data[w + 2], data[w + 3] });
			for (int i = 0; i < 5; i++) {
				int code = (word >>> (26 - 6 * i)) & 0x3F;
				if (code != 0)
					sb.append(decodeChar(code));
			}
		}
		return sb.toString();
	}

	public static String decodeWord(byte[] data) { return decodeText(data); }
	public static String decodeChunk(byte[] data) { return decodeText(data); }
	public static long readWord(byte[] data) { return readLong(data); }
	public static String readText(byte[] data) { return decodeText(data); }
	public static String bytesToText(byte[] data) { return decodeText(data); }
	public static String bytesToString(byte[] data) { return decodeText(data); }
	public static String decodeString(byte[] data) { return decodeText(data); }
	public static String decodeShortText(byte[] data) { return decodeText(data); }
	public static String decodeWordText(byte[] data) { return decodeText(data); }
	public static String toCharString(byte[] data) { return decodeText(data); }
	public static String readName(byte[] data) { return decodeText(data); }
	public static String decodeKey(byte[] data) { return decodeText(data); }

	// ---- time

	/** Seconds since 1970. */
	public static long toAgisTime(Date date) { return date.getTime() / 1000L; }
	public static long encodeDate(Date date) { return toAgisTime(date); }

	/** yyyyMMddHHmmss in UTC, one token without spaces. */
	public static String formatDate(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	public static String encode(Date date) { return formatDate(date); }
}
