/*
 * Builds a database record request carrying a record id, a user id and a short text, stamped with
 * type MSG_DB_REC_REQUEST. It renders either as a colon-joined summary led by the inherited
 * context's description, or as bytes: the packed record id, then the user id converted from hex,
 * then two encoded text chunks.
 */
package app.protocol.message;

import com.lornevex.android.apps.lifering.LifeRingApplication;

public class DbRecordRequest extends BaseMessage implements Message2 {
	private int recordId;
	private String userId;
	private String text;

	public DbRecordRequest(int recordId, String userId, String text) {
		setMessageType(MessageProtocol.MsgType.MSG_DB_REC_REQUEST);
		this.recordId = recordId;
		this.userId = userId;
		this.text = text;
	}

	@Override
	public String getSummary() {
		StringBuffer buf = new StringBuffer();
		buf.append(context.describe()).append(":");
		buf.append(recordId).append(":");
		buf.append(userId).append(":");
		buf.append(text);
		
		return buf.toString();
	}
	
	@Override
	public byte[] toBytes() {
		byte [] val = new byte[0];
		
		// recordId is the first packed value and the other two are always sent as zero.
		int[] item = new int[]{recordId, 0, 0};
		int[] fld = new int[]{3, 13, 16};

		byte[] data = ByteCodec.packBits(item, fld);
		val = ByteCodec.concat(val, data);
		val = ByteCodec.concat(val, LifeRingApplication.getInstance().hexToBytes(userId));
		// text is sent as two chunks of up to 5 characters each
		for (int idx = 0; idx < 2; idx++) {
			int numbytes = 5;
			int start = (idx * numbytes) ;
			int end = (start + numbytes);
			// Example with text "abcdefgh": chunk 0 is substring(0,5) = "abcde"; for chunk 1, end
			// 10 is past length 8, so it takes "fgh". Text of 5 or fewer characters leaves chunk 1
			// as "", and anything past the tenth character is dropped.
			if (end < text.length()) {
				// do the substring
				String txt = text.substring(start, end);
				data = ByteCodec.encodeText(txt);
				val = ByteCodec.concat(val, data);
			}
			else if (start < text.length()) {
				data = ByteCodec.encodeText(text.substring(start));
				val = ByteCodec.concat(val, data);
			}
			else {
				data = ByteCodec.encodeText("");
				val = ByteCodec.concat(val, data);
			}
		}
		
		return val;
	}
}
