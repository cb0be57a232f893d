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

    private String phoneNumber = "";
    private String address = "";
    private String name = "";
    private String licenseKey = "";
    private String owner = "";

    public void setPhoneNumber(String value) {this.phoneNumber = value;}
    public String getPhoneNumber() {return phoneNumber;}
    public void setAddress(String value) {this.address = value;}
    public String getAddress() {return address;}
    /** The active flag, kept as the flag is: 'Y' or 'N'. */
    public void setActive(char active) {setFlag(active);}
    public char getFlag() {return flag;}
    public void setName(String value) {this.name = value;}
    public String getName() {return name;}
    public void setLicenseKey(String value) {this.licenseKey = value;}
    public String getLicenseKey() {return licenseKey;}
    public void setOwner(String value) {this.owner = value;}
    public void setOwner(UpperKey value) {this.owner = value == null ? "" : value.getValue();}
    public String getOwner() {return owner;}
}
