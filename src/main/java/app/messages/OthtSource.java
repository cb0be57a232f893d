/*
 * Payload holder whose command and tn fields describeDetails prints for SRC_OTHT.
 */
package app.messages;

public class OthtSource {
	String tn;
	String command;
}
