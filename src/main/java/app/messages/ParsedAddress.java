package app.messages;

/**
 * An address as "host", "host:port" or a phone number, split into its host and port (0 when
 * there is none).
 */
public class ParsedAddress {

	private final String host;
	private final int port;

	public ParsedAddress(String address) {
		String a = address == null ? "" : address.trim();
		int colon = a.lastIndexOf(':');
		int p = 0;
		if (colon > 0 && colon < a.length() - 1) {
			try {
				p = Integer.parseInt(a.substring(colon + 1));
				a = a.substring(0, colon);
			} catch (NumberFormatException e) {
				p = 0;
			}
		}
		this.host = a;
		this.port = p;
	}

	public String getHost() {return host;}
	public int getPort() {return port;}
}
