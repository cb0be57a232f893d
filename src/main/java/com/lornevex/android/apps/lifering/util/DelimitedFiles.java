package com.lornevex.android.apps.lifering.util;

import android.content.Context;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * The DelimitedFiles class helps with reading delimited files, such as CSV (comma separated values) and TSV
 * (tab separated values) files.  Data is read with empty lines and comment lines (starting with ';') ignored, and
 * white-space used as the default delimiter when splitting the lines into fields.
 *
 */
public class DelimitedFiles
{
    private static final String logTag = AppConstants.appTag;        // tag used for all messages to the log
    private static final String className = DelimitedFiles.class.getSimpleName();
    /**
     * Application instance captured when the class loads; the asset and resource readers rely on
     * it for getDir, getAssets and getResources.
     */
    private static LifeRingApplication app = LifeRingApplication.getInstance();

/**
 Reads a delimited file into an ArrayList of String arrays, one array per line, with each array element corresponding
 to a word in separated by whitespace in a line.  Empty and comment lines are ignored.

 @param baseDir the directory that the file resides in
 @param fileName the name of the file
 @return An ArrayList of String arrays or null if the directory or file name is invalid.
 @throws java.io.IOException if the file cannot be opened or read
 */
    public static ArrayList<String[]> readTable(File baseDir, String fileName)
        throws IOException
    {
        // Passing isDelim false means fields split on any whitespace, and the ' ' delimiter is
        // never consulted.
        return readTable(baseDir,  fileName,  false,  ' ');
    }

/**
 * Reads a delimited file into an ArrayList of String arrays, one array per line, with each array element corresponding
 * to a word in separated by the given delimiter in a line.  Empty and comment lines are ignored.  If 'isDelim' is
 * false, then words are separated by whitespace and 'delim' is ignored; if true then delim is used as the separator.
 * @param baseDir File object with path to desired directory
 * @param fileName full file name of desired file
 * @param isDelim indicates whether to use 'delim' as delimiter character in splitting or use white space
 * @param delim character to use as delimiter if 'isDelim' is true
 * @return an ArrayList of String arrays, one for each record in the file
 * @throws IOException if the file cannot be opened or read
 */
    public static ArrayList<String[]> readTable(File baseDir, String fileName, boolean isDelim, char delim)
        throws IOException
    {
        String[] columns;
        ArrayList<String[]> records;

        // Invalid arguments return null rather than throwing, so callers must check for null as
        // well as catch IOException.
        if (baseDir == null)
        {
            Log.e(logTag, String.format("%s - Error - cannot read file - base directory was invalid", className));
            records = null;
        }

        // otherwise, check file name for validity
        else if (fileName == null || fileName.length() <= 0)
        {
            Log.e(logTag, String.format("%s - Error - cannot read file - file name was null or empty", className));
            records = null;
        }

        // finally, make sure file system is mounted and check directory
        else if (!baseDir.exists() && !baseDir.mkdirs())
        {
            // Reached only when the directory is absent and cannot be created. A directory that
            // mkdirs does create falls through to the read, which then fails because the file
            // cannot be in it yet.
            Log.e(logTag, String.format("%s - Error - cannot read file - file system is unmounted", className));
            records = null;
        }

        // finally, we should be good to go
        else
        {
            // open the file and create the array
            File destFile = new File(baseDir, fileName);
            records = new ArrayList<String[]>();
            // Opened before the try, so a missing file throws FileNotFoundException straight to
            // the caller with nothing left open. The outer finally covers a failure while the
            // reader is being built.
            FileInputStream inStream = new FileInputStream(destFile);

            // now read data lines, split the words, and save in array list
            try {
                // Decodes with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                try
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // check for null or empty string and comment
                        line = line.trim();
                        // Lines are trimmed first, so a ';' after leading blanks still marks a
                        // comment, and a line of only blanks is skipped.
                        if (line.length() != 0 && !line.startsWith(";"))
                        {
                            // Unless tab is the delimiter, this runs even when isDelim is true, so runs of tabs and spaces
                            // shrink to one space inside quoted fields too. Example: "a\t\tb   c"
                            // becomes "a b c", giving three fields.
                            if (!isDelim || delim != '\t') line = line.replaceAll("\\t+", " ");            // replace tab with just one space
                            line = line.replaceAll(" +", " ");              // then, replace 2 or more spaces with 1
                            columns = splitFields(line, isDelim, delim);    // split on white space
                            records.add(columns);
                        }
                    }
                }

                // clean up BufferedReader
                finally { reader.close(); }
            }

            // clean up if we have to throw exceptions
            finally { inStream.close(); }
        }
        // null means an argument or directory check failed; an empty list means the file held only
        // blank or comment lines.
        return records;
    }

/**
 * Reads a delimited file from the app assets folder into an ArrayList of String arrays, one array per line, with each array element corresponding
 * to a word in separated by whitespace in a line.  Empty and comment lines are ignored.
 * @param assetDirName Name of the desired directory in the assets folder
 * @param fileName full file name of desired file
 *  @return an ArrayList of String arrays, one for each record in the file
 */
    public static ArrayList<String[]> readAssetTable(String assetDirName, String fileName)
    {
        // Same defaults as readTable: whitespace splitting, and the ' ' is unused.
        return readAssetTable(assetDirName, fileName, false, ' ');
    }

/**
 * Reads a delimited file from the app assets folder into an ArrayList of String arrays, one array per line, with each array element corresponding
 * to a word in separated by the given delimiter in a line.  Empty and comment lines are ignored.  If 'isDelim' is
 * false, then words are separated by whitespace and 'delim' is ignored; if true then delim is used as the separator.
 * The asset is only read if no file of the same name exists in the app directory of the same name.
 * @param assetDirName Name of the desired directory in the assets folder
 * @param fileName full file name of desired file
 * @param isDelim indicates whether to use 'delim' as delimiter character in splitting or use white space
 * @param delim character to use as delimiter if 'isDelim' is true
 * @return an ArrayList of String arrays, one for each record in the file
 */
    public static ArrayList<String[]> readAssetTable(String assetDirName, String fileName, boolean isDelim, char delim)
    {
        String[] columns;
        ArrayList<String[]> records;

        // sanity check on the asset folder name
        if (assetDirName == null || assetDirName.length() <= 0)
        {
            Log.e(logTag, String.format("%s - Error - cannot read file - path was null or empty", className));
            records = null;
        }

        // sanity check on the file name
        else if (fileName == null || fileName.length() <= 0)
        {
            Log.e(logTag, String.format("%s - Error - cannot read file - file name was null or empty", className));
            records = null;
        }

        // finally, the case we've been waiting for, proceed with file read
        else {

            // make sure we do it safely, so use try blocks
            try {

                // app directory that may already hold a file of the same name
                final File configDir = app.getDir(assetDirName, Context.MODE_PRIVATE);

                // A file of this name in the private app directory takes precedence. When it
                // exists the asset is not read and null is returned instead of its contents.
                File assetFile = new File(configDir, fileName);

                if (!assetFile.exists()) {

                    // open the file and create the array
                    records = new ArrayList<String[]>();

                    // open the input stream from the asset
                    final InputStream assetIs = app.getAssets().open(assetDirName + "/" + fileName);

                    try {
                        // Decodes with the platform default charset. Asset paths are joined with
                        // '/'.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(assetIs));
                        try {
                            String line;

                            // read data lines, split the words, and save in array list
                            while ((line = reader.readLine()) != null) {
                                // check for null or empty string and comment
                                line = line.trim();
                                // Same trimming, comment skipping and whitespace collapsing as
                                // readTable.
                                if (line.length() != 0 && !line.startsWith(";")) {
                                    if (!isDelim || delim != '\t') line = line.replaceAll("\\t+", " ");            // replace tab with just one space
                                    line = line.replaceAll(" +", " ");              // then, replace 2 or more spaces with 1
                                    columns = splitFields(line, isDelim, delim);    // split on white space
                                    records.add(columns);
                                }
                            }

                            // clean up BufferedReader
                        } finally {
                            reader.close();
                        }

                        // clean up assetIs
                    } finally {
                        assetIs.close();
                    }
                }

                // otherwise, the file already exists in the app directory, so the asset is not read
                else records = null;

                // we do nothing but print out the error, and return a null pointer.
            } catch(Exception err) {
                // Every failure, including a missing asset, becomes null here, so this method
                // never throws. A null result cannot tell bad arguments, an overriding file and a
                // read error apart.
                Log.e(logTag, String.format("%s - Error - cannot read file - exception on reading path or file name", className));
                err.printStackTrace();
                records = null;
            }
        }
        return records;
    }

/**
 * Writes an array of Strings to a file; one line per entry
 * @param baseDir File object with path to desired directory
 * @param fileName full file name of desired file
 * @param lines ArrayList of String with line to be written
 * @throws IOException if the file cannot be written
 */
        public static void writeLines(File baseDir, String fileName, ArrayList<String> lines)
            throws IOException
        {
            // When the list is null or empty nothing is written, and no existing file is created
            // or truncated.
            if (lines == null || lines.isEmpty())
                Log.w(logTag, String.format("%s - Warning - cannot write file - array list was null or empty", className));
            else if (baseDir == null)
                Log.e(logTag, String.format("%s - Error - cannot write file - base directory was invalid", className));
            else if (fileName == null || fileName.length() <= 0)
                Log.e(logTag, String.format("%s - Error - cannot write file - file name was null or empty", className));
            else if (!baseDir.exists() && !baseDir.mkdirs())
                Log.e(logTag, String.format("%s - Error - cannot write file - file system is unmounted", className));
            else
            {
                // write the file
            File destFile = new File(baseDir, fileName);
            // Stays null until the constructor succeeds, so the finally never closes a stream that
            // was not opened.
            FileOutputStream outStream = null;
            try {
                // Truncates any existing file; this is a full rewrite, not an append.
                outStream = new FileOutputStream(destFile);

                // now write each non-empty line
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream));
                try
                {
                    for (String line : lines)
                    {
                        if (line != null && line.length() != 0) {
                            // Null and empty entries are dropped, so the output has no blank
                            // lines, which readTable would skip anyway.
                            writer.write(line + "\n");
                        }
                    }
                }

                // clean up BufferedWriter
                finally { writer.close(); }
            }

            // clean up if we have to throw exceptions
            finally {
                if (outStream != null) outStream.close();
            }
        }
    }

/**
 * Split a string into words using the given delimiter.  Uses white space if 'isDelim' is false, and 'delim' otherwise
 * @param base string to be split
 * @param isDelim indicates whether to use 'delim' as delimiter character in splitting or use white space
 * @param delim character to use as delimiter if 'isDelim' is true
 * @return an array of the words
 */
    public static String[] splitFields(String base, boolean isDelim, char delim)
    {
        String[] fieldList;

        // sanity check first
        if (base == null || base.length() <= 0) {
            // Null or empty input gives a zero-length array, never null.
            fieldList = new String[0];
        }

        // we passed the sanity check, so let's have at it
        else {
            String field = null;
            boolean haveQuote = false;
            char inChar;

            // create an array list to collect the fields as we find them
            ArrayList<String> collector = new ArrayList<String>();

            // now add each field to the array list
            for (int d=0, len=base.length(); d<len; ++d) {
                inChar = base.charAt(d);
                // Each double quote toggles the quoted state and is still copied into the field,
                // so fields keep their quotes. The state matters only for delimited splitting.
                if (inChar == '"') haveQuote = !haveQuote;

                // Note that quoted strings may contain the delimiter when using delimited files.

                // if we're dealing with a delimited file, we do it this way
                if (isDelim) {

                    // we only want to break on the delimiter if we're outside a quoted string
                    if (inChar == delim && !haveQuote) {
                        // Consecutive delimiters yield no empty field: "a,,b" with ',' gives [a,
                        // b]. A leading or trailing delimiter adds nothing either.
                        if (field != null) {
                            collector.add(field);
                            field = null;
                        }
                    }

                    // save the field, including any quotes we encounter
                    else {
                        // Example with ',': x,"y,z",w gives [x, "y,z", w], keeping the quotes and
                        // the inner comma.
                        if (field == null) field = "";
                        field = field + inChar;
                    }
                }

                // otherwise, we're splitting on white space, so do it like this
                else {
                    // Quotes do not protect whitespace here, so "two words" becomes two fields,
                    // each holding one quote.
                    if (Character.isWhitespace(inChar)) {
                        if (field != null) {
                            collector.add(field);
                            field = null;
                        }
                    }
                    else {
                        if (field == null) field = "";
                        field = field + inChar;
                    }
                }
            }

            // collect this last field if we didn't end with a delimiter
            if (field != null) {
                collector.add(field);
            }

            // now create a string array from the array list
            fieldList = collector.toArray(new String[collector.size()]);
        }

        // all done splitting fields, so return the result
        return fieldList;
    }

/**
 * Reads a delimited raw resource into an ArrayList of String arrays, one array per line, with each array element corresponding
 * to a word in separated by 'delim' in a line.  Empty and comment lines are ignored.
 * @param resourceName name of desired resource
 * @param resourceType one of the known resource types, 'anim', 'drawable', 'string', etc.
 * @param isDelim indicates whether to use 'delim' as delimiter character in splitting; if false, then use whitespace
 * @param delim character to use as delimiter if 'isDelim' is true
 * @return an ArrayList of String arrays, one for each record in the resource
 * @throws IOException if the resource cannot be read
 */
    public static ArrayList<String[]> readRawResourceTable(String resourceName, String resourceType, boolean isDelim, char delim)
        throws IOException
    {
        String[] columns;
        // Allocated up front, then replaced with null on the failure paths.
        ArrayList<String[]> records = new ArrayList<String[]>();

        // make sure we have a non-empty resource name
        if (resourceName == null || resourceName.length() <= 0) {
            Log.e(logTag, String.format("%s - Error - cannot read file - file name was null or empty", className));
            records = null;
        }

        // Get resource ID from resource name and type
        else {
            // getIdentifier returns 0 when no resource matches the name and type, which leads to a
            // null result.
            int resId = app.getResources().getIdentifier(resourceName, resourceType, app.getPackageName());
            if (resId > 0) {

                // open the input stream from the resource
                final InputStream inStream = app.getResources().openRawResource(resId);
                try {
                    // Decodes with the platform default charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                    try {
                        String line;

                        // read data lines, split the words, and save in array list
                        while ((line = reader.readLine()) != null) {
                            // check for null or empty string and comment
                            line = line.trim();
                            // Same trimming, comment skipping and whitespace collapsing as
                            // readTable.
                            if (line.length() != 0 && !line.startsWith(";")) {
                                if (!isDelim || delim != '\t') line = line.replaceAll("\\t+", " ");            // replace tab with just one space
                                line = line.replaceAll(" +", " ");              // then, replace 2 or more spaces with 1
                                columns = splitFields(line, isDelim, delim);    // split on white space
                                records.add(columns);
                            }
                        }

                        // clean up BufferedReader
                    } finally {
                        reader.close();
                    }

                    // clean up inStream
                } finally {
                    inStream.close();
                }
            }

            // otherwise, there was no resource of the given name, so we have no work to do
            else records = null;
        }
        return records;
    }
}
