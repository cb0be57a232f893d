/*
 * Reads a key/value config asset when the object is built and keeps one flag from it: whether DTCS
 * is enabled. loadConfig reads the table through DelimitedFiles and hands each row to parseLine.
 * parseLine skips empty rows and rows whose key starts with a semicolon, logs the rest, and acts
 * only on the USE_DTCS key, passing its second field to setDtcsCode. The flag stays false unless
 * that key parses as true.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.util.DelimitedFiles;

import app.fields.FieldParser;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class BuildInfo {
	
	private static final 	String	tag = AppConstants.appTag;
	private static final 	String 	className = BuildInfo.class.getSimpleName();
	
	private boolean 			dtcsEnabled = false;

	
	public BuildInfo( ) {
		// Loading runs in the constructor, so isDtcsEnabled already reflects the asset once the
		// object exists.
		loadConfig();
	}

	/**
	 *  Load the build settings from the config asset agis_build_info.def.
	 */
	public void loadConfig() {
		ArrayList <String[]> 	lines ;

		try {
			
			lines = DelimitedFiles.readAssetTable("config", "agis_build_info.def");
			
			// An empty but non-null table leaves the flag as it was; only a null table forces it
			// to false.
			if ( lines != null && lines.size() > 0 ) {
				Log.d(tag, String.format("%s - Load config buildInfo - number of lines [%d]", className, lines.size()));
				for ( int i = 0; i < lines.size(); i++ ) {
					String[] records = lines.get(i);
					
					parseLine( records );
				}
			} else if ( lines == null ) {
				Log.d(tag, String.format("%s - loadConfigItems - file not found", className));
				setDtcsEnabled( false );
			}
			
			Log.d(tag, String.format("%s - buildInfo - is dtcs? [%b]", className, dtcsEnabled ));
			
		} catch (Exception e) {
			Log.e(tag, String.format("%s - Exception in loadConfig", className));
			e.printStackTrace();
		}

	}

	public void setDtcsCode(String enableDTCS) {
		dtcsEnabled = FieldParser.isTrueValue( enableDTCS );
	}

	public void setDtcsEnabled(boolean value) {
		dtcsEnabled = value;
	}

	public void parseLine(String[] records) {
		
		String key  = "";
		String	value = "";
		
		if ( records == null || records.length <= 0 ) {
			return;
		}
		
		key = records[0];
		
		// A key with no value field leaves value as the empty string, and that empty string is
		// what setDtcsCode receives.
		if ( records.length > 1 ) {
			value = records[1];
		}
		
		if ( key == null ) {
			return;
		}
		
		if ( key.trim().startsWith(";") ) {
			return;
		}
			
		// Rows with more than two fields are joined with spaces only for the log message; the key
		// check below still uses the second field alone. For example, ["USE_DTCS","yes","now"]
		// logs "yes now" but passes "yes".
		if ( records.length > 2 ) {
			String multiValue = records[1];
			
			for ( int i = 2; i < records.length; i++) {
				multiValue = multiValue + " " + records[i];
			}
			Log.d(tag, String.format("%s - populate - key is [%s], value (multi-field) is [%s]", className, key, multiValue ));
		} else {
			Log.d(tag, String.format("%s - populate - key is [%s], value is [%s]", className, key, value));
		}
		
		if ( key.equals( "USE_DTCS" )) {
			
			setDtcsCode(value);
		}
	}

	public boolean isDtcsEnabled() {
		return dtcsEnabled;
	}
}
