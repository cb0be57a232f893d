package app.messages;

/**
 * A text payload of a track's source frame, such as a Cursor-on-Target UID.
 */
public class Label2 {

	public String text;

	public Label2() {
		this("");
	}

	public Label2(String text) {
		this.text = text == null ? "" : text;
	}

	public String getText() {return text;}
}
