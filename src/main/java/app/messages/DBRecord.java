/*
 * Holds one database record: its service type name, a subtype number, position, times, texts and a
 * record number that child records store as their parent number. Children share that parent number
 * and this record's service type, and their subtype gives their role: 11 for text updates, 12 for
 * attachments, and 15, 16 and 18 for other attachments. The attachment lists feed the upload
 * methods, which turn each "checksum;size;date" entry into a Transfer on the application's file
 * transfer queue and return the checksums they queued. Map markers whose description holds the
 * record number give its last position, and a block of alias accessors at the end maps other names
 * onto the same fields.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.AffiliationType;
import com.lornevex.android.apps.lifering.AppConstants.ElementKind;
import com.lornevex.android.apps.lifering.AppConstants.MarkerColor;
import com.lornevex.android.apps.lifering.AppConstants.ReportType;
import com.lornevex.android.apps.lifering.AppConstants.ServiceType;
import com.lornevex.android.apps.lifering.AppConstants.StrengthLevel;
import com.lornevex.android.apps.lifering.AppConstants.TrackType;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.MapMarker;
import com.lornevex.android.apps.lifering.util.DBLocal;
import app.fields.FieldParser;
import app.protocol.message.EntityRecord;
import app.transfer.Kind;
import app.transfer.Transfer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.velrolor.osm.util.GeoPoint;

/**
 * DBRecord maps a record of the database.
 */
public class DBRecord implements Serializable {

    /**
     * Set through setPending and read by isPending and isEnabled.
     */
    boolean pending;
    /**
     * Read by isSent, isSynced and isSendable.
     */
    boolean sent = false;
    private boolean deleted;
    private EntityRecord source;
    private boolean selected;
    private double speed;
    /**
     * Meaning depends on type: an ElementKind ordinal for FIXEDPT, a ReportType ordinal for
     * REPORTS, and 11, 12, 15, 16 or 18 for the child roles the lookups below test for.
     */
    private int recordSubType;
    /**
     * Must be the exact name of a ServiceType constant, because getRecordType passes it to
     * ServiceType.valueOf. Any other string throws IllegalArgumentException, and an unset value
     * throws NullPointerException, as it does after the no-argument constructor.
     */
    private String type;
    private double latitude;
    private double longitude;
    /**
     * Child records store this value as their parent number. It also names the record's folder
     * under the DB transfer directory and ends the descriptor of its uploads.
     */
    private String dbRecordNumber;
    private int requestNumber;
    /**
     * The ServiceType constructor sets this to an empty string and the no-argument one leaves it
     * null. The child lookups call trim() on the value of every record they scan.
     */
    private String parentRecordNumber;
    private String name;
    /**
     * Comma-separated text: getDetailsField4 reads index 4, and the attachment scans read index 7
     * of a child's details.
     */
    private String details;
    private String label;
    private String text;
    private MarkerColor category;
    private String key;
    private String note;
    private long createdTime;
    private String sender;
    private int count;
    /**
     * Both constructors set this to STRENGTH_UNSET, so it is non-null until setStrength stores
     * something else.
     */
    private StrengthLevel strength;
    private AffiliationType identity;
    private long startTime;
    private long endTime;
    private TrackType trackType;
    private long modifiedTime;
    /**
     * Written only through setCode, which converts the text with FieldParser.parseIntOrMinusOne.
     * getReportType returns it.
     */
    private int code;
    private boolean visible;
    /**
     * Stays -1 until setStatus or setState stores a value.
     */
    private int status = -1;
    /**
     * Holds no negative value while it is written only by setPriority.
     */
    private int priority;

    /**
     * Instantiates a new dB record.
     */
    public DBRecord() {
        // Leaves type, dbRecordNumber and parentRecordNumber null. Callers must set type before
        // getRecordType or any lookup is used, and set the parent number before this record is
        // stored where other records' child scans will trim it.
        this.strength = StrengthLevel.STRENGTH_UNSET;
    }

    /**
     * Draws a fresh record number from the application singleton and sets an empty parent number.
     * A record built here therefore counts as top-level until setParentRecordNumber links it to a
     * parent.
     */
    public DBRecord(ServiceType type) {
        this.parentRecordNumber = "";
        this.type = type.toString();
        this.dbRecordNumber = LifeRingApplication.getInstance().nextRecordNumber();
        this.strength = StrengthLevel.STRENGTH_UNSET;
    }


    /**
     * Gets the strength.
     *
     * @return the strength
     */
    public StrengthLevel getKey() {
        // Returns the strength level, the same value getStrength returns. The String set by setKey
        // is read back by getKey2, not by this method.
        return strength;
    }

    /**
     * Matches recordSubType against enum ordinals: ElementKind for FIXEDPT records and ReportType
     * for REPORTS records. Any other type, or a subtype beyond the enum's last ordinal, falls
     * through to ElementKind.OBJECT's name. For example, a REPORTS record with subtype 1 returns
     * the name of ReportType's second constant. Throws NullPointerException when type is unset.
     */
    public String getSubTypeName() {
        if (type.equals(ServiceType.FIXEDPT.name())) {
            for (ElementKind el : ElementKind.values()) {
                if (el.ordinal() == recordSubType) {
                    return el.name();
                }
            }
        } else if (type.equals(ServiceType.REPORTS.name())) {
            for (ReportType re : ReportType.values()) {
                if (re.ordinal() == recordSubType) {
                    return re.name();
                }
            }
        } else if (type.equals(ServiceType.YYP.name())) {

        }
        return ElementKind.OBJECT.name();
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Gets the start time.
     *
     * @return the start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Gets the end time.
     *
     * @return the end time
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Gets the track type.
     *
     * @return the track type
     */
    public TrackType getTrackType() {
        return trackType;
    }

    /**
     * Gets the text.
     *
     * @return the text
     */
    public String getText() {
        // Maps null to "", so callers such as toRecordLine and findLatestText can call length()
        // and trim() on the result.
        return text == null ? "" : text;
    }

    /**
     * Returns the fifth comma-separated field of details, or null when details is null or has
     * fewer than five fields. For "a,b,c,d,e,f" it returns "e". String.split drops trailing empty
     * strings, so "a,b,c,d," counts only four fields and yields null.
     */
    public String getDetailsField4() {
        String fifthField = null;
        if (this.details != null) {
            String[] detailFields = null;
            try {
                detailFields = this.details.split(",");
            } catch (Exception e) {
            }
            if (detailFields != null && detailFields.length >= 5)
                fifthField = detailFields[4];
        }

        return fifthField;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    public ServiceType getRecordType() {
        // valueOf is case-sensitive, so "fixedpt" would not match the FIXEDPT constant.
        return ServiceType.valueOf(type);
    }

    /**
     * Gets the note.
     *
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * Gets the created time.
     *
     * @return the created time
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Checks if is selected.
     *
     * @return true, if is selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Checks if is sent.
     *
     * @return true, if is sent
     */
    public boolean isSent() {
        return sent;
    }

    /**
     * Checks if is deleted.
     *
     * @return true, if is deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Queues one upload for each entry that listAttachments(false) finds for this record and
     * returns the checksums it queued. It first sets the main activity's status text to "WAITING",
     * so it must run on the thread that may touch that view. Entries with fewer than three ';'
     * parts are skipped. An entry whose size or date fails to parse is dropped without output and
     * its checksum is left out of the result.
     */
    public ArrayList<String> uploadPending() {
        ArrayList<String> files = listAttachments(false);
        ArrayList<String> sentFiles = new ArrayList<>();

        LifeRingApplication.getInstance().getMainActivity().statusText.setText("WAITING");


        for (String f : files) {
            // For example, "ab12;2048;5000" gives checksum ab12, size 2048 and a date 5000
            // milliseconds after the epoch.
            String fsplit[] = f.split(";");
            // f = checksum;size;date

            if (fsplit != null && fsplit.length > 2) {
                try {
                    Transfer sendrec = new Transfer();
                    sendrec.setKind(Kind.GENERAL);
                    sendrec.setHeader(new ShortText(LifeRingApplication.getInstance().getTransferHeader()));
                    // S2S records upload under the FIXEDPT descriptor and other records under
                    // their own type, with a backslash before the record number. A REPORTS record
                    // numbered 42 gives REPORTS\42.
                    sendrec.setDescriptor(this.getType().equals("S2S") ? new BoundedName("FIXEDPT" + "\\" + this.dbRecordNumber) : new BoundedName(this.getType() + "\\" + this.dbRecordNumber));
                    sendrec.setChecksum(fsplit[0]);
                    sendrec.setTrailer(new ShortText("SRVRDBXFR"));
                    // Marker kind 'P' here, against 'F' in uploadFixed, is the only setting in
                    // which the transfers of those two methods differ.
                    sendrec.setMarkerKind('P');
                    sendrec.setDescription(SessionManager.getTransferDescription());
                    sendrec.setMarkerSuffix('G');
                    sendrec.setSize(Long.parseLong(fsplit[1]));
                    sendrec.setDate(new Date(Long.parseLong(fsplit[2])));
                    // The title is the record's folder under the DB transfer directory, which is
                    // the same folder the attachment scans check files against.
                    sendrec.setTitle(AppConstants.dbXferDir.getPath() + "/" + this.dbRecordNumber);

                    LifeRingApplication.getInstance().getFileTransferQueue().add(sendrec);
                    // The checksum is added only after the queue's add call returns without
                    // throwing, so the result lists the entries that reached the queue.
                    sentFiles.add(fsplit[0]);

                } catch (Exception e) {
                }

            }

        }

        return sentFiles;
    }

    /**
     * Builds a comma-separated line of: the local entity's short string, latitude and longitude to
     * five decimals, start and end times, subtype and text. Locale.US keeps the decimal point a
     * dot, so the numbers add no extra commas; for example, latitude 12.345678 prints as 12.34568.
     * The text is written as is, so any commas inside it appear as further separators.
     */
    public String toRecordLine() {
        long startTime = this.getStartTime();
        long endTime = this.getEndTime();
        String answer = String.format(Locale.US, "%s,%3.5f,%4.5f,%d,%d,%d,%s",
                SessionManager.getInstance().getLocalEntity().toShortString(),
                this.getLatitude(),
                this.getLongitude(),
                startTime, endTime,
                this.getRecordSubType(),
                this.getText());
        return answer;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Parses the category.
     *
     * @param aString the a string
     * @return the map marker. category
     */
    public MarkerColor parseCategory(String aString) {
        for (MarkerColor mat : MarkerColor.values()) {
            if (mat.name().equalsIgnoreCase(aString)) {
                return mat;
            }
        }
        return MarkerColor.CLEAR;
    }

    /**
     * Scans every stored record for this record's text children and returns the label, or else the
     * text, of the child with the newest modified time. Comparisons are strict, so the first child
     * scanned wins a tie, and a child whose modified time is 0 is never picked this way. For
     * example, child A (time 100, label "x") and child B (time 200, label empty, text "y") give
     * "y". Returns "" when no child qualifies.
     */
    public String findLatestText(boolean includeNewTempag) {
        String latestText = "";
        long tStamp = 0;
        for (DBRecord dbRecord : DBLocal.getAllRecords()) {
            // subtype 11 records carry texts of this record
            if (dbRecord != null &&
                    dbRecord.getRecordSubType() == 11 &&
                    dbRecord.getParentRecordNumber().trim().equals(this.getDbRecordNumber().trim()) &&
                    dbRecord.getRecordType() == this.getRecordType()) {
                if (dbRecord.getLabel() != null && dbRecord.getLabel().length() > 0
                        && dbRecord.getModifiedTime() > tStamp) {
                    tStamp = dbRecord.getModifiedTime();
                    latestText = dbRecord.getLabel().trim();
                } else if (dbRecord.getText() != null && dbRecord.getText().length() > 0
                        && dbRecord.getModifiedTime() > tStamp) {
                    tStamp = dbRecord.getModifiedTime();
                    latestText = dbRecord.getText().trim();
                } else {
                    // A child's name is only a fallback: it is used while nothing has been found
                    // yet and includeNewTempag is false. It does not advance tStamp, so a later
                    // child with a newer label or text still replaces it.
                    if (latestText.length() == 0 && dbRecord.getName() != null && !includeNewTempag)
                        latestText = dbRecord.getName().trim();
                }


            }
        }
        return latestText;
    }

    /**
     * Queues the caller's "checksum;size;date" entries the same way as uploadPendingItems, but
     * with marker kind 'F'. A parse failure prints a stack trace and skips that entry, leaving its
     * checksum out of the result.
     */
    public ArrayList<String> uploadFixed(ArrayList<String> files) {
        ArrayList<String> sentFiles = new ArrayList<>();
        LifeRingApplication.getInstance().getMainActivity().statusText.setText("WAITING");


        for (String f : files) {
            String fsplit[] = f.split(";");
            // f = checksum;size;date

            if (fsplit != null && fsplit.length > 2) {
                try {


                    Transfer sendrec = new Transfer();
                    sendrec.setKind(Kind.GENERAL);
                    sendrec.setHeader(new ShortText(LifeRingApplication.getInstance().getTransferHeader()));
                    sendrec.setDescriptor(this.getType().equals("S2S") ? new BoundedName("FIXEDPT" + "\\" + this.dbRecordNumber) : new BoundedName(this.getType() + "\\" + this.dbRecordNumber));
                    sendrec.setChecksum(fsplit[0]);
                    sendrec.setTrailer(new ShortText("SRVRDBXFR"));

                    sendrec.setMarkerKind('F');
                    sendrec.setDescription(SessionManager.getTransferDescription());
                    sendrec.setMarkerSuffix('G');
                    sendrec.setSize(Long.parseLong(fsplit[1]));
                    sendrec.setDate(new Date(Long.parseLong(fsplit[2])));
                    sendrec.setTitle(AppConstants.dbXferDir.getPath() + "/" + this.dbRecordNumber);

                    LifeRingApplication.getInstance().getFileTransferQueue().add(sendrec);
                    sentFiles.add(fsplit[0]);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        return sentFiles;
    }

    /**
     * Returns the point of the newest marker whose trimmed description contains the given record's
     * number and whose type equals that record's ServiceType ordinal. Returns null when the marker
     * list is null, empty or has no match. The >= test lets a later marker with an equal time
     * replace an earlier one. Iterating the copy-on-write list walks a snapshot, so concurrent
     * marker changes do not disturb the loop.
     */
    public GeoPoint findLastPoint(DBRecord record, boolean includeNewTempag) {
        CopyOnWriteArrayList<MapMarker> rMarkers = LifeRingApplication.getInstance().getMapMarkers();

        if (rMarkers != null && rMarkers.size() > 0) {

            GeoPoint lastPoint = null;
            long tStamp = 0;

            for (MapMarker marker : rMarkers) {
                // contains is a substring test, so a record numbered 12 also matches a description
                // holding 123.
                if (marker != null && marker.getDescription().trim().contains(record.getDbRecordNumber()) &&
                        marker.getType() == record.getRecordType().ordinal()) {

                    if (marker.getTime() >= tStamp) {
                        tStamp = marker.getTime();
                        lastPoint = marker.getPoint();
                    }

                }
            }

            return lastPoint;

        }
        return null;

    }

    /**
     * Sets the speed.
     *
     * @param speed the new speed
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setPriority(int priority) {
        // Clamps negative values to 0: -3 stores 0 and 5 stores 5.
        this.priority = Math.max(0, priority);
    }

    /**
     * Sets the modified time.
     *
     * @param time the new modified time
     */
    public void setModifiedTime(long time) {
        this.modifiedTime = time;
    }

    /**
     * Sets the strength.
     *
     * @param trackKey the new strength
     */
    public void setStrength(StrengthLevel trackKey) {
        this.strength = trackKey;
    }

    /**
     * Sets the tracktype.
     *
     * @param tt the new tracktype
     */
    public void setTrackType(TrackType tt) {
        this.trackType = tt;
    }

    /**
     * Sets the category.
     *
     * @param category the new category
     */
    public void setCategory(MarkerColor category) {
        this.category = category;
    }

    public void setIdentity(AffiliationType identity) {
        this.identity = identity;
    }

    /**
     * Consumes the iterator and appends the entries of this record's subtype-12 children to files.
     * For a child with at least eight comma-separated details fields, first=true adds only the
     * part of field 7 before ';', and only when it is longer than one character, not "0" and
     * contains a dot; first=false adds all of field 7. Children with fewer fields are skipped. A
     * child with null details falls back to its text: first adds the part before the first ';',
     * and otherwise the whole text is added.
     */
    public void collectAttachments(Iterator<DBRecord> libSnapshot, ArrayList<String> files, boolean first) {
        while (libSnapshot.hasNext()) {
            DBRecord dbRecord = libSnapshot.next();

            // subtype 12 records are attachments
            if (dbRecord != null && dbRecord.getParentRecordNumber().trim().equals(this.getDbRecordNumber().trim())
                    && dbRecord.getRecordType() == this.getRecordType() &&
                    dbRecord.getRecordSubType() == 12) {

                if (dbRecord.getDetails() != null) {
                    String fields[] = dbRecord.getDetails().split(",");

                    if (fields != null && fields.length > 7) {
                        String attach[] = fields[7].split(";");
                        File f = new File(AppConstants.dbXferDir.getPath() + "/"
                                + dbRecord.getParentRecordNumber().trim() + "/" + attach[0].trim());
                        // With eighth field "p.jpg;2048;5000", first=true adds "p.jpg" and
                        // first=false adds "p.jpg;2048;5000".
                        if (first || !f.exists()) {
                            if (!first)
                                files.add(fields[7]);
                            else
                                // first time pick
                                if (attach[0] != null && !attach[0].equals("0")
                                && attach[0].length() > 1 && attach[0].contains(".")) // filename
                                files.add(attach[0]);
                        } else
                            files.add(fields[7]);
                    } else
                        continue;
                } else if (dbRecord.getText() != null) {
                    String attach[] = dbRecord.getText().split(";");

                    // getText returns "" for unset text, and "".split(";") yields one empty
                    // element, so with first set such a child adds an empty string.
                    if (first && attach != null && attach.length > 0)
                        files.add(attach[0]);
                    else if (!first)
                        files.add(dbRecord.getText());
                } else
                    continue;
            }

        }
    }

    public void setSource(EntityRecord source) {
        this.source = source;
    }

    /**
     * Works like uploadPending, but queues the entries of the caller's list instead of listing
     * this record's attachments itself.
     */
    public ArrayList<String> uploadPendingItems(ArrayList<String> files) {
        ArrayList<String> sentFiles = new ArrayList<>();

        LifeRingApplication.getInstance().getMainActivity().statusText.setText("WAITING");


        for (String f : files) {
            String fsplit[] = f.split(";");
            // f = checksum;size;date

            if (fsplit != null && fsplit.length > 2) {
                try {


                    Transfer sendrec = new Transfer();
                    sendrec.setKind(Kind.GENERAL);
                    sendrec.setHeader(new ShortText(LifeRingApplication.getInstance().getTransferHeader()));
                    sendrec.setDescriptor(this.getType().equals("S2S") ? new BoundedName("FIXEDPT" + "\\" + this.dbRecordNumber) : new BoundedName(this.getType() + "\\" + this.dbRecordNumber));
                    sendrec.setChecksum(fsplit[0]);
                    sendrec.setTrailer(new ShortText("SRVRDBXFR"));
                    sendrec.setMarkerKind('P');
                    sendrec.setDescription(SessionManager.getTransferDescription());
                    sendrec.setMarkerSuffix('G');
                    sendrec.setSize(Long.parseLong(fsplit[1]));
                    sendrec.setDate(new Date(Long.parseLong(fsplit[2])));
                    sendrec.setTitle(AppConstants.dbXferDir.getPath() + "/" + this.dbRecordNumber);

                    LifeRingApplication.getInstance().getFileTransferQueue().add(sendrec);
                    sentFiles.add(fsplit[0]);

                } catch (Exception e) {
                }

            }

        }

        return sentFiles;
    }

    /**
     * Applies the same field-7 rules as collectAttachments, but to children of subtypes 15, 16 and
     * 18 across all stored records. With first false, each entry gets ';' and the child's subtype
     * appended, so field 7 "x;10;20" from a subtype-16 child becomes "x;10;20;16". The upload
     * methods read only the first three parts of such an entry. An exception during the scan is
     * printed, and the entries gathered before it are returned.
     */
    public ArrayList<String> listOtherAttachments(boolean first) {
        ArrayList<String> files = new ArrayList<>();

        try {
            for (DBRecord dbRecord : DBLocal.getAllRecords()) {
                // only records of subtypes 15, 18 and 16 are collected here
                if (dbRecord == null
                        || !dbRecord.getParentRecordNumber().trim().equals(this.getDbRecordNumber().trim())
                        || dbRecord.getRecordType() != this.getRecordType()
                        || (
                        dbRecord.getRecordSubType() != 15
                                && dbRecord.getRecordSubType() != 18
                                && dbRecord.getRecordSubType() != 16))
                    continue;
                if (dbRecord.getDetails() != null) {
                    String fields[] = dbRecord.getDetails().split(",");

                    if (fields != null && fields.length > 7) {
                        String attach[] = fields[7].split(";");
                        File f = new File(AppConstants.dbXferDir.getPath() + "/"
                                + dbRecord.getParentRecordNumber().trim() + "/" + attach[0].trim());
                        if (first || !f.exists()) {
                            if (!first)
                                files.add(fields[7] + ";" + dbRecord.getRecordSubType());
                            else
                                // first time pick
                                if (attach[0] != null && !attach[0].equals("0")
                                && attach[0].length() > 1 && attach[0].contains(".")) // filename
                                files.add(attach[0]);
                        } else
                            files.add(fields[7] + ";" + dbRecord.getRecordSubType());
                    } else
                        continue;
                } else if (dbRecord.getText() != null) {
                    String attach[] = dbRecord.getText().split(";");

                    if (first && attach != null && attach.length > 0)
                        files.add(attach[0]);
                    else if (!first)
                        files.add(dbRecord.getText() + ";" + dbRecord.getRecordSubType());
                } else
                    continue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The key String is read back by getKey2; getKey returns the strength level instead.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPending() {
        return pending;
    }

    public String getKey2() {
        return this.key;
    }

    /**
     * Runs collectAttachments over every stored record into a new list. An exception during the
     * scan is printed, and the partial list is still returned.
     */
    public ArrayList<String> listAttachments(boolean first) {
        ArrayList<String> files = new ArrayList<>();

        try {
            collectAttachments(DBLocal.getAllRecords().iterator(), files, first);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Sets the longitude.
     *
     * @param longitude the new longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Sets the record sub type.
     *
     * @param idInteger the new record sub type
     */
    public void setRecordSubType(int idInteger) {
        this.recordSubType = idInteger;
    }

    /**
     * Sets the end time.
     *
     * @param endTime the new end time
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Sets the db record number.
     *
     * @param dbRecNum the new db record number
     */
    public void setDbRecordNumber(String dbRecNum) {
        this.dbRecordNumber = dbRecNum;
    }

    public void ignoreLegacyInt(int ignore) {
    }

    /**
     * Sets the created time.
     *
     * @param createdTime the new created time
     */
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Sets the details.
     *
     * @param details the new details
     */
    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Sets the pending.
     *
     * @param i the new pending
     */
    public void setPending(boolean i) {
        pending = i;
    }

    /**
     * Sets the request number.
     *
     * @param requestNumber the new request number
     */
    public void setRequestNumber(int requestNumber) {
        this.requestNumber = requestNumber;
    }

    /**
     * Sets the identity from string.
     *
     * @param aString the new identity from string
     */
    public void setIdentityFromString(String aString) {
        // Parses a decimal ordinal and stores the listed AffiliationType constant with that
        // ordinal. A number that matches none of them stores ID_UNKNOWN. Text that does not parse,
        // including null, throws inside the try and leaves identity unchanged.
        AffiliationType ati = AffiliationType.ID_UNKNOWN;
        try {
            int types = Integer.parseInt(aString);
            if (types == AffiliationType.ID_FRIEND.ordinal())
                ati = AffiliationType.ID_FRIEND;
            else if (types == AffiliationType.ID_HOSTILE.ordinal())
                ati = AffiliationType.ID_HOSTILE;
            else if (types == AffiliationType.ID_AFRIEND.ordinal())
                ati = AffiliationType.ID_AFRIEND;
            else if (types == AffiliationType.ID_SUSPECT.ordinal())
                ati = AffiliationType.ID_SUSPECT;
            else if (types == AffiliationType.ID_FAKER.ordinal())
                ati = AffiliationType.ID_FAKER;
            else if (types == AffiliationType.ID_JOKER.ordinal())
                ati = AffiliationType.ID_JOKER;
            else if (types == AffiliationType.ID_NEUTRAL.ordinal())
                ati = AffiliationType.ID_NEUTRAL;
            else if (types == AffiliationType.ID_PENDING.ordinal())
                ati = AffiliationType.ID_PENDING;
            else if (types == AffiliationType.ID_UNSPECIFIED.ordinal())
                ati = AffiliationType.ID_UNSPECIFIED;
            else if (types == AffiliationType.ID_OTHER.ordinal())
                ati = AffiliationType.ID_OTHER;
            else if (types == AffiliationType.ID_UNSET.ordinal())
                ati = AffiliationType.ID_UNSET;
            else if (types == AffiliationType.ID_LAST.ordinal())
                ati = AffiliationType.ID_LAST;
            setIdentity(ati);
        } catch (Exception e) {
        }

    }

    /**
     * Sets the selected.
     *
     * @param b the new selected
     */
    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the label.
     *
     * @param label the new label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public void ignoreLegacyFlag(boolean ignore) {
    }

    public GeoPoint getLastPoint() {
        return findLastPoint(this, false);
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the sent.
     *
     * @param b the new sent
     */
    public void setSent(boolean b) {
        sent = b;
    }

    /**
     * Gets the db record number.
     *
     * @return the db record number
     */
    public String getDbRecordNumber() {
        return dbRecordNumber;
    }

    /**
     * Sets the parent record number.
     *
     * @param parentRecordNumber the new parent record number
     */
    public void setParentRecordNumber(String parentRecordNumber) {
        this.parentRecordNumber = parentRecordNumber;
    }

    public void ignoreLegacyFlag2(boolean ignore) {
    }

    public EntityRecord getSource() {
        return this.source;
    }

    /**
     * Sets the sender.
     *
     * @param sender the new sender
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * Sets the visible.
     *
     * @param visible the new visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Gets the details.
     *
     * @return the details
     */
    public String getDetails() {
        return details;
    }

    /**
     * Sets the code.
     *
     * @param code the new code
     */
    public void setCode(String code) {
        // setReportType also passes through here, so both store the FieldParser.parseIntOrMinusOne
        // result.
        this.code = FieldParser.parseIntOrMinusOne(code);
    }

    /**
     * Sets the deleted.
     *
     * @param b the new deleted
     */
    public void setDeleted(boolean b) {
        deleted = b;
    }

    /**
     * Gets the speed.
     *
     * @return the speed
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * Sets the track type from string.
     *
     * @param trackType the new track type from string
     */
    public void setTrackTypeFromString(String trackType) {
        // Maps a decimal ordinal to the listed TrackType constant with that ordinal. Unlike
        // setIdentityFromString there is no default value, so an unmatched number or unparseable
        // text leaves trackType as it was, which is null on a new record.
        try {
            int tt = Integer.parseInt(trackType);
            if (tt == TrackType.TT_GRND.ordinal())
                setTrackType(TrackType.TT_GRND);
            else if (tt == TrackType.TT_AIR.ordinal())
                setTrackType(TrackType.TT_AIR);
            else if (tt == TrackType.TT_SEA.ordinal())
                setTrackType(TrackType.TT_SEA);
            else if (tt == TrackType.TT_FIXED.ordinal())
                setTrackType(TrackType.TT_FIXED);
            else if (tt == TrackType.TT_EW.ordinal())
                setTrackType(TrackType.TT_EW);
            else if (tt == TrackType.TT_POINT.ordinal())
                setTrackType(TrackType.TT_POINT);
            else if (tt == TrackType.TT_SENSOR.ordinal())
                setTrackType(TrackType.TT_SENSOR);
            else if (tt == TrackType.TT_SUB.ordinal())
                setTrackType(TrackType.TT_SUB);
            else if (tt == TrackType.TT_SPACE.ordinal())
                setTrackType(TrackType.TT_SPACE);
            else if (tt == TrackType.TT_LAST.ordinal())
                setTrackType(TrackType.TT_LAST);
            else if (tt == TrackType.TT_UNSET.ordinal())
                setTrackType(TrackType.TT_UNSET);
        } catch (Exception e) {
        }

    }

    /**
     * Gets the count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the text.
     *
     * @param text the new text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the identity.
     *
     * @return the identity
     */
    public AffiliationType getIdentity() {
        return identity;
    }

    /**
     * Sets the type.
     *
     * @param type the new type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the note.
     *
     * @param note the new note
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Gets the latest text of this record.
     *
     * @return the latest text
     */
    public String getFullText() {
        // Passing false lets a child's name serve as the fallback text.
        return findLatestText(false);
    }

    /**
     * Gets the latitude.
     *
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets the longitude.
     *
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }


    public String getName() {
        return name;
    }

    /**
     * Gets the modified time.
     *
     * @return the modified time
     */
    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Gets the parent record number.
     *
     * @return the parent record number
     */
    public String getParentRecordNumber() {
        return parentRecordNumber;
    }


    /**
     * The text is printed raw, so unset text shows as "null" here, while getText would give "".
     */
    @Override
    public String toString() {
        return "DBRecord [dbRecordNumber=" + dbRecordNumber + ", requestNumber=" + requestNumber + ", type=" + type
                + ", recordSubType=" + recordSubType + ", latitude=" + latitude + ", longitude=" + longitude
                + ", parentRecordNumber=" + parentRecordNumber + ", name=" + name + ", details=" + details
                + ", label=" + label + ", text=" + text + "]";
    }

    /**
     * Gets the sender.
     *
     * @return the sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * Gets the record sub type.
     *
     * @return the record sub type
     */
    public int getRecordSubType() {
        return recordSubType;
    }

    /**
     * Checks if is visible.
     *
     * @return true, if is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Gets the code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the request number.
     *
     * @return the request number
     */
    public int getRequestNumber() {
        return requestNumber;
    }

    /**
     * Gets the category.
     *
     * @return the category
     */
    public MarkerColor getCategory() {
        return category;
    }



    // ---- members under the names the screens, map layers and messages use ----
    private double aor;
    private String battleDimension;
    private int fontStatus;
    private int iconIndex = -1;
    private String modifier;
    private Object payload;
    private String shortCode = "";
    private String symbolCode = "";
    private String unitCode = "";
    private boolean elevation;
    private boolean blinkOn;
    private int changeState;
    /**
     * Starts as "" and setOwnerName turns null into "", so this field is never null. It is
     * separate from sender, which setOwner writes.
     */
    private String ownerName = "";

    /**
     * Many of the one-line methods below are second names for the accessors above. They keep those
     * methods' null handling and exceptions, for example getServiceType throws just as
     * getRecordType does.
     */
    public AffiliationType getAffiliation() { return getIdentity(); }
    public AffiliationType getKind() { return getIdentity(); }
    public StrengthLevel getStrength() { return getKey(); }
    public MarkerColor getColor() { return getCategory(); }
    public String getComment() { return getNote(); }
    public String getBody() { return getText(); }
    public String getMessage() { return getText(); }
    public String getData() { return getText() == null ? "" : getText(); }
    public void setContent(String content) { setText(content); }
    public void setMessage(String message) { setText(message); }
    public String getDescription() { return getDetails(); }
    public void setDescription(String description) { setDetails(description); }
    public String getTopic() { return getLabel(); }
    public void setTitle(String title) { setLabel(title); }
    public void setReportLabel(String label) { setLabel(label); }
    public String getDbName() { return getType(); }
    public ServiceType getServiceType() { return getRecordType(); }
    /**
     * Ordinal of the parsed ServiceType; findLastPoint compares marker types against this value.
     * It throws as getRecordType does when type is not a constant name.
     */
    public int getTypeIndex() { return getRecordType().ordinal(); }
    public String getId() { return getDbRecordNumber(); }
    public void setId(String id) { setDbRecordNumber(id); }
    public void setRowId(String id) { setDbRecordNumber(id); }
    public String getRecNum() { return getDbRecordNumber(); }
    public String getRecordId() { return getDbRecordNumber(); }
    /** The folder of the record's files under the DB transfer directory. */
    public String getFolder() { return getDbRecordNumber(); }
    /**
     * Maps a null parent number to "", so getLinkedRecNum and getParentId never return null,
     * unlike getParentRecordNumber.
     */
    public String getIncidentId() { return getParentRecordNumber() == null ? "" : getParentRecordNumber(); }
    public String getLinkedRecNum() { return getIncidentId(); }
    public String getParentId() { return getIncidentId(); }
    public void setParentNum(String parent) { setParentRecordNumber(parent); }
    public int getIconType() { return getRecordSubType(); }
    public int getMsgType() { return getRecordSubType(); }
    /**
     * setRecordType and setPointType write recordSubType. The service type changes only through
     * setType or the ServiceType constructor.
     */
    public void setRecordType(int subType) { setRecordSubType(subType); }
    public void setPointType(int subType) { setRecordSubType(subType); }
    public String getOrigin() { return getSender(); }
    public String getUserName() { return getSender(); }
    /**
     * Each of these four setters writes the sender field that getOrigin and getUserName read.
     */
    public void setUserName(String user) { setSender(user); }
    public void setOwner(String owner) { setSender(owner); }
    public void setOwnerId(String owner) { setSender(owner); }
    public void setUserId(String user) { setSender(user); }
    public void setOwnerName(String name) { ownerName = name == null ? "" : name; }
    public String getSortName() { return getName() == null ? "" : getName(); }
    /** The label when asked for and set, else the name. */
    public String getDisplayName(boolean preferLabel) {
        // With label "Alpha" and name "b", true gives "Alpha" and false gives "b". An empty label
        // gives "b" either way, and a null name gives "".
        return preferLabel && getLabel() != null && getLabel().length() > 0 ? getLabel() : getSortName();
    }
    public String getUuid() { return getDbRecordNumber(); }
    public long getTimestamp() { return getCreatedTime(); }
    public long getUpdatedTime() { return getModifiedTime(); }
    public long getExpiryTime() { return getEndTime(); }
    /**
     * Writes createdTime, which getTimestamp reads back.
     */
    public void setTime(long time) { setCreatedTime(time); }
    public void setState(int state) { setStatus(state); }
    public void setReportNumber(int number) { setRequestNumber(number); }
    public void setHighlighted(boolean highlighted) { setSelected(highlighted); }
    public void setIgnoreLegacyFlag2(boolean ignore) { ignoreLegacyFlag2(ignore); }
    public EntityRecord getEntity() { return getSource(); }
    public EntityRecord getEntityRecord() { return getSource(); }
    public void setEntityRecord(EntityRecord entity) { setSource(entity); }
    /**
     * Both methods run findLastPoint on this record, scanning every map marker on each call, and
     * may return null.
     */
    public GeoPoint getPosition() { return getLastPoint(); }
    public GeoPoint getScreenPosition() { return getLastPoint(); }
    /**
     * Scans every stored record on each call, as listAttachments does.
     */
    public ArrayList<String> getPhotos(boolean first) { return listAttachments(first); }
    /**
     * Always writes five decimals with a dot separator: latitude 1.5 and longitude -2 give
     * "1.50000,-2.00000".
     */
    public String getGpsText() { return String.format(Locale.US, "%.5f,%.5f", getLatitude(), getLongitude()); }
    public boolean isHidden() { return !isVisible(); }
    public boolean isLost() { return isDeleted(); }
    public boolean isSynced() { return isSent(); }
    /** Not yet sent and not deleted. */
    public boolean isSendable() { return !isSent() && !isDeleted(); }
    /**
     * Stamps the current wall-clock milliseconds, the value findLatestText compares to pick the
     * newest child text.
     */
    public void refresh() { setModifiedTime(System.currentTimeMillis()); }
    /** The report type is the record's code (its ordinal), as the forms and the server set it. */
    public int getReportType() { return getCode(); }
    public void setReportType(String type) { setCode(type); }
    public double getAor() { return aor; }
    public String getBattleDimension() { return battleDimension; }
    public int getFontStatus() { return fontStatus; }
    public int getIconIndex() { return iconIndex; }
    public String getModifier() { return modifier; }
    public Object getPayload() { return payload; }
    public void setPayload(Object payload) { this.payload = payload; }
    public String getShortCode() { return shortCode; }
    public String getSymbolCode() { return symbolCode; }
    public String getUnitCode() { return unitCode; }
    public String getUnitInfo() { return unitCode; }
    public boolean hasElevation() { return elevation; }
    public boolean isBlinkOn() { return blinkOn; }
    public void setBlinkOn(boolean blinkOn) { this.blinkOn = blinkOn; }
    public void setChangeState(int state) { changeState = state; }
    public int getChangeState() { return changeState; }
    public String getLabel(boolean preferLabel) { return getDisplayName(preferLabel); }
    /**
     * Stores the inverse, so setHidden(true) makes isVisible false and isHidden true.
     */
    public void setHidden(boolean hidden) { setVisible(!hidden); }
    public void setUuid(String uuid) { setDbRecordNumber(uuid); }
    public void setRecordId(String id) { setDbRecordNumber(id); }
    /** A unit takes fire requests while it has records waiting to be uploaded. */
    public boolean isEnabled() { return isPending(); }
    /**
     * Applies the same test as isSendable: not sent and not deleted.
     */
    public boolean isTargetEnabled() { return isSendable(); }
}
