/*
 * Wraps a string kept to at most 20 characters, with null stored as empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class TruncatedText2 {

    private String text;
    private static final String logTag = AppConstants.appTag;

    public TruncatedText2() {
        text = new String();
    }

    public TruncatedText2(String text) {
        setText(text);
    }

    /**
     * Returns the last four digits of the current epoch milliseconds; a clock reading ending in
     * 4321 yields "4321".
     */
    public static String timestampSuffix() {
        String timestamp = String.valueOf(System.currentTimeMillis());

        return(timestamp.substring(timestamp.length() - 4));
    }

    public String getName() {
        return getText();
    }

    public String getText() {
        return(text == null ? "" : text);
    }

    public void setText(String text) {
        try {
            // Keeps the first 20 characters: a 25-character input keeps 20, and a 7-character one
            // keeps all 7.
            this.text = (text == null ? new String() :
                    text.substring(0, (text.length() < 20 ?
                            text.length() : 20)));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int length() {
        return getLength();
    }

    public int getLength() {
        return (text == null ? 0 : text.length());
    }

    @Override
    public boolean equals(Object object) {
        // Empty text never equals anything, not even another empty instance.
        return (
                object != null && object instanceof TruncatedText2 &&
                        this.getText().length() > 0 &&
                        this.getText().equals(((TruncatedText2) object).getText()));
    }

    public String getValue() {
        return getText();
    }
}
