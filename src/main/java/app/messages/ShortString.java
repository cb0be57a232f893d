/*
 * Wraps a string cut to at most 32 characters, never holding null. Equality needs a non-empty
 * value, and getAddress builds a Description from the value.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * String of at most 32 characters, such as a phone number.
 */
public class ShortString
{
    @SuppressWarnings("unused")
    private static final String TAG		                = AppConstants.appTag;
	private String		        value                   = null;

	public ShortString()
	{
	    value = new String();
	}
	
	public ShortString(String s)
	{
	    // A 40-character input keeps its first 32 characters; null becomes an empty string.
	    value = (s != null ? s.substring(0, s.length() < 32 ? s.length() : 32) : new String());
	}
	
	public boolean equals(Object cmp)
	{
		// An empty value is never equal to anything, not even another empty ShortString.
		return (cmp != null && cmp instanceof ShortString && getValue().length() > 0 ? getValue().equals(((ShortString)cmp).getValue()) : false);
	}
    
    public String getText()
    {
        return getValue();
    }

    public String getValue()
    {
        return (value == null ? "" : value);
    }
    
    /** The value as a track-id address. */
    public Description getAddress()
    {
        return new Description(getValue());
    }

}
