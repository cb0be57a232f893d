package app.messages;

/**
 * A text payload of a track's source frame, such as a Cursor-on-Target UID.
 */
public class CotSource {

	public String text;

	public CotSource() {
		this("");
	}

	public CotSource(String text) {
		this.text = text == null ? "" : text;
	}

	public String getText() {return text;}
}
