package app.messages;

import app.protocol.message.FileTransferMessage;

/**
 * A file announced by a peer and queued for download: its file id, the announcing message and
 * whether the download has finished.
 */
public class PendingTransfer {

	private final String fileId;
	private final FileTransferMessage message;
	private boolean done;

	public PendingTransfer(String fileId, FileTransferMessage message, Boolean done) {
		this.fileId = fileId;
		this.message = message;
		this.done = done != null && done;
	}

	public String getFileId() {return fileId;}
	public FileTransferMessage getMessage() {return message;}
	public boolean isDone() {return done;}
	public void setDone(boolean done) {this.done = done;}
}
