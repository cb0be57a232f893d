/*
 * Carries one whiteboard drawing element, such as freehand points, a line, a circle, a rectangle
 * or a text label, together with its style values. It converts that element between a list of text
 * fields, a packed binary record and a colon-separated summary. The byte constructor reads a
 * 12-byte common header, decodes a type-specific tail from byte 12 on, and stores the bytes it
 * used in byteLength for getLength. parseFields reads the same style values from text fields and
 * builds a WhiteboardObject payload for each type. toBytes writes the header itself and hands the
 * tail to the payload, except for freehand points.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.GeoPoint2;
import com.lornevex.android.apps.lifering.Whiteboard.CircleObject;
import com.lornevex.android.apps.lifering.Whiteboard.FreehandObject;
import com.lornevex.android.apps.lifering.Whiteboard.GeoLineObject;
import com.lornevex.android.apps.lifering.Whiteboard.LabeledMarkerObject;
import com.lornevex.android.apps.lifering.Whiteboard.LineObject;
import com.lornevex.android.apps.lifering.Whiteboard.PointMarkerObject;
import com.lornevex.android.apps.lifering.Whiteboard.RectangleBoxObject;
import com.lornevex.android.apps.lifering.Whiteboard.SquareObject;
import com.lornevex.android.apps.lifering.Whiteboard.TextLabelObject;
import com.lornevex.android.apps.lifering.Whiteboard.WhiteboardObject;
import app.fields.FieldParser;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*----- DrawingSegmentMessage
*   PURPOSE:    Carries a whiteboard drawing object
*/
public class DrawingSegmentMessage extends BaseMessage implements Message2, Serializable {

    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_NAME = DrawingSegmentMessage.class.getSimpleName();

    /**
     * In text form this is the drawing origin. Binary decoding overwrites originX and originY with
     * each point it reads, so they end up holding the last point.
     */
    private double originX;
    private double originY;
    private double zoom;
    private int    opacity;
    private int    thickness;
    private int    lineStyle;
    private int    brightness;
    private int    penWidth;
    private String text = "";
    private int    ownerId;
    private int    type;
    /**
     * The count given by the input. In binary form it sizes the bytes read; in text form the
     * parsed point list may hold a different number of points.
     */
    private int    pointCount;
    /**
     * Stays null until getPoints, setPoints or setPointData creates it.
     */
    private PointList pointData;  /** points */
    /**
     * Built by the byte constructor or by parseFields. toBytes relies on it for types 1 to 5 and
     * getSummary for types 1 to 4, so those types need it set.
     */
    private WhiteboardObject payload;
    private int    cursor = 0;
    private int    timestamp = 0;
    /**
     * Stays 0 for the text-field constructors and for unknown types.
     */
    private int    byteLength = 0;  //bytes consumed when decoded from binary
    /**
     * Runs parseFields right away. Bad input leaves the default field values in place and context
     * unset.
     */
    public DrawingSegmentMessage(List<String> fieldList, int offset) {
        messageType = MessageProtocol.MsgType.MSG_WHITEBOARD;
        this.setEnabled(true);
        this.parseFields(fieldList, offset);
    }

    public DrawingSegmentMessage() {
        messageType = MessageProtocol.MsgType.MSG_WHITEBOARD;
        this.setEnabled(true);
    }

    /**
     * @param messageBytes byte[]
     */
    public DrawingSegmentMessage(byte[] messageBytes) {
        messageType = MessageProtocol.MsgType.MSG_WHITEBOARD;
        this.setEnabled(true);

        byte[] byteData = new byte[4];
        // Word 0 (bytes 0–3) splits into fields of 7, 6, 3, 11 and 5 bits: owner id, type, an
        // unused field, pen width and timestamp. Every offset read below must lie inside the
        // array, or System.arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(messageBytes, 0, byteData, 0, 4);
        int[] fieldBits = new int[] {7,6,3,11,5};
        int[] fieldData = ByteCodec.unpackFields(byteData, fieldBits);
        this.setOwnerId(fieldData[0]);      //7 bits
        this.setType(fieldData[1]);         //6 bits
        /*NOTE: the 3-bit field is unused */
        this.setPenWidth(fieldData[3]);     //11 bits
        this.setTimestamp(fieldData[4]);    //5 bits

        // Bytes 4–7 hold a single text block, so the text field carries only what one readText
        // block decodes to.
        System.arraycopy(messageBytes, 4, byteData, 0, 4);
        this.setText(ByteCodec.readText(byteData));

        // Bytes 8–11 hold four 8-bit style values. Every type-specific tail starts at byte 12.
        System.arraycopy(messageBytes, 8, byteData, 0, 4);
        fieldBits = new int[] {8,8,8,8};
        fieldData = ByteCodec.unpackFields(byteData, fieldBits);
        this.setThickness(fieldData[0]);    //8 bits
        this.setLineStyle(fieldData[1]);    //8 bits
        this.setBrightness(fieldData[2]);   //8 bits
        this.setOpacity(fieldData[3]);      //8 bits

        int dataType = this.getType();
        switch (dataType) {
            case 0:     //freehand drawing
                System.arraycopy(messageBytes, 12, byteData, 0, 4);
                // Only the second field, 11 bits wide, is read as the point count, so the count is
                // at most 2047. The 21-bit field is ignored, and toBytes writes 0 into it.
                fieldBits = new int[] {21,11};
                fieldData = ByteCodec.unpackFields(byteData, fieldBits);
                this.setPointCount(fieldData[1]);     //11 bits

                // Each point takes 8 bytes from byte 16 on. With 3 points the code reads bytes
                // 16–39 and byteLength is 16 + 24 = 40. With 0 points the array is empty and no
                // point is added.
                byteData = new byte[this.getPointCount()*8];
                System.arraycopy(messageBytes, 16, byteData, 0, this.getPointCount()*8);
                // readPointList adds points straight to the list from getPoints instead of calling
                // addPoint. The 101-point cap of PointList therefore does not apply to binary
                // input.
                this.readPointList(byteData);

                byteLength = 16 + (this.getPointCount()*8);
                break;

            case 1:     //line
                // Reads two 8-byte points at bytes 12–27, so the record is 28 bytes long. The
                // first point becomes the start and the second the end. On a freshly built message
                // the list holds only these two points.
                byteData = new byte[16];
                System.arraycopy(messageBytes, 12, byteData, 0, 16);
                this.readTwoPoints(byteData);
                LineObject localLine = new LineObject();
                localLine.start = (GeoPoint2) getPoints().get(0);
                localLine.end = (GeoPoint2) getPoints().get(1);
                this.setPayload(localLine);
                byteLength = 28;
                break;

            case 2:     //geo circle
                // Reads one point at bytes 12–19 and a 4-byte radius at bytes 20–23, 24 bytes in
                // all. The radius is cast to int and stored in the marker's markerType.
                byte[] pointBytes = new byte[8];
                System.arraycopy(messageBytes, 12, pointBytes, 0, 8);
                this.readPoint(pointBytes);
                System.arraycopy(messageBytes, 12+8, byteData, 0, 4);
                long radius = ByteCodec.readLong(byteData);
                PointMarkerObject circle = new PointMarkerObject();
                circle.location = (GeoPoint2) getPoints().get(0);
                circle.markerType = (int)radius;
                this.setPayload(circle);
                byteLength = 24;
                break;
            case 3:     //rectangle
                byteData = new byte[16];
                System.arraycopy(messageBytes, 12, byteData, 0, 16);
                // Uses the same 28-byte two-point layout as the line and takes the two points as
                // opposite corners.
                this.readTwoPointsFromBytes(byteData);
                GeoPoint2 pointStart = (GeoPoint2) getPoints().get(0);
                GeoPoint2 pointEnd = (GeoPoint2) getPoints().get(1);
                RectangleBoxObject localRectangle = new RectangleBoxObject();
                localRectangle.corner1 = pointStart;
                localRectangle.corner2 = pointEnd;
                this.setPayload(localRectangle);
                byteLength = 28;
                break;
            case 4: {   //text
                byte[] byteData4 = new byte[4];

                System.arraycopy(messageBytes, 12, byteData4, 0, 4);
                // Latitude is the 25-bit field of bytes 12–15 and longitude the 26-bit field of
                // bytes 16–19, the same split the point readers use. Bytes 20–23 give the declared
                // character count.
                int[] bitData = ByteCodec.unpackFields(byteData4, new int[]{25, 7});
                double lat = ByteCodec.decodeLatitude(bitData[0]);
                System.arraycopy(messageBytes, 16, byteData4, 0, 4);
                bitData = ByteCodec.unpackFields(byteData4, new int[]{26, 6});
                double lon = ByteCodec.decodeLongitude(bitData[0]);
                System.arraycopy(messageBytes, 20, byteData4, 0, 4);
                long declaredLength = ByteCodec.readLong(byteData4);
                // Clamps the count to the characters actually present after byte 24, and to no
                // less than 0. For example, a 30-byte array with a declared count of 10 gives
                // maxTextLength (30 − 24) / 2 = 3. Then 3 characters are read and byteLength is 24
                // + 6 = 30.
                int maxTextLength = (messageBytes.length - 24) / 2;
                int textLength = (int) Math.max(0L, Math.min(declaredLength, (long) maxTextLength));

                LabeledMarkerObject labelObject = new LabeledMarkerObject();
                labelObject.location = new GeoPoint2(lat, lon);
                // Here markerType carries the clamped character count.
                labelObject.markerType = textLength;

                String unzip = null;
                StringBuilder unzipBuffer = new StringBuilder();
                // each character is stored as two UTF-16LE bytes
                for (int i = 0; i < textLength; i++) {
                    byte[] bytesSource = new byte[2];
                    System.arraycopy(messageBytes, 24 + (i*2), bytesSource, 0, 2);
                    try {
                        // Builds each UTF-16 code unit with the first byte as the low half and the
                        // second as the high half, so the bytes 0x41, 0x00 give 'A'.
                        unzip = String.valueOf((char) ((bytesSource[0] & 0xFF) | ((bytesSource[1] & 0xFF) << 8)));
                    } catch (Exception ex) {
                        unzip = null;
                        ex.printStackTrace();
                    }
                    if (unzip != null)
                        unzipBuffer.append(unzip);
                }
                labelObject.label.append(unzipBuffer);
                this.setPayload(labelObject);
                byteLength = 24 + (textLength*2);
            }
                break;
            case 5: {       //freehand object

                System.arraycopy(messageBytes, 12, byteData, 0, 4);
                // The point count is the first field of bytes 12–15 and is 6 bits wide, so at most
                // 63 points. The other four fields are not read.
                int[] bitData = ByteCodec.unpackFields(byteData, new int[]{6,4,1,5,16});
                this.setPointCount(bitData[0]);

                byteData = new byte[this.getPointCount() * 8];
                System.arraycopy(messageBytes, 16, byteData, 0, this.getPointCount() * 8);
                this.readPointListChecked(byteData);

                FreehandObject localFreehand = new FreehandObject();
                // The payload gets a reference to the message's own point list, not a copy.
                localFreehand.points = (ArrayList<GeoPoint2>) this.getPoints();
                this.setPayload(localFreehand);

                byteLength = 16 + (this.pointCount * 8);
                break;
            }
            default:    //unknown type
                // An unknown type consumes no tail and reports length 0, though the 12 header
                // bytes have still been decoded.
                byteLength = 0;
                break;
        }

    }

    @Override
    public int getLength() {
        return byteLength;
    }

    @Override
    public void parseFields(List<String> fieldList, int offset) {
        FieldParser fieldParser = new FieldParser(fieldList, "\n");
        parseFields(fieldParser, offset);
    }

    @Override
    public void parseFields(FieldParser fieldParser, int offset) {
        // On a null parser, a null field list or an out-of-range offset, it logs and returns
        // before context is assigned.
        cursor = offset;
        if (fieldParser == null || fieldParser.getFields() == null || offset < 0 || offset >= fieldParser.getFields().size()) {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
            return;
        }
        this.context = new MessageHeader(fieldParser, offset);
        cursor = context.getOffset();

        // After the header come, in this order: origin x, origin y and zoom as doubles, five style
        // ints, the text, the owner id and the type. getSummary writes them in the same order.
        this.setOriginX(fieldParser.fieldDouble(cursor++));
        this.setOriginY(fieldParser.fieldDouble(cursor++));
        this.setZoom(fieldParser.fieldDouble(cursor++));
        this.setOpacity(fieldParser.fieldInt(cursor++));
        this.setThickness(fieldParser.fieldInt(cursor++));
        this.setLineStyle(fieldParser.fieldInt(cursor++));
        this.setBrightness(fieldParser.fieldInt(cursor++));
        this.setPenWidth(fieldParser.fieldInt(cursor++));
        this.setText(fieldParser.fieldString(cursor++));
        this.setOwnerId(fieldParser.fieldInt(cursor++));
        this.setType(fieldParser.fieldInt(cursor++));

        // Java evaluates arguments left to right, so each cursor++ inside a constructor call reads
        // the next field in turn. The shape constructors also take the style values parsed above.
        // Type 5 and unknown types build no payload here.
        switch (this.getType()) {
            case 0:     //freehand drawing
                // The points arrive as a count field and a string in the form PointList.serialize
                // writes. Parsing that string keeps at most 101 points, whatever the count says.
                this.setPointCount(fieldParser.fieldInt(cursor++));
                this.setPointData(fieldParser.fieldString(cursor++));
                break;
            case 1:
                this.setPayload(new GeoLineObject(
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        this.getThickness(),
                        this.getLineStyle(),
                        this.getBrightness(),
                        this.getOriginX(),
                        this.getOriginY(),
                        this.getZoom(),
                        this.getOpacity(),
                        this.getOwnerId()));
                break;
            case 2:     //circle
                this.setPayload(new CircleObject(
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        this.getThickness(),
                        this.getLineStyle(),
                        this.getBrightness(),
                        this.getOriginX(),
                        this.getOriginY(),
                        this.getZoom(),
                        this.getOpacity(),
                        this.getOwnerId()));
                break;
            case 3:     //square
                this.setPayload(new SquareObject(
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        this.getThickness(),
                        this.getLineStyle(),
                        this.getBrightness(),
                        this.getOriginX(),
                        this.getOriginY(),
                        this.getZoom(),
                        this.getOpacity(),
                        this.getOwnerId()));
                break;
            case 4:     //text
                // One field after the type is passed over, then two ints and a string are read.
                // Unlike the other shapes, the text label receives no owner id.
                cursor++;   //this field is skipped
                this.payload = new TextLabelObject(
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldInt(cursor++),
                        fieldParser.fieldString(cursor++),
                        this.getThickness(),
                        this.getLineStyle(),
                        this.getBrightness(),
                        this.getOriginX(),
                        this.getOriginY(),
                        this.getZoom(),
                        this.getOpacity());
                break;
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] combined = new byte[0];

        // Writes the same 12-byte header that the byte constructor reads, with 0 in the unused
        // 3-bit field. The timestamp goes into the 5-bit field.
        byte[] initBytes = ByteCodec.packFields(new int[] {this.getOwnerId(),this.getType(),0,this.getPenWidth(),(int) this.getTimestamp()}, new int[] {7,6,3,11,5});
        combined = ByteCodec.concat(combined, initBytes);
        initBytes = ByteCodec.packText(this.getText());
        combined = ByteCodec.concat(combined, initBytes);
        initBytes = ByteCodec.packFields(new int[] {this.getThickness(),this.getLineStyle(),this.getBrightness(),this.getOpacity()}, new int[] {8,8,8,8});
        combined = ByteCodec.concat(combined, initBytes);

        int [] bitMaps = new int[] {25,7};
        int [] bitMaps2 = new int[] {26,6};
        switch (this.getType()) {
            case 0:     //freehand drawing
                ArrayList<GeoPoint2> localPoints = (ArrayList<GeoPoint2>) getPoints();
                // Puts 0 in the 21-bit field and the point count in the 11-bit field. Each point
                // then takes 8 bytes: latitude in 25 bits plus 7 zero bits, and longitude in 26
                // bits plus 6 zero bits.
                initBytes = ByteCodec.packFields(new int[] {0,localPoints.size()}, new int[] {21,11});
                combined = ByteCodec.concat(combined, initBytes);
                for (int p = 0; p < localPoints.size(); p++) {
                    int[] coordFields = new int[] {ByteCodec.encodeLatitude(localPoints.get(p).latitude),0};
                    initBytes = ByteCodec.packFields(coordFields, bitMaps);
                    combined = ByteCodec.concat(combined, initBytes);

                    coordFields = new int[] {ByteCodec.encodeLongitude(localPoints.get(p).longitude),0};
                    initBytes = ByteCodec.packFields(coordFields, bitMaps2);
                    combined = ByteCodec.concat(combined, initBytes);
                }
                break;
            case 1:     //line
            case 2:     //circle
            case 3:     //rectangle
            case 4:     //text
            case 5: {   //freehand object

                // Types 1 to 5 write their tail through the payload, which must not be null. An
                // unknown type produces only the 12-byte header.
                initBytes = this.payload.toBytes();
                combined = ByteCodec.concat(combined, initBytes);
            }
            break;
            default:
                Log.w(TAG, "DrawingSegmentMessage -- Attempting to send unknown object type: " + this.getType());
                break;
        }
        return combined;
    }

    @Override
    public String getSummary() {
        StringBuffer result = new StringBuffer();
        // context.describe() is called with no null check, so context must be set, as a successful
        // parseFields does.
        result.append(context.describe());
        result.append(":"); result.append(originX);
        result.append(":"); result.append(originY);
        result.append(":"); result.append(zoom);
        result.append(":"); result.append(this.getOpacity());
        result.append(":"); result.append(this.getThickness());
        result.append(":"); result.append(this.getLineStyle());
        result.append(":"); result.append(this.getBrightness());
        result.append(":"); result.append(this.getPenWidth());
        result.append(":"); result.append(this.getText());
        result.append(":"); result.append(ownerId);
        result.append(":"); result.append(type);
        result.append(":");
        // Type 0 writes the count and the serialized points, and types 1 to 4 append the payload's
        // key. Type 5 and unknown types log a warning and end the summary with a bare colon.
        switch (this.type) {
            case 0:     //freehand drawing
                result.append(pointCount);
                result.append(":");
                result.append(pointData == null ? "" : pointData.serialize());
                break;
            case 1:     //line
            case 2:     //circle
            case 3:     //rectangle
            case 4: {   //text

                result.append(payload.toKey());
            }
                break;
            default:
                Log.w(TAG, "DrawingSegmentMessage -- Attempting to send unknown object type: " + this.getType());
                break;
        }

        return result.toString();
    }

    @Override
    public String getDetail() {
        return new StringBuffer().append(super.getDetail()).toString();
    }

    public void readPoint(byte[] input) {
        byte[] byteData = new byte[4];
        System.arraycopy(input, 0,  byteData, 0, 4);
        // Reads one 8-byte point: latitude from the 25-bit field of the first word and longitude
        // from the 26-bit field of the second. Like the other readers, it appends to the existing
        // list and leaves originX and originY holding the last point read.
        int bitData = ByteCodec.unpackFields(byteData, new int[]{25,7})[0];
        this.setOriginX(ByteCodec.decodeLatitude(bitData));
        System.arraycopy(input, 4,  byteData, 0, 4);
        bitData = ByteCodec.unpackFields(byteData, new int[]{26,6})[0];
        this.setOriginY(ByteCodec.decodeLongitude(bitData));

        getPoints().add(new GeoPoint2(this.getOriginX(), this.getOriginY()));
    }

    /**
     * Decodes two consecutive 8-byte points, so the input needs at least 16 bytes.
     */
    public void readTwoPoints(byte[] input) {
        byte[] byteData = new byte[4];
        int[] bitMaps = new int[] {25,7};
        int[] bitMaps2 = new int[] {26,6};

        for (int i = 0; i < 2; i++) {
            System.arraycopy(input, i*8, byteData, 0, 4);
            int bitData = ByteCodec.unpackFields(byteData, bitMaps)[0];
            this.setOriginX(ByteCodec.decodeLatitude(bitData));
            System.arraycopy(input, (i*8)+4, byteData, 0, 4);
            bitData = ByteCodec.unpackFields(byteData, bitMaps2)[0];
            this.setOriginY(ByteCodec.decodeLongitude(bitData));

            getPoints().add(new GeoPoint2(this.getOriginX(), this.getOriginY()));
        }
    }

    public void readPointList(byte[] input) {
        byte[] byteData = new byte[4];
        int[] bitMaps = new int[] {25,7};
        int[] bitMaps2 = new int[] {26,6};

        // 8 bytes per point: 4 for latitude, 4 for longitude
        if (input.length > 0 && input.length % 8 == 0) {
            int sets = input.length / 8;
            for (int i = 0; i < sets; i++) {
                System.arraycopy(input, i * 8, byteData, 0, 4);
                int bitData = ByteCodec.unpackFields(byteData, bitMaps)[0];
                this.setOriginX(ByteCodec.decodeLatitude(bitData));
                System.arraycopy(input, (i * 8) + 4, byteData, 0, 4);
                bitData = ByteCodec.unpackFields(byteData, bitMaps2)[0];
                this.setOriginY(ByteCodec.decodeLongitude(bitData));

                getPoints().add(new GeoPoint2(this.getOriginX(), this.getOriginY()));
            }
        }
    }

    /**
     * Decodes points the same way as readPointList; the byte constructor uses this method for type
     * 5.
     */
    public void readPointListChecked(byte[] input) {
        byte[] byteData = new byte[4];
        int[] bitMaps = new int[] {25,7};
        int[] bitMaps2 = new int[] {26,6};

        // 8 bytes per point: 4 for latitude, 4 for longitude
        if (input.length > 0 && input.length % 8 == 0) {
            int sets = input.length / 8;
            for (int i = 0; i < sets; i++) {
                System.arraycopy(input, i * 8, byteData, 0, 4);
                int bitData = ByteCodec.unpackFields(byteData, bitMaps)[0];
                this.setOriginX(ByteCodec.decodeLatitude(bitData));
                System.arraycopy(input, (i * 8) + 4, byteData, 0, 4);
                bitData = ByteCodec.unpackFields(byteData, bitMaps2)[0];
                this.setOriginY(ByteCodec.decodeLongitude(bitData));

                getPoints().add(new GeoPoint2(this.getOriginX(), this.getOriginY()));
            }
        }
    }

    /**
     * Decodes points the same way as readTwoPoints; the byte constructor uses this method for
     * rectangles.
     */
    public void readTwoPointsFromBytes(byte[] input) {
        byte[] byteData = new byte[4];
        int[] bitMaps = new int[] {25,7};
        int[] bitMaps2 = new int[] {26,6};

        for (int i = 0; i < 2; i++) {
            System.arraycopy(input, i*8, byteData, 0, 4);
            int bitData = ByteCodec.unpackFields(byteData, bitMaps)[0];
            this.setOriginX(ByteCodec.decodeLatitude(bitData));
            System.arraycopy(input, (i*8)+4, byteData, 0, 4);
            bitData = ByteCodec.unpackFields(byteData, bitMaps2)[0];
            this.setOriginY(ByteCodec.decodeLongitude(bitData));

            getPoints().add(new GeoPoint2(this.getOriginX(), this.getOriginY()));
        }
    }

    /** Setters and Getters */
    public double getOriginX() { return originX; }
    public double getOriginY() { return originY; }
    public double getZoom() { return zoom; }
    public int getOpacity() { return opacity; }
    public int getThickness() { return thickness; }
    public int getLineStyle() { return lineStyle; }
    public int getBrightness() { return brightness; }
    public int getPenWidth() { return penWidth; }
    public String getText() { return text; }
    public int getOwnerId() { return ownerId; }
    public int getType() { return type; }
    public long getTimestamp() { return timestamp; }
    public int getPointCount() { return pointCount; }
    public PointList getPointData() { return pointData; }
    public WhiteboardObject getPayload() { return payload; }
    /**
     * Creates an empty PointList on the first call, so it never returns null. It returns the live
     * list, and adding through it skips the 101-point cap of addPoint.
     */
    public List getPoints() {
        if (this.pointData == null) this.pointData = new PointList();
        return this.pointData.getPoints();
    }

    public void setOriginX(double origin_x) { this.originX = origin_x; }
    public void setOriginY(double origin_y) { this.originY = origin_y; }
    public void setZoom(double zoom) { this.zoom = zoom; }
    public void setOpacity(int opacity) { this.opacity = opacity; }
    public void setThickness(int thickness) { this.thickness = thickness; }
    public void setLineStyle(int line_style) { this.lineStyle = line_style; }
    public void setBrightness(int brightness) { this.brightness = brightness; }
    public void setPenWidth(int pen_width) { this.penWidth = pen_width; }
    public void setText(String text) { this.text = text; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public void setType(int type) { this.type = type; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public void setPointCount(int pointCount) { this.pointCount = pointCount; }
    /**
     * Replaces any existing points with the ones parsed from the serialized string.
     */
    public void setPointData(String pointData) { this.pointData = new PointList(pointData); }
    public void setPayload(WhiteboardObject payload) { this.payload = payload; }

    // The drawing's owner (the header's sender until set), its number, pen colour and fill.
    private transient app.messages.UpperKey owner;
    private int    drawingNumber;
    private int    red;
    private int    green;
    private int    blue;
    private int    fillStyle;
    /**
     * Falls back to the header's sender when no owner has been set. owner is transient, so after
     * Java deserialization it is null and this fallback applies again.
     */
    public app.messages.UpperKey getOwner() { return owner == null && context != null ? context.getSender() : owner; }
    public void setOwner(app.messages.UpperKey owner) { this.owner = owner; }
    public int getDrawingNumber() { return drawingNumber; }
    public void setDrawingNumber(int drawingNumber) { this.drawingNumber = drawingNumber; }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    /**
     * Each component should stay within 0–255, because getLineColor shifts the components into one
     * int without masking them. For example, red 255, green 128 and blue 0 give 0xFF8000, which is
     * 16744448.
     */
    public void setRed(int red) { this.red = red; }
    public void setGreen(int green) { this.green = green; }
    public void setBlue(int blue) { this.blue = blue; }
    /** The pen colour as one RGB value. */
    public int getLineColor() { return (red << 16) | (green << 8) | blue; }
    public int getFillStyle() { return fillStyle; }
    public void setFillStyle(int fillStyle) { this.fillStyle = fillStyle; }
    /**
     * Puts the given list in place of the stored one. PointList ignores null, and the new list is
     * not cut down to 101 points.
     */
    public void setPoints(List<GeoPoint2> point_list) {
        if (this.pointData == null) this.pointData = new PointList();
        this.pointData.setPoints(point_list);
    }

    /*Mutable list of drawing points*/
    public static class PointList implements Serializable {

        /**
         * Holds GeoPoint2 values in a raw List; the code that reads it casts each element to
         * GeoPoint2.
         */
        private List points = new ArrayList<>();

        public PointList() {}

        public PointList(String pointData) { parse(pointData); }

        public void parse(String pointData) {
            if (pointData == null) return;
            // each point as serialize writes it, latitude-longitude, points apart by commas; addPoint keeps the first 101
            for (String point : pointData.split(",")) {
                // Splits at the first '-' that follows a digit, so a leading minus stays with its
                // number. '-33.5-151.2' gives -33.5 and 151.2, and '10.0--20.5' gives 10.0 and
                // -20.5. Entries with no such dash are skipped, and a malformed number throws
                // NumberFormatException.
                String[] latLon = point.split("(?<=\\d)-", 2);
                if (latLon.length == 2) addPoint(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]));
            }
        }

        public String serialize() {
            StringBuffer result = new StringBuffer();
            // Writes each point as latitude, a dash and longitude, with commas between points,
            // which is the form parse reads back. With no points it returns an empty string.
            if (points == null || points.isEmpty()) return result.toString();
            for (int i = 0; i < points.size(); i++) {
                GeoPoint2 mark = (GeoPoint2) points.get(i);
                if (i > 0) result.append(",");
                result.append(mark.latitude);
                result.append("-");
                result.append(mark.longitude);
            }
            return result.toString();
        }

        /**
         * addPoint calls this with true when it drops a point; the method does nothing here.
         */
        public void onFull(boolean suspend) {}

        /**
         * @param latitude double
         * @param longitude double
         */
        public void addPoint(double latitude, double longitude) {
            if (points == null) points = new ArrayList<>();
            // Keeps at most 101 points. The 102nd point and every later one are dropped, and
            // onFull is called each time.
            if (points.size() < 101) points.add(new GeoPoint2(latitude, longitude));
            else onFull(true); //list is full, the point is dropped
        }

        public List getPoints() {
            if (points == null) points = new ArrayList();
            return points;
        }

        public void setPoints(List points_list) {
            if (points_list == null) return;
            points = points_list;
        }

        /**
         * Compares the serialized forms, so two lists with the same coordinates in the same order
         * are equal. An empty list is not equal to anything, not even to itself.
         */
        @Override
    public boolean equals(Object object) {
        //NOTE: empty point lists are never considered equal
            return (
                object != null && object instanceof PointList &&
                serialize().length() > 0 && serialize().equals(((PointList)object).serialize())
            );
        }

    }

}
