/*
 * Payload holder whose type, owner and name describeDetails prints when they are non-empty.
 */
package app.messages;

public class SeSource {
	String type;
	String owner;
	String name;
}
