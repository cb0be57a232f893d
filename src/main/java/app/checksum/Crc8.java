package app.checksum;

/**
 * CRC-8 (polynomial x^8 + x^2 + x + 1, initial value 0) over the frames of the radio link.
 */
public class Crc8 {

	public byte checksum(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return (byte) crc;
	}
}
