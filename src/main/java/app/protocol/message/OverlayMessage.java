/*
 * Converts an overlay message between its byte form and an object holding up to five timed text
 * entries. The byte form is a 4-byte word packing count, category, priority and status, then per
 * entry a start time, an end time and 128 bytes of UTF-16LE text. The byte constructor fills the
 * entry list that toBytes later walks, and parseFields only sets the header context that
 * getSummary describes.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.fields.FieldParser;
import app.messages.TruncatedText;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class OverlayMessage extends BaseMessage implements Message2 {
	private static final String	CLASS_TAG	= "p0";
	

	private int							status;
	private int							length			= 0;
	private int							count;
	private	int							category;
	private int							priority;
	private ArrayList<OverlayEntry>  entries = new ArrayList<OverlayEntry>();
	
	/**
	 * Caps how many entries the byte constructor decodes, whatever count the header gives; toBytes
	 * writes only entries already in the list.
	 */
	int maxEntries = 5;
	
	public class OverlayEntry {
		
		long startTime;
		
		public TruncatedText getData() {
			return data;
		}
		public void setData(TruncatedText data) {
			this.data = data;
		}
		private	TruncatedText data;
		public void setStart(long start_time) {
			startTime  = start_time;
			
		}
		public long getStart() {
			return startTime;
		}
		long endTime;
		public void setEnd(long end_time) {
			endTime  = end_time;
		}
		public long getEnd() {
			return endTime;
		}
	}

	public OverlayMessage() {
		super();

		this.messageType = MessageProtocol.MsgType.MSG_OVERLAY;

		setEnabled(false);
		// Needs the application instance and its message processor to exist when this runs, since
		// the envelope header is requested from them.
		setHeader(LifeRingApplication.getInstance().getMessageProcessor().buildEnvelope(true));
	}
	
	public OverlayMessage(byte[] data) {
		super();

		this.messageType = MessageProtocol.MsgType.MSG_OVERLAY;

		setEnabled(false);

		byte[] buffer 		= new byte[4];
		byte[]	textBuffer	= new byte[128];

		System.arraycopy(data, 0, buffer, 0,4);
		// The widths sum to 32, so the header is the first 4-byte word, and only the first four
		// decoded values are kept.
		int vals[] = ByteCodec.decodeFields(data, new int [] {4, 4, 4,  1,  3,16});

		setCount(vals[0]);
		setCategory(vals[1]);
		setPriority(vals[2]);
		setStatus(vals[3]);

		for (int i = 0; i < getCount() && i < this.maxEntries; i++ ) {
			// each entry: start (4 bytes), end (4 bytes), text (128 bytes UTF-16LE)
			int offset = 4+(i*(4+4+128));
			// Stops at the first slot not fully inside data; for example, entry 1 starts at offset
			// 140 and needs 276 bytes, so shorter input keeps fewer entries than the count says.
			if (offset + 4 + 4 + 128 > data.length) {
				break;
			}
			OverlayEntry entry = new OverlayEntry();
			System.arraycopy(data, offset+0, buffer, 0, 4);
			entry.setStart(ByteCodec.readUnsigned(buffer));
			
			System.arraycopy(data, offset+4, buffer, 0, 4);
			long built_end_time   = ByteCodec.readUnsigned(buffer);
			long reversed_end_time = ByteCodec.readUnsigned(ByteCodec.reverseBytes(buffer));
			// the end time may be stored in either byte order
			if ( built_end_time > 0x0L) {
				entry.setEnd(built_end_time);
			} else if ( reversed_end_time > 0x0L) {
				entry.setEnd(reversed_end_time);
			} else {
				entry.setEnd(0x0L);

			}
			
			System.arraycopy(data, offset+8, textBuffer, 0, 128);
			// 128 bytes hold up to 64 UTF-16 units, and trim drops the zero-valued padding
			// characters along with any leading or trailing spaces.
			String dataString = new String(textBuffer, Charset.forName("UTF-16LE")).trim() ;
			entry.setData(new TruncatedText(dataString, dataString.length()));

			entries.add(entry);
		}
		// Uses the header count rather than the entries kept, so a count of 7 gives 4 + 7 * 136 =
		// 956 even though at most five entries were read.
		this.length = 4+(getCount() * (4+4+128));
	}

	@Override
	public int getLength() {
		return this.length;
	}

	public void setStatus(int status) {
		this.status = status;
	}


	@Override
	public void parseFields(FieldParser parser, int offset) {
		// On bad input the context is left as it was and only an error is logged.
		if ( null != parser && null != parser.getFields() && offset >= 0 && offset < parser.getFields().size() ) {
			this.context = new MessageHeader(parser.getFields(), offset);

			context.getOffset();
		} else {
			Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_TAG, offset));
		}
	}

	public void setCategory(int category) {
		this.category = category;
	}

	@Override
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append(context.describe());
		sb.append(":");
		sb.append(":");
		sb.append(":");
		sb.append(":");
		sb.append(":");
		return sb.toString();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


	@Override
	public String getDetail() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getDetail());
		return sb.toString();
	}


	@Override
	public byte[] toBytes() {
		byte[] retval = new byte[]{};

		retval = ByteCodec.concatBytes(retval,
				ByteCodec.encodeFields(new int[]{this.getCount(), this.getCategory(), this.getPriority(), this.getStatus()},
							new int[]{4, 4, 4,  1,  3,16}));
		// Writes min(count, entries.size()) entries, so entries added through getEntries without
		// raising the count are left out.
		for (int i = 0; i < this.getCount() && i < entries.size(); i++  ) {
			OverlayEntry entry = entries.get(i);
			// start, end and the text zero-padded to 128 bytes of UTF-16LE, as the reader takes them
			retval = ByteCodec.concatBytes(retval, ByteCodec.concatBytes(ByteCodec.encodeLong(entry.getStart()), ByteCodec.encodeLong(entry.getEnd())));
			// copyOf cuts longer text to 128 bytes and pads shorter text with zero bytes, which
			// the reader's trim removes again.
			retval = ByteCodec.concatBytes(retval, java.util.Arrays.copyOf(entry.getData().getText().getBytes(Charset.forName("UTF-16LE")), 128));
		}
		return retval;
	}

	public int getStatus() {
		return status;
	}

	public int getCategory() {
		return category;
	}
	public int getCount() {
		return count;
	}

	public ArrayList<OverlayEntry> getEntries() {
		return entries;
	}

	public int getPriority() {
		return priority;
	}
}
