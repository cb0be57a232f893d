/*
 * Carries one whiteboard drawing segment, either a run of encoded points or a single shape, and
 * converts it between a packed binary form, a text field list and a colon-separated summary. The
 * byte-array constructor and toBytes share one layout: five 4-byte words holding origin, type,
 * angle, size, label and style fields, then a part chosen by the type code. The parseFields
 * overloads read the same values from a field list after the message header, in the order
 * getSummary writes them. Type 0 keeps its points in the nested PointList, whose encode and decode
 * turn each point into three characters; other types keep a Whiteboard object in shape.
 */
package app.protocol.message;

import android.util.Log;
import app.fields.FieldParser;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.Whiteboard;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class DrawingSegmentMessage2 extends BaseMessage implements Message2
{
    private static final String TAG = AppConstants.appTag;
    private static final String CLASS_TAG = DrawingSegmentMessage2.class.getSimpleName();

    /**
     * Origin coordinates: in binary form originX goes through the latitude codec and originY
     * through the longitude codec, while the text form stores both as plain doubles.
     */
    private double originX, originY;
    private double angle;
    private int category = 0;
    private int width = 0;
    private int style = 0;
    private int level = 0;

    /**
     * Bytes consumed by the byte-array constructor: 20 fixed bytes plus the type's part, or 0 when
     * the input is null, too short, carries an out-of-range count or has an unknown type.
     */
    private int length = 0;

    /**
     * type selects the trailing part (0 points, 1 line, 2 circle, 3 square, 4 label, 5 polygon in
     * binary only); size and extra travel in the 11-bit field of word 3 and the 7-bit field of
     * word 1.
     */
    private int type, size, extra;
    private String label = "";

    /**
     * Running field index while parseFields reads; it starts at the header's offset and advances
     * once per field.
     */
    private int offset = 0;
    private PointList points;

    /**
     * For type 0 this is the number of bytes of encoded point text after the count word, not the
     * number of points; polygons store their vertex count here instead.
     */
    private int count;

    /**
     * The shape built for types 1 to 5; stays null for type 0.
     */
    private Whiteboard.WhiteboardObject shape;

    public DrawingSegmentMessage2(byte[] bytes)
    {
        super();
        messageType = MessageProtocol.MsgType.MSG_DRAWING_SEGMENT;
        setEnabled(true);

        byte[] part = new byte[4];

        // Twenty bytes cover the five fixed words; anything shorter leaves every body field at its
        // default and getLength at 0.
        if (bytes == null || bytes.length < 20)
        {
            length = 0;
            return;
        }

        // Body part 1
        System.arraycopy(bytes, 0, part, 0, 4);
        // Word 1 splits into a 25-bit encoded latitude and a 7-bit extra; toBytes packs them with
        // the same widths in the same order.
        int[] bitFields = ByteCodec.unpackBits(part, new int[]{25, 7});
        setOriginX(ByteCodec.decodeLatitude(bitFields[0]));
        setExtra(bitFields[1]);

        // Body part 2
        System.arraycopy(bytes, 4, part, 0, 4);
        // Word 2 holds a 26-bit encoded longitude and the 6-bit type code that drives the switch
        // below.
        bitFields = ByteCodec.unpackBits(part, new int[]{26, 6});
        setOriginY(ByteCodec.decodeLongitude(bitFields[0]));
        setType(bitFields[1]);

        // Body part 3
        System.arraycopy(bytes, 8, part, 0, 4);
        // Word 3 holds a 21-bit encoded angle and an 11-bit size.
        bitFields = ByteCodec.unpackBits(part, new int[]{21, 11});
        setAngle(ByteCodec.decodeAngle(bitFields[0]));
        setSize(bitFields[1]);

        // Body part 4
        System.arraycopy(bytes, 12, part, 0, 4);
        // Word 4 is the whole 4-byte label.
        this.setLabel(ByteCodec.bytesToString(part));

        // Body part 5
        System.arraycopy(bytes, 16, part, 0, 4);
        // Word 5 holds four 8-bit fields, in the order toBytes packs width, style, level and
        // category.
        bitFields = ByteCodec.unpackBits(part, new int[]{8, 8, 8, 8});
        setWidth(bitFields[0]);
        setStyle(bitFields[1]);
        setLevel(bitFields[2]);
        setCategory(bitFields[3]);

        // Body part 6 -- depends on Shape
        switch (getType())
        {
        case 0: //Linear Drawing
            // The count word at offset 20 has to be present before it can be read.
            if (bytes.length < 24)
            {
                length = 0;
                return;
            }
            // Get count
            System.arraycopy(bytes, 20, part, 0, 4);
            bitFields = ByteCodec.unpackBits(part, new int[]{21, 11});
            setCount(bitFields[1]);
            // count is a byte count of point text and must fit after the 24-byte prefix; with 30
            // bytes of input, count may be at most 6, which is two points of three characters
            // each.
            if (getCount() < 0 || getCount() > bytes.length - 24)
            {
                length = 0;
                return;
            }

             // Get body of points (encoded points)
            byte[] body = new byte[getCount()];
            System.arraycopy(bytes, 24, body, 0, getCount());
            // The text is decoded with the platform default charset and handed to PointList, which
            // splits it into three-character points.
            setPoints(new String(body));

            // Example: count 6 gives length 24 + 6 = 30.
            length = 24 + getCount();
            return;

        case 1: // Line Object
            // Four 4-byte words at 20, 24, 28 and 32 hold the two end points, so this part needs
            // 36 bytes.
            if (bytes.length < 36)
            {
                length = 0;
                return;
            }
            // Build coordinate pairs
            byte[] coord = new byte[4];
            System.arraycopy(bytes, 20, coord, 0, 4);
            int x1 = (int) ByteCodec.readWord(coord);

            // Y coord
            System.arraycopy(bytes, 24, coord, 0, 4);
            int y1 =(int) ByteCodec.readWord(coord);

            // Second X coord
            System.arraycopy(bytes, 28, coord, 0, 4);
            int x2 =(int) ByteCodec.readWord(coord);

            // Second Y coord
            System.arraycopy(bytes, 32, coord, 0, 4);
            int y2 =(int) ByteCodec.readWord(coord);

            // Each shape constructor receives its coordinates first, then the values decoded from
            // words 1, 3 and 5.
            Whiteboard.GeoLineObject obj = new Whiteboard.GeoLineObject(x1,y1,x2,y2, getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(obj);

            length = 36;
            return;

        case 2: // Circle Object
            // Two coordinate words and a size word follow the fixed part, for 32 bytes in all.
            if (bytes.length < 32)
            {
                length = 0;
                return;
            }
            // Build coordinate pairs
            coord = new byte[4];
            System.arraycopy(bytes, 20, coord, 0, 4);
            x1 = (int) ByteCodec.readWord(coord);

            // Y coord
            System.arraycopy(bytes, 24, coord, 0, 4);
            y1 =(int) ByteCodec.readWord(coord);

            // Size
            System.arraycopy(bytes, 28, coord, 0, 4);
            int size =(int) ByteCodec.readWord(coord);

            Whiteboard.CircleObject circle = new Whiteboard.CircleObject(x1, y1, size, getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(circle);

            length = 32;
            return;

        case 3: // Square Object
            // x, y, width and height words make the square part 36 bytes long.
            if (bytes.length < 36)
            {
                length = 0;
                return;
            }
            // Build coordinate pairs
            coord = new byte[4];
            System.arraycopy(bytes, 20, coord, 0, 4);
            x1 = (int) ByteCodec.readWord(coord);

            // Y coord
            System.arraycopy(bytes, 24, coord, 0, 4);
            y1 =(int) ByteCodec.readWord(coord);

            // Width
            System.arraycopy(bytes, 28, coord, 0, 4);
            int bWidth =(int) ByteCodec.readWord(coord);

            // Height
            System.arraycopy(bytes, 32, coord, 0, 4);
            int bHeight =(int) ByteCodec.readWord(coord);

            Whiteboard.SquareObject square = new Whiteboard.SquareObject(x1, y1, bWidth, bHeight, getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(square);

            length = 36;
            return;

        case 4: // Label Object
            // x, y and a text length word come first; the text follows in 4-byte units.
            if (bytes.length < 32)
            {
                length = 0;
                return;
            }
            // Build coordinate pairs
            coord = new byte[4];
            System.arraycopy(bytes, 20, coord, 0, 4);
            x1 = (int) ByteCodec.readWord(coord);

            // Y coord
            System.arraycopy(bytes, 24, coord, 0, 4);
            y1 =(int) ByteCodec.readWord(coord);

            // Get length of text
            System.arraycopy(bytes, 28, coord, 0, 4);
            int textLength = (int) ByteCodec.readWord(coord);
            // textLength counts 4-byte units; with 44 bytes of input at most (44 - 32) / 4 = 3
            // units are accepted.
            if (textLength < 0 || textLength > (bytes.length - 32) / 4)
            {
                length = 0;
                return;
            }
            StringBuffer buffer = new StringBuffer();
            // Each unit is decoded on its own as UTF-16LE, so every 4 bytes yield two UTF-16 code
            // units.
            for (int i= 0; i < textLength; i++)
            {
                System.arraycopy(bytes, 32 + (i*4), part, 0, 4);
                buffer.append(new String(part, Charset.forName("UTF-16LE")));
            }

            shape = new Whiteboard.TextLabelObject(x1, y1, buffer.toString(), getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());

            // Example: 3 units give length 32 + 12 = 44.
            length = 32 + (textLength * 4);
            return;

        case 5: // Polygon Object
            if (bytes.length < 24)
            {
                length = 0;
                return;
            }
            // Get body of points into re-jigged structure
            System.arraycopy(bytes, 20, part, 0, 4);
            // The word at 20 is split into 6, 4, 1, 5 and 16 bits: vertex count, a style value,
            // the closed flag and two fields not read here.
            bitFields = ByteCodec.unpackBits(part, new int[]{6, 4, 1, 5, 16});
            setCount(bitFields[0]);
            // Each vertex takes 8 bytes after offset 24, so 40 bytes of input allow at most (40 -
            // 24) / 8 = 2 vertices.
            if (count < 0 || count > (bytes.length - 24) / 8)
            {
                length = 0;
                return;
            }
            int polyStyle = bitFields[1];
            boolean closed = bitFields[2] == 1;
            // Extract list of vert coords
            ArrayList<int[]> vertices = new ArrayList<int[]>();
            for (int i=0; i<count; i++)
            {
                byte[] coords = new byte[4];
                System.arraycopy(bytes, 8 * i + 24, coords, 0, 4);
                int xPos = (int) ByteCodec.readWord(coords);
                // Y coord
                System.arraycopy(bytes, 8 * i + 28, coords, 0, 4);
                int yPos = (int) ByteCodec.readWord(coords);
                vertices.add(new int[]{xPos, yPos});
            }
            Whiteboard.PolylineObject poly = new Whiteboard.PolylineObject(vertices, closed, getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(poly);

            // Example: 2 vertices give length 24 + 16 = 40.
            length = 24 + count*8;
            return;
        }

        // A type code outside 0 to 5 reports length 0, with the fixed fields already set.
        length = 0;
    }

    /**
     * Get width
     * @return int width
     */
        public int getWidth() {
            return width;
        }

    /**
     * Get size
     * @return int size
     */
        public int getSize() {
            return size;
        }

    /**
     * Get angle
     * @return double angle
     */
        public double getAngle() {
            return angle;
        }

    /**
     * Get points
     * @return PointList points
     */
        public PointList getPoints() {
            return points;
        }

    /**
     * Get category
     * @return int category
     */
        public int getCategory() {
            return category;
        }

    /**
     * Stays 0 for instances built by the other constructors, since only the byte-array constructor
     * assigns length.
     */
    @Override
    public int getLength()
    {
        return length;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setOriginX(double originX)
    {
        this.originX = originX;
    }

    public void setShape(Whiteboard.WhiteboardObject object)
    {
        this.shape = object;
    }

    /**
     * Builds the message from text fields beginning at start; parseFields fixes the field order.
     */
    public DrawingSegmentMessage2(List<String> args, int start)
    {
        super();
        messageType = MessageProtocol.MsgType.MSG_DRAWING_SEGMENT;
        setEnabled(true);

        this.parseFields(args, start);
    }

    @Override
    public void parseFields(List<String> args, int start)
    {
        // Wraps the lines in a FieldParser with a newline separator and reads through the
        // FieldParser overload.
        FieldParser fields = new FieldParser(args, "\n");
        parseFields(fields, start);
    }

    /**
     * Empty message for the caller to fill through setters before toBytes or getSummary; points
     * and shape stay null until they are set.
     */
    public DrawingSegmentMessage2()
    {
        super();
        messageType = MessageProtocol.MsgType.MSG_DRAWING_SEGMENT;
        setEnabled(true);
    }

    @Override
    public void parseFields(FieldParser fields, int start)
    {
        offset = start;

        // A null list or a start index outside the list logs an error and returns with every body
        // field untouched and offset left at start.
        if (fields == null || fields.getFields() == null || (start < 0 || start >= fields.getFields().size()))
        {
            Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_TAG, start));
            return;
        }

        // The header is read first; its getOffset gives the index of the first body field.
        context = new MessageHeader(fields, start);
        offset = context.getOffset();
        // Body fields must come in this order, which is also the order getSummary writes them:
        // origin x and y, angle, category, width, style, level, size, label, extra, type.
        setOriginX(fields.fieldDouble(offset++));
        setOriginY(fields.fieldDouble(offset++));
        setAngle(fields.fieldDouble(offset++));
        setCategory(fields.fieldInt(offset++));
        setWidth(fields.fieldInt(offset++));
        setStyle(fields.fieldInt(offset++));
        setLevel(fields.fieldInt(offset++));
        setSize(fields.fieldInt(offset++));
        setLabel(fields.fieldString(offset++));
        setExtra(fields.fieldInt(offset++));
        setType(fields.fieldInt(offset++));

        switch (getType())
        {
        // Type 0 carries the count and then the encoded point text.
        case 0:
            setCount(fields.fieldInt(offset++));
            String pointString = fields.fieldString(offset++);
            setPoints(pointString);
            return;

        case 1:
            // Each shape's coordinates are read in argument order, with offset advancing once per
            // field.
            Whiteboard.GeoLineObject obj = new Whiteboard.GeoLineObject(fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(obj);
            return;

        case 2:
            Whiteboard.CircleObject circle = new Whiteboard.CircleObject(fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(circle);
            return;

        case 3:
            Whiteboard.SquareObject square = new Whiteboard.SquareObject(fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory(), getExtra());
            setShape(square);
            return;

        case 4:
            // For the label type one field is skipped before x, y and the label text are read.
            offset++;
            shape = new Whiteboard.TextLabelObject(fields.fieldInt(offset++),
                    fields.fieldInt(offset++),
                    fields.fieldString(offset++),
                    getWidth(), getStyle(), getLevel(), getOriginX(), getOriginY(), getAngle(), getCategory());
            return;
        }
    }

        public void setOriginY(double originY) {
            this.originY = originY;
        }

        public void setExtra(int extra) {
            this.extra = extra;
        }

        public void setAngle(double angle) {
            this.angle = angle;
        }

        public void setStyle(int style) {
            this.style = style;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setPoints(String points) {
            this.points = new PointList(points);
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        @Override
        public String getSummary() {
            // Writes the header description, then the fixed fields separated by colons in the
            // order parseFields reads them, then the type-specific part.
            StringBuffer buffer = new StringBuffer();
            buffer.append(context.describe());
            buffer.append(":");
            buffer.append(originX);
            buffer.append(":");
            buffer.append(originY);
            buffer.append(":");
            buffer.append(angle);
            buffer.append(":");
            buffer.append(getCategory());
            buffer.append(":");
            buffer.append(getWidth());
            buffer.append(":");
            buffer.append(getStyle());
            buffer.append(":");
            buffer.append(getLevel());
            buffer.append(":");
            buffer.append(getSize());
            buffer.append(":");
            buffer.append(getLabel());
            buffer.append(":");
            buffer.append(extra);
            buffer.append(":");
            buffer.append(type);
            buffer.append(":");

            String temp = "";

            // Type 0 appends the count and the encoded points, and types 1 to 4 append the shape's
            // key; any other type, 5 included, logs a warning and the summary ends with the colon
            // after type.
            switch (type) {
                case 0:
                    buffer.append(count);
                    buffer.append(":");
                    temp = points.encode();
                    buffer.append(temp);
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    temp = shape.toKey();
                    buffer.append(temp);
                    break;

                default:
                    Log.w(TAG, "DrawingSegmentMessage -- Attempting to send unknown object type: " + getType());
            }

            return buffer.toString();
        }

        @Override
        public String getDetail() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(super.getDetail());
            return buffer.toString();
        }

        @Override
        public byte[] toBytes()
        {
            // Mirrors the byte-array constructor: five fixed words, then the type part. concat
            // returns a new array each time, so message is reassigned after every step.
            byte[] message = new byte[0];

            // Body part 1
            int[] part1 = new int[]{ByteCodec.encodeLatitude(getOriginX()), getExtra()};
            byte[] packedPart = ByteCodec.packBits(part1, new int[]{25, 7});
            message = ByteCodec.concat(message, packedPart);

            // Body part 2
            int[] part2 = new int[]{ByteCodec.encodeLongitude(getOriginY()), getType()};
            packedPart = ByteCodec.packBits(part2, new int[]{26, 6});
            message = ByteCodec.concat(message, packedPart);

            // Body part 3
            int[] part3 = new int[]{ByteCodec.encodeAngle(getAngle()), getSize()};
            packedPart = ByteCodec.packBits(part3, new int[]{21, 11});
            message = ByteCodec.concat(message, packedPart);

            // Body part 4
            message = ByteCodec.concat(message, ByteCodec.stringToBytes(getLabel()));

            // Body part 5
            int part5[] = new int[]{getWidth(), getStyle(), getLevel(), getCategory()};
            byte[] body = ByteCodec.packBits(part5, new int[]{8, 8, 8, 8});
            message = ByteCodec.concat(message, body);

            switch (getType())
            {
                case 0: //Linear Drawing
                    // Next word carries the count
                    int[] countFields = new int[]{0, getCount()};
                    byte[] body5 = ByteCodec.packBits(countFields, new int[]{21, 11});
                    message = ByteCodec.concat(message, body5);

                    // Encoded Points
                    byte[] encodedPoints = getPoints().encode().getBytes();
                    message = ByteCodec.concat(message, encodedPoints);
                    return message;

                case 1:
                case 2:
                case 3:
                case 4:
                    // GeoLine Object
                    // Circle Object
                    // Square
                    // Label
                    body = shape.toBytes();
                    message = ByteCodec.concat(message, body);
                    return message;

                // Type 5 and unknown types log a warning and return only the 20 fixed bytes.
                default:
                    Log.w(TAG, "DrawingSegmentMessage -- Attempting to send unknown object type: " + getType());
            }
            return message;
        }


    public int getLevel()
    {
        return level;
    }

    public String getLabel()
    {
        return label;
    }

    public int getExtra()
    {
        return extra;
    }

    public int getStyle()
    {
        return style;
    }

    public double getOriginX()
    {
        return originX;
    }

    public int getCount()
    {
        return count;
    }

    public double getOriginY()
    {
        return originY;
    }


    public int getType()
    {
        return type;
    }

    /**
     * Holds up to 101 points as {x, y} pairs and converts them to and from text of three
     * characters per point.
     */
    public static class PointList
    {
        private ArrayList<int[]> points = new ArrayList<int[]>();

        public PointList()
        {

        }

        public PointList(String string)
        {
            decode(string);
        }

        /**
         * Each point becomes three base-90 characters starting at '$'
         */
        public String encode()
        {
            StringBuffer buffer = new StringBuffer();
            if (points != null && !points.isEmpty())
            {
                for (int index = 0; index < points.size(); index++)
                {
                    int[] pair = points.get(index);

                    // X is limited to 799, Y is scaled by 800
                    int buff = (int) Math.min(pair[0], 799) + pair[1] * 800;

                    // Three base-90 digits, most significant first: 1610 gives 0, 17 and 80.
                    int p1 = buff / (90 * 90);
                    int p2 = (buff - p1 * 90 * 90) / 90;
                    int p3 = (buff - p1 * 90 * 90 - p2 * 90);

                    // ':' and ';' are moved down to '!' and '"'
                    p1 = p1 + 32 + 4;
                    if (p1 > '9' && p1 < '<') p1 = (p1 - 25);

                    p2 = p2 + 32 + 4;
                    if (p2 > '9' && p2 < '<') p2 = (p2 - 25);

                    p3 = p3 + 32 + 4;
                    if (p3 > '9' && p3 < '<') p3 = (p3 - 25);

                    buffer.append((char) p1);
                    buffer.append((char) p2);
                    buffer.append((char) p3);
                }
            }

            return buffer.toString();
        }

        public void add(int x, int y)
        {
            if (points == null) points = new ArrayList<int[]>();
            // A list holds at most 101 points; a further add stores nothing and calls reset(true)
            // instead.
            if (points.size() < 101)
            {
                points.add(new int[]{x, y});
            } else
            {
                reset(true);
            }
        }

        public void reset(boolean ready)
        {

        }

        public void decode(String string)
        {
            if (string != null)
            {
                // At most 303 characters, 101 points, are read, and a final group shorter than
                // three characters is dropped.
                String temp = string.substring(0, string.length() < 101 * 3 ? string.length() : 101 * 3);
                for (int i = 0; i < temp.length(); i += 3)
                {
                    if (i + 2 < temp.length())
                    {
                        int p1 = temp.charAt(i + 0);
                        int p2 = temp.charAt(i + 1);
                        int p3 = temp.charAt(i + 2);

                        // Undoes the encode remap: '!' and '"' go back to ':' and ';' before 36 is
                        // subtracted.
                        if (p1 < '#' && p1 > ' ') p1 += 25;
                        if (p2 < '#' && p2 > ' ') p2 += 25;
                        if (p3 < '#' && p3 > ' ') p3 += 25;

                        p1 -= 32 + 4;
                        p2 -= 32 + 4;
                        p3 -= 32 + 4;

                        int buff = (p3 + p2 * 90 + p1 * 90 * 90);
                        // For '$5t' the digits are 0, 17 and 80, so buff = 80 + 1530 = 1610,
                        // giving x = 10 and y = 2. Points are appended through add, so its
                        // 101-point cap applies.
                        add(buff % 800, (int) Math.floor(buff/800));
                    } else break;
                }
            }
        }

        @Override
        public boolean equals(Object object)
        {
            if(object == null || !(object instanceof PointList)) return false;
            // Lists are equal only when their encodings match and are non-empty, so two empty
            // lists are unequal, and x values above 799 compare as 799.
            return encode().length() > 0 && encode().equals(((PointList)object).encode());
        }
    }
}
