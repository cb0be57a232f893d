/*
 * Wraps a name cut to its first 32 characters, storing null as empty; getText and getName both
 * return it. Two ShortNames are equal only when their names match and are non-empty.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class ShortName {
		
	private static final String 	logTag = AppConstants.appTag;

	private String		name;

	public  ShortName() {
		name = new String();
	}
	public  ShortName( String theName ) {
		// For example, a 40-character name keeps characters 0 through 31.
		name = ( theName != null ? theName.substring(0,( theName.length() < 32 ? theName.length(): 32 )) : 
								   new String() );
	}

	public String getText() {
		return getName();
	}

	public String getName() {
		return ( name != null ? name : "" );
	}
	@Override
	public boolean equals(Object o) {
		if ( o != null && o instanceof ShortName ) {
			return ( getName().length() > 0 && getName().equals( ((ShortName) o).getName() ));			
		}
		return false;
	}	
}
