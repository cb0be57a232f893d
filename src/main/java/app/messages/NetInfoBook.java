/*
 * Keeps up to nine NetInfo entries and loads them from comma-separated definition files. init
 * reads the user copy in the config directory if it exists, or else the bundled raw resource, and
 * then checks the external download folder; a downloaded file replaces the whole list and is
 * deleted after parsing. Each row goes through parseLine into addNetInfo, which either adds a new
 * entry or copies the new values onto the existing entry with the same name and id. The
 * constructor and reset seed the list with a default entry named Tracks with id 0, and
 * saveDefinitions writes the list back through NetInfo.format.
 */
package app.messages;

import android.os.Environment;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.DelimitedFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class NetInfoBook {

	private static final String	logTag = AppConstants.appTag;
	private static final String	className = NetInfoBook.class.getSimpleName(); 
	
	/**
	 * The 9 here is only the initial capacity; the nine-entry cap is enforced in addNetInfo.
	 */
	private ArrayList< NetInfo > netInfos = new ArrayList< NetInfo >(9);
	
	public NetInfoBook() {
		addDefault();
	}
	
	public NetInfo addDefault() {
		NetInfo netInfo = new NetInfo( "Tracks", 0, true, 0, true, 0.0);
		NetInfo def = addNetInfo( netInfo );
		
		return def;
	}

	public NetInfo getByIndex(int value) {
		// Out-of-range indexes return null rather than throwing.
		if ( value < 0 || value >= netInfos.size() || netInfos.isEmpty() ) {
			return null;
		}
		
		return netInfos.get(value);
	}
	
	public NetInfo addNetInfo(NetInfo value) {
		if ( value == null ) {
			Log.e(logTag, String.format("%s - Error adding net info entry to net book - netInfo was null", className));
			return null;
		}
		
		synchronized (netInfos) {
			// contains uses NetInfo.equals, which compares name and id. A new entry beyond the
			// ninth is dropped without notice, yet the method still returns the argument, so the
			// result doesn't tell a caller whether the entry was stored.
			if ( ! netInfos.contains(value) ) {
					if ( netInfos.size() < 9 ) {
						netInfos.add(value);
					}
			} else {
				// On a match, the stored object is updated in place and the argument itself is not
				// kept.
				updateEntry(value);
			}
			
		}

		return value;
	}

	public void loadDefinitions( boolean useRaw ) {
		ArrayList<String[]> lines ;

		try {
			
			if ( useRaw ) {
				lines = DelimitedFiles.readRawResourceTable("agis_nets", "raw", true, ',');
			} else {
				lines = DelimitedFiles.readTable(AppConstants.configDir, "agis_nets.def", true, ',');
			}

			if ( lines != null && lines.size() > 0 ) {
				Log.d(logTag, String.format("%s - Load nets definition file - number of lines [%d]", className, lines.size()));
				for ( int i = 0; i < lines.size(); i++ ) {
					String[] records = lines.get(i);

					parseLine( records );
				}
			}
		} catch (FileNotFoundException ex) {
			Log.d(logTag, String.format("%s - loadUserItems - file not found", className));
			// Writing the current list creates the user file, so the next init takes the
			// loadUserFile branch.
			saveDefinitions();
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Exception in loadUserItems", className));
			e.printStackTrace();
		}
	}

	/**
	 *  Parse netBook entries and add to our ArrayList.
	 * @param records - the line to handle (comma data was already parsed)
	 */
	public void parseLine(String[] records) {
		if ( records == null || records.length <= 0 ) {
			return;
		}

		// Fields map by position: 0 name, 1 id, 2 active, 3 count, 4 enabled, 5 weight. Missing
		// trailing fields leave NetInfo defaults, and extra columns are ignored; for example,
		// "Tracks,0,1,0,1,0.000000" rebuilds the default entry.
		NetInfo netInfo = new NetInfo();

		for ( int i = 0; i < records.length; i++ ) {

			String value = records[i];

			switch ( i ) {
				case 0:
					// "---" is how NetInfo.format writes an empty name, so it is mapped back to
					// empty here.
					if ( value != null && value.equals("---") ) {
						value = "";
					}
					netInfo.setName( value );
					break;
				case 1:
					netInfo.setDisplayName( value );
					break;
				case 2:
					netInfo.setLegacyName( value );
					break;
				case 3:
					netInfo.setShortName( value );
					break;
				case 4:
					netInfo.setLegacyShort( value );
					break;
				case 5:
					netInfo.setCallName( value );
					break;
			}
		}
		addNetInfo( netInfo );
	}
	
	public NetInfo findById(int id) {
		synchronized (netInfos) {
			for ( NetInfo item : netInfos) {
				if ( item.getId() == id ) {
					return item;
				}
			}
		}
		return null;
	}

	public void reset() {
		synchronized (netInfos) {
			netInfos.clear();
		}
		addDefault();
	}

	public void updateEntry(NetInfo value) {
		// indexOf matches on name and id, as contains did; findById, matching on id alone, is the fallback.
		int index = netInfos.indexOf( value );
		NetInfo entry = index >= 0 ? netInfos.get( index ) : findById( value.getId() );
		// The id is not copied, because both lookups above match on it.
		entry.setName( value.getName() );
		entry.setCount( value.getCount() );
		entry.setActive( value.isActive() );
		entry.setEnabled( value.isEnabled() );
		entry.setWeight( value.getWeight() );
  }

	public int count() {
		if ( netInfos == null || netInfos.isEmpty() ) {
			return  0;
		}
		return netInfos.size();
	}

	public void init() {
		LifeRingApplication lifeRingApplication = LifeRingApplication.getInstance();

		// Without the application instance nothing is loaded, and the list keeps only the entries
		// it already holds.
		if ( lifeRingApplication == null ) {
			return;
		}
		File defFile = new File(AppConstants.configDir,"agis_nets.def");
		if ( defFile.exists() ) {
			loadUserFile();
		} else {
			loadDefinitions(true);
		}

		// look for any newly downloaded defs.
		loadDownloaded( );
	}

	public void loadDownloaded() {
		ArrayList<String[]> lines ;

		try {
			File downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
			lines = DelimitedFiles.readTable(downloadDir, "agis_nets.def", true, ',');

			if ( lines != null && lines.size() > 0 ) {

				// The list is cleared only when the download has rows, so a missing or empty
				// download leaves the loaded entries in place. Because reset re-adds the Tracks
				// default, a downloaded row named Tracks with id 0 updates that default rather
				// than adding a copy.
				reset();

				Log.d(logTag, String.format("%s - Load nets download definition file - number of lines [%d]", className, lines.size()));
				for ( int i = 0; i < lines.size(); i++ ) {
					String[] records = lines.get(i);

					parseLine( records );
				}

				(new File(downloadDir, "agis_nets.def")).delete();
			}
		} catch (FileNotFoundException ex) {
			Log.d(logTag, String.format("%s - loadDownloadItems - file not found", className));
			// When the read reports the download as missing, the current list is written to the
			// config directory.
			saveDefinitions();
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Exception in loadDownloadItems", className));
			e.printStackTrace();
		}
	}

	public void loadUserFile() {
		loadDefinitions( false );
	}

	public void saveDefinitions() {
		try {
			DelimitedFiles.writeLines(AppConstants.configDir, "agis_nets.def", toLines());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> toLines() {
		ArrayList<String> lines = new ArrayList<String>();
		Log.d(logTag, String.format("%s - userItemsToArray", className));
		// Lines come out in list order, so after a reset or a fresh start the default entry is
		// written first.
		for ( int i = 0; i < netInfos.size(); i++ ) {
			NetInfo rec = netInfos.get(i);
			if ( rec != null ) {
				lines.add( rec.format() );
			}
		}
		Log.d(logTag, String.format("%s - userItemsToArray - array contains [%d] lines", className, lines.size()));
		return lines;
	}

}
