/*
 * Builds and searches a catalog of map symbol entries read from line-based definition files, taken
 * from the app assets or from a stream the caller passes in. Every loader reads line by line,
 * skips blank lines and lines starting with ';', collapses tabs and runs of spaces, splits the
 * line with CommandTable.splitColumns and maps the columns into SymbolEntry records. Several
 * loaders turn one line into seven affiliation variants by rewriting the second character of the
 * symbol code. The asset loaders fill the shared SymbolIcons.catalog, while the stream parsers
 * return a new catalog. The lookup methods scan the entry list in order, matching on affiliation,
 * track type, category, strength and source; catalogLabels and the AppConstants code arrays are
 * static tables filled as side effects of loading.
 */
package com.lornevex.android.widget;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 * Each instance holds only its own entry list and the unit tags; the flags, code strings and
 * lookup tables are static and shared by every instance.
 */
public class SymbolCatalog
{
	// Index for track identifier in command table
	public static int trackIndex = 0;
	
	// Hint for scaling symbol during draw.
	public static double sizeScale;
	
	// Hint for determining line width during draw.
	public static double lineWidth;

	// Character codes used to identify the various elements of a symbol.
	public static String codeFriend, codeFaker, codeUnknown, codeHostile, codeAssumedFriend,
						 codeSuspect, codeJoker, codeNeutral, codePending;
	
	// Strings used to determine the actual symbol affiliation.
	public static String affFriend, affUnknown, affHostile, affAssumedFriend,
						 affSuspect, affNeutral, affPending;
	
	// List of symbol entries.
	public ArrayList<SymbolEntry> entries;
	
	// List of unit indicators to differentiate from labels.
	private String unitTag = ".UNT.";
	/**
	 * isUnitCode treats a code containing either this tag or unitTag as a unit.
	 */
	private String sofUnitTag = ".SOFUNT.";
	
	// List of drawables that are used in the catalog.
	static public Hashtable<Object, Drawable> drawableCache;
	
	// Lookup table for faster access to list entries.
	static public Hashtable<String, SymbolEntry> entriesByKey;
	
	// Label lookup codes.
	static public Hashtable<String, String> catalogLabels;
	
	// Flag to indicate to use legacy image based or new font based symbol lookup.
	static public boolean useFontFiles;
	
	static public boolean loaded;
	
	static public boolean enabled;
	
	// Links back to the application framework.
	private static LifeRingApplication app = LifeRingApplication.getInstance();
	
	/**
	 * The code strings matter mainly through their first character: the loaders write charAt(0)
	 * into symbol codes, and parseAffiliation keys on the first letter. For example codeHostile
	 * "HST" gives 'H', which maps to ID_HOSTILE.
	 */
	static
	{
		useFontFiles = false;
		loaded = false;
		enabled = true;
		
		sizeScale = 0.0;
		lineWidth = 0.0;

		drawableCache = new Hashtable<Object, Drawable>();
		entriesByKey  = new Hashtable<String, SymbolEntry>();
		catalogLabels = new Hashtable<String, String>();
		
		affUnknown 				= "UNKNOWN";
		affFriend 				= "FRIEND";
		affHostile 				= "HOSTILE";
		affAssumedFriend 		= "ASSUMED FRIEND";
		affSuspect 				= "SUSPECT";
		affNeutral 				= "NEUTRAL";
		affPending 				= "PENDING";
		
		// codeFaker is the one code parseAffiliation compares in full, because it shares its first
		// letter F with codeFriend.
		codeFriend 				= "FRD";
		codeFaker 				= "FKR";
		codeUnknown 			= "UNK";
		codeHostile 			= "HST";
		codeAssumedFriend 		= "AFD";
		codeSuspect 			= "SUS";
		codeJoker 				= "JKR";
		codeNeutral 			= "NEU";
		codePending 			= "PND";
	}
	
	//--------------------------------------------------------------------------------
	public static class SymbolEntry
	{
		/**
		 * One catalog record. Affiliation, dimension and strength are enums parsed from file
		 * columns, category, label and sidc are raw column strings, and group and source are small
		 * integers taken from loader parameters or section headers.
		 */
		public AppConstants.AffiliationType affiliation;
		public AppConstants.TrackType dimension;
		public AppConstants.StrengthLevel strength;
		public int flags;
		/**
		 * Section of a category file the entry came from; only parseCategoryStream sets it, so
		 * other loaders leave defaultGroup.
		 */
		public int group;
		/**
		 * The lookup and removal methods compare this with AppConstants.SourceType ordinals,
		 * SRC_MANUAL in particular; the loaders store their own int argument here.
		 */
		public int source;
		public String icon;
		public String category;
		public String label;
		public String sidc;
		public String displayName;
		
		// Group constants.
		static public int defaultGroup, groupSwitch, groupOther, groupUser;

		/**
		 * defaultGroup, -1, marks entries read before any bracketed section header in a category
		 * file.
		 */
		static
		{
			defaultGroup = -1;
			groupSwitch = 0;
			groupOther = 1;
			groupUser = 2;
		}
		
		/**
		 * Only group gets a non-default value; the enum and string fields stay null until a loader
		 * assigns them.
		 */
		public SymbolEntry()
		{
			group = defaultGroup;
		}
		
		/**
		 * Copies field by field. The loaders change one scratch entry for each variant and add a
		 * copy every time, so each stored record keeps the values it had when it was added.
		 * Strings and enums are immutable, so sharing them between copies is enough.
		 */
		public SymbolEntry(SymbolEntry other)
		{
			this.icon = other.icon;
			this.affiliation = other.affiliation;
			this.dimension = other.dimension;
			this.category = other.category;
			this.label = other.label;
			this.group = other.group;
			this.flags = other.flags;	
			this.strength = other.strength;
			this.sidc = other.sidc;
			this.displayName = other.displayName;
			this.source = other.source;
		}
	}
	
	//--------------------------------------------------------------------------------
	public static SymbolCatalog loadAssetCatalog(int source, String path) throws IOException
	{
		// Creates the shared catalog on first use and then appends to it. Unlike loadNtdsFile and
		// load2525Json, this loader does not remove manual entries first, so repeated calls add
		// the same records again.
		if (SymbolIcons.catalog==null) SymbolIcons.catalog = new SymbolCatalog();
		
		InputStream is = null;
		try
		{
			is = app.getResources().getAssets().open(path);
		}
		catch (IOException e)
		{
			// If the asset cannot be opened, the trace is printed and is stays null. Building the
			// reader below then throws, the outer catch swallows that, and the shared catalog is
			// returned unchanged.
			e.printStackTrace();
		}
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try
			{
				// If either the resources or the package name is null, no line is read and the
				// catalog is returned as it stands.
				Resources r = app.getResources();
				String pkg = app.getPackageName();
				// Verify proper resource environment for dynamic drawables.
				if (r!=null && pkg!=null)
				{
					String currentLine;
					while ((currentLine = br.readLine())!=null)
					{
						currentLine = currentLine.trim();
						// Blank lines and lines starting with ';' are comments and produce no
						// entry.
						if (currentLine.length()==0) continue;
						if (currentLine.startsWith(";")) continue;
						
						// Parse each line to extract the next icon file element(s).
						currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

						String[] record = CommandTable.splitColumns(currentLine);
						// A short line throws, and the catch-all below discards the exception.
						// Reading therefore stops at that line, and the entries added before it
						// are kept.
						if (record.length < 6) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
						
						// Add details for this entry.
						String baseName;
						SymbolEntry entry = new SymbolEntry();
						// Column layout here: 0 is the symbol code, 2 the icon name, 3 the track
						// type, 4 the category and 5 the label; column 1 is not read.
						entry.sidc = record[0];
						entry.label = record[5];
						entry.icon = record[2];
						entry.dimension = parseTrackType(record[3]);
						entry.category = record[4];
						entry.strength = AppConstants.StrengthLevel.STRENGTH_UNSET;
						if (entry.sidc != null)
						{
							// An icon column of "???" means there is no named icon, so each
							// variant's icon becomes its own rewritten symbol code plus ".png".
							boolean useIcons = !entry.icon.equals("???");
							baseName = entry.icon;
							
							// The second character of the symbol code is replaced in turn by U, F,
							// H, A, N, P and S, so each line yields seven entries. For example
							// "SXGP" gives "SUGP", "SFGP", "SHGP" and so on. A code shorter than
							// two characters makes the assignment throw, which ends the load.
							char[] code = entry.sidc.toCharArray();
							code[1] = codeUnknown.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							// parseAffiliation reads only the first letter of "UNK", which gives
							// ID_UNKNOWN; each later variant does the same with its own code.
							entry.affiliation = parseAffiliation(codeUnknown);
							entry.source = source;
							// A copy is stored because entry is reused and changed for the next
							// variant.
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeFriend);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeHostile.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeHostile);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeAssumedFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeAssumedFriend);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeNeutral.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeNeutral);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codePending.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codePending);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeSuspect.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeSuspect);
							entry.source = source;
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (is != null) is.close();
		}
		
		return SymbolIcons.catalog;
	}

	//--------------------------------------------------------------------------------
	public static SymbolCatalog parseSymbolStream(InputStream source, boolean addVariants) throws IOException
	{
		// Delegates with group 0; that value ends up in each entry's source field, not its group.
		return parseSymbolStreamWithGroup(source, addVariants, 0);
	}
	
	//--------------------------------------------------------------------------------
	public static SymbolCatalog parseSymbolStreamWithGroup(InputStream source, boolean addVariants, int group) throws IOException
	{
		// Returns a new catalog and leaves SymbolIcons.catalog alone. Only the category block
		// catches exceptions, so any other exception, such as a short line, reaches the caller
		// after the reader and the stream are closed.
		SymbolCatalog catalog = new SymbolCatalog();
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(source));
			try
			{
				// If either the resources or the package name is null, no line is read and an
				// empty catalog is returned.
				Resources r = app.getResources();
				String pkg = app.getPackageName();
				// Verify proper resource environment for dynamic drawables.
				if (r!=null && pkg!=null)
				{
					String currentLine;
					while ((currentLine = br.readLine())!=null)
					{
						currentLine = currentLine.trim();
						if (currentLine.length()==0) continue;
						if (currentLine.startsWith(";")) continue;
						
						// Parse each line to extract the next icon file element(s).
						currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

						String[] record = CommandTable.splitColumns(currentLine);
						// A line needs at least four columns: label, icon, affiliation code and
						// track type. A fifth column, if present, is the category.
						if (record.length < 4) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
						
						// Add details for this entry.
						SymbolEntry entry = new SymbolEntry();
						entry.label = record[0];
						entry.icon = record[1];
						entry.affiliation = parseAffiliation(record[2]);
						entry.dimension = parseTrackType(record[3]);
						// The group argument is stored in source. removeManualEntries and
						// findMatchOrFallback compare source against SourceType ordinals.
						entry.source = group;
						// Only exactly five columns set a category; lines with six or more columns
						// get an empty category.
						if (record.length==5)
						{
							String rawCategory = entry.category = record[4];
							// The category is cut to six characters, so "ABCDEFGH" becomes
							// "ABCDEF". rawCategory keeps the uncut value for the camera check.
							if (entry.category!=null && entry.category.length() > 6) entry.category = entry.category.substring(0, 6);
							try
							{
								// catalogLabels maps the trimmed, cut category to the trimmed
								// label, and a later line with the same key replaces the earlier
								// one. Any exception here, including one from the widget callback,
								// is ignored, and the entry is still processed.
								catalogLabels.put(entry.category.trim(), entry.label.trim());
								// Camera entries are passed on to the application.
								if (rawCategory.trim().equals("CAMER")) app.handleWidgetEvent(entry);
							}
							catch (Exception ex)
							{}
						}
						else entry.category = "";
						if (entry.icon!=null)
						{
							// Icons without ".png" are skipped entirely. The text before the
							// suffix is the drawable resource name, so "uxx.png" is looked up as
							// drawable "uxx".
							int index = entry.icon.indexOf(".png");
							// The base entry is added only if that drawable exists (getIdentifier
							// returns 0 when it is missing) or, when useFontFiles is set, a file
							// of the full icon name exists under the app's font directory.
							if (index >= 0)
							{
								// Add only if the icon exists as a drawable or as a font file.
								if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
							     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
								// Each variant replaces the icon's first letter with f, h, a, n, p
								// or s and sets the matching affiliation. Every variant passes the
								// same existence test on its own, so missing variants are silently
								// left out.
								if (addVariants)
								{
									// substring(1) drops the previous first letter, so "uxx.png"
									// becomes "fxx.png" and then "hxx.png". The length does not
									// change, so index still marks ".png".
									entry.icon = "f"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codeFriend);
									if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
									
									entry.icon = "h"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codeHostile);
									if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
									
									entry.icon = "a"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codeAssumedFriend);
							     	if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
									
									entry.icon = "n"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codeNeutral);
									if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
									
									entry.icon = "p"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codePending);
									if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
									
									entry.icon = "s"+entry.icon.substring(1, entry.icon.length());
									entry.affiliation = parseAffiliation(codeSuspect);
									if ((!useFontFiles && r.getIdentifier(entry.icon.substring(0,index), "drawable", pkg) > 0)
								     || (useFontFiles && new File(AppConstants.appDir+"/font/"+entry.icon).exists())) catalog.getEntries().add(new SymbolEntry(entry));
								}
							}
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		finally
		{
			source.close();
		}
		
		return catalog;
	}
	
	//--------------------------------------------------------------------------------
	public static void loadTrackTables(InputStream source) throws IOException
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(source));
			try
			{
				// If either target array is unallocated the method returns at once; the finally
				// blocks still close the reader and the stream.
				if (AppConstants.identityCodes == null || AppConstants.typeCodes == null) return;
				
				String currentLine;
				while ((currentLine = br.readLine())!=null)
				{
					currentLine = currentLine.trim();
					if (currentLine.length()==0) continue;
					if (currentLine.startsWith(";")) continue;
					
					// Parse each line to extract the next table element(s).
					currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

					String[] record = CommandTable.splitColumns(currentLine);
					// Each line needs a table name in column 0 and at least one value after it.
					if (record.length <= 1) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
					
					// The first column names the table the remaining columns belong to.
					if (record[0].toLowerCase().trim().equals("track_id"))
					{
						// Column c goes to array slot c-1, and columns beyond the array length are
						// dropped. For example "track_id A B C" with a two-slot array fills slots
						// 0 and 1 and leaves trackIndex at 2.
						for (int c = 1; c < record.length; c++)
						{
							int index = c - 1;
							if (index < AppConstants.identityCodes.length)
							{
								AppConstants.identityCodes[index] = record[c];
								// Remember the last column filled.
								trackIndex = c;
							}
							else break;
						}
					}
					else if (record[0].toLowerCase().trim().equals("track_type"))
					{
						for (int c = 1; c < record.length; c++)
						{
							int index = c - 1;
							if (index < AppConstants.typeCodes.length) AppConstants.typeCodes[index] = record[c];
							else break;
						}
					}
					else if (record[0].toLowerCase().trim().equals("track_color"))
					{
						// pendingCodes is created on its first use with record.length slots, one
						// more than the values on that line. Values on a later track_color line
						// beyond that size are dropped.
						if (AppConstants.pendingCodes==null) AppConstants.pendingCodes = new String[record.length];
						for (int c = 1; c < record.length; c++)
						{
							int index = c - 1;
							if (AppConstants.pendingCodes!=null && index < AppConstants.pendingCodes.length) AppConstants.pendingCodes[index] = record[c];
							else break;
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		finally
		{
			source.close();
		}
	}
	
	//--------------------------------------------------------------------------------
	public static SymbolCatalog parseCategoryStream(InputStream source) throws IOException
	{
		SymbolCatalog catalog = new SymbolCatalog();
		// Entries that come before any bracketed section header get defaultGroup (-1).
		int group = SymbolEntry.defaultGroup;
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(source));
			try
			{
				String currentLine;
				while ((currentLine = br.readLine())!=null)
				{
					currentLine = currentLine.trim();
					if (currentLine.length()==0) continue;
					if (currentLine.startsWith(";")) continue;
					// Check if switching to a new group of entries.
					if (currentLine.startsWith("["))
					{
						// A header containing "switch" wins over "other" and "user". A header
						// matching none of them keeps the previous group, and header lines never
						// become entries.
						if (currentLine.contains("switch")) group = SymbolEntry.groupSwitch;
						else
						{
							if (currentLine.contains("other")) group = SymbolEntry.groupOther;
							else if (currentLine.contains("user")) group = SymbolEntry.groupUser;
						}
						continue;
					}
					
					// Parse each line to extract the category element(s).
					currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

					String[] record = CommandTable.splitColumns(currentLine);
					// Exactly four columns are required: icon, affiliation, track type and
					// category.
					if (record.length != 4) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
					
					// Add details for this entry.
					SymbolEntry entry = new SymbolEntry();
					entry.icon = record[0];
					entry.affiliation = parseAffiliation(record[1]);
					entry.dimension = parseTrackType(record[2]);
					entry.category = record[3];
					// The category is cut to six characters, as in parseSymbolStreamWithGroup.
					if (entry.category!=null && entry.category.length() > 6) entry.category = entry.category.substring(0, 6);
					entry.group = group;
					if (entry.icon!=null)
					{
						int index = entry.icon.indexOf(".png");
						// An entry is kept only if its icon has a ".png" suffix and a drawable
						// with the base name exists. useFontFiles is not consulted here, and label
						// and source stay unset.
						if (index >= 0 && app!=null && app.getResources().getIdentifier(entry.icon.substring(0,index), "drawable", app.getPackageName()) > 0) catalog.getEntries().add(new SymbolEntry(entry));
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		finally
		{
			source.close();
		}
		
		return catalog;
	}
	
	//--------------------------------------------------------------------------------
	public static String defaultSymbolPath()
	{
		// With null the default file name 2525.def is used, placed under a language folder chosen
		// by localized2525Path.
		return localized2525Path(null);
	}
	
	//--------------------------------------------------------------------------------
	public static AppConstants.AffiliationType parseAffiliation(String val)
	{
		// Only the first character decides, ignoring case, so "HST", "Hostile" and "h" all give
		// ID_HOSTILE. An empty string makes substring throw.
		String f = val.substring(0,1).toUpperCase().trim();
		if (f.equals("U")) return AppConstants.AffiliationType.ID_UNKNOWN;
		if (f.equals("P")) return AppConstants.AffiliationType.ID_PENDING;
		if (f.equals("H")) return AppConstants.AffiliationType.ID_HOSTILE;
		if (f.equals("S")) return AppConstants.AffiliationType.ID_SUSPECT;
		if (f.equals("A")) return AppConstants.AffiliationType.ID_AFRIEND;
		if (f.equals("F"))
		{
			// Only a string exactly equal to codeFaker becomes ID_FAKER; "FRD" or "FRIEND" stay
			// ID_FRIEND. A standalone 'K' also gives ID_FAKER, below.
			if (val.equals(codeFaker)) return AppConstants.AffiliationType.ID_FAKER;
			else return AppConstants.AffiliationType.ID_FRIEND;
		}
		if (f.equals("N")) return AppConstants.AffiliationType.ID_NEUTRAL;
		if (f.equals("J")) return AppConstants.AffiliationType.ID_JOKER;
		if (f.equals("K")) return AppConstants.AffiliationType.ID_FAKER;		
		
		// Any unrecognized first letter falls back to ID_UNKNOWN.
		return AppConstants.AffiliationType.ID_UNKNOWN;
	}

	//--------------------------------------------------------------------------------
	public static String defaultNtdsPath()
	{
		return localizedNtdsPath(null);
	}

	//--------------------------------------------------------------------------------
	public static AppConstants.TrackType parseTrackType(String val)
	{
		// Compares the whole trimmed, upper-cased value. Unknown values fall back to TT_GRND, the
		// same result as "GRND" or "GRD".
		String d = val.toUpperCase().trim();
		if (d.equals("AIR")) return AppConstants.TrackType.TT_AIR;
		if (d.equals("SPC")) return AppConstants.TrackType.TT_SPACE;
		if (d.equals("GRND") || d.equals("GRD")) return AppConstants.TrackType.TT_GRND;
		if (d.equals("SEA")) return AppConstants.TrackType.TT_SEA;
		if (d.equals("SUB")) return AppConstants.TrackType.TT_SUB;
		if (d.equals("SNS")) return AppConstants.TrackType.TT_SENSOR;
		if (d.equals("PT")) return AppConstants.TrackType.TT_POINT;
		if (d.equals("EW")) return AppConstants.TrackType.TT_EW;
		
		return AppConstants.TrackType.TT_GRND;
	}

	//--------------------------------------------------------------------------------
	public static boolean hasDefaultAsset()
	{
		// True only if the localized default asset opens; opening a missing asset throws, which
		// leaves result false.
		boolean result = false;
		try
		{
			InputStream is = app.getResources().getAssets().open(defaultSymbolPath());
			result = (is!=null);
			if (is!=null) is.close();
		}
		catch (Exception ex)
		{}
		
		return result;
	}

	/**
	 * Refills the shared catalog from the default 2525 asset. For each entry line it also writes
	 * one JSON object to 2525.json in the SD card directory, inside a JavaScript variable
	 * assignment.
	 */
	public static SymbolCatalog load2525Json() throws IOException
	{
		// Entries whose source is the SRC_MANUAL ordinal are removed first; all other entries
		// stay, and the new ones are appended after them.
		if (SymbolIcons.catalog==null) SymbolIcons.catalog = new SymbolCatalog();
		else SymbolIcons.catalog.removeManualEntries();

		InputStream is = null;
		try
		{
			is = app.getResources().getAssets().open(defaultSymbolPath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		FileOutputStream fos = null;
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    
		    File file = new File(AppConstants.sdCardDir, "2525.json");
		    
		    if(!file.exists())
		    {
		    	file.createNewFile();
		    }
		    
		    // Opening with append set to false truncates the file, so each call rewrites it from
		    // the start.
		    fos = new FileOutputStream(file, false);
		    
		    // Writes the opening of the items array. The matching "]}" is written in the finally
		    // block whenever the output stream was opened, so the file is closed off even if
		    // parsing stops early.
		    byte[] rb = "var markertree = {\"items\":[".getBytes();
		    fos.write(rb);
		    
			try
			{
				Resources r = app.getResources();
				String pkg = app.getPackageName();
				// Verify proper resource environment for dynamic drawables.
				if (r!=null && pkg!=null)
				{
					String currentLine;
					while ((currentLine = br.readLine())!=null)
					{
						currentLine = currentLine.trim();
						if (currentLine.length()==0) continue;
						if (currentLine.startsWith(";")) continue;
						
						// Parse each line to extract the next icon file element(s).
						currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

						String[] record = CommandTable.splitColumns(currentLine);
						if (record.length < 4) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
						
						// Add details for this entry.
						SymbolEntry entry = new SymbolEntry();
						entry.sidc = record[0];
						entry.label = record[1];
						entry.icon = record[2];
						entry.dimension = parseTrackType(record[3]);
						entry.category = "";
						// With five columns the fifth is the display name; with six, column 4 is
						// the category and column 5 the display name. Other counts keep an empty
						// category and a null display name.
						if (record.length==5)
						{
							entry.displayName = record[4];
						}
						else if (record.length==6)
						{
							entry.category = record[4];
							entry.displayName = record[5];
						}
						entry.strength = AppConstants.StrengthLevel.STRENGTH_UNSET;
						if (entry.sidc != null)
						{
							boolean useIcons = !entry.icon.equals("???");
							
							String png = "";
							
							if(entry.icon == "???")
							{
								png = entry.icon;
							}
							
							// Each object, the last one included, is followed by a comma and a
							// newline. The type field holds the numeric value of
							// AppConstants.trackTypeCode for the entry's track type.
							byte[] b = (
									"{\"properties\":{"
										+ "\"SIDC\":\"" + entry.sidc + "\","
										+ "\"name\":\"" + entry.displayName + "\","
										+ "\"label\":\"" + entry.label + "\","
										+ "\"png\":\"" + png + "\","
										+ "\"type\":\"" + (int) AppConstants.trackTypeCode(entry.dimension) + "\","
										+ "\"cat\":\"" + entry.category + "\""
										
										+ "}},\n"
									).getBytes();
						    fos.write(b);
						    
							// The same seven-variant expansion as loadAssetCatalog follows, except
							// that source keeps its default value.
							char[] code = entry.sidc.toCharArray();
							code[1] = codeUnknown.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeUnknown);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeFriend);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeHostile.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeHostile);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeAssumedFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeAssumedFriend);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeNeutral.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeNeutral);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codePending.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codePending);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeSuspect.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							
							entry.affiliation = parseAffiliation(codeSuspect);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (is != null) is.close();
			if(fos != null)
			{
				// Closes the array and the object started with the prefix written earlier.
				byte[] rb = "]}".getBytes();
				fos.write(rb);
				fos.close();
			}
		}
		
		return SymbolIcons.catalog;
	}
	
	//--------------------------------------------------------------------------------
	public static String localized2525Path(String base)
	{
		String result;
		String fileName;
		// The device locale's language folder is used only when the app allows the device locale;
		// otherwise the US locale's language is used. For example, with a French device and
		// useDeviceLocale false, the default path is "en/2525.def".
		Locale locale = Locale.getDefault();
		if (base==null)
		{
			fileName = "2525.def";

			if (!app.useDeviceLocale() && !locale.equals(Locale.US)) locale = Locale.US;

			result = locale.getLanguage()+"/"+fileName;
		}
		else
		{
			// A given base name goes under the same language folder the default would use.
			if (!app.useDeviceLocale() && !locale.equals(Locale.US)) result = Locale.US.getLanguage()+"/"+base;
			else result = locale.getLanguage()+"/"+base;
		}

		return result;
	}
	
	//--------------------------------------------------------------------------------
	public static SymbolCatalog loadDefaultNtds() throws IOException
	{
		// Loads ntds.def from the localized asset folder into the shared catalog.
		return loadNtdsFile(defaultNtdsPath());
	}
	
	//--------------------------------------------------------------------------------
	public static String localizedNtdsPath(String base)
	{
		String result;
		String fileName;
		// Follows the same locale rule as localized2525Path, with ntds.def as the default file
		// name.
		Locale locale = Locale.getDefault();
		if (base==null)
		{
			fileName = "ntds.def";

			if (!app.useDeviceLocale() && !locale.equals(Locale.US)) locale = Locale.US;

			result = locale.getLanguage()+"/"+fileName;
		}
		else
		{
			if (!app.useDeviceLocale() && !locale.equals(Locale.US)) result = Locale.US.getLanguage()+"/"+base;
			else result = locale.getLanguage()+"/"+base;
		}

		return result;
	}
	
	//--------------------------------------------------------------------------------
	public static SymbolCatalog loadNtdsFile(String path) throws IOException
	{
		// Manual-source entries are removed from the shared catalog before the new entries are
		// appended.
		if (SymbolIcons.catalog==null) SymbolIcons.catalog = new SymbolCatalog();
		else SymbolIcons.catalog.removeManualEntries();
		
		InputStream is = null;
		try
		{
			is = app.getResources().getAssets().open(path);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try
			{
				Resources r = app.getResources();
				String pkg = app.getPackageName();
				// Verify proper resource environment for dynamic drawables.
				if (r!=null && pkg!=null)
				{
					String currentLine;
					while ((currentLine = br.readLine())!=null)
					{
						currentLine = currentLine.trim();
						if (currentLine.length()==0) continue;
						if (currentLine.startsWith(";")) continue;
						
						// Parse each line to extract the next icon file element(s).
						currentLine = currentLine.replaceAll("\\t+", " ").replaceAll(" +", " ");

						String[] record = CommandTable.splitColumns(currentLine);
						// A line needs at least five columns: 0 is the symbol code, 2 the icon, 3
						// the track type and 4 the label.
						if (record.length < 5) throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
						
						// Add details for this entry.
						SymbolEntry entry = new SymbolEntry();
						entry.sidc = record[0];
						entry.label = record[4];
						entry.icon = record[2];
						entry.dimension = parseTrackType(record[3]);
						entry.category = "";
						entry.strength = AppConstants.StrengthLevel.STRENGTH_UNSET;
						if (entry.sidc != null)
						{
							boolean useIcons = !entry.icon.equals("???");
							String baseName = entry.icon;
							
							char[] code = entry.sidc.toCharArray();
							// Besides the symbol code, the icon's first character is rewritten
							// with a lower-case letter, but only u, f and h are used. Assumed
							// friend reuses f, neutral and pending reuse u, and suspect reuses h,
							// so icon "x1.png" gives u1, f1, h1, f1, u1, u1, h1 for the seven
							// variants.
							char[] icon = entry.icon.toCharArray();
							code[1] = codeUnknown.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeUnknown.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeUnknown);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeFriend.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeFriend);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeHostile.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeHostile.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeHostile);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeAssumedFriend.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeFriend.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeAssumedFriend);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeNeutral.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeUnknown.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeNeutral);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codePending.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeUnknown.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codePending);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
							
							code[1] = codeSuspect.charAt(0);
							entry.sidc = String.valueOf(code);
							if (!useIcons) entry.icon = String.valueOf(code) + ".png";
							else
							{
								icon[0] = codeHostile.toLowerCase().charAt(0);
								entry.icon = String.valueOf(icon);
							}
							entry.affiliation = parseAffiliation(codeSuspect);
							SymbolIcons.catalog.getEntries().add(new SymbolEntry(entry));
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (is != null) is.close();
		}
		
		return SymbolIcons.catalog;
	}
	
	//--------------------------------------------------------------------------------
	public char strengthCode(AppConstants.StrengthLevel strength, boolean useAlpha)
	{
		// In alpha mode only the unit-size levels map to a letter, A for team through M for
		// region, and every other level gives '*'.
		if (useAlpha)
		{
			if (strength==AppConstants.StrengthLevel.STRENGTH_TEAM) return 'A';
			if (strength==AppConstants.StrengthLevel.STRENGTH_SQUAD) return 'B';
			if (strength==AppConstants.StrengthLevel.STRENGTH_SECTION) return 'C';
			if (strength==AppConstants.StrengthLevel.STRENGTH_PLATOON) return 'D';
			if (strength==AppConstants.StrengthLevel.STRENGTH_COMPANY) return 'E';
			if (strength==AppConstants.StrengthLevel.STRENGTH_BATTALION) return 'F';
			if (strength==AppConstants.StrengthLevel.STRENGTH_REGIMENT) return 'G';
			if (strength==AppConstants.StrengthLevel.STRENGTH_BRIGADE) return 'H';
			if (strength==AppConstants.StrengthLevel.STRENGTH_DIVISION) return 'I';
			if (strength==AppConstants.StrengthLevel.STRENGTH_CORPS) return 'J';
			if (strength==AppConstants.StrengthLevel.STRENGTH_ARMY) return 'K';
			if (strength==AppConstants.StrengthLevel.STRENGTH_FRONT) return 'L';
			if (strength==AppConstants.StrengthLevel.STRENGTH_REGION) return 'M';
			
			return '*';
		}
		else
		{
			// Count levels give the digits 1 to 9. Levels 10 to 12, MANY and GREATER_12 give 'Z',
			// FEW gives 'X', unit sizes still give their letters, and unset or unmatched levels
			// give '0'.
			if (strength==AppConstants.StrengthLevel.STRENGTH_UNSET) return '0';
			if (strength==AppConstants.StrengthLevel.STRENGTH_1) return '1';
			if (strength==AppConstants.StrengthLevel.STRENGTH_2) return '2';
			if (strength==AppConstants.StrengthLevel.STRENGTH_3) return '3';
			if (strength==AppConstants.StrengthLevel.STRENGTH_4) return '4';
			if (strength==AppConstants.StrengthLevel.STRENGTH_5) return '5';
			if (strength==AppConstants.StrengthLevel.STRENGTH_6) return '6';
			if (strength==AppConstants.StrengthLevel.STRENGTH_7) return '7';
			if (strength==AppConstants.StrengthLevel.STRENGTH_8) return '8';
			if (strength==AppConstants.StrengthLevel.STRENGTH_9) return '9';
			if (strength==AppConstants.StrengthLevel.STRENGTH_10) return 'Z';
			if (strength==AppConstants.StrengthLevel.STRENGTH_11) return 'Z';
			if (strength==AppConstants.StrengthLevel.STRENGTH_12) return 'Z';
			if (strength==AppConstants.StrengthLevel.STRENGTH_FEW) return 'X';
			if (strength==AppConstants.StrengthLevel.STRENGTH_MANY) return 'Z';
			if (strength==AppConstants.StrengthLevel.STRENGTH_GREATER_12) return 'Z';
			
			// Unit size levels map to their letter codes here as well.
			if (strength==AppConstants.StrengthLevel.STRENGTH_TEAM) return 'A';
			if (strength==AppConstants.StrengthLevel.STRENGTH_SQUAD) return 'B';
			if (strength==AppConstants.StrengthLevel.STRENGTH_SECTION) return 'C';
			if (strength==AppConstants.StrengthLevel.STRENGTH_PLATOON) return 'D';
			if (strength==AppConstants.StrengthLevel.STRENGTH_COMPANY) return 'E';
			if (strength==AppConstants.StrengthLevel.STRENGTH_BATTALION) return 'F';
			if (strength==AppConstants.StrengthLevel.STRENGTH_REGIMENT) return 'G';
			if (strength==AppConstants.StrengthLevel.STRENGTH_BRIGADE) return 'H';
			if (strength==AppConstants.StrengthLevel.STRENGTH_DIVISION) return 'I';
			if (strength==AppConstants.StrengthLevel.STRENGTH_CORPS) return 'J';
			if (strength==AppConstants.StrengthLevel.STRENGTH_ARMY) return 'K';
			if (strength==AppConstants.StrengthLevel.STRENGTH_FRONT) return 'L';
			if (strength==AppConstants.StrengthLevel.STRENGTH_REGION) return 'M';
			
			return '0';
		}
	}
	
	//--------------------------------------------------------------------------------
	public char trackTypeCode(AppConstants.TrackType trackType)
	{
		// One letter for each track type. A null trackType makes the switch throw, and any value
		// not listed falls to 'G'.
		switch(trackType)
		{
			case TT_AIR:
				return 'A';
			case TT_GRND:
				return 'G';
			case TT_SEA:
				return 'S';
			case TT_SENSOR:
				return 'D';
			case TT_SPACE:
				return 'P';
			case TT_SUB:
				return 'U';
			case TT_EW:
				return 'E';
			case TT_POINT:
				return 'T';
		}
		return 'G';
	}
	
	//--------------------------------------------------------------------------------
	public char affiliationCode(AppConstants.AffiliationType affiliation)
	{
		// The reverse of parseAffiliation's first-letter mapping: for example ID_FAKER gives 'K',
		// which parseAffiliation maps back to ID_FAKER. Values not listed give 'U', and null makes
		// the switch throw.
		switch(affiliation)
		{
			case ID_UNKNOWN:
				return 'U';
			case ID_FRIEND:
				return 'F';
			case ID_HOSTILE:
				return 'H';
			case ID_AFRIEND:
				return 'A';
			case ID_SUSPECT:
				return 'S';
			case ID_JOKER:
				return 'J';
			case ID_PENDING:
				return 'P';
			case ID_FAKER:
				return 'K';
			case ID_NEUTRAL:
				return 'N';
		}
		return 'U';
	}
	
	//--------------------------------------------------------------------------------
	public int indexOfEntry(
		AppConstants.AffiliationType affiliation,
		AppConstants.TrackType dimension,
		String category,
		AppConstants.StrengthLevel strength)
	{
		// A linear scan that returns the first position matching all four keys, or -1. Enums are
		// compared by identity, and a null category makes equals throw on each entry; that is
		// swallowed, so -1 comes back.
		int index = -1;
		for (int i=0; i < entries.size(); i++)
		{
			try
			{	
				SymbolEntry currEntry = entries.get(i);
				if(currEntry == null) continue;
				
				if (affiliation == currEntry.affiliation
						&& dimension == currEntry.dimension
						&& category.equals(currEntry.category)
						&& strength == currEntry.strength)
				{
					index = i;
					break;
				}
			}
			catch (Exception ex)
			{}
		}
		return index;
	}
	
	//--------------------------------------------------------------------------------
	public SymbolEntry findEntry(AppConstants.AffiliationType affiliation, AppConstants.TrackType dimension, String category)
	{
		// Works like indexOfEntry without the strength key and returns the first matching entry
		// itself, or null.
		SymbolEntry result = null;
		for (SymbolEntry entry : entries)
		{
			if(entry == null) continue;
			
			try
			{
				if (affiliation == entry.affiliation && dimension == entry.dimension && category.equals(entry.category))
				{
					result = entry;
					break;
				}
			}
			catch (Exception ex)
			{}
		}
		return result;
	}
	
	//--------------------------------------------------------------------------------
	public SymbolEntry findByCategoryKey(String key)
	{
		SymbolEntry result = null;
		ArrayList<SymbolEntry> list = getEntries();
		if(list != null)
		{
			for(int i=0; i < list.size(); i++)
			{
				SymbolEntry entry = list.get(i);
				if(entry == null) continue;
				 
				// The key is compared with "cat_" plus the lower-cased, trimmed category, ignoring
				// the key's case. For example, category "ABC " matches the key "CAT_abc".
				String category = "cat_" + entry.category.toLowerCase().trim();
				if(category != null && category.equals(key.toLowerCase().trim()))
				{
					result = entry;
					break;
				}
			}
		}
		
		return result;
	}
	
	//--------------------------------------------------------------------------------
	public SymbolEntry findMatch(String[] parts)
	{
		return findMatchOrFallback(parts, false);
	}
	
	//--------------------------------------------------------------------------------
	public SymbolEntry findMatchOrFallback(String[] parts, boolean matchSourceInfo)
	{
		// parts holds affiliation and track type enum names at 0 and 1, a category qualifier at 2,
		// a strength name at 3, and optionally a SourceType name at 4.
		SymbolEntry result = null;
		SymbolEntry fallback = null;
		boolean hasFallback = false;
		ArrayList<SymbolEntry> list = getEntries();
		// A null array or one with fewer than four parts skips the scan and returns null.
		if(parts != null && parts.length >= 4 && list != null)
		{
			for(int i=0; i < list.size(); i++)
			{
				SymbolEntry entry = list.get(i);
				if(entry == null) continue;
				
				// Accept if affiliation and track types match, and either there is no qualifier,
				// the match string is video, or the entry label matches.
				if(entry.affiliation.name().equals(parts[0]) && entry.dimension.name().equals(parts[1])
				&& ((parts[2].length()==0|| parts[2].toUpperCase().equals("VIDEO")) && (entry.category==null || entry.category.length()==0) || (entry.category!=null&&entry.category.equals(parts[2]))))
				{
					// Accept if no source is given or the source matches.
					if(parts.length == 4 || entry.source==AppConstants.SourceType.valueOf(parts[4]).ordinal())
					{
						// Return at once if the strength is not checked, not set, or matches.
						if(matchSourceInfo) return entry;
						// With matchSourceInfo set, strength is ignored. Otherwise an entry with
						// no strength matches any requested strength, and one with a strength must
						// have an enum name equal to parts[3].
						if(entry.strength==null) return entry;
						if(entry.strength.name().equals(parts[3])) return entry;
					}
					// When a non-manual source is requested, a manual entry that matches on the
					// other keys is remembered, the last one found winning. It is returned only if
					// the scan ends without an exact match. An unknown source name makes
					// SourceType.valueOf throw out of this method.
					if (parts.length > 4)
					{
						// Remember a manual entry as fallback for other sources.
						if (AppConstants.SourceType.valueOf(parts[4]).ordinal()!=AppConstants.SourceType.SRC_MANUAL.ordinal() && entry.source==AppConstants.SourceType.SRC_MANUAL.ordinal())
						{
							hasFallback = true;
							fallback = entry;
						}
					}
				}
			}
		}
		
		if (hasFallback) return fallback;

		// result is not assigned anywhere above, so without a fallback the method returns null.
		return result;
	}

	//--------------------------------------------------------------------------------
	public void removeManualEntries()
	{
		// Works on the shared SymbolIcons.catalog, whatever instance it is called on. Removing
		// through the iterator lets the list shrink during the walk.
		Iterator<SymbolEntry> k = SymbolIcons.catalog.getEntries().iterator();					
		while (k.hasNext())
		{
			SymbolEntry entry = k.next();
			if(entry == null) continue;
			
			if (entry.source==AppConstants.SourceType.SRC_MANUAL.ordinal()) k.remove();
		 }
	}
	
	//--------------------------------------------------------------------------------
	public AppConstants.StrengthLevel parseStrength(String val)
	{
		AppConstants.StrengthLevel[] values = AppConstants.StrengthLevel.values();
		
		try
		{
			for (int i=0; i < values.length; i++)
			{
				// Returns the first level whose label in AppConstants.strengthLabels, indexed by
				// the level's ordinal, equals val. A null val, or a label array too short for the
				// ordinals checked, ends in the catch and gives STRENGTH_UNSET.
				if (val.equals(AppConstants.strengthLabels[values[i].ordinal()])) return values[i];
			}
		}
		catch (Exception ex)
		{}
		
		return AppConstants.StrengthLevel.STRENGTH_UNSET;
	}

	//--------------------------------------------------------------------------------
	public ArrayList<SymbolEntry> getEntries()
	{
		// Creates the list on first call. The loaders and the later lookups go through this
		// getter, but indexOfEntry and findEntry read the field directly.
		if(entries == null) entries = new ArrayList<SymbolEntry>();
		
		return entries;
	}

	public boolean isUnitCode(String code)
	{
		if (code!=null)
		{
			// For example, a code containing ".UNT." or ".SOFUNT." counts as a unit; a null code
			// returns false.
			if (code.contains(unitTag) || code.contains(sofUnitTag)) return true;
		}
		
		return false;
	}
}
