package app.protocol.message;

import java.util.Locale;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * A Message object that encapsulates a database request.
 */
public class FleetPositionRequest extends BaseMessage implements Message2 {

	/** The number of entries in the request. */
	private int count;

	/** The request type. */
	private int type;

	/** The request flags. */
	private int flags;

	/** The request timestamp. */
	private long timestamp;

	/** Latitude of the request. */
	private double latitude;

	/** Longitude of the request. */
	private double longitude;

	/** The service type of each entry. */
	private AppConstants.ServiceType[] entries;

	/** The value of each entry. */
	private String[] values;

	public FleetPositionRequest(double latitude, double longitude, int type,
			int flags, long timeout, int count, AppConstants.ServiceType[] entries,
			String[] values) {
		setMessageType(MessageProtocol.MsgType.MSG_DB_REQUEST);

		this.latitude = Double.parseDouble(String.format(Locale.US, "%.05f",
				latitude));
		this.longitude = Double.parseDouble(String.format(Locale.US, "%.05f",
				longitude));

		this.type = type;
		this.flags = flags;
		this.timestamp = timeout;
		this.count = count;
		this.entries = entries;
		this.values = values;
	}

	@Override
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append(context.describe());
		sb.append(":");
		sb.append(flags);
		sb.append(":").append(latitude);
		sb.append(":").append(longitude);
		sb.append(":").append(type);
		sb.append(":").append(count);
		sb.append(":").append(timestamp);
		sb.append(":");

		for (int k = 0; k < count; k++) {
			sb.append(entries[k]);
			sb.append(":").append(values[k]);
			sb.append(":");
		}

		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] msgBuffer = new byte[0];

		// Packet 1.1: 25 bits latitude | 7 bits type ;

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.packFields(new int[] { ByteCodec.encodeLatitude(latitude), type }, new int[] { 25, 7 }));

		// Packet 1.2: 26 bits longitude | 3 bits flags | 3 bits count ;

		msgBuffer = ByteCodec.appendBytes(
				msgBuffer,
				ByteCodec.packFields(new int[] { ByteCodec.encodeLongitude(longitude), flags, count }, new int[] { 26, 3, 3 }));

		// Packet 1.3: timestamp ;

		msgBuffer = ByteCodec.appendBytes(msgBuffer,
				ByteCodec.encodeLong(timestamp));

		// One packet per entry

		for (int k = 0; k < count; k++) {

			// Entry type in two chunks of five characters

			for (int j = 0; j < 2; j++) {
				if (j * 5 + 5 < entries[k].toString().length()) {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(entries[k].toString()
									.substring(j * 5, j * 5 + 5)));

				} else if (j * 5 < entries[k].toString().length()) {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(entries[k].toString()
									.substring(j * 5)));

				} else {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(""));
				}
			}

			// Entry value in seven chunks of five characters

			for (int j = 0; j < 7; j++) {
				if (j * 5 + 5 < values[k].length()) {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(values[k].substring(j * 5,
									j * 5 + 5)));

				} else if (j * 5 < values[k].length()) {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(values[k].substring(j * 5)));

				} else {
					msgBuffer = ByteCodec.appendBytes(msgBuffer,
							ByteCodec.encodeChunk(""));
				}
			}
		}

		return msgBuffer;
	}

}
