package app.protocol.message;

import java.util.List;

import com.lornevex.android.apps.lifering.AppConstants;

import app.protocol.message.MessageProtocol.MsgType;
import app.fields.FieldParser;

/**
 * Text frame prefix "prefix:typecode" that starts every text packet and selects its payload class.
 */
public class PacketHeader {
	private MsgType type = MsgType.MSG_UNKNOWN;
	private String prefix;
	private int index = 0;
	
	static {
		String t1 = AppConstants.appTag;
	}
	public PacketHeader(List<String> msgFields) {
		parseList(msgFields);
	}
	public PacketHeader(MsgType t) {
		prefix = "agis";
		if (t != null)
			type = t;
	}
	public String toText() {
		if (prefix == null)
			prefix = "agis";
		if (type == null)
			type = MsgType.MSG_UNKNOWN;
		StringBuffer b = new StringBuffer();
		return b.append(prefix).append(":").append(getTypeCode()).toString();
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void parseList(List<String> msgFields) {
		parseListAt(msgFields, 0);
	}
	
	public void parseListAt(final List<String> msgFields, final int offset) {
		parseBuffer(new FieldParser(msgFields, "\n"), offset);
	}
	
	public void parseBuffer(final FieldParser fieldParser, final int offset) {
		index = offset;
		if ((fieldParser == null) || (fieldParser.getFields() == null) || (offset < 0) || (offset >= fieldParser.getFields().size())) {
			setPrefix("agis");
			setType(MsgType.MSG_UNKNOWN);
			return;
		}
		try {
			String s = fieldParser.fieldString(index++);					
			setPrefix(s);
			s = fieldParser.fieldString(index++);
			setTypeFromCode(s);
		} catch (IndexOutOfBoundsException e) {
			index = fieldParser.getFields().size();
		}
	}
	
	/**
	 * @param type the type to set
	 */
	public void setType(MsgType type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public MsgType getType() {
		return type;
	}
	
	public void setTypeFromCode(String type) {
		this.type =  MsgType.fromCode(type);
	}
	
	public String getTypeCode() {
		return (type != null ? MsgType.toCode(type) : MsgType.toCode(MsgType.MSG_UNKNOWN));
	}

	public int getIndex() {
		return index;
	}
}
