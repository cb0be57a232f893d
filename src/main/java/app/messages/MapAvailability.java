/*
 * Holds one map's name, a type code, a unit char, two extents, a width and a height. The setters
 * clamp the two chars to their allowed letters, and the integer setters and getters translate
 * between numeric codes and those letters.
 */
package app.messages;

import android.util.Log;
import com.lornevex.android.apps.lifering.AppConstants;

/**
 * MapAvailability holds a map's name, its type code ('C', 'M', 'P' or 'U'),
 * its unit char ('I', 'M' or 'U') and its extents and size.
 */

public class MapAvailability {
    private static final String appTag = AppConstants.appTag;

    public MapAvailability() {
    }

    private String name;
    /**
     * Both chars start as the zero char until set, and the integer getters report that as 0.
     */
    private char typeCode;
    private char unitChar;
    private double extentA;
    private double extentB;
    private double width;
    private double height;

    public String getName() {
        return name;
    }

    public void setTypeCode(char t) {
        // Anything other than C, M, P or U is stored as U, so 'X' becomes 'U'.
        typeCode = t == 'C' ||
                    t == 'M' ||
                    t == 'P' ||
                    t == 'U' ? t : 'U';
    }

    public void setExtentA(double e) {
        extentA = e;
    }

    /**
     * Numbers 1 to 4 are mapped to letters and then passed through setTypeCode; any other number
     * logs an error and stores U.
     */
    public void setSource(int type) {
        char t;
        switch (type) {
            case 1:
                t = 'C';
                break;
            case 2:
                t = 'M';
                break;
            case 3:
                t = 'I';
                break;
            case 4:
                t = 'P';
                break;
            default:
                Log.e(appTag, "Attempt to set unrecognized MapAvailSource");
                t = 'U';
                break;
        }
        setTypeCode(t);
    }

    public void setName(String name_) {
        name = name_;
    }

    public char getTypeCode() {
        return typeCode;
    }

    public void setUnitChar(char u) {
        unitChar = u == 'I' ||
                    u == 'M' ? u : 'U';
    }

    public void setExtentB(double e) {
        extentB = e;
    }

    public void setType(int type) {
        char t;
        switch (type) {
            case 0:
                t = 'U';
                break;
            case 1:
                t = 'I';
                break;
            case 2:
                t = 'M';
                break;
            default:
                Log.e(appTag, "Attempt to set unrecognized MapAvailType");
                return; // leave as was
        }
        setUnitChar(t);
    }
    /**
     * Reads the type code back as a number: C gives 1, M gives 2, P gives 3, and U or an unset
     * code gives 0.
     */
    public int getUnitCode() {
        int result;
        switch (getTypeCode()) {
            case 'C':
                result = 1;
                break;
            case 'I':
                result = 3;
                break;
            case 'M':
                result = 2;
                break;
            case 'P':
                result = 3;
                break;
            default:
                result = 0;
        }
        return result;
    }

    public void setWidth(double w) {
        width = w;
    }

    public char getUnitChar() {
        return unitChar;
    }

    public void setHeight(double h) {
        height = h;
    }

    public int getUnitType() {
        int result;
        switch (getUnitChar()) {
            case 'I':
                result = 1;
                break;
            case 'M':
                result = 2;
                break;
            default:
                result = 0;
        }
        return result;
    }
    public double getExtentA() {
        return extentA;
    }
    public double getExtentB() {
        return extentB;
    }
    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
