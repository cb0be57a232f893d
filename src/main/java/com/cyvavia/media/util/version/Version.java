package com.cyvavia.media.util.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple immutable parsable semantic version identifiers.
 */
public class Version implements Comparable<Version> {


	/**
	 * Result of comparing two versions.
	 */
	public static enum CompareResult {
		EQUAL,
		NEWER_MAJOR,
		NEWER_MINOR,
		NEWER_PATCH,
		OLDER_MAJOR,
		OLDER_MINOR,
		OLDER_PATCH,
		;
		public String toMessage() {
			String messageString;
			switch (this) {
			case EQUAL:
				messageString = "equal versions";
				break;
			case NEWER_MAJOR:
				messageString = "newer major version";
				break;
			case NEWER_MINOR:
				messageString = "newer minor version";
				break;
			case NEWER_PATCH:
				messageString = "newer patch version";
				break;
			case OLDER_MAJOR:
				messageString = "older major version";
				break;
			case OLDER_MINOR:
				messageString = "older minor version";
				break;
			case OLDER_PATCH:
				messageString = "older patch version";
				break;
			default:
				messageString = "unknown";
			}
			return messageString;
		}
	} // end of enum CompareResult


	public static final int EQUAL = 0;
	public static final int NEWER = 1;
	public static final int OLDER = -1;

	protected final int major;
	protected final int minor;
	protected final int patch;


	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}


	/**
	 * Creates a Version object from a string version representation
	 * @param versionString string version representation
	 * @return Version object matching the passed string version
	 * representation, or returning null if such object cannot be
	 * constructed.
	 */
	public static Version fromString(String versionString) {
		// find() accepts the first x.y.z anywhere in the text, so "v1.2.3-beta" gives 1.2.3. A
		// null argument makes matcher() throw NullPointerException.
		Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
		Matcher matcher = pattern.matcher(versionString);
		if ( matcher.find() && matcher.groupCount() == 3 ) try {
			// A part too large for int, such as 99999999999, throws NumberFormatException, and the
			// method then returns null.
			int major = Integer.parseInt(matcher.group(1));
			int minor = Integer.parseInt(matcher.group(2));
			int patch = Integer.parseInt(matcher.group(3));
			return new Version(major, minor, patch);
		} catch ( NumberFormatException e ) { /* failed */ }
		return null;
	}


	/**
	 * Compares this version with another for identity / order.
	 * @param other other version to compare with.
	 * @return an OLDER_* result if this version is relatively older
	 * than the other version, EQUAL if both versions are equal, and a
	 * NEWER_* result if this version is relatively newer than the other.
	 */
	public CompareResult compare(Version other) {
		CompareResult result = CompareResult.EQUAL;
		// Major outranks minor, and minor outranks patch. Only the first differing part decides,
		// so 2.0.0 is NEWER_MAJOR against 1.9.9.
		if ( this.major > other.major )
			result = CompareResult.NEWER_MAJOR;
		else if ( this.major < other.major )
			result = CompareResult.OLDER_MAJOR;
		else if ( this.minor > other.minor )
			result = CompareResult.NEWER_MINOR;
		else if ( this.minor < other.minor )
			result = CompareResult.OLDER_MINOR;
		else if ( this.patch > other.patch )
			result = CompareResult.NEWER_PATCH;
		else if ( this.patch < other.patch )
			result = CompareResult.OLDER_PATCH;
		return result;
	}


	@Override
	public int compareTo(Version other) {
		// Same precedence as compare(). The result is always exactly -1, 0 or 1.
		if ( this.major > other.major )
			return NEWER;
		else if ( this.major < other.major )
			return OLDER;
		else if ( this.minor > other.minor )
			return NEWER;
		else if ( this.minor < other.minor )
			return OLDER;
		else if ( this.patch > other.patch )
			return NEWER;
		else if ( this.patch < other.patch )
			return OLDER;
		else
			return EQUAL;
	}


	public int getMajor() { return major; }
	public int getMinor() { return minor; }
	public int getPatch() { return patch; }


	/**
	 * True for EQUAL and every NEWER_* result. For example, 1.2.3 is same-or-newer than 1.2.0.
	 */
	public boolean isSameOrNewerThan(Version compareVersion) {
		CompareResult compareResult = compare(compareVersion);
		switch (compareResult) {
		case EQUAL:
		case NEWER_MAJOR:
		case NEWER_MINOR:
		case NEWER_PATCH:
			return true;
		default:
			return false;
		}
	}


	@Override
	public String toString() {
		return
			Integer.toString(major)+"."+
			Integer.toString(minor)+"."+
			Integer.toString(patch);
	}

}
