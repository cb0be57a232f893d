/*
 * Holds two name parts and joins them with a single space, passing each part through
 * FieldParser.nonEmptyOrBlank.
 */
package app.messages;

import app.fields.FieldParser;

public class NamePair {

	private String first;
	private String second;
	
	public NamePair() {} 
	
	public NamePair(String first, String second) {
		this.setFirst(first);
		this.setSecond(second);
	}
	
	public String joined() {
		return new StringBuffer()
		.append(FieldParser.nonEmptyOrBlank(first))
		.append(" ")
		.append(FieldParser.nonEmptyOrBlank(second))
		.toString();
	}

	public void setSecond(String second) {
		// Only the second part is trimmed; the first keeps any surrounding spaces.
		this.second = FieldParser.nonEmptyOrBlank(second).trim();
	}

	@SuppressWarnings("unused")
	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = FieldParser.nonEmptyOrBlank(first);
	}
	
	
}
