/*
 * Wraps one CommandMessage as an alert record. Alert fields map onto the message's flag, priority,
 * payload, ext and aux text slots, while the source text, the loaded, silent and outgoing marks
 * and the contact number live beside it. The constructor stamps the message with the device's own
 * address through resetAlert. copyFrom turns another entry's data into a cancel alert. Two entries
 * are equal when their sequence numbers and target names match.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import app.protocol.message.CommandMessage;
import app.fields.FieldParser;

public class AlertEntry {

	private final static String logTag = AppConstants.appTag;
	private CommandMessage alert;
	private boolean loaded;
	private String alertData;
	private boolean silent = false;

	public AlertEntry() {
		loaded = false;
		alert = new CommandMessage();
		resetAlert();
	}

	public int getSequence() {
		return alert.getNumberInt();
	}

	public void setMode(char mode) {
		alert.setFlag(mode);
	}

	public void setLevel(int level) {
		alert.setPriority(level);
	}

	public void setDestination(String destText) {
		alert.setPayloadText(destText);
	}

	/***
	 * Copy the alert data from another entry and turn it into a cancel alert
	 * @param source
	 */
	public void copyFrom(AlertEntry source) {
		// The fresh message is adopted only if setAlert accepts it (caller TALERT); otherwise the
		// copy below writes into this entry's existing message.
		CommandMessage alert = LifeRingApplication.getInstance().createAlert();

		setAlert(alert);

		this.getAlert().copyFrom(source.getAlert());

		this.setSource(source.getSource());

		// The source's target name goes into the ext text slot, which is the slot getTargetName
		// reads back.
		this.setPayload(source.getTargetName());

		// The status word sits in the aux text, the field that getPayload and getAction read.
		this.setStatus("CANCEL");
	}

	/**
	 * Any other message, including null or one without a caller, is ignored and the current
	 * message stays in place.
	 */
	public void setAlert(CommandMessage cmd) {
		// only alert messages are accepted
		if ((cmd != null) && (cmd.getCaller() != null)
				&& cmd.getCaller().equalsIgnoreCase("TALERT")) {
			this.alert = cmd;
		}
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public String getAlertText() {
		return FieldParser.safeString(alert.getPayloadString());
	}

	public void setSequence(int sequence) {
		this.alert.setNumber(sequence);
	}

	public String getSource() {
		return FieldParser.safeString(alertData);
	}

	public void setSource(String source) {
		this.alertData = source;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public CommandMessage getAlert() {
		return alert;
	}

	public void setPayload(String payload) {
		alert.setExtText(payload);
	}

	/** The number of the unit an answer goes back to; an order of this unit has none. */
	private String contactNumber = "";

	/**
	 * Writes the same ext text slot as setPayload, but also keeps the value for getContactNumber;
	 * setPayload leaves contactNumber unchanged.
	 */
	public void setTarget(String target) {
		alert.setExtText(target);
		contactNumber = target;
	}

	/***
	 * Get the targetName (destination Name);
	 * @return
	 */
	public String getTargetName() {
		return FieldParser.safeString(alert.getExtText());
	}

	public void setStatus(String status) {
		alert.setAuxText(status);
	}

	/**
	 * Entries match when their sequence numbers are equal and their target names are equal
	 * strings; null and other types never match.
	 */
	@Override
	public boolean equals(Object o) {
		if ((o != null) && (o instanceof AlertEntry)) {
			if ((this.getSequence() == ((AlertEntry) o).getSequence())) {
				if ((this.getTargetName() != null)
						&& (((AlertEntry)o).getTargetName() != null)
						&& (this.getTargetName().equals(((AlertEntry)o).getTargetName()))) {
					return true;
				}
			}
		}
		return false;
	}

	public int getLevel() {
		return alert.getPriority();
	}

	public String getDestination() {
		return FieldParser.safeString(alert.getPayloadString());
	}

	public String getPayload() {
		return FieldParser.safeString(alert.getAuxText());
	}

	public long getTimestamp() {
		return alert.getTimestamp();
	}

	public char getMode() {
		return alert.getFlagChar();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isSilent() {
		return silent;
	}

	public void resetAlert() {
		// Skipped when no message is held; otherwise the message metadata is set to this device's
		// own address from the settings.
		if (alert != null) {
			alert.setMetadata(LifeRingApplication.getInstance().getSettings().getOwnAddress());
		}
	}

	private boolean outgoing;

	/**
	 * One-line aliases that forward to the main accessors, so setCode acts as setLevel, setAddress
	 * as setSource, and so on.
	 */
	public void setCode(int code) {setLevel(code);}
	public void setAddress(String address) {setSource(address);}
	public void setName(String name) {setPayload(name);}
	public void setCommand(CommandMessage cmd) {setAlert(cmd);}
	public CommandMessage getCommand() {return getAlert();}
	public String getTarget() {return getTargetName();}
	public String getContactNumber() {return contactNumber;}
	/** The status word of the alert, such as CANCEL or FIRES. */
	public String getAction() {return getPayload();}
	/** The reference number of the order, its sequence. */
	public int getRefNum() {return getSequence();}
	public void setOutgoing(boolean outgoing) {this.outgoing = outgoing;}
	public boolean isOutgoing() {return outgoing;}
}
