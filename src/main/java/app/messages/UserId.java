/*
 * Wraps a user id of at most 20 characters, compared by value, with null stored as an empty
 * string.
 */
package app.messages;

import android.util.Log;
import com.lornevex.android.apps.lifering.AppConstants;

public class UserId {
    private static final String appTag = AppConstants.appTag;
    private static final String className = UserId.class.getSimpleName();


    private String userId;

    public UserId() {
        this.userId = new String();
    }

    public UserId(String str) {
        // Logs the raw argument at debug level before it is shortened.
        Log.d(appTag, String.format("%s - Setting UserId - str is [%s]", className, str));
        // A 25-character id keeps its first 20 characters.
        userId = str == null ? new String() : str.substring(0, str.length() < 20 ? str.length() : 20);
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public void setUserId(String userId) {
        // Stores the value as given, skipping the 20-character cut; getUserId reads a null back as
        // empty.
        this.userId = userId;
    }

    @Override
    public boolean equals(Object other) {
        // Empty ids never compare equal.
        return other == null
                ? false // if other was null, cannot do comparison...
                : (other instanceof UserId &&
                getUserId().length() > 0 &&
                getUserId().equals(((UserId) other).getUserId()));
    }
}
