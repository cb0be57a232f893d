/*
 * Serializable holder for one shape file name; it starts empty and ShapeRecord.parse fills it.
 */
package com.lornevex.android.apps.lifering.util;

import java.io.Serializable;

public class ShapeFile implements Serializable {
    String fileName;

    public ShapeFile() {
        fileName = "";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        fileName = name;
    }

}
