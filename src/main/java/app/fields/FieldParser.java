/*
 * Splits a line into string fields on a delimiter and reads them back by index as strings,
 * characters, numbers or flags. An out-of-range or unparsable field yields a default value instead
 * of an exception. Most of the file is static helpers for the same text format:
 * boolean-to-character codes, <.NNN.> escapes for characters that may not appear in a field, '?'
 * masking of blanks, '---' for empty values, and time and id values. The time helpers read the
 * application instance's clock and calendar, and the space masking follows its configuration.
 */
package app.fields;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Parses a line of text into fields, based on a delimiter (usually colon)
 *
 */
public final class FieldParser {
	private static final String logTag = AppConstants.appTag;
	private static final String className = FieldParser.class.getSimpleName();

	/** field values, stored as strings */
	private ArrayList<String> fields = new ArrayList<String>();
	/** separator */
	private String delimiter = ":";

	/**
	 * A null or empty delimiter falls back to ':'. String.split treats the delimiter as a regular
	 * expression, so the caller must escape characters such as '|' or '.'.
	 */
	public FieldParser(String string, String delimiter) {
		if (delimiter == null || delimiter.length() <= 0)
			this.delimiter = ":";
		else {
			this.delimiter = delimiter;
		}

        splitFields(string);
	}

	/**
	 * Keeps the caller's list rather than a copy, so later changes on either side are shared; a
	 * List that is not an ArrayList fails the cast with ClassCastException.
	 */
	public FieldParser(List<String> fields, String delimiter) {
		if (delimiter == null || delimiter.length() <= 0)
			this.delimiter = ":";
		else {
			this.delimiter = delimiter;
		}

		this.fields = (fields != null) ? (ArrayList<String>) fields : (new ArrayList<String>());
	}

    public static char nullCharToSpace(char inChar) {
        if (inChar == 0 || inChar == '\0')
            return ' ';
        else
            return inChar;
    }

    public static char boolToChar (boolean inBoolean, boolean inDecimal) {
        return boolToChar(inBoolean, inDecimal, false);
    }

    /**
     * inDecimal takes precedence over inTorF: (true, true, true) gives '1', (true, false, true)
     * gives 'T', and (true, false, false) gives 'Y'.
     */
    public static char boolToChar (boolean inBoolean, boolean inDecimal, boolean inTorF) {
        if (inDecimal)
            if (inBoolean) return '1'; else return '0';
        else
        if (inTorF)
            if (inBoolean) return 'T'; else return 'F';
        else
        if (inBoolean) return 'Y'; else return 'N';
    }

    public static int boolToInt (boolean inBoolean) {
        return (inBoolean ? 1 : 0);
    }

    public static long millisToSeconds (long inMillis) {
        return (inMillis / 1000);
    }

    /**
     * Returns the last keep characters, e.g. ("abcdef", 3) gives "def"; a keep of zero or less, or
     * a shorter string, leaves s whole, and null becomes "".
     */
    public static String lastChars (String s, int keep) {
        if (s != null && keep > 0 && s.length() > keep)
            s = s.substring(s.length() - keep);
        
        return (s == null) ? ("") : (s);
    }

    /**
     * Returns only the text between the first and second separator match, e.g. ("a=b=c", "=")
     * gives "b". No match gives "", and a null argument returns inStr unchanged. The separator is
     * a regular expression.
     */
    public static String secondPart (String inStr, String inSeparator) {
        String outStr = inStr;
        if (inStr != null && inSeparator != null) {
            String[] parts = inStr.split(inSeparator);
            if (parts != null && parts.length > 1) {
                outStr = parts[1];
            }
            else {
                outStr = "";
            }
        }

        return outStr;
    }

    // Expands <.NNN.> escapes back into characters
    public static String decodeEscapes (String inStr, boolean msgSafe) {
        if (inStr == null)
            return inStr;

        try {
            int strLen = inStr.length();
            // Input longer than 1024 characters is cut to its first 1023.
            if (inStr.length() > 1024)
                inStr = inStr.substring(0, 1023);

            StringBuffer outStr = new StringBuffer("");
            int offset = 0;
            // i counts output characters, and offset adds the six extra input characters that each
            // seven-character escape consumes, so i + offset is always the next unread input
            // position.
            for (int i = 0; i < inStr.length(); i++) {
                // Once fewer than six input characters remain, they are copied unchanged and
                // decoding ends.
                if (i + offset + 6 > inStr.length()) {
                    outStr.append(inStr.substring(i + offset));
                    break;
                }

                if (inStr.charAt(i + offset) == '<' &&
                        inStr.charAt(i + 1 + offset) == '.' &&
                        inStr.charAt(i + 5 + offset) == '.' &&
                        inStr.charAt(i + 6 + offset) == '>') {

                    // The three digits give the decimal character code, so "a<.058.>b" decodes to
                    // "a:b"; digits that do not parse leave a blank instead.
                    String strAscii =
                            "" + inStr.charAt(i + 2 + offset) +
                                    inStr.charAt(i + 3 + offset) +
                                    inStr.charAt(i + 4 + offset);

                    char asciiByte = (char) ' ';
                    try {
                        asciiByte = (char) Integer.parseInt(strAscii);
                    }
                    catch (NumberFormatException ignored) {
                    }
                    outStr.append(asciiByte);
                    offset += 6;
                }
                else {
                    outStr.append(inStr.charAt(i + offset));
                }
            }

            return (outStr != null && outStr.length() > 0) ? (outStr.toString()) : ("");
        }
        catch (Exception e) {
            // On any exception the method returns the exception's message in place of the decoded
            // text.
            Log.d(logTag, String.format(
                    "%s - decodeString() - Exception in decoding - exception [%s]", className, e.toString()));
            return e.getMessage();
        }
        catch (Throwable e) {
            Log.d(logTag, String.format(
                    "%s - decodeString() - Throwable in decoding - throwable [%s]", className, e.toString()));
            return e.getMessage();
        }
    }

    public static boolean containsText (String inHaystack, String inNeedle,
                                        boolean ignoreCase) {
        if (inHaystack == null)
            return false;
        if (inNeedle == null)
            return false;

        if (ignoreCase) {
            if (inHaystack.toLowerCase().contains(inNeedle.toLowerCase()))
                return true;
        }
        else if (inHaystack.contains(inNeedle))
            return true;

        return false;
    }

    /**
     * Copies inBytes[start..end) into a new array, e.g. (b, 2, 5) gives b[2], b[3], b[4]. Bounds
     * outside 0..2047, or an end not above start, give an empty array; end must also not exceed
     * inBytes.length.
     */
    public static final byte[] subBytes(byte[] inBytes, int start, int end) {
        byte[] outBytes = new byte[0];
        if (start >= 0 && start <= 2047 &&
                end > start && end <= 2047) {
            outBytes = new byte[end - start];
            int index = 0;
            while (start < end) {
                outBytes[index++] = inBytes[start++];
            }
        }
        return outBytes;
    }

    public static long secondsToMillis (long inSeconds) {
        return (inSeconds * 1000);
    }

    /**
     * When the configuration disallows spaces, this reverses maskSpaces by turning every '?' into
     * a blank, including any '?' that was there before masking. Null or empty input gives "".
     */
    public static String unmaskSpaces(String inString) {
        if (inString != null && inString.length() > 0) {
            if (LifeRingApplication.getInstance().getConfig().allowsSpaces())
                return inString;
            else {
                return inString.replaceAll("\\?", " ");
            }
        }
        else
            return "";
    }

    // Replaces non-printable characters and ':' with <.NNN.> escapes;
    // optionally inserts a space into runs of 20 or more non-blank characters
    public static String encodeEscapes(final String inStr, boolean allowBreaks) {
        if (inStr == null)
            return inStr;

        String retStr = inStr;
        if (inStr.length() > 1024)
            retStr = inStr.substring(0, 1023);

        StringBuffer strBuffer = new StringBuffer("");
        int offset = 0;
        // currLineLength counts characters since the last blank or newline. offset counts
        // characters added beyond the input, one per inserted blank and six per escape, so i +
        // offset tracks the output length against the 1023 limit.
        int currLineLength = 0;
        for (int i = 0; i < retStr.length() && i + offset < 1023; i++) {
            char tChar = retStr.charAt(i);
            currLineLength++;
            if (tChar == ' ' || tChar == '\n')
                currLineLength = 0;

            // With allowBreaks, the 20th character of a run gets a blank inserted before it, so 25
            // letters become 19 letters, a blank, then 6 letters.
            if (currLineLength >= 20 && allowBreaks) {
                strBuffer.append(' ');
                offset++;
                currLineLength = 0;
            }
            if ((tChar >= 32 && tChar <= 126) &&
                    tChar != ':') {
                strBuffer.append(tChar);
            }
            else {
                // An escape that would push the output past 1023 characters ends the encoding and
                // drops the rest of the input.
                if (i + offset + 6 > 1023)
                    break;

                try {
                    int charInt = (int) tChar;
                    String strNumber = "" + charInt;
                    // Codes above 999 keep only their last three digits, so code 8364 is written
                    // as <.364.>, while ':' (58) becomes <.058.>.
                    if (strNumber.length() > 3)
                        strNumber = strNumber.substring(strNumber.length() - 3);

                    strBuffer.append(String.format("<.%03d.>", Integer.parseInt(strNumber)));
                }
                catch (NumberFormatException e) {
                    strBuffer.append(tChar);
                }
                offset += 6;
            }
        }

        return strBuffer.toString();
    }

    public boolean fieldIsTrue (int index) {
        try {
            return (isTrueValue(fieldString(index)));
        }
        catch (Exception ignored) {
        }
        return false;
    }

    /**
     * True when the trimmed text starts with 'y' or 't' in any case, or with '1': "Yes", "true"
     * and "10" are true, while "no" and "" are false.
     */
    public static boolean isTrueValue(String inString) {
        if (inString == null)
            return false;
        if (inString.trim().toLowerCase().startsWith("y"))
            return true;
        if (inString.trim().toLowerCase().startsWith("t"))
            return true;
        if (inString.trim().startsWith("1"))
            return true;

        return false;
    }

    public static String boolToString (boolean inBoolean, boolean inDecimal) {
        return boolToString(inBoolean, inDecimal, false);
    }

    public static String boolToString (boolean inBoolean, boolean inDecimal, boolean inTorF) {
        if (inDecimal)
            if (inBoolean) return "1"; else return "0";
        else
        if (inTorF)
            if (inBoolean) return "T"; else return "F";
        else
        if (inBoolean) return "Y"; else return "N";
    }

    public char fieldChar (int index) {
		return fieldChar(index, true);
	}
	
	/**
	 * An empty or missing field makes charAt throw, and the catch answers with a blank.
	 */
	public char fieldChar (int index, boolean convertNullToSpace) {
		try {
			if (convertNullToSpace)
				return nullCharToSpace(fieldString(index).charAt(0));
			else
				return fieldString(index).charAt(0);
		}
		catch (Exception ignored) {
		}
		return ' ';
	}
	
	public String getDelimiter() {
		return delimiter;
	}

    // Reads a 10-digit current seconds value as MMddHHmmss
    public static long normalizeTimestamp() {
		// Takes the decimal digits of the current seconds value and zero-pads a 5- or 9-digit
		// value. Only a 10-digit result is rebuilt into a date; any other length is returned
		// unchanged.
		long now = FieldParser.currentSeconds();
		String dString = "" + now;

        try {
            if (dString.length() == 5 || dString.length() == 9)
                dString = "0" + dString;

            if (dString.length() == 10) {
                Calendar calendar = currentCalendar();
                int year = calendar.get(Calendar.YEAR);
                int month = 0;
                boolean incYear = false;
                // The first two digits go straight into Calendar.MONTH, which is zero-based, so
                // "03" selects April; 12 or more selects month 0 of the following year.
                int assumedMonth = Integer.parseInt(dString.substring(0, 2));
                if (assumedMonth >= 12)
                    incYear = true;
                else
                    month = assumedMonth;

                calendar.set(Calendar.YEAR, (incYear) ? (year + 1) : (year));
                calendar.set(Calendar.MONTH, month);
                int day = Integer.parseInt(dString.substring(2, 4));
                // Days above 28 are clamped by month: month 1 always gets 28, and a day of 31 or
                // more in months 3, 5, 8 or 10 gets 30, so digits "0531" give day 30 of month 5.
                if (day <= 28)
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                else if (month == 1)
                    calendar.set(Calendar.DAY_OF_MONTH, 28);
                else if (day >= 31 && month != 0 && month != 2 && month != 4
                        && month != 9 && month != 11 && month != 6 && month != 7)
                    calendar.set(Calendar.DAY_OF_MONTH, 30);
                else
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dString.substring(4, 6)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(dString.substring(6, 8)));
                calendar.set(Calendar.SECOND, Integer.parseInt(dString.substring(8)));

                now = FieldParser.millisToSeconds(calendar.getTimeInMillis());
            }
        }
        catch (Exception e) {
        }

        // A parse failure anywhere above skips the rebuild and returns the plain current seconds.
        return now;
	}

    public static String blankIfDash (String inString) {
        return (inString == null || inString.length() == 0 || inString.equals("---")) ? ("") : (inString);
    }

    /**
     * A UUID string has 32 hex digits once its hyphens are removed, so the lastChars step keeps
     * its final 16.
     */
    public static String randomId () {
        String rndStr = UUID.randomUUID().toString();

        if (rndStr != null && rndStr.length() > 0) {
            int minusIndex = rndStr.indexOf('-');
            if (minusIndex >= 0)
                rndStr = rndStr.replaceAll("-", "");

            if (rndStr.length() != 16)
                rndStr = lastChars("0000000000000000" + rndStr, 16);
        }

        return rndStr;
    }

    /**
     * When the configuration disallows spaces, every blank becomes '?', and unmaskSpaces turns
     * them back.
     */
    public static String maskSpaces(String inString) {
        if (inString != null && inString.length() > 0) {
            if (LifeRingApplication.getInstance().getConfig().allowsSpaces())
                return inString;
            else {
                return inString.replaceAll(" ", "?");
            }
        }
        else
            return "";
    }

    public static long currentSeconds () {
		return millisToSeconds(currentMillis());
	}
	
	public static String dashIfEmpty(String inString) {
		return (inString == null || inString.length() == 0) ? ("---") : (inString);
	}
	
	public static Calendar currentCalendar() {
		return LifeRingApplication.getInstance().getCalendar();
	}

    public static char firstChar (String inString) {
        if (inString == null || inString.length() <= 0)
            return ' ';

        return nullCharToSpace(inString.charAt(0));
    }
	
	public static long currentMillis() {
		return LifeRingApplication.getInstance().getCurrentMillis();
	}
	
	public static boolean isOne (int value) {
		return (value == 1) ? (true) : (false);
	}

    public static double parseDoubleOrZero (String inString) {
        double outVal = 0.0;
        if (inString == null)
            return outVal;

        try {
            outVal =  Double.parseDouble(inString);
        }
        catch (NumberFormatException ignored) {
        }

        return outVal;
    }

	public static long currentMillis2() {
		return currentMillis();
	}

    /**
     * An input of "-1" returns the same value as unparsable text.
     */
    public static int parseIntOrMinusOne (String inString) {
        int outVal = -1;
        if (inString == null)
            return outVal;

        try {
            outVal =  Integer.parseInt(inString);
        }
        catch (NumberFormatException ignored) {
        }

        return outVal;
    }

    public static long parseLongOrMinusOne (String inString) {
        long outVal = -1;
        if (inString == null)
            return outVal;

        try {
            outVal =  Long.parseLong(inString);
        }
        catch (NumberFormatException ignored) {
        }

        return outVal;
    }

    /** The string, or "" for null. */
    public static String safeString (final String inString) {
        return inString == null ? "" : inString;
    }

    /** The character, or a blank for the null character. */
    public static char safeChar (final char inChar) {
        return inChar == 0 ? ' ' : inChar;
    }

    public static String nonEmptyOrBlank (final String inString) {
        return (inString != null && inString.length() > 0) ? (inString) : ("");
    }

    /**
     * A null line leaves the current fields untouched. String.split drops trailing empty strings,
     * so "A:B::C:" gives A, B, an empty field and C. Any exception resets fields to an empty list
     * and logs it.
     */
    protected void splitFields (String inString) {
        if (inString != null) {
            try {
                if (inString == null) {
                    fields = new ArrayList<String>();
                    throw new ParseException("Error parsing fields - message string is null", 0);
				}

				String[] fieldArray = inString.split(getDelimiter());
				if (fieldArray == null) {
					fields = new ArrayList<String>();
					throw new ParseException("Error parsing fields with delimiter [" +
							getDelimiter() + "]", 0);
				}
				fields = new ArrayList<String>(Arrays.asList(fieldArray));
			}
			catch (Exception pe) {
				fields = new ArrayList<String>();
				Log.e(logTag, String.format("%s - Exception parsing message string", className), pe);
			}
		}
	}

	/**
	 * Returns the live list, so changes made by the caller alter what the field getters read.
	 */
	public ArrayList<String> getFields () {
		return fields;
	}
	
	/**
	 * A missing field reads as "", which fails to parse and gives 0.0; surrounding blanks are
	 * trimmed before parsing.
	 */
	public double fieldDouble (int i) {
		try {
			return Double.parseDouble(fieldString(i).trim());
		}
		catch (NumberFormatException ignored) {
		}
		return 0.0;
	}

	/**
	 * @return string value of field based on field index
	 *  	if the index is out of range, an empty string is returned
	 */
	public String fieldString (int i) {
		return ((fields != null && i >= 0 && i < fields.size()) ? (fields.get(i)) : (""));
	}
	
	/**
	 * Follows the same pattern as fieldDouble: " 42 " gives 42, and a missing or non-numeric field
	 * gives 0.
	 */
	public int fieldInt (int i) {
		try {
			return Integer.parseInt(fieldString(i).trim());
		}
		catch (NumberFormatException ignored) {
		}
		return 0;
	}
	
	public long fieldLong (int i) {
		try {
			return Long.parseLong(fieldString(i).trim());
		}
		catch (NumberFormatException ignored) {
		}
		return 0;
	}
}
