/*
 * Converts a database record to and from a compact binary message and, when one is received,
 * applies that record to local storage and app state. The sending constructor keeps the record and
 * its record line. toBytes packs a 4-byte header, two 16-byte record numbers, the type text in two
 * 4-byte chunks and the content in one of three encodings, chosen by the app's current mode. The
 * receiving constructor walks the same layout with an offset cursor and rebuilds a DBRecord. It
 * splits the comma-separated details and dispatches on the subtype to update related records,
 * markers, overlays and symbols. It may then request a missing parent, stores the record if it is
 * new, clears its pending entry and sends a broadcast when a handler asked for one.
 */
package app.protocol.message;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.MapMarker;
import com.lornevex.android.apps.lifering.StateEntry;
import com.lornevex.android.apps.lifering.AppConstants.MarkerColor;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.widget.SymbolCatalog.SymbolEntry;
import com.lornevex.android.widget.SymbolIcons.SymbolTable;

import app.fields.FieldParser;
import app.messages.DBRecord;
import app.messages.TrackFile;

import java.nio.charset.Charset;

import org.velrolor.osm.util.GeoPoint;

/**
 * Carries one database record, either built from a DBRecord for sending or parsed from received
 * bytes; parsing also applies the record to local state.
 */
public class DbContentMessage extends BaseMessage implements Message2 {

  /**
   * Text that toBytes serializes. The receiving constructor never sets it.
   */
  private String content;
  /**
   * The outgoing record, or the record rebuilt from received bytes once parsing reaches its end.
   */
  private DBRecord message;

  /**
   * Set by some subtype handlers in the receiving constructor and read once, after the try, so a
   * broadcast still goes out if a later step threw.
   */
  private boolean broadcastPending = false;

  /**
   * Read cursor into the received bytes; after parsing it equals the bytes consumed. It stays 0
   * for a message built from a DBRecord.
   */
  private int offset;

  public DbContentMessage(DBRecord message) {
    try {
      this.setMessageType(MessageProtocol.MsgType.MSG_DB_CONTENT);
      this.message = message;
      // toBytes writes this line as it is captured here, not the live record fields, unless
      // setContent replaces it.
      this.content = message.toRecordLine();

      setEnabled(true);
    } catch (Exception e) {
      Log.w(TAG, "Failed to create new DBContentMessage.", e);
    }
  }

  // Layout: 4 bytes packed header, 16 bytes record number, 16 bytes parent record number,
  // 8 bytes record type, then the content in the encoding given by the header

  public DbContentMessage(byte[] message, String sender, long ts) {
    try {
      this.messageType = MessageProtocol.MsgType.MSG_DB_CONTENT;
      this.setEnabled(false);

      int length = 0;
      String encoding;
      String rawContent;
      int encodingCode = 0;

      this.offset = 0;

      byte[] compressed = new byte[4];

      // An array shorter than 4 bytes throws here; the outer catch swallows it and message stays
      // null.
      System.arraycopy(message, this.offset, compressed, 0, 4);

      // The five widths total 32 bits, the whole 4-byte header. The first field is read but not
      // used.
      int[] entries = ByteCodec.unpackFields(compressed, new int[] {16 /* DB Field */,
                                                                    10 /* Length */,
                                                                    3 /* Spare */,
                                                                    1 /* Spare */,
                                                                    2 /* Encoding */});

      // Given its 10-bit width, length is 0 to 1023. It counts characters for encodings 0 and 2
      // and bytes for encoding 1.
      length = entries[1];
      encodingCode = entries[4];

      // Reused for both record numbers; toHex turns each copy into a String before the second copy
      // overwrites the buffer.
      byte[] uid = new byte[16];

      this.offset = 4;

      // Read the DB record number
      System.arraycopy(message, this.offset, uid, 0, 16);

      // Record numbers are 16 raw bytes each, read as 32 hex digits.
      String dbRecordNumber = LifeRingApplication.getInstance().toHex(uid);

      this.offset += 16;

      // Read the Parent Unique ID
      System.arraycopy(message, this.offset, uid, 0, 16);

      String parentRecordNumber = LifeRingApplication.getInstance().toHex(uid);

      this.offset += 16;

      // The type text is two 4-byte chunks of up to five characters each, so it has at most ten
      // characters; padding is trimmed below.
      StringBuffer entityCode = new StringBuffer();

      for (int i = 0; i < 2; i++) {
        System.arraycopy(message, this.offset, compressed, 0, 4);

        String clear = ByteCodec.decodeChunk(compressed);

        entityCode.append(clear);

        this.offset += 4;
      }

      // Holds the record type text, later passed to setType and to ServiceType.valueOf; the
      // content encoding is encodingCode.
      encoding = entityCode.toString().trim();

      StringBuffer buf = new StringBuffer();

      rawContent = new String();

      // An encodingCode of 3 matches no branch, which leaves rawContent empty and the offset just
      // past the type.
      if (encodingCode == 0) {
        // Up to five characters per 4-byte chunk
        int chunks = (int)(length / 5);

        if (length % 5 != 0) {
          chunks++;
        }

        for (int i = 0; i < chunks; i++) {
          System.arraycopy(message, this.offset, compressed, 0, 4);

          buf.append(ByteCodec.decodeChunk(compressed));
          this.offset += 4;
        }

        rawContent = new String(buf.toString().trim());
      } else if (encodingCode == 1) {
        // Too large a length throws here, and the outer handler catches it before anything is
        // stored.
        if (length > message.length - this.offset) {
          throw new IllegalArgumentException("Content length exceeds message size");
        }

        byte[] text = new byte[length];

        System.arraycopy(message, this.offset, text, 0, length);

        this.offset += length;

        // Decoded with the platform default charset, which matches toBytes encoding with
        // getBytes().
        String result = new String(text);

        rawContent = result.trim();
      } else if (encodingCode == 2) {
        // The header counts UTF-16 code units of two bytes each, so a length of 7 reads 14 bytes.
        length *= 2;

        if (length > message.length - this.offset) {
          throw new IllegalArgumentException("Content length exceeds message size");
        }

        byte[] text = new byte[length];

        System.arraycopy(message, this.offset, text, 0, length);

        this.offset += length;

        rawContent = new String(text, Charset.forName("UTF-16LE")).trim();
      }

      DBRecord record = new DBRecord();

      record.setType(encoding);
      record.setDbRecordNumber(dbRecordNumber);
      record.setParentRecordNumber(parentRecordNumber);
      record.setDetails(rawContent);
      record.setSender(sender);
      record.setCreatedTime(ts);

      if (record.getModifiedTime() == 0L)
        record.setModifiedTime(FieldParser.millisToSeconds(ts));

      // Split before the leading comma is added, so values index the raw fields: 0 name, 1
      // latitude, 2 longitude, 3 start, 4 end, 5 subtype, 6 extra.
      String[] values = record.getDetails().split(",");

      record.setDetails("," + rawContent);  // Leading comma shifts the detail fields by one position

      GeoPoint pt = new GeoPoint(0, 0);

      // Records with five or fewer fields skip all subtype handling. A non-numeric coordinate or
      // time throws to the outer catch, so that record is never stored.
      if (values != null && values.length > 4) {
        record.setName(values[0]);
        record.setLatitude(Double.parseDouble(values[1]));
        record.setLongitude(Double.parseDouble(values[2]));

        pt.setLatitudeDouble(record.getLatitude());
        pt.setLongitudeDouble(record.getLongitude());

        // Negative times are made positive, for example -300 becomes 300.
        record.setStartTime(Math.abs(Long.parseLong(values[3])));
        record.setEndTime(Math.abs(Long.parseLong(values[4])));

        // Read the sub-type of the record; a record of only the five fields keeps subtype 0
        if (values.length > 5)
          record.setRecordSubType(Integer.parseInt(values[5]));

        if (record.getRecordSubType() == 0 && values.length > 6) {
          record.setModifiedTime( FieldParser.millisToSeconds(ts));

          record.setLabel(values[6]);

          // For FIXEDPT, item 1 is the identity, item 2 the track type and the optional item 3 the
          // key. For REPORTS, item 0 is the code and item 1 an integer.
          String[] items = values[6].split(";");

          if (record.getRecordType() == ServiceType.FIXEDPT) {
            if (items != null && items.length > 2) {
              record.setIdentityFromString(items[1]);
              record.setTrackTypeFromString(items[2]);

              if (items.length > 3) {
                record.setKey(items[3]);
              }
              else
                record.setKey("");

              // Replaces the raw label set above with one built from the parsed identity, track
              // type and getKey2.
              record.setLabel(LifeRingApplication.getInstance().buildLabel(record.getIdentity().ordinal(), record.getTrackType().ordinal(), record.getKey2()));
            }
          }
          else if (record.getRecordType() == ServiceType.REPORTS) {
            if (items != null && items.length > 1) {
              record.setCode(items[0]);

              try {
                // A non-numeric second item is printed and ignored, so the record is still stored.
                record.ignoreLegacyInt(Integer.parseInt(items[1]));
              }
              catch(Exception e) {
                e.printStackTrace();
              }
            }
          }
        }
        else if (record.getRecordSubType() == 1 && values.length > 6) {
          // Subtype 1 updates the source of the local FIXEDPT record whose number is this record's
          // parent.
          record.setLabel(values[0]);

          String[] items = values[6].split(";");

          if (record.getRecordType() == ServiceType.FIXEDPT && items != null && items.length > 2) {
            record.setIdentityFromString(items[1]);
            record.setTrackTypeFromString(items[2]);

            if (items.length > 3) {
              record.setKey(items[3]);
            }
            else
              record.setKey("");

            record.setLabel(LifeRingApplication.getInstance().buildLabel(record.getIdentity().ordinal(), record.getTrackType().ordinal(), record.getKey2()));

            DBRecord related = DBLocal.getRecord(ServiceType.FIXEDPT, record.getParentRecordNumber());

            if (related != null) {
              if (related.getSource() != null) {
                // Only a source stamped (in seconds) before this message's time is updated, so an
                // older message does not overwrite newer data.
                if (related.getSource().getStamp() < FieldParser.millisToSeconds(ts)) {
                  related.getSource().update(record.getIdentity(),
                                             record.getTrackType(),
                                             record.getKey2(),
                                             record.getKey(),
                                             record.getStartTime(),
                                             record.getEndTime(),
                                             SymbolTable.symbolIndexOf(record.getIdentity(), record.getTrackType(), record.getKey2(), record.getKey()),
                                             FieldParser.millisToSeconds(ts));
                }
              } else {
                // With no source yet, one is created whatever its age, stamped with the message
                // time in seconds.
                related.setSource(new EntityRecord(record.getIdentity(),
                                                        record.getTrackType(),
                                                        record.getKey2(),
                                                        record.getKey(),
                                                        record.getStartTime(),
                                                        record.getEndTime(),
                                                        SymbolTable.symbolIndexOf(record.getIdentity(), record.getTrackType(), record.getKey2(), record.getKey()),
                                                        FieldParser.millisToSeconds(ts)));
              }
            }
          }
        }
        else if (record.getRecordSubType() == 4) {
          // The byte constructor copies its sender argument, so only a null sender skips the
          // marker.
          if (record.getSender() != null) {
            MapMarker marker = new MapMarker(record.getDbRecordNumber(),
                                             parentRecordNumber,
                                             record.getRecordType().ordinal(),
                                             new GeoPoint(record.getLatitude(), record.getLongitude()),
                                             ts);

            // When the app accepts the entry, the record is marked unselected.
            if (LifeRingApplication.getInstance().addCallEntry(marker) == true)
              record.setSelected(false);
          }
        }
        else if (record.getRecordSubType() == 13) {
          try {
            // Re-split from details, whose leading comma moves each raw field up one index, so
            // values[5] here holds raw field 4.
            values = record.getDetails().split(",");

            DBRecord marker = DBLocal.getRecordByType(record.getType(), record.getParentRecordNumber());

            if (values != null && values.length > 5) {
              // RED adds the local marker record to the geo overlay; any other color removes it.
              MarkerColor color = record.parseCategory(values[5].trim());

              LifeRingApplication.getInstance().addItem(new StateEntry(parentRecordNumber, record.getRecordType().ordinal(), color));

              record.setCategory(color);

              if (marker != null) {
                if (record.getCategory() == MarkerColor.RED)
                  LifeRingApplication.getInstance().getGeoOverlay().addRecord(marker);
                else
                  LifeRingApplication.getInstance().getGeoOverlay().removeRecord(marker);
              }
            } else {
              LifeRingApplication.getInstance().addItem(new StateEntry(parentRecordNumber, record.getRecordType().ordinal(), MarkerColor.CLEAR));

              record.setCategory(MarkerColor.CLEAR);

              if (marker != null) {
                LifeRingApplication.getInstance().getGeoOverlay().removeRecord(marker);
              }
            }

            // The stored marker record takes the same category, which is CLEAR when the fields ran
            // short.
            if (marker != null)
              marker.setCategory(record.getCategory());

            broadcastPending = true;
          }
          catch(Exception e) {

          }
        }
        else if (record.getRecordSubType() == 12 || record.getRecordSubType() == 15 || record.getRecordSubType() == 18 || record.getRecordSubType() == 16) {
          // These subtypes always ask for a broadcast and clear the app flag, even when the text
          // field is missing.
          broadcastPending = true;
          LifeRingApplication.getInstance().setBooleanFlag(false);

          values = record.getDetails().split(",");

          // Because of the leading comma in details, values[7] is raw field 6.
          if (values != null && values.length > 7) {
            String textValue = values[7].trim();

            record.setText(textValue);
          }
        }
        else if (record.getRecordSubType() == 10) {
          // Unlike subtypes 12, 15, 16 and 18, this one leaves the app flag unchanged.
          if (record.getDetails() != null) {
            broadcastPending = true;

            values = record.getDetails().split(",");

            if (values != null && values.length > 7) {
              String textValue = values[7].trim();

              record.setText(textValue);
            }
          }
        }
        else if (record.getRecordSubType() == 11) {
          // values is still the raw split here, so index 6 is the seventh raw field.
          if (values.length > 6) {
            record.setName(values[6].trim());
          }
        }
        else if (record.getRecordSubType() == 17) {
          if (values.length > 6) {
            String[] items = null;

            // Without a semicolon, the whole field becomes the single item, read as the track
            // type.
            if (values[6].contains(";"))
              items = values[6].split(";");
            else {
              items = new String[1];

              items[0] = values[6];
            }

            if (items != null && items.length >= 1) {
              record.setTrackType(SymbolTable.parseTrackType(items[0]));

              if (items.length > 1)
                record.setNote(items[1]);

              // A negative or unparseable priority becomes 0.
              if (items.length > 2)
                record.setPriority(this.parseNonNegative(items[2]));

              // When no local record of this type matches the parent number, nothing below runs
              // and no broadcast is requested.
              DBRecord request = DBLocal.getRecordByType(record.getType(), record.getParentRecordNumber());
              SymbolEntry entry = null;

              if (request != null) {
                // Need to see if a more recent record already exists
                DBRecord existing = DBLocal.findLatestRecordV17(request);

                // Incoming data wins ties: a local latest record with an equal modified time is
                // overwritten, and a newer one is kept. The symbol lookup below runs in either
                // case.
                if (existing == null || existing.getModifiedTime() <= record.getModifiedTime()) {
                  request.setStrength(record.getKey());
                  request.setNote(record.getNote());
                  request.setPriority(record.getPriority());

                  if (request.getSource() != null) {
                    request.getSource().setCategory(record.getKey());
                    request.getSource().setCount(-1);
                    request.getSource().setStamp(record.getModifiedTime());
                  } else {
                    EntityRecord source = new EntityRecord(request.getIdentity(),
                                                           request.getTrackType(),
                                                           (request.getKey2() != null && request.getKey2().length() > 0 ? request.getKey2() : ""),
                                                           record.getKey(),
                                                           request.getStartTime(),
                                                           request.getEndTime(),
                                                           -1,
                                                           record.getModifiedTime());
                    request.setSource(source);
                  }
                }

                // A scratch TrackFile carries the request's fields so the app can derive its
                // symbol key from them.
                TrackFile tracking = new TrackFile();

                tracking.getStatistics().getRecord().setIdentity(request.getIdentity());
                tracking.getStatistics().getRecord().setTrackType(request.getTrackType());
                tracking.getStatistics().getRecord().setNote((request.getKey2() != null ? request.getKey2() : ""));
                tracking.getStatistics().getRecord().setStrength(request.getKey());

                String symbolValue = LifeRingApplication.getInstance().getSymbolKey(tracking);

                // The key is split on hyphens. A strict match is tried first, then the lookup with
                // the true flag.
                entry = (symbolValue != null ? SymbolTable.findMatch(symbolValue.split("-")) : null);

                if (entry == null && symbolValue != null) {
                  entry = SymbolTable.findMatch(symbolValue.split("-"), true);

                  if (entry != null) {
                    SymbolEntry adjusted = new SymbolEntry(entry);

                    adjusted.strength = record.getKey();

                    // A '*' code leaves the symbol table unchanged.
                    char code = SymbolTable.strengthCode(adjusted.strength, false);

                    if (code != '*') {
                      StringBuilder sb = new StringBuilder(adjusted.sidc);

                      // Needs at least 12 characters so index 11 exists. Indexes 3, 10 and 11
                      // become P, a hyphen and the strength code, and the icon name follows the
                      // new sidc.
                      if (sb.length() > 11) {
                        sb.replace(3, 4, "P");
                        sb.replace(10, 11, "-");
                        sb.replace(11, 12, "" + code);

                        adjusted.sidc = sb.toString();
                        adjusted.icon = (adjusted.sidc + ".png");

                        // The matched entry stays unchanged; only the adjusted copy is appended to
                        // the list from getEntries.
                        SymbolTable.getEntries().add(adjusted);
                      }
                    }
                  }
                }

                broadcastPending = true;
              }
            }
          }
        }
      }

      // A parent is requested only when the app's distance is positive and the parent number is
      // neither blank nor contains the zero string tested here.
      if (LifeRingApplication.getInstance().getDistance() > 0.0 && !record.getParentRecordNumber().trim().contains("00000000000000000000000000000000") && !record.getParentRecordNumber().trim().equals("")) {
        DBRecord parent = DBLocal.getRecord(record.getRecordType(), record.getParentRecordNumber());

        if (parent == null) {
          // Parent doesn't exist, need to request it
          BaseMessage dbRequest = new DbRecordRequest(0, record.getParentRecordNumber(), record.getType());

          // Unlike the outgoing constructor, the request is not enabled.
          dbRequest.setEnabled(false);

          // Sent before the child is stored; the request carries record number 0, the parent
          // number and the type text.
          LifeRingApplication.getInstance().getMessageProcessor().sendMessage(dbRequest);
        }
      }

      // An already stored record with this type and number is not replaced, but its pending entry
      // is still cleared and message still points at the new parse.
      DBRecord existing = DBLocal.getRecord(record.getRecordType(), record.getDbRecordNumber());

      if (existing == null) {
        DBLocal.putRecord(record, false);

        if (!record.getParentRecordNumber().trim().contains("00000000000000000000000000000000") &&
            !record.getParentRecordNumber().trim().equals("")) {
          // For a new subtype-4 child with an origin, a background thread gives the parent a
          // source built from the parent's own fields if it lacks one. The thread is not joined,
          // so the constructor may finish first.
          if (record.getRecordSubType() == 4 && record.getOrigin() != null) {

            Thread updater = new Thread() {

              @Override
              public void run() {
                try {
                  DBRecord related = DBLocal.getRecordByType(record.getType(), record.getParentRecordNumber());

                  if (related != null) {
                    if (related.getSource() == null) {
                      EntityRecord source = new EntityRecord(related.getIdentity(),
                                                             related.getTrackType(),
                                                             (related.getKey2() != null && related.getKey2().length() > 0 ? related.getKey2() : ""),
                                                             related.getKey(),
                                                             related.getStartTime(),
                                                             related.getEndTime(),
                                                             related.getStatus(),
                                                             related.getCreatedTime());
                      related.setSource(source);
                    }
                  }
                } catch (Exception e) {

                }
              }
            };

            updater.start();
          }
        } else {
          // A new record with a blank or zero-string parent number gets its own default source on
          // a background thread, after it has already been stored.
          Thread updater = new Thread() {

            @Override
            public void run() {
              try {
                if (record.getSource() == null) {
                  record.setSource(new EntityRecord(record.getIdentity(),
                                                    record.getTrackType(),
                                                    (record.getKey2() != null && record.getKey2().length() > 0 ? record.getKey2() : ""),
                                                    record.getKey(),
                                                    record.getStartTime(),
                                                    record.getEndTime(),
                                                    record.getStatus(),
                                                    record.getCreatedTime()));
                }
              } catch (Exception e) {

              }
            }
          };

          updater.start();
        }
      }
      // Remove the record from the set of pending requests
      DBLocal.removeFromPending(Enum.valueOf(ServiceType.class, encoding), dbRecordNumber);

      // Enum.valueOf above throws when the type text is not a ServiceType constant name, and the
      // catch then leaves message unset.
      this.message = record;
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (broadcastPending)
      LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_UPDATE_BOTTOM_SHEET"));
  }

  /**
   * Returns 0 for null, unparseable or negative input: "-3" gives 0 and " 7 " gives 7.
   */
  private int parseNonNegative(String value) {
    if (value == null)
      return 0;

    try {
      return Math.max(0, Integer.parseInt(value.trim()));
    }
    catch(Exception e) {

    }

    return 0;
  }

  @Override
  public int getLength() {
    // After a parse failure, this is the position reached before the error.
    return this.offset;
  }

  /**
   * The header length is computed from this text when toBytes runs, so it always matches what is
   * written.
   */
  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public byte[] toBytes() {
    LifeRingApplication app = LifeRingApplication.getInstance();

    byte[] result = new byte[0];

    // The record number field is always 0. The length counts what is written: the untrimmed
    // characters (encoding 0), the trimmed text's bytes (1) or its characters (2), and the
    // encoding is the current server's ordinal.
    int encoding = LifeRingApplication.getInstance().getEncodingMode().ordinal();
    int[] fields = new int[] { 0,  // Record Number
                               (this.content == null ? 0 : encoding == 1 ? this.content.trim().getBytes().length
                                   : encoding == 2 ? this.content.trim().length() : this.content.length()),  // Length of Content
                               0, // Spare
                               0, // Spare
                               encoding };          // Encoding
    int[] widths = new int[] { 16, 10, 3, 1, 2 };

    // The widths match the order the receiver unpacks.
    byte[] header = ByteCodec.packFields(fields, widths);

    // Append the packed header
    result = ByteCodec.appendBytes(result, header);

    // Both record numbers go through hexToBytes, the reverse of the receiver's toHex.
    result = ByteCodec.appendBytes(result, app.hexToBytes(this.message.getDbRecordNumber()));
    result = ByteCodec.appendBytes(result, app.hexToBytes(this.message.getParentRecordNumber()));

    for (int i = 0; i < 2; i++) {
      int start = (i * 5);
      int stop = start + 5;

      // The type text always fills two chunks: "FIXEDPT" gives "FIXED" then "PT", an empty type
      // gives two empty chunks, and characters past the tenth are dropped.
      if (stop < this.message.getType().length()) {
        result = ByteCodec.appendBytes(result, ByteCodec.encodeChunk(this.message.getType().substring(start, stop)));
      }
      else if (start < this.message.getType().length()) {
        result = ByteCodec.appendBytes(result, ByteCodec.encodeChunk(this.message.getType().substring(start)));
      }
      else
        result = ByteCodec.appendBytes(result, ByteCodec.encodeChunk(""));
    }

    if (fields[4] == 0) {
      // Five characters per chunk
      for (int i = 0; i < content.length(); ) {
        int stop = i + 5;

        if (stop < content.length()) {
          result = ByteCodec.appendBytes(result, ByteCodec.encodeChunk(content.substring(i, stop)));
        } else {
          result = ByteCodec.appendBytes(result, ByteCodec.encodeChunk(content.substring(i)));
        }

        i = i + 5;
      }
    }
    else if (fields[4] == 1) {
      // Written trimmed; the header length counts these bytes.
      result = ByteCodec.appendBytes(result, content.trim().getBytes());
    }
    else if (fields[4] == 2) {
      // Unicode
      result = ByteCodec.appendBytes(result, content.trim().getBytes(Charset.forName("UTF-16LE")));
    }

    return result;
  }

  /**
   * Returns null when parsing of received bytes failed before the end.
   */
  public DBRecord getMessage() {
    return message;
  }

}
