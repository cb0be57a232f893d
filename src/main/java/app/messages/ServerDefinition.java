package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * One server or broadcast endpoint of agis_network.def. The host field holds the transport name
 * (TCP, UDP), the extra info the address and the priority the port, as the callers use them.
 * Its line form is "name,host,description,service,direction,address,port".
 */
public class ServerDefinition {

	private String name = "";
	private String host = "";
	private String description = "";
	private String protocolName = "";
	private int service;
	private int direction;
	private String extraInfo = "";
	private int priority;

	public ServerDefinition() {
	}

	/** host is the transport name, description the role (SERVER, BROADCAST), extraInfo the address, priority the port. */
	public ServerDefinition(String host, String description, int service, String extraInfo, int priority) {
		setHost(host);
		setProtocolName(host);
		setDescription(description);
		setService(service);
		setExtraInfo(extraInfo);
		setPriority(priority);
	}

	/** Parses the line form written by serialize. */
	public static ServerDefinition parse(String line) {
		String[] f = line.split(",", -1);
		if (f.length < 7) return null;
		ServerDefinition d = new ServerDefinition(f[1].trim(), f[2].trim(), parseInt(f[3]), f[5].trim(), parseInt(f[6]));
		d.setName(f[0].trim());
		d.setDirection(parseInt(f[4]));
		return d;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String serialize() {
		return name + "," + host + "," + description + "," + service + "," + direction + "," + extraInfo + "," + priority;
	}

	/** The transport name of a protocol index (AppConstants.transportNames), "NONE" when out of range. */
	public String toProtocolName(int code) {
		return (code >= 0 && code < AppConstants.transportNames.length) ? AppConstants.transportNames[code] : AppConstants.transportNames[0];
	}

	/** The protocol index of a transport name, 0 (NONE) when unknown. */
	public int toProtocolCode(String protocol) {
		for (int i = 0; i < AppConstants.transportNames.length; i++) {
			if (AppConstants.transportNames[i].equalsIgnoreCase(protocol == null ? "" : protocol.trim())) return i;
		}
		return 0;
	}

	public String getName() {return name;}
	public void setName(String name) {this.name = name == null ? "" : name;}
	public String getHost() {return host;}
	public void setHost(String host) {this.host = host == null ? "" : host;}
	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description == null ? "" : description;}
	public String getProtocol() {return protocolName;}
	public void setProtocolName(String protocolName) {this.protocolName = protocolName == null ? "" : protocolName;}
	public int getService() {return service;}
	public void setService(int service) {this.service = service;}
	public int getDirection() {return direction;}
	public void setDirection(int direction) {this.direction = direction;}
	public String getExtraInfo() {return extraInfo;}
	public void setExtraInfo(String extraInfo) {this.extraInfo = extraInfo == null ? "" : extraInfo;}
	public int getPriority() {return priority;}
	public void setPriority(int priority) {this.priority = priority;}
	public int getType() {return toProtocolCode(host);}
	public String getPort() {return String.valueOf(priority);}
	/** Field index of the line form (0 name ... 6 port), "" when out of range. */
	public String getPath(int index) {
		String[] f = serialize().split(",", -1);
		return (index >= 0 && index < f.length) ? f[index] : "";
	}
}
