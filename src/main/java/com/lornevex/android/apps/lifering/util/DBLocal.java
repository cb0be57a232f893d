package com.lornevex.android.apps.lifering.util;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.LocationInit;
import app.messages.TrackFile;
import app.protocol.message.DbContentMessage;
import app.protocol.message.FleetPositionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The local copy of the server's database: records by type and record number, the records
 * waiting to be uploaded, and the sync times of the DB queries. saveAll/loadAll keep it in
 * db_local.dat under the application directory.
 */
public class DBLocal {

	private static final String FILE_NAME = "db_local.dat";

	private static final Map<String, DBRecord> records = new LinkedHashMap<>();
	private static final Set<String> pending = new LinkedHashSet<>();
	private static File storeDir = AppConstants.appDir;

	private static long lastSendTime;
	private static long syncTime;
	private static boolean fullRefresh;
	private static boolean refreshRequested;

	private DBLocal() {}

	private static String keyOf(String type, String recNum) {
		return (type == null ? "" : type.trim()) + "\\" + (recNum == null ? "" : recNum.trim());
	}

	private static String keyOf(DBRecord r) {return keyOf(r.getType(), r.getDbRecordNumber());}

	/** Points the store file at another directory (the config directory of a run). */
	public static synchronized void setStoreDir(File dir) {storeDir = dir;}

	/**
	 * Stores the record under its type and number, replacing an older copy. markPending queues it
	 * for upload and sends it; save writes the store file. Returns the record number.
	 */
	public static synchronized String putRecord(DBRecord record, boolean save, boolean markPending) {
		String k = keyOf(record);
		records.put(k, record);
		if (markPending) {
			record.setPending(true);
			pending.add(k);
			DbContentMessage message = new DbContentMessage(record);
			message.setMetadata(LifeRingApplication.getInstance().getSettings().getOwnAddress());
			LifeRingApplication.getInstance().getMessageProcessor().sendMessage(message);
		}
		if (save) saveAll();
		return record.getDbRecordNumber();
	}

	public static String putRecord(DBRecord record, boolean save) {return putRecord(record, save, false);}

	public static String save(DBRecord record, boolean save, boolean markPending) {return putRecord(record, save, markPending);}

	public static synchronized DBRecord getRecord(ServiceType type, String recNum) {
		return type == null ? null : records.get(keyOf(type.toString(), recNum));
	}

	public static synchronized DBRecord getRecordByType(String type, String recNum) {
		return records.get(keyOf(type, recNum));
	}

	/** The record of that type whose number or key is code. */
	public static synchronized DBRecord find(ServiceType type, String code) {
		DBRecord r = getRecord(type, code);
		if (r != null || code == null) return r;
		for (DBRecord each : records.values()) {
			if (each.getRecordType() == type && code.trim().equals(each.getKey2())) return each;
		}
		return null;
	}

	/** The record whose type has that ordinal and whose number is code. */
	public static DBRecord resolve(int typeIndex, String code) {
		ServiceType[] types = ServiceType.values();
		return (typeIndex >= 0 && typeIndex < types.length) ? find(types[typeIndex], code) : null;
	}

	public static synchronized ArrayList<DBRecord> getAllRecords() {return new ArrayList<>(records.values());}

	public static ArrayList<DBRecord> getAll() {return getAllRecords();}

	/** The latest child (sub type 13, the status record) of the record, by modified time. */
	public static DBRecord findLatestRecordV13(DBRecord parent) {return latestChild(parent, 13);}

	/** The latest child (sub type 17, the properties record) of the record, by modified time. */
	public static DBRecord findLatestRecordV17(DBRecord parent) {return latestChild(parent, 17);}

	public static DBRecord findProperties(DBRecord parent) {return latestChild(parent, 17);}

	private static synchronized DBRecord latestChild(DBRecord parent, int subType) {
		if (parent == null || parent.getDbRecordNumber() == null) return null;
		DBRecord latest = null;
		for (DBRecord r : records.values()) {
			if (r.getRecordSubType() == subType && r.getParentRecordNumber() != null
					&& r.getParentRecordNumber().trim().equals(parent.getDbRecordNumber().trim())
					&& (latest == null || r.getModifiedTime() > latest.getModifiedTime())) {
				latest = r;
			}
		}
		return latest;
	}

	public static synchronized void removeRecord(String type, String recNum) {
		String k = keyOf(type, recNum);
		records.remove(k);
		pending.remove(k);
	}

	public static synchronized void removeFromPending(ServiceType type, String recNum) {
		String k = keyOf(type.toString(), recNum);
		pending.remove(k);
		DBRecord r = records.get(k);
		if (r != null) r.setPending(false);
	}

	public static synchronized boolean isPendingQueueEmpty() {return pending.isEmpty();}

	/** Marks the records whose sender is unit as (not) selected; save writes the store file. */
	public static synchronized void markRecordsByUnit(boolean selected, String unit, boolean save) {
		for (DBRecord r : records.values()) {
			if (unit != null && unit.equals(r.getSender() == null ? null : r.getSender().trim())) r.setSelected(selected);
		}
		if (save) saveAll();
	}

	/** Drops the records shown on the map (the ones not waiting for upload); save writes the file. */
	public static synchronized void clearMaps(boolean save) {
		records.keySet().retainAll(pending);
		if (save) saveAll();
	}

	public static synchronized void clearAll() {
		records.clear();
		pending.clear();
		lastSendTime = 0L;
		syncTime = 0L;
	}

	public static void unusedHookE(boolean ignored) {}

	private static boolean publicQuery;
	private static boolean privateQuery;
	private static long lastEchoTime;

	/** The next DB query asks for the public (service mode 0) records. */
	public static synchronized void setPublicQuery(boolean b) {publicQuery = b;}
	public static synchronized boolean isPublicQuery() {return publicQuery;}
	/** The next DB query asks for the private records. */
	public static synchronized void setPrivateQuery(boolean b) {privateQuery = b;}
	public static synchronized boolean isPrivateQuery() {return privateQuery;}
	/** Notes the server's keep-alive answer. */
	public static synchronized void onEcho() {lastEchoTime = System.currentTimeMillis();}
	public static synchronized long getLastEchoTime() {return lastEchoTime;}
	/** Forgets the sync state so that the next query asks for everything again. */
	public static synchronized void reset() {
		syncTime = 0L;
		lastSendTime = 0L;
		fullRefresh = true;
		publicQuery = false;
		privateQuery = false;
	}

	public static synchronized void setLastSendTime(long t) {lastSendTime = t;}
	public static synchronized long getLastSendTime() {return lastSendTime;}
	public static synchronized void setSyncTime(long t) {syncTime = t;}
	public static synchronized long getSyncTime() {return syncTime;}
	public static synchronized void setFullRefresh(boolean b) {fullRefresh = b;}
	public static synchronized boolean isFullRefresh() {return fullRefresh;}
	public static synchronized void setRefreshRequested(boolean b) {refreshRequested = b;}
	public static synchronized boolean isRefreshRequested() {return refreshRequested;}

	/**
	 * A requested refresh sends the DB request for the record types the query settings choose:
	 * all of their records after a full refresh, else those since the sync time.
	 */
	public static synchronized void sendQuery() {
		if (!refreshRequested) return;
		refreshRequested = false;
		LocationInit query = LifeRingApplication.getInstance().getLocationInit();
		ArrayList<ServiceType> types = new ArrayList<>();
		if (query.isFixedPoints()) types.add(ServiceType.FIXEDPT);
		if (query.isReports()) types.add(ServiceType.REPORTS);
		String[] values = new String[types.size()];
		Arrays.fill(values, "");
		TrackFile own = AppPreferences.getOwnTrack();
		FleetPositionRequest request = new FleetPositionRequest(own.getLatitude(), own.getLongitude(), 0, fullRefresh ? 1 : 0,
				fullRefresh ? 0L : syncTime, types.size(), types.toArray(new ServiceType[0]), values);
		request.setMetadata(LifeRingApplication.getInstance().getSettings().getOwnAddress());
		fullRefresh = false;
		LifeRingApplication.getInstance().getMessageProcessor().sendMessage(request);
	}

	/** Writes the records, the pending queue and the sync times to the store file. */
	public static synchronized boolean saveAll() {
		File f = new File(storeDir, FILE_NAME);
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(new ArrayList<>(records.values()));
			out.writeObject(new ArrayList<>(pending));
			out.writeLong(lastSendTime);
			out.writeLong(syncTime);
			return true;
		} catch (Exception e) {
			Logger2.error("DBLocal", "saveAll failed: " + e);
			return false;
		}
	}

	/** Reads the store file written by saveAll; keeps the store as it is when there is none. */
	@SuppressWarnings("unchecked")
	public static synchronized boolean loadAll() {
		File f = new File(storeDir, FILE_NAME);
		if (!f.exists()) return false;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			ArrayList<DBRecord> list = (ArrayList<DBRecord>) in.readObject();
			ArrayList<String> pend = (ArrayList<String>) in.readObject();
			long sent = in.readLong();
			long sync = in.readLong();
			records.clear();
			for (DBRecord r : list) records.put(keyOf(r), r);
			pending.clear();
			pending.addAll(pend);
			lastSendTime = sent;
			syncTime = sync;
			return true;
		} catch (Exception e) {
			Logger2.error("DBLocal", "loadAll failed: " + e);
			return false;
		}
	}
}
