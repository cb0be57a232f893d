/*
 * Wraps a code string cut to at most six characters, with null stored as empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class ShortCode2 {

    private String code;
    private static final String logTag = AppConstants.appTag;

    public ShortCode2() {
        code = new String();
    }

    public ShortCode2(String code) {
        // Keeps the first six characters, so "ABCDEFGH" becomes "ABCDEF" and "AB" stays "AB".
        this.code = (code == null ? new String() :
                code.substring(0, (code.length() < 6 ?
                        code.length() : 6)));
    }

    public String getCode() {
        return(code == null ? "" : code);
    }

    @Override
    public boolean equals(Object object) {
        // An empty code is never equal to anything.
        return (
                object != null && object instanceof ShortCode2 &&
                    this.getCode().length() > 0 &&
                    this.getCode().equals(((ShortCode2) object).getCode()));
    }

    public String getLabel() {
        return getCode();
    }
}
