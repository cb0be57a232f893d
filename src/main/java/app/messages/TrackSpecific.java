/*
 * Holds one track's state: where it came from, its type and affiliation, its texts, a status
 * letter and flags. It also keeps four value slots (window, count, rate, mode), each with a
 * set-flag, plus per-type sea, air, ground and fixed sub-objects. The constructor runs
 * resetDefaults, after which the apply methods copy fields of an incoming air, sea or ground
 * amplification message into the texts, value slots and header and footer. toRecordString flattens
 * the track into one comma-separated line, and restoreFromFields reads the same positions back in
 * the same order, handing the shared FieldParser and running offset to each sub-object in turn. A
 * second block of members exposes the same state under other names and adds extra report fields
 * with getters.
 */
package app.messages;

import android.util.Log;
import app.fields.FieldParser;
import app.protocol.message.AirAmplifyMessage;
import app.protocol.message.GroundAmplifyMessage;
import app.protocol.message.SeaAmplifyMessage;
import com.lornevex.android.apps.lifering.AppConstants;

/**
 * TrackSpecific represents the data of a single track record: message source, track type and affiliation,
 * its text fields and flags, and the type-specific sea/air/ground/fixed data.
 */

public class TrackSpecific {
    private static final String appTag = AppConstants.appTag;
    private static final String className = TrackSpecific.class.getSimpleName();

    /**
     * Stays false after resetDefaults; only setActive changes it, including through the last item
     * read by restoreFromFields.
     */
    private boolean active = false;
    private ShortCode2 shortCode;
    private AppConstants.SourceType sourceType;
    private String sourceText;
    private AppConstants.TrackType trackType;
    private AppConstants.AffiliationType affiliation;

    // control fields
    private AppConstants.MessageSource messageSource;
    private char statusChar; // one of A, C, E, I, S, otherwise blank
    /**
     * Copied as is into the record and back; it is zero after resetDefaults.
     */
    private int sequence;

    // payload text fields...
    private String primaryText;
    private String secondText;
    private String textValue;

    // descriptive texts
    private String label; // at most 6 characters
    private String headerCode;
    private String remarks;

    // first set of flags
    private boolean flagOne;
    private boolean flagTwo;
    private boolean flagThree;
    private boolean flagFour;
    private boolean flagFive;
    private boolean flagSix;

    // misc. flags
    private boolean busy = false;


    // type-specific data
    private SpaceAmplificationMessage spaceData;
    /**
     * resetDefaults builds fresh sea, air, ground and fixed objects, so restoreFromFields and
     * toRecordString can call into them right after construction. spaceData, by contrast, starts
     * null.
     */
    private SeaSpecificData seaData;
    private AirSpecific airData;
    private GroundSpecific groundData;
    private FixedSpecific fixedData;


    private String headerText;
    private String footerText;


    private String detailOne;
    private String detailTwo;
    private String ownerLabel;
    /**
     * This field is package-private. A null value is written to the record as the DETECT_UNKNOWN
     * ordinal and makes hasDetectDetails false.
     */
    AppConstants.DetectType detectType;

    private String notes;


    private String extraText;
    private AppConstants.StrengthLevel strength;
    private int fieldIndex = 0; // only valid when restoring from fields

    /**
     * Set by applySeaMessage only when the message's created time is above zero.
     */
    private long elapsed;

    // common footer...
    private boolean windowSet;
    private boolean countSet;
    private boolean rateSet;
    private boolean modeSet;
    /**
     * Each value means something only while its matching Set flag is true. The apply methods set
     * flag and value together and never clear a flag, so a value from an earlier message survives
     * until a later one supplies a new one.
     */
    private int windowValue;
    private int countValue;
    private int rateValue;
    private int modeValue;

    /**
     * Every field resetDefaults touches gets its default here; all others keep Java's zero, false
     * or null defaults or their initializers.
     */
    public TrackSpecific() {
        resetDefaults();
    }



    public SeaSpecificData getSeaData() {
        return seaData;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public SpaceAmplificationMessage getSpaceData() {
        return spaceData;
    }

    public String getFooterText() {
        return footerText;
    }

    public  String getExtraText() {
        return extraText;
    }

    public AppConstants.StrengthLevel getStrength() {
        return strength;
    }

    public String getRemarks() {
        return remarks;
    }

    public ShortCode2 getShortCode() {
        return shortCode;
    }

    public int getSequence() {
        return sequence;
    }

    public AppConstants.TrackType getTrackType() {
        return trackType;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the control fields to a manual, local, friendly ground track with blank status,
     * empty label and a fresh short code, and replaces the four sub-objects. Fields it does not
     * touch, such as flagTwo, flagFive, the texts, and the window, count, rate and mode values and
     * their flags, keep what they held.
     */
    public void resetDefaults() {
        spaceData = null;
        setMessageSource(AppConstants.MessageSource.LOCAL);
        setSourceType(AppConstants.SourceType.SRC_MANUAL);
        setSequence(0);
        setShortCode(new ShortCode2());
        setStrength(AppConstants.StrengthLevel.STRENGTH_UNSET);
        setTrackType(AppConstants.TrackType.TT_GRND);
        setAffiliation(AppConstants.AffiliationType.ID_FRIEND);
        setLabel(null);
        setStatusChar(' ');
        setActive(false);

        setFlagOne(false);
        setFlagThree(false);
        setFlagSix(false);
        setFlagFour(false);

        seaData = new SeaSpecificData();
        airData = new AirSpecific();
        groundData = new GroundSpecific();
        fixedData = new FixedSpecific();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * After setStatusChar this is false exactly when the status is blank.
     */
    public boolean isValidStatusChar() {
        boolean result = statusChar == 'E' ||
                         statusChar == 'S' ||
                         statusChar == 'A' ||
                         statusChar == 'I' ||
                         statusChar == 'C';
        return result;
    }

    public boolean isFlagTwo() {
        return flagTwo;
    }

    public boolean isFlagFive() {
        return flagFive;
    }

    public boolean isFlagFour() {
        return flagFour;
    }

    public boolean isFlagThree() {
        return flagThree;
    }

    public boolean isWindowSet() {
        return windowSet;
    }

    public boolean isCountSet() {
        return countSet;
    }

    public boolean isRateSet() {
        return rateSet;
    }

    public boolean isModeSet() {
        return modeSet;
    }


    public boolean isFlagOne() {
        return flagOne;
    }

    public boolean isFlagSix() {
        return flagSix;
    }

    /**
     * Writes 22 items, each followed by a comma, so the line ends in a comma. In order they are:
     * track type, affiliation, source ordinal, source name, short code, label, detect ordinal,
     * source text, text value, header code, primary text, sequence, status, flags one, two, three
     * and six, the sea, air, ground and fixed sub-records, then active. flagFour and flagFive are
     * not written. Empty or null texts are written as '---'. Message source and detect type are
     * stored as enum ordinals, so reordering those enums changes what stored records mean.
     */
    public String toRecordString() {
        StringBuffer sb = new StringBuffer();

        sb
                .append(getTrackType() == null ? 'G' : AppConstants.trackTypeCode(getTrackType()))
                .append(",")
                .append(getAffiliation() == null ? 'U' : AppConstants.affiliationCode(getAffiliation()))
                .append(",")
                .append(getMessageSource() == null ? 0 : getMessageSource().ordinal())
                .append(",")
                .append(AppConstants.sourceTypeName(getSourceType()))
        .append(",")
        .append(shortCode != null && getShortCode().getCode() != null && getShortCode().getCode().length() > 0 ? getShortCode().getCode() : "---")
                .append(",")
                .append(label != null && label.length() > 0 ? label : "---")
                .append(",")
                .append(detectType == null ? AppConstants.DetectType.DETECT_UNKNOWN.ordinal() : detectType.ordinal())
                .append(",")
                .append(sourceText != null && sourceText.length() > 0 ? sourceText : "---")
                .append(",")
                .append(textValue != null && textValue.length() > 0 ? textValue : "---")
                .append(",")
                .append(headerCode != null && headerCode.length() > 0 ? headerCode : "---")
                .append(",")
                .append(primaryText != null && primaryText.length() > 0 ? primaryText : "---")
                .append(",")
                .append(sequence)
                .append(",")
                .append(statusChar)
                .append(",")
                .append(FieldParser.boolToChar(flagOne, true))
                .append(",")
                .append(FieldParser.boolToChar(flagTwo, true))
                .append(",")
                .append(FieldParser.boolToChar(flagThree, true))
                .append(",")
                .append(FieldParser.boolToChar(flagSix, true))
                .append(",")
                .append(seaData != null && seaData.serialize().length() > 0 ? seaData.serialize() : "---")
                .append(",")
                .append(airData != null && airData.describe().length() > 0 ? airData.describe() : "---")
                .append(",")
                .append(groundData != null && groundData.describe().length() > 0 ? groundData.describe() : "---")
                .append(",")
                .append(fixedData != null && fixedData.describe().length() > 0 ? fixedData.describe() : "---")
                .append(",")
                .append(FieldParser.boolToChar(isActive(), true))
                .append(",");

        return sb.toString();
    }

    public void setStatusChar(char statusChar_) {
        statusChar_ = Character.toUpperCase(statusChar_);
        statusChar = statusChar_ != 'A' &&
                statusChar_ != 'C' &&
                statusChar_ != 'E' &&
                statusChar_ != 'I' &&
                statusChar_ != 'S'  ? ' ' : Character.toUpperCase(statusChar_);
    }

    public void setSequence(int sequence_) {
        sequence = sequence_;
    }

    public void setElapsed(long elapsed_) {
        elapsed = elapsed_;
    }

    public void setStrength(AppConstants.StrengthLevel l) {
        strength = l;
    }

    /**
     * Any type other than TT_SPACE drops the space record, so setSpaceData must come after the
     * type is set to TT_SPACE, or the data is lost on the next change of type.
     */
    public void setTrackType(AppConstants.TrackType trackType_) {
        trackType = trackType_;

        if (trackType != AppConstants.TrackType.TT_SPACE) {
            spaceData = null;
        }
    }

    public void setMessageSource(AppConstants.MessageSource messageSource_) {
        messageSource = messageSource_;
    }

    public void setSourceType(AppConstants.SourceType sourceType_) {
        sourceType = sourceType_;
    }

    public void setDetectType(AppConstants.DetectType dt) {
        detectType = dt;
    }

    public void setAffiliation(AppConstants.AffiliationType affiliation_) {
        affiliation = affiliation_;
    }

    /**
     * Null becomes empty and longer text is cut, so "ALPHA123" is stored as "ALPHA1".
     */
    public void setLabel(String label_) {
        label = label_ == null ? new String() : label_.substring(0, label_.length() < 6 ? label_.length() : 6);
    }
    ///// AirSpecific section
    public void applyAirMessage(AirAmplifyMessage m) { // just copy in what's there
        // The text is replaced only when the message's text is non-empty, and it is stored
        // trimmed.
        if (m.getTextField() != null && m.getTextField().getText().length() > 0) {
            textValue = m.getTextField().getText().trim();
        }

        // Level feeds the window slot, count the count slot, rate the rate slot and mode the mode
        // slot, each only when the message says it has that value.
        if (m.hasLevel()) {
            setWindowSet(true);
            windowValue = m.getLevel();
        }
        if (m.hasCount()) {
            setCountSet(true);
            countValue = m.getCount();
        }

        if (m.hasRate()) {
            setRateSet(true);
            rateValue = m.getRate();
        }

        if (m.hasMode()) {
            setModeSet(true);
            modeValue = m.getMode();
        }

        // Header and footer are overwritten every time, even with null, unlike the guarded fields
        // above.
        headerText = m.getHeaderText();
        footerText = m.getFooter();
    }
    /**
     * Stored as given; setTrackType with a non-space type and resetDefaults both set it back to
     * null.
     */
    public void setSpaceData(SpaceAmplificationMessage data) { // just copy in what's there
        spaceData = data;
    }
    public void setShortCode(ShortCode2 shortCode_) {
        shortCode = shortCode_;
    }

    /**
     * Reads values in the order toRecordString writes them, starting at offset, so a change to the
     * order in one method must be made in the other. The offset is checked only at the start. An
     * exception part-way through is logged and swallowed, leaving the fields read so far set and
     * the rest as they were.
     */
    public void restoreFromFields(FieldParser fp, int offset) {
        // Advanced once per scalar read. Starting at 5, the 17 scalars take positions 5 to 21 and
        // the sea record starts at 22.
        fieldIndex = offset; // get current offset into field list
        try {
            // A null parser, a null field list or an out-of-range offset sets nothing and only
            // logs an error.
            if (fp != null && fp.getFields() != null && offset >= 0 && offset < fp.getFields().size()) {
                setTrackType(AppConstants.trackTypeFromCode(fp.fieldChar(fieldIndex++)));
                setAffiliation(AppConstants.affiliationFromCode(fp.fieldChar(fieldIndex++)));
                setMessageSource(AppConstants.messageSourceForIndex(fp.fieldInt(fieldIndex++)));
                setSourceType(AppConstants.sourceTypeFromName(FieldParser.blankIfDash(fp.fieldString(fieldIndex++))));
                setShortCodeText(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setLabel(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setDetectType(AppConstants.detectTypeFromIndex(fp.fieldInt(fieldIndex++)));
                setSourceText(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setTextValue(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setHeaderCode(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setPrimaryText(FieldParser.blankIfDash(fp.fieldString(fieldIndex++)));
                setSequence(fp.fieldInt(fieldIndex++));
                setStatusChar(fp.fieldChar(fieldIndex++));
                setFlagOne(fp.fieldIsTrue(fieldIndex++));
                setFlagTwo(fp.fieldIsTrue(fieldIndex++));
                setFlagThree(fp.fieldIsTrue(fieldIndex++));
                setFlagSix(fp.fieldIsTrue(fieldIndex++));


                // each subobject should consume from the LIST of fields within the fieldparser,
                //   using its internal offset to know what to return as the next offset
                seaData.restoreFromFields(fp, fieldIndex);
                // Each sub-object reads from the shared parser at the current index and reports
                // where it stopped, and that becomes the start for the next one. Without this step
                // the next reader would start inside the previous one's fields.
                fieldIndex = seaData.getOffset();

                airData.restore(fp, fieldIndex);
                fieldIndex = airData.getOffset();

                groundData.restore(fp, fieldIndex);
                fieldIndex = groundData.getOffset();

                fixedData.restoreFromFields(fp, fieldIndex);
                fieldIndex = fixedData.getOffset();

                // Active is read last, matching its last place in the record; fieldIndex then
                // points just past it.
                setActive(fp.fieldIsTrue(fieldIndex++));
            } else {
                Log.e(appTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, offset));
            }
        } catch (Exception e) {
            Log.e(appTag, String.format("%s - Parsing exception while restoring TrackSpecific",className), e);
        }
    }
    /**
     * Follows the pattern of applyAirMessage with the sea message's fields. Text and notes are
     * taken only when non-empty and stored trimmed, and elapsed is taken only when the created
     * time is positive.
     */
    public void applySeaMessage(SeaAmplifyMessage msg) { // just copy in what's there
        if (msg.getText() != null && msg.getText().getText().length() > 0) {
            textValue = msg.getText().getText().trim();
        }

        if (msg.getCreatedTime() > 0) {
            elapsed = msg.getCreatedTime();
        }

        if (msg.getNotes() != null && msg.getNotes().getText() != null && msg.getNotes().getText().length() > 0) {
            notes = msg.getNotes().getText().trim();
        }

        // The sea flags pick the slots: active sets window from sizeX, locked sets count from
        // sizeY, hidden sets rate from originX, and acknowledged sets mode from originY.
        if (msg.isActive()) {
            setWindowSet(true);
            windowValue = msg.getSizeX();
        }

        if (msg.isLocked()) {
            setCountSet(true);
            countValue = msg.getSizeY();
        }

        if (msg.isHidden()) {
            setRateSet(true);
            rateValue = msg.getOriginX();
        }

        if (msg.isAcknowledged()) {
            setModeSet(true);
            modeValue = msg.getOriginY();
        }

        headerText = msg.getPrimaryText();
        footerText = msg.getSecondaryText();
    }
    public void applyGroundMessage(GroundAmplifyMessage msg) { // just copy in what's there
        // Target info replaces the text value only when non-empty. The up, down, lock and urgent
        // flags then fill window, count, rate and mode from page count, index, offset and size,
        // and header and footer are always overwritten.
        if (msg.getTargetInfo() != null && msg.getTargetInfo().getText().length() > 0) {
            textValue = msg.getTargetInfo().getText().trim();
        }

        // WINDOW
        if (msg.isUpFlag()) {
            setWindowSet(true);
            windowValue = msg.getPageCount();
        }

        // COUNT
        if (msg.isDownFlag()) {
            setCountSet(true);
            countValue = msg.getPageIndex();
        }

        // RATE
        if (msg.isLockFlag()) {
            setRateSet(true);
            rateValue = msg.getPageOffset();
        }

        // MODE
        if (msg.isUrgentFlag()) {
            setModeSet(true);
            modeValue = msg.getPageSize();
        }

        // HEADER-TEXT
        headerText = msg.getPayloadText();

        // FOOTER-TEXT
        footerText = msg.getExtraText();
    }

    public void setBusy(boolean busy_) {
        busy = busy_;
    }

    public String getLabel() {
        return label;
    }

    public void setDetailOne(String detail_one)
    {detailOne = detail_one;
    }

    public void setFlagTwo(boolean b2) { flagTwo = b2; }

    public String getDetailOne()
    {   return detailOne;
    }

    public void setDetailTwo(String two_A)
    {detailTwo = two_A;
    }

    public void setFlagFive(boolean b5) { flagFive = b5; }

    public String getDetailTwo()
    {   return detailTwo;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public void setActive(boolean active_) { active = active_; }

    public AirSpecific getAirData() {
        return airData;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFlagFour(boolean b4) { flagFour = b4; }

    public String getTextValue() {
        return textValue;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public void setFlagThree(boolean b3) { flagThree = b3; }

    public AppConstants.MessageSource getMessageSource() {
        return messageSource;
    }

    public void setOwnerLabel(String ownerLabel) {
        this.ownerLabel = ownerLabel;
    }

    public void setWindowSet(boolean windowSet) {
        this.windowSet = windowSet;
    }

    public AppConstants.SourceType getSourceType() {
        return sourceType;
    }

    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public void setCountSet(boolean countSet) {
        this.countSet = countSet;
    }

    public String getNotes() {
        return notes;
    }

    public void setHeaderCode(String headerCode) {
        this.headerCode = headerCode;
    }

    public void setRateSet(boolean rateSet) {
        this.rateSet = rateSet;
    }

    public AppConstants.DetectType getDetectType() {
        return detectType;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setModeSet(boolean modeSet) {
        this.modeSet = modeSet;
    }

    public char getStatusChar() {
        return statusChar;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }
    public void setFlagOne(boolean b1) { flagOne = b1; }

    public FixedSpecific getFixedData() {
        return fixedData;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setFlagSix(boolean b6) { flagSix = b6; }

    public String getSourceText() {
        return sourceText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public GroundSpecific getGroundData() {
        return groundData;
    }

    /**
     * Replaces the short code object instead of changing the existing one.
     */
    public void setShortCodeText(String text) {
        shortCode = new ShortCode2(text);
    }

    public AppConstants.AffiliationType getAffiliation() {
        return affiliation;
    }

    public boolean hasFlagFour() {
        return flagFour;
    }

    public long getElapsed() {
        return elapsed;
    }

    public int getWindowValue() {
        return windowValue;
    }

    public int getCountValue() {
        return countValue;
    }

    public int getRateValue() {
        return rateValue;
    }

    public int getModeValue() {
        return modeValue;
    }

    public String getOwnerLabel() {
        return ownerLabel;
    }

    public String getSecondText() {
        return secondText;
    }

    /**
     * After restoreFromFields this is the position just past the last field this track read, so a
     * caller can continue reading the next item from there; getOffset returns the same value.
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    public String getHeaderCode() {
        return headerCode;
    }

    public String getHeaderText() {
        return headerText;
    }

    // ---- members under the names the messages and screens use ----
    private char category = ' ';
    private char subType = ' ';
    private String callSign;
    private String domain = "";
    private String classificationName = "";
    private String country = "";
    private String platform = "";
    private String typeName = "";
    private String unitCode = "";
    private String code = "";
    private long timestamp;
    private boolean medical;

    public char getCategory() {return category;}
    public void setCategory(char category) {this.category = category;}
    public char getSubType() {return subType;}
    /** The call sign, null when none was given. */
    public String getCallSign() {return callSign;}
    public void setCallSign(String callSign) {this.callSign = callSign;}
    public String getDomain() {return domain;}
    public String getClassName() {return classificationName;}
    public String getCountry() {return country;}
    public String getPlatform() {return platform;}
    public String getUnitCode() {return unitCode;}
    /**
     * Null becomes empty, so getCode never returns null.
     */
    public void setCode(String code) {this.code = code == null ? "" : code;}
    public String getCode() {return code;}
    /**
     * Same null rule, which keeps isDefaultType from calling length on null.
     */
    public void setTypeName(String typeName) {this.typeName = typeName == null ? "" : typeName;}
    public String getTypeName() {return typeName;}
    /** True while no type name has been set. */
    public boolean isDefaultType() {return typeName.length() == 0;}
    /**
     * True only when the sea object exists and its created time is above zero.
     */
    public boolean hasSeaData() {return seaData != null && seaData.getCreatedTime() > 0;}
    public void setTimestamp(long timestamp) {this.timestamp = timestamp;}
    public long getTimestamp() {return timestamp;}
    public int getMode() {return modeValue;}
    public boolean hasMode() {return modeSet;}
    public boolean isMedical() {return medical;}
    public void setMedical(boolean medical) {this.medical = medical;}
    public boolean hasDetectDetails() {return detectType != null;}
    /** The sensor code of the header, such as SNSR or SHOT. */
    public ShortString getSensorType() {return new ShortString(headerCode);}
    /**
     * Gives the same text as toRecordString.
     */
    public String describe() {return toRecordString();}
    public int getOffset() {return fieldIndex;}

    // ---- the report fields the track description screens read ----
    private int symbolSet;
    private int quality;
    /**
     * -1 marks mode 4 as absent, as -1 in modeCodes marks modes 1 to 3 as absent; each hasMode
     * method tests for a value of zero or more.
     */
    private int mode4Index = -1;
    private int[] modeCodes = {-1, -1, -1};
    private double altitude;
    private long mmsi;
    private boolean exercise, simulated, indirectPpli, fireSupport;
    private char emergencyCode = ' ';
    private String statusText = "", actionText = "", targetNumber = "", flagText = "", nationality = "",
            activity = "", pinText = "", typeText = "", activityCode = "", destination = "";

    public AppConstants.SourceType getSource() {return getSourceType();}
    public GroundSpecific getLocation() {return getGroundData();}
    public GroundSpecific getGroundSpecific() {return getGroundData();}
    public SeaSpecificData getSeaSpecific() {return getSeaData();}
    public String getSensorName() {return headerCode;}
    public String getComment() {return getNotes();}
    public void setIdentity(AppConstants.AffiliationType identity) {setAffiliation(identity);}
    public void setNote(String note) {setNotes(note);}
    /** A record text was given for the track. */
    public boolean hasRecord() {return textValue != null && textValue.length() > 0;}
    public AppConstants.MessageSource getDatalink() {return getMessageSource();}
    public boolean isAirborne() {return getTrackType() == AppConstants.TrackType.TT_AIR;}
    /**
     * Reads the status letter: E means emergency, and isLost reads S.
     */
    public boolean isEmergency() {return statusChar == 'E';}
    public boolean isLost() {return statusChar == 'S';}
    public int getSymbolSet() {return symbolSet;}
    public int getQuality() {return quality;}
    public double getAltitude() {return altitude;}
    public long getMmsi() {return mmsi;}
    public int getMode4Index() {return mode4Index;}
    public boolean hasMode1() {return modeCodes[0] >= 0;}
    public boolean hasMode2() {return modeCodes[1] >= 0;}
    public boolean hasMode3() {return modeCodes[2] >= 0;}
    public boolean hasMode4() {return mode4Index >= 0;}
    public int getMode1Value() {return modeCodes[0];}
    public int getMode2Value() {return modeCodes[1];}
    public int getMode3Value() {return modeCodes[2];}
    /** The air amplification values held (window, count, rate, mode) become the mode codes. */
    public void loadAirDetails() {
        // Call this after the apply methods, since the codes are a snapshot. A window value of 7
        // with its flag set gives mode 1 = 7, and an unset flag gives -1. A stored negative value
        // such as -3 also reads as absent through hasMode1.
        modeCodes[0] = isWindowSet() ? windowValue : -1;
        modeCodes[1] = isCountSet() ? countValue : -1;
        modeCodes[2] = isRateSet() ? rateValue : -1;
        mode4Index = isModeSet() ? modeValue : -1;
    }
    public boolean isExercise() {return exercise;}
    public boolean isSimulated() {return simulated;}
    public boolean isIndirectPpli() {return indirectPpli;}
    public boolean isFireSupport() {return fireSupport;}
    public char getEmergencyCode() {return emergencyCode;}
    public String getStatusText() {return statusText;}
    public String getActionText() {return actionText;}
    public String getTargetNumber() {return targetNumber;}
    public String getFlagText() {return flagText;}
    public String getNationality() {return nationality;}
    public String getActivity() {return activity;}
    public String getPinText() {return pinText;}
    public String getTypeText() {return typeText;}
    public String getActivityCode() {return activityCode;}
    public String getDestination() {return destination;}

    private int iconCode;
    public void setIconCode(int code) {iconCode = code;}
    public int getIconCode() {return iconCode;}

    private boolean updated;
    /** How the track reached the app (local, SMS, network, ...). */
    public AppConstants.MessageSource getNetType() {return getMessageSource();}
    /** An unset affiliation becomes ID_UNKNOWN. */
    public void checkAffiliation() {
        // resetDefaults sets ID_FRIEND, so this changes anything only after the affiliation was
        // set to null, for example through setIdentity(null).
        if (affiliation == null) affiliation = AppConstants.AffiliationType.ID_UNKNOWN;
    }
    public void setUpdated(boolean updated) {this.updated = updated;}
    public boolean isUpdated() {return updated;}

    /** The orbit of a space track, null when the track has no space record. */
    public SatelliteInfo getSatelliteInfo() {return spaceData == null ? null : new SatelliteInfo(spaceData);}
    /**
     * Goes through setTrackType, so a non-space type also drops any space record;
     * setBattleDimension does the same.
     */
    public void setDimension(AppConstants.TrackType type) {setTrackType(type);}
    /**
     * Sets the strength level and nothing else.
     */
    public void setKey(AppConstants.StrengthLevel level) {setStrength(level);}
    /** The symbol's battle dimension is the track type (air, sea, ground ...). */
    public void setBattleDimension(AppConstants.TrackType type) {setTrackType(type);}
    public AppConstants.TrackType getBattleDimension() {return getTrackType();}
    private String modifier = "";
    /** The symbol modifier code. */
    public void setModifier(String modifier) {this.modifier = modifier == null ? "" : modifier;}
    /**
     * Builds a new ShortCode2 from the modifier text on each call; the modifier is never null,
     * since setModifier maps null to empty.
     */
    public ShortCode2 getModifierInfo() {return new ShortCode2(modifier);}
}
