/*
 * Takes raw strings, wraps each in UpperKey, TruncatedText2, TextValue or Description, and
 * forwards it to a typed overload. Those overloads have empty bodies here, so nothing is submitted
 * unless a subclass overrides them.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

public class PhoneNumberSubmitter {

    private char flag;
    private static final String logTag = AppConstants.appTag;

    public PhoneNumberSubmitter() {
    }

    public void setFlag(char flag) {
        // Any character other than 'Y' is stored as 'N'.
        this.flag = (flag == 'Y') ? 'Y' : 'N';
    }

    public void submitPhone(String json) {
        // Logs the raw input, or a note that it is null, at error level before wrapping it.
        Log.e(logTag, json == null ? "Phone number string  is null" : "Phone number string is [" + json + "]");
        submitPhone(new UpperKey(json));
    }
    public void submitPhone(UpperKey json) {};
    public void submitShortText(String json) {
        submitShortText(new TruncatedText2(json));
    }
    public void submitShortText(TruncatedText2 json) {};
    public void submitTextValue(String json) {
        submitTextValue(new TextValue(json));
    }
    public void submitTextValue(TextValue json) {};

    public void submitText(String text) {submitRawNumber(new Description(text));
    }

    public void submitRawNumber(Description json) {}
}
