package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

import app.protocol.message.DbResponseMessage;

import java.util.ArrayList;

/**
 * One table of database query results: the area and service types it was asked for, and the
 * records the responses to it brought. Every table made is kept in TABLES, in the order made,
 * so that a response's table index finds it.
 */
public class DbTable {

	public static final ArrayList<DbTable> TABLES = new ArrayList<>();

	private final double latitude;
	private final double longitude;
	private final int type;
	private final long timeout;
	private final AppConstants.ServiceType[] serviceTypes;
	private final String name;
	private final ArrayList<DBRecord> records = new ArrayList<>();
	private int lastSequence = -1;

	public DbTable() {
		this(0.0, 0.0, 0, 0L, new AppConstants.ServiceType[0], "");
	}

	public DbTable(double latitude, double longitude, int type, long timeout,
			AppConstants.ServiceType[] serviceTypes, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.type = type;
		this.timeout = timeout;
		this.serviceTypes = serviceTypes;
		this.name = name == null ? "" : name;
		synchronized (TABLES) {
			TABLES.add(this);
		}
	}

	/** Takes the records of a response; a repeated response (same sequence) adds nothing. */
	public synchronized void apply(DbResponseMessage response) {
		if (response == null || response.getSequence() == lastSequence) return;
		lastSequence = response.getSequence();
		if (response.getEntries() != null) records.addAll(response.getEntries());
	}

	public synchronized ArrayList<DBRecord> getRecords() {return new ArrayList<>(records);}
	public double getLatitude() {return latitude;}
	public double getLongitude() {return longitude;}
	public int getType() {return type;}
	public long getTimeout() {return timeout;}
	public AppConstants.ServiceType[] getServiceTypes() {return serviceTypes;}
	public String getName() {return name;}
}
