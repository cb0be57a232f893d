/*
 * Holds a file path normalized to forward slashes and offers static helpers that split any path
 * into its file name and parent directory. The constructor cuts the input to 128 characters, then
 * normalize turns backslashes into slashes and collapses doubled slashes. The instance getters run
 * the static helpers on the stored path. Several getters are aliases for the same two results, and
 * equality compares the stored paths.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class FilePath {
	private static final String 	logTag = AppConstants.appTag;

	private String 	path;
	public  FilePath() {
		path = new String();
	}
	public  FilePath( String thePath ) {
		// Truncation happens before normalizing, so a long path that contains doubled slashes can
		// end up shorter than 128 characters.
		path = ( thePath != null ? normalize( thePath.substring(0,( thePath.length() < 128 ? thePath.length(): 128 )) ) : new String());
	}
	public static int lastSeparatorIndex(String thePath) {
		int result = -1;
		if ( thePath != null ) {
			int backslashIndex = 0;
			int slashIndex = 0;
			backslashIndex = thePath.lastIndexOf('\\');
			slashIndex = thePath.lastIndexOf('/');
			// Picks the later of the two separator positions, or -1 when there is neither; for
			// "a\\b/c" the backslash is at 1 and the slash at 3, giving 3.
			if ( backslashIndex >= 0 || slashIndex >= 0 ) {
				result = (backslashIndex >= 0 ? backslashIndex : 0 );
				result = ( result > slashIndex ? result : slashIndex );
			}
		}	
		return result;
	}
	public static String fileNameOf(String thePath) {
		if ( thePath != null ) {
			int separatorIndex = lastSeparatorIndex(thePath);
			// A path that ends in a separator, such as "dir/", is returned whole rather than as an
			// empty name.
			if ( separatorIndex >= 0 && separatorIndex < (thePath.length()-1)) {
				return thePath.substring(separatorIndex+1);
			}
			return thePath;
		}
		return "";
	}
	public static String parentDirOf(String thePath) {
		if ( thePath != null ) {
			int separatorIndex = lastSeparatorIndex(thePath);
			// For "dir/file" this yields "dir"; a path with no separator falls through to the
			// empty result below.
			if ( separatorIndex >= 0 && separatorIndex < thePath.length()) {
				return thePath.substring(0,separatorIndex);
			}
			if ( separatorIndex == -1 ) {
				return "";
			}
			return thePath;
		}
		return "";
	}
	public static String normalize(String s) {
		String result  = new String();
		
		if ( s != null && s.length() > 0 ) {
			
			if ( s.indexOf('\\') >= 0 ) {
				// Backslashes are converted first, so a mixed run such as "a\\/b" becomes "a//b"
				// and then collapses to "a/b".
				result = s.replaceAll( "\\\\", "/" );
			} else {
				result = s;
			}
			
			result = result.replaceAll("//", "/" );
		}
		
		return result;
	}

	public String getPath() {
		return ( path != null ? path : "");
	}
	public String getFileName() {
		return fileNameOf(path);
	}
	/** The file name, which the map and transfer code call the base name. */
	public String getBaseName() {return getFileName();}
	public String getDirectory() {return getParentDir();}
	/** The path as stored: a full path for the own copy, the bare file name as received. */
	public String getShortValue() {return getPath();}

	public String getParentDir() {
		return parentDirOf(path);
	}
	@Override
	public boolean equals(Object o) {
		if ( o != null && o instanceof FilePath ) {
			// Two empty paths are never equal.
			return ( getPath().length() > 0 && getPath().equals( ((FilePath) o).getPath() ));			
		}
		return false;
	}	

	public String getName() {return getFileName();}
	/** The folder the file lies in. */
	public String getFilePath() {return getParentDir();}
	public String getFullPath() {return getPath();}
	/** The size in bytes of the file, 0 when there is none. */
	public long getSize() {return new java.io.File(getPath()).length();}
}
