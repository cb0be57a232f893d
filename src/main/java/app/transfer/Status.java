package app.transfer;

/**
 * State of a file transfer. The queue counts a transfer as live while it is QUEUED, IN_PROGRESS
 * or PARTIAL, done when SUCCESS, and failed otherwise. The upload and download operations name
 * their running state STARTED or TRANSFERRING and their end COMPLETED: these are the same states
 * as IN_PROGRESS and SUCCESS. hashCode is the state's number, which the logs print.
 */
public final class Status {
	public static final Status INITIAL = new Status("INITIAL", 0);
	public static final Status QUEUED = new Status("QUEUED", 1);
	public static final Status IN_PROGRESS = new Status("IN_PROGRESS", 2);
	public static final Status PARTIAL = new Status("PARTIAL", 3);
	public static final Status SUCCESS = new Status("SUCCESS", 4);
	public static final Status CONNECT_FAILED = new Status("CONNECT_FAILED", 5);
	public static final Status IO_FAILED = new Status("IO_FAILED", 6);
	public static final Status IO_ERROR = new Status("IO_ERROR", 7);
	public static final Status SERVER_ERROR = new Status("SERVER_ERROR", 8);
	public static final Status REMOTE_ERROR = new Status("REMOTE_ERROR", 9);
	public static final Status SIZE_MISMATCH = new Status("SIZE_MISMATCH", 10);
	public static final Status FILE_ERROR = new Status("FILE_ERROR", 11);
	public static final Status TRANSFER_ERROR = new Status("TRANSFER_ERROR", 12);
	public static final Status RECEIVE_FAILED = new Status("RECEIVE_FAILED", 13);

	public static final Status STARTED = IN_PROGRESS;
	public static final Status TRANSFERRING = IN_PROGRESS;
	public static final Status COMPLETED = SUCCESS;

	private final String name;
	private final int code;

	private Status(String name, int code) {
		this.name = name;
		this.code = code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return name;
	}
}
