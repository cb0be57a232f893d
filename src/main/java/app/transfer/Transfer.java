/*
 * Holds metadata for one transfer: header and trailer texts, a marker, a descriptor, checksum,
 * title, size, date, kind, sequence number, state, duration and description. The marker's kind,
 * index and suffix are reached only through delegating accessors on an internal Marker2 created
 * once in the constructor. Identity rests on header, trailer, checksum, title and size, which
 * equals and hashCode both use.
 */
package app.transfer;

import android.util.Log;

import java.util.Date;

import app.fields.FieldParser;
import app.messages.BoundedName;
import app.messages.ShortText;

public final class Transfer {

    private ShortText header;
    private ShortText trailer;
    private Marker2 marker;
    private BoundedName descriptor;
    private String checksum;
    private String title;
    private long size;
    private Date date;
    private Kind kind;
    private int sequenceNumber;
    private Status state;
    private long duration;
    
    private String description;

    public Transfer() {
        super();
        header = new ShortText();
        trailer = new ShortText();
        marker = new Marker2();
        descriptor = new BoundedName();
        checksum = new String();
        // String fields start empty rather than null because equals and hashCode call methods on
        // them.
        title = new String(); 
        size = 0;
        // Date and kind stay null until set; getEncodedDate treats a null date as time zero.
        date = null;
        kind = null;
        state = Status.INITIAL;
        duration = 0;
        description = new String();        
    }
 

    public String getTitle() {
        return title;
    }

    public void setMarkerKind(char markerKind) {
        this.marker.setKind(markerKind);
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setState(Status state) {
        this.state = state;
    }

    /**
     * Header, trailer and checksum passed to their setters must not be null, since equals and
     * hashCode call methods on them.
     */
    public void setTrailer(ShortText trailer) {
        this.trailer = trailer;
    }

    public void setDescriptor(BoundedName descriptor) {
        this.descriptor = descriptor;
    }

    public long getDuration() {
        return duration;
    }
    
    public void setMarkerSuffix(char markerSuffix) {
        marker.setSuffix(markerSuffix);
    }

    public void setMarkerIndex(int markerIndex) {
        this.marker.setIndex(markerIndex);
    }

    public void setSize(long size) {
        // A zero size is logged but still stored.
        if (size == 0) {
            Log.d("transfer", "bad size");
        }
        this.size = size;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHeader(ShortText header) {
        this.header = header;
    }

    public String getDescription() {
        return description;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getSize() {
        if (size == 0) {
            Log.d("transfer", "bad size");
        }
        return size;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if ((o == null) || !(o instanceof Transfer)) {
            return false;
        }

        Transfer that = (Transfer) o;
        

        // Sequence number, date, kind, state, duration, description and marker do not affect
        // equality.
        return header.equals(that.header) && trailer.equals(that.trailer)
                && checksum.equals(that.checksum) 
                && title.equals(that.title) && size == that.size;
    }

    public char getMarkerKind() {
        return marker.getKind();
    }
    
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int hashCode() {
        // Multiplies the hashes together, with size cast to int so only its low 32 bits count. Any
        // zero factor, such as a size of 0, makes the whole hash 0. Equal transfers still hash the
        // same because both methods use the same fields.
        return header.hashCode() * 113 * trailer.hashCode() * checksum.hashCode()
                * title.hashCode() * (int) size;
    }

    public long getEncodedDate() {
        // Converts the date's milliseconds to seconds with FieldParser, and converts 0 when no
        // date is set.
        return FieldParser.millisToSeconds (date != null ? date.getTime() : 0);
    }

    public BoundedName getDescriptor() {
        return descriptor;
    }

    public ShortText getTrailer() {
        return trailer;
    }

    public char getMarkerSuffix() {
        return marker.getSuffix();
    }

    public int getMarkerIndex() {
        return marker.getIndex();
    }

    public Kind getKind() {
        return kind;
    }

    public ShortText getHeader() {
        return header;
    }

    public Status getState() {
        return state;
    }
}
