/*
 * Decodes one binary shape record into a typed shape object, with the layout chosen by the
 * ShapeType passed in. The data-taking constructor keeps the raw bytes and calls parse, which for
 * a known type replaces one of the circle, polyline, point or file fields. Callers then read the
 * getter that matches the type they passed. Floats are read as little-endian IEEE values through
 * ByteBuffer, and integers go through ByteCodec.reverse and then ByteCodec.toInt. Each layout
 * needs a minimum length, and a shorter array makes System.arraycopy throw
 * IndexOutOfBoundsException.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.protocol.message.ByteCodec;
import com.lornevex.android.apps.lifering.AppConstants;
import org.velrolor.osm.util.GeoPoint;

public class ShapeRecord implements Serializable {
    /**
     * Only the data-taking constructor sets this; calling parse directly leaves it unchanged.
     */
    byte rawData[];
    PointShape pointShape;
    CircleShape circleShape;
    PolylineShape polylineShape;
    ShapeFile fileShape;

    /**
     * Leaves every shape null until a setter or parse fills one.
     */
    public ShapeRecord() {

    }

    /**
     * parse runs inside the constructor, so an array too short for shapeType's layout throws from
     * here.
     */
    public ShapeRecord(byte[] data, AppConstants.ShapeType shapeType) {
        rawData = data;
        parse(rawData, shapeType);
    }

    public CircleShape getCircleShape() {
        return circleShape;
    }

    public void setCircleShape(CircleShape s) {
        circleShape = s;
    }

    public void setPolylineShape(PolylineShape s) {
        polylineShape = s;
    }

    public void setPointShape(PointShape s) {
        pointShape = s;
    }

    public void parse(byte[] data, AppConstants.ShapeType shapeType) {
        int range, i;
        byte[] temp4Byte = new byte[4];
        byte[] temp2Byte = new byte[2];
        byte[] temp128Byte = new byte[128];
        // Scratch buffers shared by all fields; each arraycopy overwrites the whole buffer before
        // it is decoded.
        byte[] temp800Byte = new byte[800];

        switch (shapeType) {
            case SHAPE_ARC:
            case SHAPE_ARCBAND:
            case SHAPE_CIRCLE:
                int tempInt = 0;
                float tempFloat = 0;

                // The circle layout is 36 bytes: center latitude and longitude as floats, then
                // seven integers for radius, start angle, sweep angle, inner radius, outer radius,
                // line width and color.
                circleShape = new CircleShape();

                // Center Lat
                System.arraycopy(data, 0, temp4Byte, 0, 4);
                tempFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                circleShape.center = new GeoPoint(0, 0);
                // The float is widened to double here, so precision is limited to the 32-bit value
                // in the record.
                circleShape.center.setLatitudeDouble(tempFloat);

                // Center Lon
                System.arraycopy(data, 4, temp4Byte, 0, 4);
                tempFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                circleShape.center.setLongitudeDouble(tempFloat);

                // Radius
                System.arraycopy(data, 8, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.radius = tempInt;

                // StartAngle
                System.arraycopy(data, 12, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.startAngle = tempInt;

                // SweepAngle
                System.arraycopy(data, 16, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.sweepAngle = tempInt;

                // InnerRadius
                System.arraycopy(data, 20, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.innerRadius = tempInt;

                // OuterRadius
                System.arraycopy(data, 24, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.outerRadius = tempInt;

                // LineWidth
                System.arraycopy(data, 28, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.lineWidth = tempInt;

                // Color
                System.arraycopy(data, 32, temp4Byte, 0, 4);
                tempInt = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                circleShape.color = tempInt;

                break;

            case SHAPE_CORRIDOR:
            case SHAPE_POLYPOINT:
                // The polyline layout is a 4-byte count, two 2-byte flags and a 4-byte color.
                // Points follow from byte 12, 8 bytes each: a latitude float, then a longitude
                // float.
                polylineShape = new PolylineShape();

                // PointCount
                System.arraycopy(data, 0, temp4Byte, 0, 4);
                int declaredCount = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));
                // Clamps the count to what both the array and the buffer can hold. For example, a
                // 36-byte record declaring 5 points gives (36-12)/8 = 3 and min(5, min(200, 3)) =
                // 3, and a negative declared count gives 0.
                int availableCount = (data.length - 12) / 8;
                polylineShape.pointCount = Math.max(0, Math.min(declaredCount,
                        Math.min(polylineShape.points.length, availableCount)));

                // Visible
                System.arraycopy(data, 4, temp2Byte, 0, 2);
                // Only the second byte of each flag is checked: {0, 1} reads as true, while {1, 0}
                // or {0, 2} read as false.
                polylineShape.visible = (temp2Byte[1] == 1) ? true : false;

                // Closed
                System.arraycopy(data, 6, temp2Byte, 0, 2);
                polylineShape.closed = (temp2Byte[1] == 1) ? true : false;

                // color
                System.arraycopy(data, 8, temp4Byte, 0, 4);
                polylineShape.lineColor = ByteCodec.toInt(ByteCodec.reverse(temp4Byte));

                float tempLatFloat = 0;

                for (i = 0; i < polylineShape.pointCount; i++) {
                    // Latitude
                    System.arraycopy(data, (12 + 8 * i), temp4Byte, 0, 4);
                    // The shape was just created, so each slot is null here and gets a new
                    // GeoPoint.
                    if (polylineShape.points[i] == null) {
                        polylineShape.points[i] = new GeoPoint(0, 0);
                    }
                    tempLatFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    polylineShape.points[i].setLatitudeDouble(tempLatFloat);

                    // Longitude
                    System.arraycopy(data, (16 + 8 * i), temp4Byte, 0, 4);
                    tempLatFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    polylineShape.points[i].setLongitudeDouble(tempLatFloat);
                }
                break;

            case SHAPE_POINT:
            case SHAPE_TEXT:
                // The point layout is x, y and heading floats, latitude and longitude floats at
                // bytes 12 and 16, then a 128-byte text field at byte 20, so at least 148 bytes
                // are needed.
                pointShape = new PointShape();

                // x
                System.arraycopy(data, 0, temp4Byte, 0, 4);
                pointShape.x = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // y
                System.arraycopy(data, 4, temp4Byte, 0, 4);
                pointShape.y = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // heading
                System.arraycopy(data, 8, temp4Byte, 0, 4);
                pointShape.heading = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                // Location (lat)
                if (pointShape.position == null)
                    pointShape.position = new GeoPoint(0, 0);
                System.arraycopy(data, 12, temp4Byte, 0, 4);
                tempLatFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                pointShape.position.setLatitudeDouble(tempLatFloat);

                // Longitude
                System.arraycopy(data, 16, temp4Byte, 0, 4);
                tempLatFloat = ByteBuffer.wrap(temp4Byte).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                pointShape.position.setLongitudeDouble(tempLatFloat);

                // Text
                range = 20;
                System.arraycopy(data, range, temp128Byte, 0, 128);
                // Decoded with the platform default charset. trim strips all characters at or
                // below U+0020, which removes zero-byte padding as well as spaces.
                pointShape.text = (new String(temp128Byte)).trim();
                break;
            case SHAPE_FILE:
                fileShape = new ShapeFile();
                // The record must hold at least 800 bytes; the name is decoded and trimmed the
                // same way as the point text.
                System.arraycopy(data, 0, temp800Byte, 0, 800);
                fileShape.setFileName(new String(temp800Byte).trim());
                break;
            // Any other type leaves every shape field as it was.
            default:
                break;
        } // end of switch()
    }

    public ShapeFile getFileShape() {
        return this.fileShape;
    }

    public PolylineShape getPolylineShape() {
        return this.polylineShape;
    }

    public PointShape getPointShape() {
        return this.pointShape;
    }
}
