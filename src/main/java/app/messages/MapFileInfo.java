/*
 * Describes one map file by its path, index, type character and timestamp, and renders the first
 * three as a colon-separated summary. The type is limited to six characters. setFileTypeCode maps
 * the numeric codes 1 to 6 onto those characters, and setFileType replaces any other character
 * with '?'.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;

public class MapFileInfo {
	
	private static final String logTag = AppConstants.appTag;

	private FilePath name;
	private int index;
	private char fileType;
	private long timestamp;
	
	public String summary() {
		StringBuffer summary = new StringBuffer()
		.append(getName())
		.append(":").append(getIndex())
		.append(":").append(getFileType());
		
		return summary.toString();
	}

	public void setFileType(char fileType) {
		// For example, 'R' is kept as is, but 'x' is stored as '?'.
		this.fileType = 
				fileType == 'R' ||
				fileType == 'S' ||
				fileType == 'Z' ||
				fileType == 'v' ||
				fileType == 'r' ||
				fileType == 's'
				? fileType : '?';
	}
	public void setIndex(int index) { this.index = index; }
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** The file's time in seconds since 1970, as the map response carries it. */
	public long getTimestamp() { return timestamp; }

	public void setName(String name) {
		setFileName(new FilePath(name));
	}

	public void setFileName(FilePath filePath) {
		this.name = filePath;
	}

	@SuppressWarnings("unused")
	public FilePath getFileName() {
		return name;
	}

	/*
	 * maps a numeric map file type (1 - 6) to its type character
	 */
	public void setFileTypeCode(int incidentFileCode) {
		char fileTypeCode;
		switch(incidentFileCode) {
		// An unknown code logs and returns before setFileType, so the type already held stays
		// unchanged.
		default:
			Log.e(logTag, "Attempt to set unrecognized MapFileType");
			return;
		case 1:
			fileTypeCode = 'Z';
			break;
		case 2:
			fileTypeCode = 'R';
			break;
		case 3:
			fileTypeCode = 'r';
			break;
		case 4:
			fileTypeCode = 'S';
			break;
		case 5:
			fileTypeCode = 's';
			break;
		case 6:
			fileTypeCode = 'v';
			break;
		}
		setFileType(fileTypeCode);
	}

	public String getName() {
		// With no path set this returns an empty string, so the summary then starts with its first
		// colon.
		return name == null ? "" : name.getPath();
	}
	public int getIndex() { return index; }
	
	public char getFileType() { return fileType; } 

}
