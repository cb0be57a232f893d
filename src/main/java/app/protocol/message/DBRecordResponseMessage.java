/*
 * Decodes a database-record response into a DBRecord, either from a list of text fields or from a
 * packed byte buffer, and applies it to application-wide state. The byte constructor reads two
 * bit-packed 4-byte header words, two 16-byte record ids, an 8-byte service type and a text
 * payload in one of three encodings. It then splits the comma-separated details and, depending on
 * record subtype, updates identity, strength, category, symbol entries, map overlays and the
 * shared pending and allowed id sets. The field-list path through parseFields only touches records
 * already in the local store. When a step sets updated, the constructor ends with a broadcast, and
 * getLastRecord returns the resulting record.
 */
package app.protocol.message;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants.MarkerColor;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.MapMarker;
import com.lornevex.android.apps.lifering.StateEntry;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.ErrorReporter;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.SymbolIcons.SymbolTable;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velrolor.osm.util.GeoPoint;

import app.protocol.message.MessageProtocol.MsgType;
import app.fields.FieldParser;
import app.messages.DBRecord;
import app.messages.TrackFile;
import app.protocol.message.records.TrackQuery;

public class DBRecordResponseMessage extends BaseMessage implements Message2 {
	/**
	 * Record produced by the constructor; it is set even when detail parsing failed partway.
	 */
	private DBRecord lastRecord;
	/**
	 * Per-message set of own record numbers that were created fresh (not found locally) with a
	 * blank or zero-pattern parent; it is separate from the application's pending id set.
	 */
	private Set<String> pendingIds = new HashSet<String>();
	/**
	 * Byte cursor into the buffer; it starts at the int default of zero, so the byte constructor
	 * reads its header from the start of the buffer.
	 */
	private int offset;
	/**
	 * Set by subtype branches that change visible state; when true, the constructor sends the
	 * bottom-sheet update broadcast.
	 */
	private boolean updated;
	/**
	 * Lenient integer parse used for priority: null gives 0, surrounding blanks are trimmed,
	 * negatives clamp to 0 and unparsable text gives 0; for example " 12 " gives 12, "-3" gives 0
	 * and "abc" gives 0.
	 */
	private int parseIntOrZero(String s) {
		if (s == null) return 0;
		try {
			int v = Integer.parseInt(s.trim());
			if (v < 0) v = 0;
			return v;
		} catch (Exception e) {
			return 0;
		}
	}

	public DBRecordResponseMessage(List<String> msgFields, int offset) {
		messageType = MsgType.MSG_DB_REC_RESPONSE;
		// Disabled before parsing; parseFields returns early on bad input, leaving the message
		// disabled with no record.
		setEnabled(false);
		parseFields(new FieldParser(msgFields, "\n"), offset);
	}
	
	public DBRecordResponseMessage(byte[] lsBytes, long dbTrackRcvTimeStamp) {
		messageType = MsgType.MSG_DB_REC_RESPONSE;
		String s = new String(lsBytes);
		setEnabled(false);
		byte[] headerBytes = new byte[4];
		// The widths below sum to 32 bits, so one 4-byte word holds type, sample size, primary
		// flag, text type and a 16-bit remainder that is not read.
		System.arraycopy(lsBytes, offset, headerBytes, 0, 4);
		// Bit widths of the fields packed into the first header word.
		byte statusBits1 = 3;
		byte statusBits2 = 10;
		byte statusBits3 = 1;
		byte statusBits4 = 2;
		byte statusBits5 = 16;
		// ByteCodec splits the word into fields of the given bit widths, in the order listed.
		int[] numbers = ByteCodec.unpackFields(headerBytes, new int[]{statusBits1, statusBits2, statusBits3, statusBits4, statusBits5});
		int type = numbers[0];
		int sampleSize = numbers[1];
		int primaryFlag = numbers[2];
		int textTypeId = numbers[3];
		offset = offset + 4;
		System.arraycopy(lsBytes, offset, headerBytes, 0, 4);
		// The second word splits 5+11+16 bits; only the first 5-bit field, the record subtype, is
		// used.
		byte statusBits6 = 5;
		byte statusBits7 = 11;
		byte statusBits8 = 16;
		numbers = ByteCodec.unpackFields(headerBytes, new int[]{statusBits6, statusBits7, statusBits8});
		int recordSubType = numbers[0];
		offset = offset + 4;
		byte[] source = new byte[16];
		System.arraycopy(lsBytes, offset, source, 0, 16);
		// The parent id comes first in the buffer, then the record's own id; each is 16 bytes
		// rendered as a hex string.
		String parentRecordNumber = LifeRingApplication.getInstance().toHex(source);
		offset = offset + 16;
		System.arraycopy(lsBytes, offset, source, 0, 16);
		String dbRecordNumber = LifeRingApplication.getInstance().toHex(source);
		offset = offset + 16;
		StringBuffer serviceTypeBuffer = new StringBuffer();
		// The service type is two 4-byte text groups (8 bytes), trimmed, which brings the fixed
		// header to 48 bytes before the payload.
		for (int t = 0; t < 2; t++) {
			System.arraycopy(lsBytes, offset, headerBytes, 0, 4);
			serviceTypeBuffer.append(ByteCodec.bytesToText(headerBytes));
			offset = offset + 4;
		}
		String serviceTypeStr = serviceTypeBuffer.toString().trim();
		// The record is looked up by service type and own number; a miss builds a new record
		// instead of aborting.
		DBRecord nextRecord = DBLocal.getRecordByType(serviceTypeStr, dbRecordNumber);
		if (nextRecord == null) {
			// The warning is logged only while the application distance is zero.
			if (LifeRingApplication.getInstance().getDistance() == 0) {
				Log.w(TAG, "Error when parsing DBRecordResponseMessage. Record not found in local DB to pair with.");
			}

			nextRecord = new DBRecord();
			nextRecord.setType(serviceTypeStr);
			nextRecord.setDbRecordNumber(dbRecordNumber);
			// A fresh record whose parent is null, blank or contains the zero pattern is
			// remembered in pendingIds for the check near the end.
			if ( (parentRecordNumber == null) || (parentRecordNumber.trim().contains("00000000000000000000000000000000")) || (parentRecordNumber.trim().equals("")) ) {
				
				pendingIds.add(dbRecordNumber);
			}
		}
		// These header values overwrite whatever a stored record held, and the creation time is
		// the receive timestamp passed by the caller.
		nextRecord.setSent(false);
		nextRecord.setRecordSubType(recordSubType);
		nextRecord.setParentRecordNumber(parentRecordNumber);
		nextRecord.setCreatedTime(dbTrackRcvTimeStamp);
		if (textTypeId == 0) {
			// Text packed in 4-byte groups up to the end of the message.
			StringBuffer tempString = new StringBuffer();
			// Consumes 4-byte groups until the cursor reaches the end of the buffer.
			while (offset < lsBytes.length) {
				System.arraycopy(lsBytes, offset, headerBytes, 0, 4);
				tempString.append(ByteCodec.bytesToText(headerBytes));						
				offset = offset + 4;
			}
			s = tempString.toString();

			nextRecord.setDetails(s.trim());

		}
		else if (textTypeId == 1) {
			byte[] contentBytes = new byte[720];
			// Copies sampleSize bytes, capped by the 720-byte buffer and by what remains; with
			// sampleSize 100 and 80 bytes left, 80 are copied.
			int contentLength = Math.max(0, Math.min(Math.min(sampleSize, contentBytes.length), lsBytes.length - offset));
			System.arraycopy(lsBytes, offset, contentBytes, 0, contentLength);
			offset += contentLength;
			// The unused tail of the 720-byte buffer stays zero, and trim strips those NUL
			// characters because they sort below the space character.
			s = new String(contentBytes);
			nextRecord.setDetails(s.trim());
		} else if (textTypeId == 2) {
			byte[] rawText = new byte[720];
			// Here sampleSize counts UTF-16 units, so it is doubled into bytes; 50 units give 100
			// bytes, and at most 360 characters fit in 720 bytes.
			int rawLength = Math.max(0, Math.min(Math.min(sampleSize*2, rawText.length), lsBytes.length - offset));
			System.arraycopy(lsBytes, offset, rawText, 0, rawLength);
			offset += rawLength;
			s = new String(rawText, Charset.forName("UTF-16LE"));
			nextRecord.setDetails(s.trim());
		}
		// Text type 3 has no branch, so details keep whatever value the record already had.
		nextRecord.setHighlighted(primaryFlag == 1);

		try{
			String details = nextRecord.getDetails();
			// Details are comma-separated: 0 sender, 2 latitude, 3 longitude, 4 modified time, 5
			// start time, optional 6 end time, and 7 a subtype-specific payload split on
			// semicolons.
			String[] parts = details.split(",");
			if (parts != null && parts.length > 5) {
				nextRecord.setSender(parts[0]);
				// Absolute values are stored, so a negative time such as -500 becomes 500.
				nextRecord.setModifiedTime(Math.abs(Long.parseLong(parts[4])));
				nextRecord.setStartTime( Math.abs(Long.parseLong(parts[5])));
				if (parts.length > 6)
					nextRecord.setEndTime( Math.abs(Long.parseLong(parts[6])));
				long time = nextRecord.getEndTime();
				// An end time of zero leaves count unchanged. Otherwise the end time is converted
				// to milliseconds and shifted by the application time offset; a positive result
				// gives count 2 for the current user's own records and 1 for others, and zero or
				// less gives 0.
				if ( time > 0) {
					time = FieldParser.secondsToMillis(nextRecord.getEndTime());
					time = time - LifeRingApplication.getInstance().getTimeOffset();
					FieldParser.secondsToMillis(nextRecord.getEndTime());
					LifeRingApplication.getInstance().getTimeOffset();
					if (time > 0)
						if (nextRecord.getSender().equals(LifeRingApplication.getInstance().getUserName()))
							nextRecord.setCount(2);
						else
							nextRecord.setCount(1);					
					else
						nextRecord.setCount(0);
				}		
				if (nextRecord.getRecordSubType() == 0) {
					if (parts.length > 7) {
						// Subtype 0 payload: index 1 identity, 2 track type and 3 key; all three
						// require at least four semicolon parts.
						String[] detailsParts = parts[7].split(";");
						if (nextRecord.getRecordType() == ServiceType.FIXEDPT || nextRecord.getRecordType() == ServiceType.S2S) {
							if ((detailsParts != null) && (detailsParts.length > 3)) {
								nextRecord.setIdentityFromString(detailsParts[1]);
								nextRecord.setTrackTypeFromString(detailsParts[2]);
								nextRecord.setKey(detailsParts[3]);
								// A subtype-17 update that arrived before its parent existed left
								// this id in the allowed-users set. That strength, note and
								// priority are now pulled from the latest matching record and
								// applied, and the id is removed once handled.
								if (LifeRingApplication.getInstance().getAllowedUsers().contains(nextRecord.getDbRecordNumber())) {
									DBRecord tmpRecord = DBLocal.findLatestRecordV17(nextRecord);
									if ( tmpRecord != null ) {
										nextRecord.setStrength(tmpRecord.getStrength());
										nextRecord.setNote(tmpRecord.getNote());
										nextRecord.setPriority(tmpRecord.getPriority());
										if (nextRecord.getSource() != null) {
											nextRecord.getSource().setCategory(tmpRecord.getStrength());
											nextRecord.getSource().setCount(-1);
											nextRecord.getSource().setStamp(tmpRecord.getModifiedTime());
										}
										else {
											EntityRecord e = new EntityRecord(nextRecord.getIdentity(), 
													nextRecord.getTrackType(),
													nextRecord.getComment() != null && nextRecord.getComment().length() > 0 ? nextRecord.getComment() : "", 
															tmpRecord.getStrength(), 
															nextRecord.getStartTime(), 
															nextRecord.getEndTime(), 
															-1, 
															tmpRecord.getModifiedTime());
											nextRecord.setSource(e);
										}
									}
									TrackFile track_file = new TrackFile();													
									track_file.getStatistics().getSpecific().setIdentity(nextRecord.getIdentity());
									track_file.getStatistics().getSpecific().setTrackType(nextRecord.getTrackType());
									track_file.getStatistics().getSpecific().setNote(nextRecord.getComment() != null ? nextRecord.getComment() : "");
									track_file.getStatistics().getSpecific().setStrength(nextRecord.getStrength());								
									// The symbol key is built from a TrackFile carrying identity,
									// type, note and strength; when no ordinary match exists, a
									// strict match is cloned and given the strength.
									String sidc = LifeRingApplication.getInstance().getSymbolKey(track_file);
									
									SymbolEntry match = sidc != null ? SymbolTable.findMatch(sidc.split("-")) : null;
									if (match == null && sidc != null) {
										final boolean strict = true;
										match = SymbolTable.findMatch(sidc.split("-"), strict);									
										if (match != null) {
											final SymbolEntry customEntry = new SymbolEntry(match);									
											customEntry.strength = nextRecord.getStrength();
											char ch = SymbolTable.strengthCode(customEntry.strength, false);							
											// For a strength code other than '*' and a key longer
											// than 11 characters, position 3 becomes 'P', 10
											// becomes '-' and 11 the strength character, and the
											// new entry is appended with an icon name of key plus
											// ".png".
											if (ch != '*') {
												// Derive a symbol code that carries the strength character.
												StringBuilder t = new StringBuilder(customEntry.sidc);
												if (t.length() > 11) {
													t.replace(3, 4, "P");
													t.replace(10, 11, "-");
													t.replace(11, 12, ch + "");
													customEntry.sidc = t.toString();
													customEntry.icon = customEntry.sidc + ".png";
													SymbolTable.getEntries().add(customEntry);
												}
											}
										}
									}
									updated = true;
									LifeRingApplication.getInstance().getAllowedUsers().remove(nextRecord.getDbRecordNumber());
								}
								// A subtype-13 status that arrived before this record left its id
								// in the application's pending set. The latest status category is
								// applied here: RED adds the track to the overlay, any other
								// colour removes it, and the id is then dropped.
								if (LifeRingApplication.getInstance().getPendingIds().contains(nextRecord.getDbRecordNumber())) {
									DBRecord tmpRecord = DBLocal.findLatestRecordV13(nextRecord);
									if ( tmpRecord != null ) {
										nextRecord.setCategory(tmpRecord.getCategory());
										if ( nextRecord.getCategory() == MarkerColor.RED)
											LifeRingApplication.getInstance().getGeoOverlay().addTrack(nextRecord);
										else
											LifeRingApplication.getInstance().getGeoOverlay().removeTrack(nextRecord);
									}
									LifeRingApplication.getInstance().getPendingIds().remove(nextRecord.getDbRecordNumber());
								}
							}
						}
						else if (nextRecord.getRecordType() == ServiceType.REPORTS && detailsParts != null && detailsParts.length > 3) {
							nextRecord.setReportLabel(detailsParts[0]);
							// A non-numeric report number is printed and skipped; the label is
							// still kept.
							try {
								nextRecord.setReportNumber(Integer.parseInt(detailsParts[1]));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// An unparsable latitude or longitude throws to the outer catch and skips
						// every later step in this block, including the background threads.
						nextRecord.setLatitude(Double.parseDouble(parts[2]));
						nextRecord.setLongitude(Double.parseDouble(parts[3]));
						// The record is stored only if it is not already in the local store, so
						// repeated responses don't insert duplicates.
						DBRecord rec = DBLocal.getRecordByType(nextRecord.getType(), nextRecord.getDbRecordNumber());
						if ( rec == null)
							DBLocal.putRecord(nextRecord, false, false);						
					}
				}
				else if (nextRecord.getRecordSubType() == 1) {
					if (parts.length > 7) {
						String[] detailsParts = parts[7].split(";");
						if (nextRecord.getRecordType() == ServiceType.FIXEDPT || nextRecord.getRecordType() == ServiceType.S2S) {
							// Subtype 1 needs only identity and track type; the key defaults to
							// empty when the fourth part is missing.
							if ((detailsParts != null) && (detailsParts.length > 2)) {
								nextRecord.setIdentityFromString(detailsParts[1]);
								nextRecord.setTrackTypeFromString(detailsParts[2]);
								if (detailsParts.length > 3)
									nextRecord.setKey(detailsParts[3]);
								else
									nextRecord.setKey("");
								// The parent is looked up as FIXEDPT regardless of this record's
								// own type.
								DBRecord tmpRecord = DBLocal.getRecord(ServiceType.FIXEDPT, nextRecord.getParentRecordNumber());
								if ( tmpRecord != null ) {
									// The parent's source entry is replaced only when it is
									// missing or its stamp is older than this record's modified
									// time, so stale updates leave it as it is.
									if ( tmpRecord.getSource() == null || tmpRecord.getSource().getStamp() < nextRecord.getModifiedTime()) {
										if ( tmpRecord.getSource() != null)
											tmpRecord.getSource().update(nextRecord.getIdentity(), nextRecord.getTrackType(), nextRecord.getComment(), nextRecord.getStrength(),
													nextRecord.getStartTime(), nextRecord.getEndTime(), SymbolTable.symbolIndexOf(nextRecord.getIdentity(), nextRecord.getTrackType(), nextRecord.getComment(), nextRecord.getStrength()), nextRecord.getModifiedTime());
										else
										{
											EntityRecord e = new EntityRecord(nextRecord.getIdentity(), 
													nextRecord.getTrackType(),
													nextRecord.getComment(),
													nextRecord.getStrength(), 
													nextRecord.getStartTime(), 
													nextRecord.getEndTime(), 													
													SymbolTable.symbolIndexOf(nextRecord.getIdentity(), nextRecord.getTrackType(), nextRecord.getComment(), nextRecord.getStrength()),
													nextRecord.getModifiedTime());
											tmpRecord.setSource(e);
										}
									}
									else if (tmpRecord.getSource() == null) {
										EntityRecord e = new EntityRecord(nextRecord.getIdentity(), 
												nextRecord.getTrackType(),
												nextRecord.getComment(),
												nextRecord.getStrength(), 
												nextRecord.getStartTime(), 
												nextRecord.getEndTime(), 													
												SymbolTable.symbolIndexOf(nextRecord.getIdentity(), nextRecord.getTrackType(), nextRecord.getComment(), nextRecord.getStrength()),
												nextRecord.getModifiedTime());
										tmpRecord.setSource(e);										
									}
								}								
							}
						}
					}
				}
				else if ((nextRecord.getRecordSubType() == 12) ||
						 (nextRecord.getRecordSubType() == 10) ||
						 (nextRecord.getRecordSubType() == 15) ||
						 (nextRecord.getRecordSubType() == 18) ||
						 (nextRecord.getRecordSubType() == 16)
						){
					// Text-only subtypes take payload part 7 verbatim, including any semicolons.
					if (parts.length > 7) {
						updated = true;
						nextRecord.setText(parts[7]);
					}
				}
				else if ((nextRecord.getRecordSubType() == 11)) {
					// Subtype 11 uses part 7 as both text and name.
					if (parts.length > 7) {
						if( parts[7] != null) {
							nextRecord.setText(parts[7]);
							nextRecord.setName(parts[7]);
						}
					}
				}
				else if (nextRecord.getRecordSubType() == 17) {
					if (parts != null && parts.length > 7) {
						if( parts[7] != null) {
							String[] detailsParts;
							Log.d("size_rec", "size_rec:" + parts[7]);
							// A payload without semicolons is treated as a single strength field.
							if (parts[7].contains(";"))
								detailsParts = parts[7].split(";");
							else
							{
								detailsParts = new String[1];
								detailsParts[0] = parts[7];
							}
							if ((detailsParts != null) && (detailsParts.length >= 1)) {
								nextRecord.setStrength(SymbolTable.parseStrength(detailsParts[0]));
								if (detailsParts.length > 1) {
									nextRecord.setNote(detailsParts[1]);
								}
								if (detailsParts.length > 2) {
									nextRecord.setPriority(parseIntOrZero(detailsParts[2]));
								}
								// The parent is found under this record's own service type.
								DBRecord tmpRecord = DBLocal.getRecordByType(nextRecord.getType(), nextRecord.getParentRecordNumber());
								if ( tmpRecord != null ) {		
									DBRecord latestRecord = DBLocal.findLatestRecordV17(tmpRecord);
									// The newer update wins, and ties apply too because of <=; for
									// example, an existing latest record modified at 100 is
									// overwritten by one modified at 100 but not by one at 99.
									if ( latestRecord == null || latestRecord.getModifiedTime() <= nextRecord.getModifiedTime()) {
										tmpRecord.setStrength(nextRecord.getStrength());
										tmpRecord.setNote(nextRecord.getNote());
										tmpRecord.setPriority(nextRecord.getPriority());
										if (tmpRecord.getSource() != null) {
											tmpRecord.getSource().setCategory(nextRecord.getStrength());
											// A count of -1 is written here and by the subtype-0
											// handoff when strength is applied to a source entry.
											tmpRecord.getSource().setCount(-1);
											tmpRecord.getSource().setStamp(nextRecord.getModifiedTime());
										}
										else {
											EntityRecord e = new EntityRecord(tmpRecord.getIdentity(), 																				 
													tmpRecord.getTrackType(),
													tmpRecord.getComment() != null ? tmpRecord.getComment() : "",
															nextRecord.getStrength(), 
															tmpRecord.getStartTime(), 
															tmpRecord.getEndTime(), 
															-1, 
															nextRecord.getModifiedTime());
											tmpRecord.setSource(e);
										}
									}									
									TrackFile track_file = new TrackFile();
									// The symbol key is built from the source entry when one
									// exists, and otherwise from the parent record's own fields.
									if (tmpRecord.getSource() == null)
									{
										track_file.getStatistics().getSpecific().setIdentity(tmpRecord.getIdentity());
										track_file.getStatistics().getSpecific().setTrackType(tmpRecord.getTrackType());
										track_file.getStatistics().getSpecific().setNote(tmpRecord.getComment() != null ? tmpRecord.getComment() : "");
										track_file.getStatistics().getSpecific().setStrength(tmpRecord.getStrength());
									}
									else
									{
										track_file.getStatistics().getSpecific().setIdentity(tmpRecord.getSource().getKind());
										track_file.getStatistics().getSpecific().setTrackType(tmpRecord.getSource().getPayload());
										track_file.getStatistics().getSpecific().setNote(tmpRecord.getSource().getTitle() != null ? tmpRecord.getSource().getTitle() : "");					
										track_file.getStatistics().getSpecific().setStrength(tmpRecord.getSource().getCategory());
									}
									String sidc = LifeRingApplication.getInstance().getSymbolKey(track_file);
									
									SymbolEntry match = sidc != null ? SymbolTable.findMatch(sidc.split("-")) : null;
									if (match == null && sidc != null) {
										final boolean strict = true;
										match = SymbolTable.findMatch(sidc.split("-"), strict);									
										if (match != null) {
											final SymbolEntry customEntry = new SymbolEntry(match);									
											customEntry.strength = tmpRecord.getSource() == null ? tmpRecord.getStrength() : tmpRecord.getSource().getCategory();
											char ch = SymbolTable.strengthCode(customEntry.strength, false);							
											if (ch != '*') {
												StringBuilder t = new StringBuilder(customEntry.sidc);
												if (t.length() > 11) {
													t.replace(3, 4, "P");
													t.replace(10, 11, "-");
													t.replace(11, 12, ch + "");
													customEntry.sidc = t.toString();
													customEntry.icon = customEntry.sidc + ".png";
													SymbolTable.getEntries().add(customEntry);
												}
											}
										}
									}
									updated = true;
								}
								else {
									// An unknown parent is queued once in the allowed-users set,
									// so a later subtype-0 record for that id picks up this
									// strength.
									if (!LifeRingApplication.getInstance().getAllowedUsers().contains(nextRecord.getParentRecordNumber())) {
										LifeRingApplication.getInstance().getAllowedUsers().add(nextRecord.getParentRecordNumber());
									}
								}
							}
						}
					}
				}
			} 
			// For a record with a blank or zero-pattern parent, a background thread builds its
			// source entry from the record's own fields when none exists; failures in that thread
			// are swallowed.
			if ((nextRecord.getParentRecordNumber().trim().contains("00000000000000000000000000000000")) || (nextRecord.getParentRecordNumber().trim().equals("")) ) {
				{
					final DBRecord r = nextRecord; 
					final Thread t = new Thread() {
						@Override
						public void run() {
							try{
								if (r.getSource() == null) {
									final DBRecord tmpRecord = r;
									EntityRecord e = new EntityRecord(r.getIdentity(), 
											r.getTrackType(),
											r.getComment() != null && r.getComment().length() > 0 ? r.getComment() : "",
													r.getStrength(), 
													r.getStartTime(), 
													r.getEndTime(), 
													r.getCount(), 
													r.getModifiedTime());
									tmpRecord.setSource(e);
								}
							}
							catch (Exception e) {							
							}
						}
					};
					t.start();
				}
			}
			else if (nextRecord.getRecordSubType() == 4) {
				final DBRecord tmpRecord = nextRecord;
				if (nextRecord.getLastPoint() != null) {
					final Thread t = new Thread() {
						@Override
						public void run() {
							try{
							final DBRecord queryRecord = DBLocal.getRecordByType(tmpRecord.getType(), tmpRecord.getParentRecordNumber());
							if ( queryRecord == null) return;
							if (queryRecord.getSource() == null) {
								EntityRecord e = new EntityRecord(queryRecord.getIdentity(), 
										queryRecord.getTrackType(), 
										queryRecord.getComment() != null && queryRecord.getComment().length() > 0 ? queryRecord.getComment() : "",
												queryRecord.getStrength(), 
												queryRecord.getStartTime(), 
												queryRecord.getEndTime(), 
												queryRecord.getCount(), 
												queryRecord.getModifiedTime());
								queryRecord.setSource(e);
							}
							}
							catch (Exception e){
								
							}
						}
					};
					t.start();
				}
			}
		}	
		catch (Exception ex) {
			ex.printStackTrace();
			final Throwable t = ex;
			ErrorReporter.errorWithThrowable("DBRecordResponseMessage2", "DBRecordResponse Exception " + t.getMessage(), t);
			Log.e("recResp", String.valueOf(ex.getMessage()));
		}
		// The legacy flag is ignored on both parse paths before subtype-specific state is applied.
		nextRecord.ignoreLegacyFlag(true);
		if (nextRecord.getRecordSubType() == 4) {
			if (nextRecord.getSender() != null){
				// Coordinates are re-read from the details; a parse failure keeps the values
				// already on the record.
				if ((nextRecord.getDetails() != null) && (nextRecord.getDetails().contains(","))) {
					String[] parts = nextRecord.getDetails().split(",");
					if ((parts != null) && (parts.length > 3)) {
						try{
							double lat = Double.valueOf(parts[2]);
							nextRecord.setLatitude(lat);
							double lng = Double.valueOf(parts[3]);
							nextRecord.setLongitude(lng);
						}
						catch (Exception e) {
						}
					}
				}
				// The map marker uses the header's parent id, the service ordinal and the modified
				// time in milliseconds; if the application accepts it, the record is deselected.
				long time = FieldParser.secondsToMillis(nextRecord.getModifiedTime());
				if (LifeRingApplication.getInstance().addCallEntry(new MapMarker(nextRecord.getDbRecordNumber(), parentRecordNumber, nextRecord.getRecordType().ordinal(), new GeoPoint(nextRecord.getLatitude(), nextRecord.getLongitude()),time))) {
					nextRecord.setSelected(false);
				}
			}
		}
		else if (nextRecord.getRecordSubType() == 13) {
			try{
			String[] parts = nextRecord.getDetails().split(",");
				// For a status record, payload part 7 is parsed as a colour; fewer than eight
				// parts mean CLEAR.
				DBRecord statusRecord = DBLocal.getRecordByType(nextRecord.getType(), nextRecord.getParentRecordNumber());
				if ((parts != null) && (parts.length > 7)){
					MarkerColor color = nextRecord.parseCategory(parts[7].trim());
					StateEntry e = new StateEntry(parentRecordNumber, nextRecord.getRecordType().ordinal(), color);
					LifeRingApplication.getInstance().addItem(e);
					nextRecord.setCategory(color);
					// An unknown parent is queued in the application's pending set, to be applied
					// when its subtype-0 record arrives.
					if (statusRecord == null) {
						if (!LifeRingApplication.getInstance().getPendingIds().contains(nextRecord.getParentRecordNumber()))
							LifeRingApplication.getInstance().getPendingIds().add(nextRecord.getParentRecordNumber());
					}
					else {
						DBRecord tmpRecord = DBLocal.findLatestRecordV13(statusRecord);
						// The colour is applied only if no newer status exists, but the overlay
						// follows the parent's resulting colour either way.
						if ( tmpRecord == null || tmpRecord.getModifiedTime() <= nextRecord.getModifiedTime())
							statusRecord.setCategory(nextRecord.getCategory());
						if ( statusRecord.getCategory() == MarkerColor.RED)
							LifeRingApplication.getInstance().getGeoOverlay().addTrack(statusRecord);
						else
							LifeRingApplication.getInstance().getGeoOverlay().removeTrack(statusRecord);
					}
				}
				else {
					StateEntry e = new StateEntry(parentRecordNumber, nextRecord.getRecordType().ordinal(), MarkerColor.CLEAR);
					LifeRingApplication.getInstance().addItem(e);
					nextRecord.setCategory(MarkerColor.CLEAR);
					if (statusRecord == null) {
						if (!LifeRingApplication.getInstance().getPendingIds().contains(nextRecord.getParentRecordNumber()))
							LifeRingApplication.getInstance().getPendingIds().add(nextRecord.getParentRecordNumber());
					}
					else{
						DBRecord tmpRecord = DBLocal.findLatestRecordV13(statusRecord);
						// In the CLEAR case, both the colour change and the overlay removal depend
						// on this being the newest status.
						if ( tmpRecord == null || tmpRecord.getModifiedTime() <= nextRecord.getModifiedTime()) {
							statusRecord.setCategory(MarkerColor.CLEAR);
							LifeRingApplication.getInstance().getGeoOverlay().removeTrack(statusRecord);
						}
					}
				}
				// Any exception in the status block is dropped silently, and updated stays unset
				// in that case.
				updated = true;
			}
			catch (Exception ex) {
			}
		}
		else if ((nextRecord.getRecordSubType() == 12) ||
				 (nextRecord.getRecordSubType() == 15) ||
				 (nextRecord.getRecordSubType() == 18) ||
				 (nextRecord.getRecordSubType() == 16)
			) {
			// Subtype 10 is not in this list, so it sets updated earlier without clearing this
			// flag.
			LifeRingApplication.getInstance().setBooleanFlag(false);
			updated = true;
		}
		
		double distance = LifeRingApplication.getInstance().getDistance();
		String parent = nextRecord.getParentRecordNumber();
		// With a positive distance, a fresh record with a blank or zero-pattern parent gets a
		// TrackQuery centred on the map view for its own type and number.
		if (LifeRingApplication.getInstance().getDistance() > 0.0) {
			if (pendingIds.contains(nextRecord.getDbRecordNumber())) {
				if ( (nextRecord.getParentRecordNumber() == null) || (nextRecord.getParentRecordNumber().trim().contains("00000000000000000000000000000000")) || (nextRecord.getParentRecordNumber().trim().equals("")) ) {
					final ServiceType types[] = {nextRecord.getRecordType()}; 
					TrackQuery query = new TrackQuery(LifeRingApplication.getInstance().getMapView().getMapCenter().getLatitudeDouble(), 
							LifeRingApplication.getInstance().getMapView().getMapCenter().getLongitudeDouble(), 0, 0L, types, nextRecord.getDbRecordNumber().trim());
				}
			}
		}

		lastRecord = nextRecord;
		// A single broadcast follows all of this message's updates.
		if (updated)
			LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET")); 
	}
	
    @Override
    public int getLength() {
        // Bytes consumed by the byte constructor. parseFields advances only its own parameter, so
        // after the field-list constructor this stays zero.
        return offset;
    }

	@Override
	public void parseFields(final FieldParser fieldParser, int offset) {
		// A null parser, null field list or out-of-range start index returns silently, with no
		// record built.
		if ((fieldParser == null) || (fieldParser.getFields() == null) || (offset < 0) || (offset >= fieldParser.getFields().size())) {
			return;
		}
		
		context = new MessageHeader(fieldParser, offset);
		// The header moves the index past its own fields; the next int is read and discarded.
		offset = context.getOffset();			
		fieldParser.fieldInt(offset++);
		int dbRecordNumber = fieldParser.fieldInt(offset);	            
		// Ids are decimal strings here, unlike the hex ids from the byte path; with fields 42 and
		// 7 after the skipped one, the record is "42" and its parent is "7".
		String dbRecNumber = dbRecordNumber + "";
		offset++;

		dbRecordNumber = fieldParser.fieldInt(offset++);	            
		String parentRecordNumber = dbRecordNumber + "";
		
		int recordSubType = fieldParser.fieldInt(offset++);
		String serviceTypeStr = fieldParser.fieldString(offset++);
		// Unlike the byte path, a record missing from the local store ends parsing with only a
		// warning.
		DBRecord nextRecord = DBLocal.getRecordByType(serviceTypeStr, dbRecNumber);
		if (nextRecord == null) {
			Log.w(TAG, "Error when parsing DBRecordResponseMessage. Record not found in local DB to pair with. dbRecordNumber:" + dbRecNumber);
			return;
		}
		
		
		nextRecord.setParentRecordNumber(parentRecordNumber);
		nextRecord.setRecordSubType(recordSubType);
		nextRecord.setText(fieldParser.fieldString(offset++));
		nextRecord.ignoreLegacyFlag(true);
		if (nextRecord.getRecordSubType() == 4) {
			// The marker uses the coordinates and creation time already stored on the record.
			if (LifeRingApplication.getInstance().addCallEntry(new MapMarker(dbRecNumber, parentRecordNumber, nextRecord.getRecordType().ordinal(), new GeoPoint(nextRecord.getLatitude(), nextRecord.getLongitude()), nextRecord.getCreatedTime()))) {
				nextRecord.setSelected(false);
			}
		}
		else if (nextRecord.getRecordSubType() == 13) {
			// The status entry carries the record's stored category; no colour is parsed on this
			// path.
			LifeRingApplication.getInstance().addItem(new StateEntry(parentRecordNumber, nextRecord.getRecordType().ordinal(), nextRecord.getCategory()));
		}
	}
	
	/**
	 * Null when parseFields returned early; otherwise the record decoded by the constructor.
	 */
	public DBRecord getLastRecord() {
		return lastRecord;
	}
}
