/*
 * Position message read from newline-separated fields. The header comes first, then latitude,
 * longitude, status code and hemisphere, read in that order from the header's end offset. The
 * setters normalise the status and hemisphere codes, and getSummary and getDetail append the four
 * values after the header text or the base detail.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;

import java.util.List;

/**
 * Simple position message: latitude, longitude, status code and hemisphere.
 */
public class PositionMessage extends BaseMessage implements Message2
{
	private static final String CLASS_NAME = "v0";

	public double latitude;
	public double longitude;
	public char statusCode;
	public char hemisphere;

	/**
	 * Read cursor; after a good parse it points just past the hemisphere field.
	 */
	private int offset = 0;

	public PositionMessage(List<String> fields, int offset)
	{
		this.messageType = MessageProtocol.MsgType.MSG_SIMPLE_POSITION;
		// Disabled, so isComplete and needsUuid are false.
		this.setEnabled(false);

		this.parseFields(fields, offset);
	}

	public void setHemisphere(char code)
	{
		// Only 'E' and 'W' are kept; 'N', for example, becomes a space.
		switch (code)
		{
		case 'E':
		case 'W':
			this.hemisphere = code;
			break;

		default:
			this.hemisphere = ' ';
			break;
		}
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	@Override
	public void parseFields(List<String> fields, int offset)
	{
		FieldParser parser = new FieldParser(fields, "\n");
		parseFields(parser, offset);
	}

	@Override
	public void parseFields(FieldParser fields, int offset)
	{
		this.offset = offset;
		if (fields != null && fields.getFields() != null && offset >= 0 && offset < fields.getFields().size())
		{
			this.context = new MessageHeader(fields, offset);
			// Each read advances the cursor, so swapping two of these lines would change the field
			// order expected on the wire.
			this.offset = this.context.getOffset();

			this.setLatitude(fields.fieldDouble(this.offset++));
			this.setLongitude(fields.fieldDouble(this.offset++));
			this.setStatusCode(fields.fieldChar(this.offset++));
			this.setHemisphere(fields.fieldChar(this.offset++));
		}
		else
		{
			Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid",
					CLASS_NAME, offset));
		}
	}

	public void setStatusCode(char code)
	{
		// Unknown codes fall through to 'X'; for example, 'Z' is stored as 'X'.
		switch (code)
		{
		case 'O':
		case 'Y':
		case 'C':
		case 'S':
		case 'B':
		case 'P':
		case 'F':
		case 'W':
			this.statusCode = code;
			break;

		default:
		case 'X':
			this.statusCode = 'X';
			break;
		}
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	@Override
	public String getSummary()
	{
		StringBuffer buffer = new StringBuffer();
		// Colon-joined: the header text followed by, for example, :12.5:-3.25:O:E.
		buffer.append(this.context.describe()).append(":");
		buffer.append(this.latitude);
		buffer.append(":");
		buffer.append(this.longitude);
		buffer.append(":");
		buffer.append(this.statusCode);
		buffer.append(":");
		buffer.append(this.hemisphere);
		return buffer.toString();
	}

	@Override
	public String getDetail()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.getDetail());
		// Appended after the base detail, which already ends in a space.
		buffer.append(this.statusCode + " ");
		buffer.append(this.hemisphere + " ");
		return buffer.toString();
	}
}
