/*
 * Splits a version string into major, minor, revision and build-type parts, formats them back for
 * display, and compares versions by their minor part alone. The string constructor passes only the
 * first 10 characters to parsing, so every part comes from that prefix. equals checks major, minor
 * and revision, while format also includes the build type.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

public class AppVersion {
	
	private static final String logTag = AppConstants.appTag;
	private static final String className = AppVersion.class.getSimpleName();

	private String major;
	private String minor;
	private String revision;
	private String buildType;
	
	public AppVersion() {
		this.major = new String();
		this.minor = new String();
		this.revision = new String();
		this.buildType = new String();
	}
	
	public AppVersion(String versionStr) {
		setVersionString(versionStr);
	}
	
	/**
	 * Compare the minor version with that of a passed in version
	 * @param v
	 * @return 0 if equal or v is null, 1 if this one is lower, 2 if higher
	 */
	public int compareVersion(AppVersion v) {
		if (v == null) { 
			return 0; 
		}
		
		// The comparison is lexical on the minor strings; for example, "05" against "12" gives a
		// negative cmp and a result of 1.
		int cmp = this.minor.compareTo(v.getMinor());
		if (cmp == 0) {
			return 0;
		}
		else if (cmp < 0) { 
			return 1;
		}
		else if (cmp > 0) { 
			return 2;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * No separator goes between minor and revision because parseVersion splits them by fixed
	 * positions; for example, major "1", minor "23", revision "456" and build "AB" give "1.23456
	 * AB".
	 */
	public String format() {
		return new StringBuffer()
		.append(major)
		.append(".")
		.append(minor)
		.append(revision)
		.append(" ")
		.append(buildType).toString();
	}
	
	public void parseVersion(String version) {
	
		Log.d(logTag, String.format("%s - parse version str [%s]", className, version));
		
		// setVersionString passes at most 10 characters and this rejects fewer than 10, so parsing
		// only proceeds on exactly 10 characters.
		if (version == null || version.length() < 10) {
			Log.d(logTag, String.format("%s - not what we expect", className));
			this.minor = this.major = this.revision = this.buildType = new String();
		}
		else {
			int decIndex = version.indexOf(".");
			
			if (decIndex >= 0) {				
				this.major = version.substring(0, decIndex);
				// The offsets are fixed after the dot: two characters of minor, three of revision,
				// one skipped character, then the rest as build type. For example, "1.23456 AB"
				// gives "1", "23", "456" and "AB".
				this.minor = version.substring(decIndex + 1, decIndex + 3);
				this.revision = version.substring(decIndex + 3, decIndex + 6);
				this.buildType = version.substring(decIndex + 7);
			
			}
			else {
				// Without a dot, the whole string becomes the major part and the other parts are
				// empty.
				this.major = version;
				this.minor = new String();
				this.revision = new String();
				this.buildType = new String();
			}
			
			Log.d(logTag, String.format("%s - version [%s] - majorVersion [%s] - minorVersion [%s] - buildType [%s]", className, this.major, this.minor, this.revision, this.buildType));
		}
		
	}
	
	/** The version as shown to the user. */
	public String getName() {
		return getFormatted();
	}

	public String getFormatted() {
		
		return format();
		
	}
	
	public void setVersionString(String str) {
		
		if (str != null) {
			Log.d(logTag, String.format("%s - new version str [%s]", className, str));
			// This keeps at most the first 10 characters, so a 14-character string loses its last
			// 4 before parsing.
			parseVersion(str.substring(0, str.length() < 10 ? str.length() : 10));
		}
		else {
			Log.d(logTag, String.format("%s - invalid version appVersion string is null", className));
			this.major = this.minor = this.revision = this.buildType = new String();
		}
		
	}
	
	public String getMinor() {
		return this.minor;
	}

	public String getRevision() {
		return this.revision;
	}
	
	public String getMajor() {
		return this.major;
	}
	
	/**
	 * basic equivalence
	 */
	@Override
	public boolean equals(Object obj) {
		// buildType is not compared, so versions that differ only in build type are equal.
		return obj != null && obj instanceof AppVersion 
				 && getMajor().equals(((AppVersion)obj).getMajor())
				 && getMinor().equals(((AppVersion)obj).getMinor())
				 && getRevision().equals(((AppVersion)obj).getRevision());
	
	}

}
