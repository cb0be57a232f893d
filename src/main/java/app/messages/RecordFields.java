/*
 * Holds one record's fields as strings, either split from a "!@~"-separated line, built empty, or
 * given one by one, and exposes them through getters plus a few getters that turn null into "".
 * The static indexes give each field's position in the full nine-field layout. The four-field form
 * instead reads latitude, longitude, parent number and name from positions 0 to 3.
 */
package app.messages;

/**
 * RecordFields holds the fields of a record parsed from a separated string.
 */
public class RecordFields {
    /**
     * These indexes are mutable statics, so changing one changes how every later parse reads its
     * fields.
     */
    public static int dbNumberIndex = 0;
    public static int requestNumberIndex = 1;
    public static int typeIndex = 2;
    public static int subTypeIndex = 3;
    public static int latitudeIndex = 4;
    public static int longitudeIndex = 5;
    public static int parentNumberIndex = 6;
    public static int nameIndex = 7;
    public static int detailsIndex = 8;
    /**
     * Starts as "" so that getDetails returns "" after an eight-field or four-field parse, and
     * after the eight-argument constructor.
     */
    String details = "";
    String name;
    String dbNumber;
    String type;
    String latitude;
    String longitude;
    String parentNumber;
    String subType;
    String requestNumber;

    public RecordFields() {
        dbNumber = "";
        requestNumber = "";
        type = "";
        subType = "";
        latitude = "";
        longitude = "";
        parentNumber = "";
        name = "";
        details = "";


    }

    /**
     * Nine or more fields fill everything, including details. Exactly eight fill all but details,
     * and exactly four fill latitude, longitude, parent and name. Any other count leaves every
     * field null except details. Trailing empty fields are dropped by split, so a line ending in
     * "!@~" with empty details has eight fields. Null data throws NullPointerException.
     */
    public RecordFields(String data) {// including details
        String fields[] = data.split("!@~");
        if (fields != null && fields.length > 8) {
            dbNumber = fields[dbNumberIndex];
            requestNumber = fields[requestNumberIndex];
            type = fields[typeIndex];
            subType = fields[subTypeIndex];
            latitude = fields[latitudeIndex];
            longitude = fields[longitudeIndex];
            parentNumber = fields[parentNumberIndex];
            name = fields[nameIndex];
            details = fields[detailsIndex];
        } else if (fields != null && fields.length > 7) {
            dbNumber = fields[dbNumberIndex];
            requestNumber = fields[requestNumberIndex];
            type = fields[typeIndex];
            subType = fields[subTypeIndex];
            latitude = fields[latitudeIndex];
            longitude = fields[longitudeIndex];
            parentNumber = fields[parentNumberIndex];
            name = fields[nameIndex];
        } else if (fields != null && fields.length == 4) {
            latitude = fields[0];
            longitude = fields[1];
            parentNumber = fields[2];
            name = fields[3];
        }
    }

    public RecordFields(String aDBNumber, String aRequestNumber, String aType, String aSubType, String aLatitude, String aLongitude, String aParentNumber, String aName) {
        super();
        this.dbNumber = aDBNumber;
        this.requestNumber = aRequestNumber;
        this.type = aType;
        this.subType = aSubType;
        this.latitude = aLatitude;
        this.longitude = aLongitude;
        this.parentNumber = aParentNumber;
        this.name = aName;
    }

    /**
     * Orders by parent number with String.compareTo. Returns 0 when the other object or either
     * parent number is null, so such pairs compare as equal.
     */
    public int compareByParentNumber(RecordFields aRF) {
        String pn1 = this.getParentNumber();
        String pn2;
        if (aRF != null && (pn2 = aRF.getParentNumber()) != null && pn1 != null) {
            return pn1.compareTo(pn2);

        }

        return 0;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setDbNumber(String dbNumber) {
        this.dbNumber = dbNumber;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getSubType() {
        return subType;
    }

    public String getDbNumber() {
        return dbNumber;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getRequestNumber() {
        return requestNumber;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    /** The marker field: "H" marks a date header row. */
    public String getIdentity() {
        return getRequestNumber() == null ? "" : getRequestNumber();
    }

    /**
     * getBody and getCaption likewise turn null details and a null parent number into "".
     */
    public String getBody() {
        return getDetails() == null ? "" : getDetails();
    }

    public String getCaption() {
        return getParentNumber() == null ? "" : getParentNumber();
    }
}
