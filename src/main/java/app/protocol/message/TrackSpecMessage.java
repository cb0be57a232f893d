/*
 * Converts a track-specification message between three forms. The first is a 4-byte word packing
 * source, designator code, type and text length, followed by the text packed into 4-byte words.
 * The second is a list of header and body fields, and the third is a colon-separated summary
 * string. typeName turns the decoded designator code into a name for the byte constructor, and
 * typeCode turns a name back into a code for toBytes. parseFields reads the body fields in the
 * order source, designator, type, then escaped text, and getSummary writes them in that order.
 */
package app.protocol.message;

import app.fields.FieldParser;

import java.util.List;

public class TrackSpecMessage extends BaseMessage implements Message2 {
	private String	designator;
	private String		text;
	/**
	 * Byte length of the decoded message, which stays 0 unless the byte constructor ran.
	 */
	private int			size	= 0;
	private int			source;
	private int			type;
	/**
	 * Position in the field list, which parseFields leaves just past the text field.
	 */
	private int			offset	= 0;

	public TrackSpecMessage() {
		super();

		this.messageType = MessageProtocol.MsgType.MSG_TRACK_DLSPEC;

		setEnabled(false);
	}
	
	public TrackSpecMessage(List<String> fieldList, int offset) {
		super();

		this.messageType = MessageProtocol.MsgType.MSG_TRACK_DLSPEC;

		setEnabled(false);
		
		parseFields(fieldList, offset);
	}

	public TrackSpecMessage(byte[] data) {
		super();

		this.messageType = MessageProtocol.MsgType.MSG_TRACK_DLSPEC;

		setEnabled(false);

		byte[] buffer = new byte[4];

		System.arraycopy(data, 0, buffer, 0, 4);

		// Widths 16, 5, 2 and 9 add up to the 32 bits of the first word, giving source, designator
		// code, type and text length.
		int vals[] = ByteCodec.decodeFields(buffer, new int[] { 16, 5, 2, 9 });

		setSource(vals[0]);

		setDesignator(this.typeName(vals[1]));

		setType(vals[2]);

		// text is packed five characters per 4-byte word
		int textLen = vals[3] / 5;

		// Rounds up to whole words: 12 characters give 12 / 5 = 2, plus one for the remainder, so
		// 3 words.
		if (vals[3] % 5 != 0) {
			textLen++;
		}

		StringBuilder sb = new StringBuilder();

		// Word i is read from offset 4 + 4i only while it fits, so input shorter than the header
		// promises yields partial text.
		for (int i = 0; i < textLen && i * 4 + 8 <= data.length; i++) {
			System.arraycopy(data, i * 4 + 4, buffer, 0, 4);

			sb.append(ByteCodec.bytesToText(buffer));
		}

		setText(sb.toString());

		// Built from the header length, not from how many words were actually read, so 12
		// characters give 4 + 3 * 4 = 16.
		this.size = 4 + textLen * 4;
	}

	/**
	 * Codes above 28 fall back to MANUAL, as does 0.
	 */
	private String typeName(int code) {
		String retval = "MANUAL";

		switch (code) {

		case 0:
			retval = "MANUAL";
			break;
		case 1:
			retval = "AIS";
			break;
		case 2:
			retval = "TADILJ";
			break;
		case 3:
			retval = "INTEL";
			break;
		case 4:
			retval = "SPI";
			break;
		case 5:
			retval = "VMF";
			break;
		case 6:
			retval = "SAR";
			break;
		case 7:
			retval = "REL";
			break;
		case 8:
			retval = "OTHT";
			break;
		case 9:
			retval = "DIS";
			break;
		case 10:
			retval = "SPDR";
			break;
		case 11:
			retval = "COT";
			break;
		case 12:
			retval = "NFFI";
			break;
		case 13:
			retval = "TAG";
			break;
		case 14:
			retval = "JDSS";
			break;
		case 15:
			retval = "DTCS";
			break;
		case 16:
			retval = "CAP";
			break;
		case 17:
			retval = "SIMON";
			break;
		case 18:
			retval = "XHAIR";
			break;
		case 19:
			retval = "FAA";
			break;
		case 20:
			retval = "ADSB";
			break;
		case 21:
			retval = "ECHO";
			break;
		case 22:
			retval = "KLEOS";
			break;
		case 23:
			retval = "HE360";
			break;
		case 24:
			retval = "OPT";
			break;
		case 25:
			retval = "HEX";
			break;
		case 26:
			retval = "SANDBOX";
			break;
		case 27:
			retval = "DRONE";
			break;
		case 28:
			retval = "SPCTRK";
			break;

		}

		return retval;
	}

	@Override
	public int getLength() {
		return this.size;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void parseFields(FieldParser parser, int offset) {
		this.offset = offset;

		// Invalid input leaves every field except offset unchanged, and nothing is logged.
		if (null != parser && null != parser.getFields() && offset >= 0
				&& offset < parser.getFields().size()) {
			this.context = new MessageHeader(parser.getFields(), offset);

			// The header decides where the body starts, and each read below moves the offset on by
			// one field.
			this.offset = context.getOffset();

			this.setSource(parser.fieldInt(this.offset++));

			this.setDesignator(parser.fieldString(this.offset++));

			this.setType(parser.fieldInt(this.offset++));

			this.setText(FieldParser.decodeEscapes(parser.fieldString(this.offset++),
					false));
		}
	}

	public void setSource(int source) {
		this.source = source;
	}

	@Override
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		// Needs context, which parseFields sets.
		sb.append(context.describe());
		sb.append(":");
		sb.append(getSource());
		sb.append(":");
		sb.append(getDesignator());
		sb.append(":");

		sb.append(getType());
		sb.append(":");

		sb.append(FieldParser.encodeEscapes(this.getText(), false));
		return sb.toString();
	}

	public void setDesignator(String designator) {
		this.designator = designator;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Matching is case-sensitive, and unknown names give 0. Several names share a code: SAR and
	 * CSAR give 6, MSS, TRAP, TIBS, ELINT and INTEL give 3, and JU and FAA give 19.
	 */
	int typeCode(String code) {
		// A null name throws, since equals is called on it. typeName gives one name per code, so a
		// designator can change through a byte round trip; for example, CSAR comes back as SAR and
		// MSS as INTEL. The MANUAL that typeName produces is not matched here but still ends at 0
		// through the final branch.
		int retval = 0;

		if (code.equals("Manual")) {
			retval = 0;
		} else if (code.equals("AIS")) {
			retval = 1;
		} else if (code.equals("TADILJ")) {
			retval = 2;
		} else if (code.equals("MSS")) {
			retval = 3;
		} else if (code.equals("SPI")) {
			retval = 4;
		} else if (code.equals("VMF")) {
			retval = 5;
		} else if (code.equals("SAR")) {
			retval = 6;
		} else if (code.equals("CSAR")) {
			retval = 6;
		} else if (code.equals("REL")) {
			retval = 7;
		} else if (code.equals("OTHT")) {
			retval = 8;
		} else if (code.equals("DIS")) {
			retval = 9;
		} else if (code.equals("SPDR")) {
			retval = 10;
		} else if (code.equals("TAG")) {
			retval = 13;
		} else if (code.equals("COT")) {
			retval = 11;
		} else if (code.equals("TRAP")) {
			retval = 3;
		} else if (code.equals("TIBS")) {
			retval = 3;
		} else if (code.equals("ELINT")) {
			retval = 3;
		} else if (code.equals("INTEL")) {
			retval = 3;
		} else if (code.equals("DTCS")) {
			retval = 15;
		} else if (code.equals("JDSS")) {
			retval = 14;
		} else if (code.equals("NFFI")) {
			retval = 12;
		} else if (code.equals("CAP")) {
			retval = 16;
		} else if (code.equals("SIMON")) {
			retval = 17;
		} else if (code.equals("XHAIR")) {
			retval = 18;
		} else if (code.equals("JU")) {
			retval = 19;
		} else if (code.equals("FAA")) {
			retval = 19;
		} else if (code.equals("ADSB")) {
			retval = 20;
		} else if (code.equals("ECHO")) {
			retval = 21;
		} else if (code.equals("KLEOS")) {
			retval = 22;
		} else if (code.equals("HE360")) {
			retval = 23;
		} else if (code.equals("OPT")) {
			retval = 24;
		} else if (code.equals("HEX")) {
			retval = 25;
		} else if (code.equals("SANDBOX")) {
			retval = 26;
		} else if (code.equals("DRONE")) {
			retval = 27;
		} else if (code.equals("SPCTRK")) {
			retval = 28;
		} else {
			retval = 0;
		}

		return retval;
	}

	@Override
	public String getDetail() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getDetail());
		sb.append(context.describe());
		sb.append(getDesignator());
		return sb.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] retval = new byte[] {};

		int[] srcData = new int[5];

		// The text must be non-null here, and typeCode needs a non-null designator.
		String text = this.getText();

		// 511 is the largest count the 9-bit length field holds, so longer text is cut before its
		// length is taken.
		if (text.length() > 511) {
			text = text.substring(0, 511);
		}

		srcData[0] = this.getSource();
		srcData[1] = this.typeCode(this.getDesignator());
		srcData[2] = this.getType();
		srcData[3] = text.length();

		// the same widths the byte constructor reads
		retval = ByteCodec.concatBytes(retval, ByteCodec.encodeFields(srcData, new int[] { 16, 5,
				2, 9 }));

		int textIndex = 0;

		// Splits the text into 5-character chunks, the last possibly shorter: 12 characters go out
		// as 5, 5 and 2, matching the three words the byte constructor reads back.
		while (textIndex < text.length()) {
			int next = textIndex + 5;

			if (next < text.length()) {
				retval = ByteCodec.concatBytes(retval,
						ByteCodec.textToBytes(text.substring(textIndex, next)));
			} else {
				retval = ByteCodec.concatBytes(retval,
						ByteCodec.textToBytes(text.substring(textIndex)));
			}

			textIndex = next;
		}

		return retval;
	}

	public int getSource() {
		return source;
	}

	public int getType() {
		return type;
	}

	public String getDesignator() {
		return designator;
	}

	public String getText() {
		return text;
	}

}
