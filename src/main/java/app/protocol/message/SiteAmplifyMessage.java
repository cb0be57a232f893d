/*
 * Site record of six strings with a fixed 272-byte binary form: a 16-byte site id, an 80-byte
 * UTF-16LE name and description, a 64-byte details field, and 16-byte phone and notes fields. The
 * byte constructor reads that layout field by field and records the bytes consumed for getLength.
 * toBytes writes the same layout, packing the id, details, phone and notes as ByteCodec words in
 * 5-character chunks and padding each field with zero bytes. The field-list path builds only the
 * header, and the profile-named methods at the end map onto the same six fields.
 */
package app.protocol.message;

import android.util.Log;

import app.fields.FieldParser;
import app.messages.UpperKey;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Site amplify message with site id, name, description, details, phone and notes fields in a fixed-size binary layout.
 */
public class SiteAmplifyMessage extends BaseMessage implements Message2
{
	private static final String CLASS_NAME = "w0";

	/**
	 * The default constructor sets all six to empty strings so toBytes can pad them; the byte
	 * constructor sets each one from the input.
	 */
	private String siteId;
	private String name;
	private String description;
	private String details;
	private String phone;
	private String notes;


	/**
	 * Running byte position in the byte constructor; it ends at 272 and getLength returns it.
	 */
	private int offset = 0;

	public SiteAmplifyMessage()
	{
		this.siteId = "";
		this.name = "";
		this.description = "";
		this.details = "";
		this.phone = "";
		this.notes = "";
		this.messageType = MessageProtocol.MsgType.MSG_SITE_AMPLIFY;
		this.setEnabled(true);
	}

	public SiteAmplifyMessage(List<String> fields, int offset)
	{
		this();
		this.parseFields(fields, offset);
	}

	/**
	 * fields must hold at least 272 bytes, or System.arraycopy throws IndexOutOfBoundsException.
	 * No header is built on this path, so header-backed getters report defaults.
	 */
	public SiteAmplifyMessage(byte fields[], UpperKey address)
	{
		this.messageType = MessageProtocol.MsgType.MSG_SITE_AMPLIFY;
		this.setEnabled(true);

		int step = 4;
		int offset = 0;
		byte content[] = new byte[4 * 20];
		byte word[] = new byte[step];
		StringBuilder builder = new StringBuilder();

		for (int index = 0; index < 4; index++)
		{
			// offset is the word's position inside the current field, while this.offset is the
			// field's start in the input.
			offset = index * step;
			System.arraycopy(fields, offset, word, 0, word.length);
			builder.append(ByteCodec.decodeWord(word));
		}
		this.setSiteId(builder.toString());
		this.offset += 16;

		content = new byte[80];
		System.arraycopy(fields, this.offset, content, 0, content.length);
		// Decoding the zero padding gives U+0000 characters, which trim removes because they sort
		// below the space character.
		this.setName(new String(content, Charset.forName("UTF-16LE")).trim());
		this.offset += 80;

		content = new byte[80];
		System.arraycopy(fields, this.offset, content, 0, content.length);
		this.setDescription(new String(content, Charset.forName("UTF-16LE")).trim());
		this.offset += 80;

		builder = new StringBuilder();
		// Sixteen 4-byte words make up the 64-byte details field, which starts at byte 176.
		for (int index = 0; index < 16; index++)
		{
			offset = index * step;
			System.arraycopy(fields, this.offset + offset, word, 0, word.length);
			builder.append(ByteCodec.decodeWord(word));
		}
		this.setDetails(builder.toString());
		this.offset += 64;

		builder = new StringBuilder();
		for (int index = 0; index < 4; index++)
		{
			offset = index * step;
			System.arraycopy(fields, this.offset + offset, word, 0, word.length);
			builder.append(ByteCodec.decodeWord(word));
		}
		this.setPhone(builder.toString());
		this.offset += 16;

		builder = new StringBuilder();
		for (int index = 0; index < 4; index++)
		{
			offset = index * step;
			System.arraycopy(fields, this.offset + offset, word, 0, word.length);
			builder.append(ByteCodec.decodeWord(word));
		}
		this.setNotes(builder.toString());
		this.offset += 16;
	}

	@Override
	public int getLength()
	{
		return this.offset;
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
		// Only the header is read here; the six text fields keep whatever they already held.
		if (fields != null && fields.getFields() != null && offset >= 0 && offset < fields.getFields().size())
		{
			this.context = new MessageHeader(fields, offset);
			this.context.getOffset();
		}
		else
		{
			Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
		}
	}

	@Override
	public String getSummary()
	{
		StringBuffer buffer = new StringBuffer();
		
		return buffer.toString();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public void setSiteId(String siteId)
	{
		this.siteId = siteId;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	@Override
	public String getDetail()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.getDetail());

		return buffer.toString();
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	@Override
	public byte[] toBytes()
	{
		byte fields[] = new byte[0];
		// A single zero byte, appended repeatedly to pad each field to its fixed size.
		byte word[] = { 0x00 };

		int step = 5;
		int start = 0;
		int end = 0;

		byte siteServer[] = new byte[0];

		// 5-character chunks are encoded until 16 bytes have been produced; siteServer counts
		// those bytes so the padding loop below knows how many zeros to add.
		while (start < siteId.length() && siteServer.length < 16)
		{
			end = start + step;
			if (end < siteId.length())
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(siteId.substring(start, end)));
				siteServer = ByteCodec.concat(siteServer, ByteCodec.encodeWord(siteId.substring(start, end)));
			}
			else
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(siteId.substring(start)));
				siteServer = ByteCodec.concat(siteServer, ByteCodec.encodeWord(siteId.substring(start)));
			}

			start += step;
		}

		// pad the site id to 16 bytes
		for (int index = siteServer.length; index < 16; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		// The name is trimmed, encoded as UTF-16LE and cut to 80 bytes, that is 40 UTF-16 units.
		// For example, "Dock" gives 8 bytes followed by 72 zero bytes.
		byte stringField[] = name.trim().getBytes(Charset.forName("UTF-16LE"));
		if (stringField.length > 80)
		{
			stringField = Arrays.copyOf(stringField, 80);
		}
		fields = ByteCodec.concat(fields, stringField);
		for (int index = stringField.length; index < 80; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		// The description follows the same 80-byte rule as the name.
		stringField = description.trim().getBytes(Charset.forName("UTF-16LE"));
		if (stringField.length > 80)
		{
			stringField = Arrays.copyOf(stringField, 80);
		}
		fields = ByteCodec.concat(fields, stringField);
		for (int index = stringField.length; index < 80; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		start = 0;
		end = 0;

		byte detailsOut[] = new byte[0];
		// Same chunking as the site id, bounded at 64 bytes of details.
		while (start < details.length() && detailsOut.length < 64)
		{
			end = start + step;
			if (end < details.length())
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(details.substring(start, end)));
				detailsOut = ByteCodec.concat(detailsOut, ByteCodec.encodeWord(details.substring(start, end)));
			}
			else
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(details.substring(start)));
				detailsOut = ByteCodec.concat(detailsOut, ByteCodec.encodeWord(details.substring(start)));
			}

			start += step;
		}

		for (int index = detailsOut.length; index < 64; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		start = 0;
		end = 0;

		byte phoneOut[] = new byte[0];
		// The phone is bounded at 16 bytes, like the site id.
		while (start < phone.length() && phoneOut.length < 16)
		{
			end = start + step;
			if (end < phone.length())
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(phone.substring(start, end)));
				phoneOut = ByteCodec.concat(phoneOut, ByteCodec.encodeWord(phone.substring(start, end)));
			}
			else
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(phone.substring(start)));
				phoneOut = ByteCodec.concat(phoneOut, ByteCodec.encodeWord(phone.substring(start)));
			}

			start += step;
		}

		for (int index = phoneOut.length; index < 16; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		start = 0;
		end = 0;

		byte notesOut[] = new byte[0];
		while (start < notes.length())
		{
			end = start + step;
			if (end < notes.length())
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(notes.substring(start, end)));
				notesOut = ByteCodec.concat(notesOut, ByteCodec.encodeWord(notes.substring(start, end)));
			}
			else
			{
				fields = ByteCodec.concat(fields, ByteCodec.encodeWord(notes.substring(start)));
				notesOut = ByteCodec.concat(notesOut, ByteCodec.encodeWord(notes.substring(start)));
			}

			start += step;
		}

		// Short notes are padded up to 16 bytes so the record keeps its fixed size.
		for (int index = notesOut.length; index < 16; index++)
		{
			fields = ByteCodec.concat(fields, word);
		}

		return fields;
	}

	public String getSiteName()
	{
		return name;
	}

	public String getDetails()
	{
		return details;
	}

	public String getSiteId()
	{
		return siteId;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPhone()
	{
		return phone;
	}

	// The profile form's names: the id is the site id, the e-mail goes in the description, the
	// position in the details and the company in the notes; the five text fields are the profile's
	// (id, company, name, e-mail, position), as the user profile fetch fills them.
	public void setId(String id)
	{
		setSiteId(id);
	}

	public void setEmail(String email)
	{
		setDescription(email);
	}

	public void setPosition(String position)
	{
		setDetails(position);
	}

	public void setCompany(String company)
	{
		setNotes(company);
	}

	/**
	 * Same value as getFirstField.
	 */
	public String getInfo()
	{
		return this.siteId;
	}

	public String getFirstField()
	{
		return this.siteId;
	}

	public String getSecondField()
	{
		return this.notes;
	}

	public String getThirdField()
	{
		return this.name;
	}

	public String getFourthField()
	{
		return this.description;
	}

	public String getFifthField()
	{
		return this.details;
	}
}
