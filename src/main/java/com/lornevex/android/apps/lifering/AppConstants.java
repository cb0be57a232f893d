/*
 * Holds the app's shared settings in static fields and nested enums, and converts between those
 * enums and the short codes, indexes and names used in messages and settings. Directory paths are
 * built as File objects under external storage, and the display strings for settings lists are
 * fetched from the app resources while the class initializes. Many value arrays pair by position
 * with an enum's constant order or with a matching label array. The conversion methods mostly come
 * in pairs, to code and back; each falls back to a fixed default for anything it does not list, so
 * not every round trip returns its input. The zoom table stays empty until initZoomResolutions
 * runs.
 */
package com.lornevex.android.apps.lifering;

import android.os.Environment;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;
import java.util.Hashtable;

/**
 * Static fields and static blocks run once, top to bottom, the first time the class is
 * initialized. Several of them call LifeRingApplication.getInstance(), so that object must be
 * ready by then; if it is null, initialization throws, and later uses of the class fail with
 * NoClassDefFoundError. Later fields read earlier ones (appDir reads appPath and
 * externalStorageDir), so keep each declaration below the fields it uses.
 */
public class AppConstants {
	/**
	 * The tag and the app folder name come from string resources, so changing app_path moves every
	 * directory built from appDir below.
	 */
	public static final String appTag = LifeRingApplication.getInstance().getString(R.string.app_tag);
	public static final String appPath = LifeRingApplication.getInstance().getString(R.string.app_path);
	public static final String APP_TAG = appTag;
	/** Not a compile-time constant, so reading it initializes this class. */
	public static final String LABEL = appTag;
	/**
	 * Read once, at class initialization. Building a File only names a path and creates no
	 * directory on disk.
	 */
	public static final File externalStorageDir = Environment.getExternalStorageDirectory();
	/**
	 * This is the storage root joined with the app_path resource value; sdCardDir, dataDir and
	 * every folder from xferDir down to logsDir hang off it.
	 */
	public static final File appDir = new File(externalStorageDir, appPath);
	/** The app's folder on the SD card. */
	public static final File sdCardDir = appDir;
	/**
	 * Built from the storage root with a fixed relative path rather than from appDir, so it stays
	 * put when app_path changes.
	 */
	public static final File tilesDir = new File(externalStorageDir, "lifering/.tiles");
	/**
	 * The media folders below are built on xferDir, so they sit two levels under appDir; for
	 * example, photoDir is appDir/xfer/photo.
	 */
	public static final File xferDir = new File(appDir, "xfer");
	public static final File drawingsDir = new File(xferDir, "wb");
	public static final File dbXferDir = new File(appDir, "db_xfer");
	public static final File photoDir = new File(xferDir, "photo");
	public static final File audioDir = new File(xferDir, "audio");
	public static final File videoDir = new File(xferDir, "video");
	public static final File overlayDir = new File(xferDir, "overlay");
	public static final File apkDir = new File(xferDir, "apk");
	public static final File fontDir = new File(xferDir, "font");
	public static final File dbDir = new File(appDir, "db");
	public static final File cameraDir = new File(appDir, "LR_Camera");
	public static final File configDir = new File(appDir, "config");
	public static final File cryptoDir = new File(appDir, "crypto");
	static {
		new File(appDir, "init");
	}
	public static final File logsDir = new File(appDir, "logs");
	/** The data path: files copied out of the assets, and generated symbol images under symbol_gen (read from the app folder). */
	public static final File dataDir = appDir;
	/** Cached map icons, one PNG per icon name. */
	public static final File ICON_DIR = new File(appDir, "icons");
	/** A stream reported above this elevation in metres (about 1000 ft) is an air track. */
	public static final Double AIR_ALTITUDE_THRESHOLD = 300.0;
	/** IFF mode 4 replies, by the index a track report carries. */
	public static final String[] interrogationResponses = {"NO REPLY", "VALID", "INVALID"};
	public static final Double defaultRange = 50.0;
	/**
	 * Maps a media type to its one-letter code. SATELLITE, WEATHER and RASTER share the default
	 * 'F' with GENERAL, so mediaTypeFromCode turns them back into GENERAL. A null argument throws
	 * NullPointerException from the enum switch.
	 */
	public static char mediaTypeCode(MediaType mType) {
		switch (mType) {
			case PHOTO: return 'P';
			case AUDIO: return 'A';
			case VIDEO: return 'V';
			case MAP: return 'M';
			case GENERAL: default: return 'F';
		}
	}
	/**
	 * Matching is case-sensitive: 'p' is not uppercased, so it falls to the default and yields
	 * GENERAL, like any unlisted character.
	 */
	public static MediaType mediaTypeFromCode(char mediaCode) {
		switch (mediaCode) {
			case 'A': return MediaType.AUDIO;
			case 'M': return MediaType.MAP;
			case 'P': return MediaType.PHOTO;
			case 'V': return MediaType.VIDEO;
			case 'F': default: return MediaType.GENERAL;
		}
	}
	/**
	 * Thirty seconds. It is a mutable static, so an assignment anywhere changes it for the whole
	 * process.
	 */
	public static long timeoutMillis = 30000;
	/**
	 * Has no initializer, so it reads 0.0f until something assigns it.
	 */
	public static float zoomFactor;
	public static String apkFileName = "lifering_android.apk";
	public static int defaultSize = 40, defaultOffsetX = 0, defaultOffsetY = 0;
	public static int minLongitude = -180, maxLongitude = 180, minLatitude = -90, maxLatitude = 90;
	public static int defaultIndex = 0, maxIndex = 2;
	/** Mailbox "type" values: the inbox, chat and the user's own messages; 3 shows all messages. */
	public static final int inboxIndex = 0, chatMailboxType = 1, myMessagesMailboxType = 2;
	/** Timestamp format index used for chat rows. */
	public static final int chatFormatIndex = 1;
	public static String groupPrefix = "GROUP:";
	public static final String [] queryModes = {"None", "Query", "AUTO"};
	public static final String [] indexLabels = {String.valueOf(0),String.valueOf(1),String.valueOf(2)};
	static {
		int [][] bandSizes = {
				{25,30,35,40,45,50,55,60,65},
				{15,20,25,30,35,40,45,50,55},
				{5,10,15,20,25,30,35,40,45}};
	}
	public static final String [] monitorStates = {"Unmonitored","Primary","Secondary"};
	public static String numeral0 = "0", numeral1 = "1", numeral2 = "2", numeral3 = "3",
		numeral4 = "4", numeral5 = "5", numeral6 = "6", numeral7 = "7", numeral8 = "8",
		numeral9 = "9", numeral10 = "10", numeral11 = "11", numeral12 = "12",
		fewLabel = "FEW", manyLabel = "MANY", greaterThan12Label = ">12";
	public static String teamLabel = "TEAM", squadLabel = "SQUAD",
		sectionLabel = "SECTION", platoonLabel = "PLATOON", companyLabel = "COMPANY",
		battalionLabel = "BATTALION", regimentLabel = "REGIMENT",
		brigadeLabel = "BRIGADE", divisionLabel = "DIVISION", corpsLabel = "CORPS",
		armyLabel = "ARMY", frontLabel = "FRONT", regionLabel = "REGION";
	/**
	 * Indexed by StrengthLevel ordinal: entry 0 pairs with STRENGTH_UNSET, 13 with STRENGTH_FEW and
	 * 28 with STRENGTH_REGION. STRENGTH_LAST (ordinal 29) has no entry. Reordering either side
	 * breaks the pairing.
	 */
	public static final String[] strengthLabels = { "0", "1", "2", "3", "4", "5",
		"6", "7", "8", "9", "10", "11", "12", fewLabel, manyLabel, greaterThan12Label,
		teamLabel, squadLabel, sectionLabel, platoonLabel, companyLabel,
		battalionLabel, regimentLabel, brigadeLabel, divisionLabel, corpsLabel,
		armyLabel, frontLabel, regionLabel };
	/**
	 * Only the first 16 strength levels, STRENGTH_UNSET through STRENGTH_GREATER_12, have a code
	 * here, against 29 entries in strengthLabels. The array holds the numeral strings as they were
	 * at initialization, so assigning a new value to numeral3 later leaves entry 3 unchanged.
	 */
	public static final String[] strengthCodes = { numeral0,numeral1,numeral2,numeral3,numeral4,numeral5,
			numeral6,numeral7,numeral8,numeral9,numeral10,numeral11,numeral12,fewLabel,manyLabel,greaterThan12Label };
	/**
	 * These labels are read from resources once, during class initialization, so they keep the
	 * language active at that moment even if the locale changes later. The array reference is
	 * final, but its elements can still be reassigned.
	 */
	public static final String[] compassModes = {
			LifeRingApplication.getInstance().getString(R.string.north_up),
			LifeRingApplication.getInstance().getString(R.string.compass_map_north),
			LifeRingApplication.getInstance().getString(R.string.compass_map_rotate),
			LifeRingApplication.getInstance().getString(R.string.heading_up),
			LifeRingApplication.getInstance().getString(R.string.chase)};
	public static final String[] screenLockModes = {
			LifeRingApplication.getInstance().getString(R.string.screen_lock_sensor),
			LifeRingApplication.getInstance().getString(R.string.screen_lock_portrait),
			LifeRingApplication.getInstance().getString(R.string.screen_lock_landscape)};
	/**
	 * Holds the strings "0" to "2", one for each screenLockModes entry at the same index.
	 */
	public static final String[] screenLockValues = {String.valueOf(0),
		String.valueOf(1),String.valueOf(2)};
	public static final String[] coordValues = {String.valueOf(0),String.valueOf(1),
			String.valueOf(2),String.valueOf(3),String.valueOf(4)};
	public static final String [] coordinateFormats = {
			LifeRingApplication.getInstance().getString(R.string.lat_lon_deg),
			LifeRingApplication.getInstance().getString(R.string.lat_lon_dms),
			"UTM", "MGRS"};
	public static final String[] mapLayerNames = {
			LifeRingApplication.getInstance().getString(R.string.open_layer),
			LifeRingApplication.getInstance().getString(R.string.open_street),
			LifeRingApplication.getInstance().getString(R.string.google)};
	public static final String [] trackLabelModes = {
		LifeRingApplication.getInstance().getString(R.string.track_label_none),
		LifeRingApplication.getInstance().getString(R.string.track_label_track_number),
		LifeRingApplication.getInstance().getString(R.string.track_label_name_only),
		LifeRingApplication.getInstance().getString(R.string.track_label_dl_track_number_only),
		LifeRingApplication.getInstance().getString(R.string.track_label_best_fit)};
	public static final String [] symbologyNames = {"2525", "NTDS"};
	public static final String [] symbologyValues = {String.valueOf(0), String.valueOf(1),
		String.valueOf(2), String.valueOf(3)};
	public static final String [] modeValues = {String.valueOf(0), String.valueOf(1), String.valueOf(2)};
	public static final String [] levelValues = {String.valueOf(0), String.valueOf(1),
		String.valueOf(2), String.valueOf(3), String.valueOf(4)};
	public static final String [] toggleValues = {String.valueOf(0), String.valueOf(1)};
	/**
	 * Follows the first three TransportProtocol constants (NONE, TCP, UDP) in order; NORM has no
	 * entry. protocolValues supplies the matching index strings.
	 */
	public static final String [] transportNames = {"NONE","TCP","UDP"};
	public static final String [] protocolValues = {String.valueOf(0), String.valueOf(1), String.valueOf(2)};
	public static final String [] distanceUnitNames = {LifeRingApplication.getInstance().getString(R.string.nautical_miles),
	LifeRingApplication.getInstance().getString(R.string.kilometers), LifeRingApplication.getInstance().getString(R.string.statute_miles)};
	/**
	 * Pairs by position with distanceUnitNames, three entries each.
	 */
	public static final String [] distanceUnitValues = {String.valueOf(0),String.valueOf(1),String.valueOf(2)};
	public static final String [] timeZoneNames = {LifeRingApplication.getInstance().getString(R.string.zulu),
	LifeRingApplication.getInstance().getString(R.string.local_time)};
	public static final String [] refreshIntervalNames = {LifeRingApplication.getInstance().getString(R.string.thirty_secs),
	LifeRingApplication.getInstance().getString(R.string.sixty_secs),LifeRingApplication.getInstance().getString(R.string.five_mins),
	LifeRingApplication.getInstance().getString(R.string.ten_mins),LifeRingApplication.getInstance().getString(R.string.manual)};
	/**
	 * Pairs by position with refreshIntervalNames, five entries each.
	 */
	public static final String [] refreshIntervalValues = {String.valueOf(0),String.valueOf(1),String.valueOf(2),String.valueOf(3),String.valueOf(4)};
	public static final String [] rangeRingNames = {LifeRingApplication.getInstance().getString(R.string.zero_miles),
	LifeRingApplication.getInstance().getString(R.string.half_mile),LifeRingApplication.getInstance().getString(R.string.one_mile),
	LifeRingApplication.getInstance().getString(R.string.two_miles)};
	/**
	 * Each string pairs with the rangeRingNames entry at the same index, four each.
	 */
	public static final String [] rangeRingValues = {String.valueOf(0),String.valueOf(805),String.valueOf(1609),String.valueOf(3219)};
	public static double zeroOffset = 0;
	/**
	 * The nine codes follow AffiliationType order from ID_UNKNOWN to ID_PENDING, so a constant's
	 * ordinal finds its code. ID_UNSPECIFIED and later constants (ordinal 9 and up) fall outside
	 * the array.
	 */
	public static String [] identityCodes = {"UNK","FRD","HST","AFD","SUS","FKR","JKR","NEU","PND"};
	/**
	 * Follows MessageSource order, LOCAL through IN_NET_EXT, which is the same numbering
	 * messageSourceFromIndex uses; for example, index 2 is "TCP" here and IN_NET_TCP there.
	 */
	public static String [] sourceCodes = {"LCL","SMS","TCP","PDT","RMT","EXT"};
	/**
	 * Eleven entries lined up with the eleven TrackType constants; TT_LAST and TT_UNSET both read
	 * "UNSET".
	 */
	public static String [] typeCodes = {"GND","AIR","SEA","FIX","EW","PT","SNSR","SUB","SPACE","UNSET","UNSET"};
	/**
	 * Starts null, so indexing it or reading its length before an array is assigned throws
	 * NullPointerException.
	 */
	public static String [] pendingCodes = null;
	public static String [] reportTypeNames = {"MEDEVAC","SPOT","UXO"};
	/**
	 * Display labels that pair by position with reportTypeNames and with the ReportType constants
	 * MEDEVAC, SPOT and UXO.
	 */
	public static String [] reportTypeLabels = {"MEDEVAC","Донесення","НВП"};
	/**
	 * Empty until initZoomResolutions fills it. Hashtable.get returns null for a missing key, and
	 * unboxing that null into a double throws.
	 */
	public static Hashtable<Integer,Double> zoomResolutions = new Hashtable<Integer,Double>();
	public enum AlertType {
		ALERT, ALERT_RESPONSE, BREACH, INCOMING_CALL, CHAT_RECEIVED,
		CHAT_ALERT, CONF_CALL, CONF_CALL_800, DEFAULT_PING, DIRECT_PTT,
		EMERGENCY_RECEIVED, FENCE_CROSSING, FRIES, GPS_ACQUIRED,
		GPS_FOUND, GPS_LOST, MESSAGE_RECEIVED, PHOTO_RECEIVED,
		PHOTO_TAKEN, PTT_BUSY, PTT_START, REAL_EMERGENCY, TRACK_RECEIVED, VIDEO_RECEIVED;
	};
	/**
	 * Same order as DetectType, so detectTypeFromIndex(3) gives DETECT_OPTICAL and index 3 here
	 * gives "OPTICAL".
	 */
	public static String sensorTypeNames[] = {"UNKNOWN","RADAR","AIS","OPTICAL","ACOUSTIC","ELINT"};
	/**
	 * Pairs by position with statusNames, nine entries each; index 2 is "MOVE" in both.
	 */
	public static String [] statusAbbreviations = {"UNKWN","STAT","MOVE","ENGAG","REST","OFFLN","ONLIN","OPER","NONOP"};
	public static String [] statusNames = {"UNKNOWN","STATION","MOVE","ENGAGE","REST","OFFLINE","ONLINE","OPERATIONAL",
		"NONOPERATIONAL"};
	public static String [] interrogationStates = {"Not Interegated","No Response","Invalid Response","Valid"};
	public enum LinkType { NONE, TCP, UDP, SMS, BLUETOOTH, PDT, SERVER };
	public enum ServiceType { FIXEDPT, REPORTS, YYP, NPANXX, S2S, LOCATION };
	public enum NetworkRole { SERVER, BROADCAST, UDP_RECEIVE };
	public enum TransportProtocol {NONE, TCP, UDP, NORM};
	public enum ElementKind { OBJECT, PERSON, PLACE, EVENT };
	public enum SourceStatus { OFF, ON, SYNC, COAST, FAULT, STATIONARY, WAIT, BMF, PDTGPS, GOTENNA };
	public enum LocationSource { GPS, DEADRECKONING, NETWORK };
	public enum RadioMode { RCV_ONLY, XMIT_RCV, XMIT_ONLY };
	public enum FovShape { SPI_FOV_BOX,	SPI_FOV_ELLIPSE, SPI_FOV_BEARING, SPI_FOV_POINT };
	public enum SymbologyStandard { MIL2525, NTDS, SS_BASE, SS_DL, SS_COMM };
	public enum MediaType { PHOTO, AUDIO, VIDEO, MAP, GENERAL, SATELLITE, WEATHER, RASTER };
	public enum ShapeType { SHAPE_POINT, SHAPE_CIRCLE, SHAPE_ARC, SHAPE_ARCBAND, SHAPE_POLYPOINT,
		SHAPE_CORRIDOR, SHAPE_TEXT, SHAPE_FILE, SHAPE_LAST };
	public enum MarkerColor { YELLOW, RED, GREEN, BLUE, CLEAR };
	public enum StrengthLevel { STRENGTH_UNSET, STRENGTH_1, STRENGTH_2, STRENGTH_3, STRENGTH_4, STRENGTH_5,
		STRENGTH_6, STRENGTH_7, STRENGTH_8, STRENGTH_9, STRENGTH_10, STRENGTH_11, STRENGTH_12, STRENGTH_FEW,
		STRENGTH_MANY, STRENGTH_GREATER_12, STRENGTH_TEAM, STRENGTH_SQUAD, STRENGTH_SECTION, STRENGTH_PLATOON,
		STRENGTH_COMPANY, STRENGTH_BATTALION, STRENGTH_REGIMENT, STRENGTH_BRIGADE, STRENGTH_DIVISION,
		STRENGTH_CORPS, STRENGTH_ARMY, STRENGTH_FRONT, STRENGTH_REGION, STRENGTH_LAST };
	public enum SourceType { SRC_MANUAL, SRC_AIS, SRC_TADILJ, SRC_MSS, SRC_ELINT, SRC_VMF, SRC_TRAP, SRC_TIBS,
		SRC_GDFS, SRC_SAR, SRC_FAA, SRC_COT, SRC_FOCUS, SRC_TAG, SRC_OTHT, SRC_NFFI, SRC_MICROOBSERVER, SRC_DTCS, SRC_CPOF,
		SRC_SE, SRC_CSAR, SRC_DIS, SRC_SPIDER, SRC_JDSS, SRC_CAP, SRC_SIMON, SRC_XHAIR, SRC_COMRIC, SRC_DELTA, SRC_LYNX,
		SRC_NVG, SRC_APP11, SRC_LIS, SRC_FURUNO, SRC_VIDEO, SRC_ADSB, SRC_ECHO, SRC_KLEOS, SRC_HE360, SRC_ROCK,
		SRC_OPT, SRC_HEX, SRC_SANDBOX, SRC_DRONE, SRC_SPCTRK, SRC_vST, SRC_FLIR, SRC_BEAM, SRC_ALARM, SRC_VIDEOM,
		SRC_HRADAR, SRC_BBEAR, SRC_LAST, };
	/**
	 * Twenty-seven constants have a name here. The rest, SRC_COMRIC through SRC_LAST, take the
	 * default "Manual", the same text as SRC_MANUAL. SRC_MICROOBSERVER and SRC_SPIDER come out as
	 * "MO" and "SPDR", which sourceTypeFromName does not match, so those names map back to
	 * SRC_MANUAL.
	 */
	public static String sourceTypeName(SourceType sourceType) {
		switch (sourceType) {
			case SRC_MANUAL: return "Manual";
			case SRC_AIS: return "AIS";
			case SRC_TADILJ: return "TADILJ";
			case SRC_MSS: return "MSS";
			case SRC_ELINT: return "ELINT";
			case SRC_VMF: return "VMF";
			case SRC_TRAP: return "TRAP";
			case SRC_TIBS: return "TIBS";
			case SRC_GDFS: return "GDFS";
			case SRC_SAR: return "SAR";
			case SRC_FAA: return "FAA";
			case SRC_COT: return "COT";
			case SRC_FOCUS: return "FOCUS";
			case SRC_OTHT: return "OTHT";
			case SRC_TAG: return "TAG";
			case SRC_NFFI: return "NFFI";
			case SRC_MICROOBSERVER: return "MO";
			case SRC_DTCS: return "DTCS";
			case SRC_CPOF: return "CPOF";
			case SRC_SE: return "SE";
			case SRC_CSAR: return "CSAR";
			case SRC_DIS: return "DIS";
			case SRC_SPIDER: return "SPDR";
			case SRC_JDSS: return "JDSS";
			case SRC_CAP: return "CAP";
			case SRC_XHAIR: return "XHAIR";
			case SRC_SIMON: return "SIMON";
			default: return "Manual";
		}
	}
	/**
	 * Tries each name in turn, ignoring case, and returns the first hit; "MICRO" gives
	 * SRC_MICROOBSERVER. A null name throws NullPointerException at the first comparison, and any
	 * unmatched name returns SRC_MANUAL.
	 */
	public static SourceType sourceTypeFromName(String name) {
		if (name.equalsIgnoreCase("Manual")) return SourceType.SRC_MANUAL;
		else if (name.equalsIgnoreCase("AIS")) return SourceType.SRC_AIS;
		else if (name.equalsIgnoreCase("TADILJ")) return SourceType.SRC_TADILJ;
		else if (name.equalsIgnoreCase("MSS")) return SourceType.SRC_MSS;
		else if (name.equalsIgnoreCase("ELINT")) return SourceType.SRC_ELINT;
		else if (name.equalsIgnoreCase("VMF")) return SourceType.SRC_VMF;
		else if (name.equalsIgnoreCase("TRAP")) return SourceType.SRC_TRAP;
		else if (name.equalsIgnoreCase("TIBS")) return SourceType.SRC_TIBS;
		else if (name.equalsIgnoreCase("GDFS")) return SourceType.SRC_GDFS;
		else if (name.equalsIgnoreCase("SAR")) return SourceType.SRC_SAR;
		else if (name.equalsIgnoreCase("FAA")) return SourceType.SRC_FAA;
		else if (name.equalsIgnoreCase("COT")) return SourceType.SRC_COT;
		else if (name.equalsIgnoreCase("FOCUS")) return SourceType.SRC_FOCUS;
		else if (name.equalsIgnoreCase("OTHT")) return SourceType.SRC_OTHT;
		else if (name.equalsIgnoreCase("TAG")) return SourceType.SRC_TAG;
		else if (name.equalsIgnoreCase("NFFI")) return SourceType.SRC_NFFI;
		else if (name.equalsIgnoreCase("MICRO")) return SourceType.SRC_MICROOBSERVER;
		else if (name.equalsIgnoreCase("DTCS")) return SourceType.SRC_DTCS;
		else if (name.equalsIgnoreCase("CPOF")) return SourceType.SRC_CPOF;
		else if (name.equalsIgnoreCase("SE")) return SourceType.SRC_SE;
		else if (name.equalsIgnoreCase("CSAR")) return SourceType.SRC_CSAR;
		else if (name.equalsIgnoreCase("DIS")) return SourceType.SRC_DIS;
		else if (name.equalsIgnoreCase("SPIDER")) return SourceType.SRC_SPIDER;
		else if (name.equalsIgnoreCase("JDSS")) return SourceType.SRC_JDSS;
		else if (name.equalsIgnoreCase("CAP")) return SourceType.SRC_CAP;
		else if (name.equalsIgnoreCase("XHAIR")) return SourceType.SRC_XHAIR;
		else if (name.equalsIgnoreCase("SIMON")) return SourceType.SRC_SIMON;
		else return SourceType.SRC_MANUAL;
	}
	public enum MeasureUnit { FEET, MILES, METERS, KILOMETERS, KNOTS, DEGREES, MINUTES, SECONDS, MILES_PER_HOUR, METERS_PER_SECOND };
	public enum TrackInputMode {
		TRK_INPUT_OFF,
		TRK_ADD,
		TRK_UPDATE
	};
	public enum ReportType {
		MEDEVAC, SPOT, UXO;
	};
	public enum MessageSource {
		LOCAL,
		IN_NET_SMS,
		IN_NET_TCP,
		IN_NET_PDT,
		REMOTE_NET,
		IN_NET_EXT,
		;
	};
	public static MessageSource messageSourceForIndex(int index) {
		return messageSourceFromIndex(index);
	}
	/**
	 * Index i returns the MessageSource with ordinal i for 0 to 5; any other index, negatives
	 * included, falls to LOCAL.
	 */
	public static MessageSource messageSourceFromIndex(int index) {
		switch (index) {
			case 1: return MessageSource.IN_NET_SMS;
			case 2: return MessageSource.IN_NET_TCP;
			case 3: return MessageSource.IN_NET_PDT;
			case 4: return MessageSource.REMOTE_NET;
			case 5: return MessageSource.IN_NET_EXT;
			case 0: default: return MessageSource.LOCAL;
		}
	}
	public enum AffiliationType {
		ID_UNKNOWN, ID_FRIEND, ID_HOSTILE, ID_AFRIEND,
		ID_SUSPECT, ID_FAKER, ID_JOKER, ID_NEUTRAL, ID_PENDING, ID_UNSPECIFIED,
		ID_OTHER, ID_UNSET,
		ID_LAST,
	}
	/**
	 * Starts at 'U', so ID_LAST, which has no case, also returns 'U'. affiliationFromCode reads
	 * most letters back to their constant, but 'O' and 'X' come back as ID_UNKNOWN rather than
	 * ID_UNSPECIFIED and ID_OTHER.
	 */
	public static char affiliationCode(AffiliationType affListId) {
		char affiliationCode = 'U';
		switch (affListId) {
			case ID_UNKNOWN: affiliationCode='U'; break;
			case ID_PENDING: affiliationCode='P'; break;
			case ID_HOSTILE: affiliationCode='H'; break;
			case ID_SUSPECT: affiliationCode='S'; break;
			case ID_AFRIEND: affiliationCode='A'; break;
			case ID_FRIEND: affiliationCode='F'; break;
			case ID_NEUTRAL: affiliationCode='N'; break;
			case ID_JOKER: affiliationCode='J'; break;
			case ID_FAKER: affiliationCode='K'; break;
			case ID_UNSPECIFIED: affiliationCode='O'; break;
			case ID_OTHER: affiliationCode='X'; break;
			case ID_UNSET: affiliationCode='?'; break;
		}
		return affiliationCode;
	}
	public static AffiliationType affiliationFromCode(char affiliationCode) {
		// Uppercasing first makes 'h' and 'H' both give ID_HOSTILE. 'U', 'O', 'X' and any unlisted
		// character give ID_UNKNOWN.
		affiliationCode = Character.toUpperCase(affiliationCode);
		switch (affiliationCode) {
			case 'H': return AffiliationType.ID_HOSTILE;
			case 'S': return AffiliationType.ID_SUSPECT;
			case 'A': return AffiliationType.ID_AFRIEND;
			case 'F': return AffiliationType.ID_FRIEND;
			case 'N': return AffiliationType.ID_NEUTRAL;
			case 'J': return AffiliationType.ID_JOKER;
			case 'K': return AffiliationType.ID_FAKER;
			case 'P': return AffiliationType.ID_PENDING;
			case '?': return AffiliationType.ID_UNSET;
			case 'O': default: return AffiliationType.ID_UNKNOWN;
		}
	}
	public enum TrackType {
		TT_GRND,
		TT_AIR,
		TT_SEA,
		TT_FIXED,
		TT_EW,
		TT_POINT,
		TT_SENSOR,
		TT_SUB,
		TT_SPACE,
		TT_LAST,
		TT_UNSET
	};
	/**
	 * Starts at 'X', the code for OFF, so GOTENNA, which has no case, also becomes 'X' and cannot
	 * be told apart from OFF by its code.
	 */
	public static char statusCode(SourceStatus sourceListId) {
		char sourceCode = 'X';
		switch (sourceListId) {
			case OFF: sourceCode='X'; break;
			case ON: sourceCode='O'; break;
			case SYNC: sourceCode='Y'; break;
			case COAST: sourceCode='C'; break;
			case STATIONARY: sourceCode='S'; break;
			case BMF: sourceCode='B'; break;
			case PDTGPS: sourceCode='P'; break;
			case FAULT: sourceCode='F'; break;
			case WAIT: sourceCode='W'; break;
		}
		return sourceCode;
	}
	/**
	 * TT_LAST and TT_UNSET keep the starting 'F', the same letter as TT_FIXED, so
	 * trackTypeFromCode turns them into TT_FIXED.
	 */
	public static char trackTypeCode(TrackType trackListId) {
		char trackCode = 'F';
		switch (trackListId) {
			case TT_GRND: trackCode='G'; break;
			case TT_AIR: trackCode='A'; break;
			case TT_SEA: trackCode='S'; break;
			case TT_FIXED: trackCode='F'; break;
			case TT_EW: trackCode='E'; break;
			case TT_POINT: trackCode='T'; break;
			case TT_SENSOR: trackCode='D'; break;
			case TT_SPACE: trackCode='P'; break;
			case TT_SUB: trackCode='U'; break;
			case TT_LAST: default: ; break;
		}
		return trackCode;
	}
	public static TrackType trackTypeFromCode(char trackCode) {
		// Case-sensitive, unlike affiliationFromCode: 'g' is not recognised and, like any unknown
		// character, returns TT_FIXED.
		switch (trackCode) {
			case 'G': return TrackType.TT_GRND;
			case 'A': return TrackType.TT_AIR;
			case 'S': return TrackType.TT_SEA;
			case 'F': return TrackType.TT_FIXED;
			case 'E': return TrackType.TT_EW;
			case 'T': return TrackType.TT_POINT;
			case 'D': return TrackType.TT_SENSOR;
			case 'P': return TrackType.TT_SPACE;
			case 'U': return TrackType.TT_SUB;
			default: return TrackType.TT_FIXED;
		}
	}
	public enum DetectType {
		DETECT_UNKNOWN,
		DETECT_RADAR,
		DETECT_AIS,
		DETECT_OPTICAL,
		DETECT_ACOUSTIC,
		DETECT_ELINT,
	};
	/**
	 * Index i gives the constant with ordinal i for 1 to 5; 0, negatives and values above 5 give
	 * DETECT_UNKNOWN.
	 */
	public static DetectType detectTypeFromIndex(int index) {
		switch (index) {
			case 1: return DetectType.DETECT_RADAR;
			case 2: return DetectType.DETECT_AIS;
			case 3: return DetectType.DETECT_OPTICAL;
			case 4: return DetectType.DETECT_ACOUSTIC;
			case 5: return DetectType.DETECT_ELINT;
			case 0: default: return DetectType.DETECT_UNKNOWN;
		}
	}
	/**
	 * Indexes 0, 1 and 2 match the RadioMode ordinals. Any other index, such as 7 or -1, falls to
	 * XMIT_RCV, not to the first constant.
	 */
	public static RadioMode radioModeFromIndex(int index) {
		switch (index) {
			case 0: return RadioMode.RCV_ONLY;
			case 2: return RadioMode.XMIT_ONLY;
			case 1: default: return RadioMode.XMIT_RCV;
		}
	}
	/**
	 * Any type outside 0 to 7 returns null, so a caller that prints or compares the result gets
	 * null for those.
	 */
	public static String mapTypeName(int mapType) {
		switch (mapType) {
			case 0: return "USGS";
			case 1: return "ADRG";
			case 2: return "ROADS";
			case 3: return "SAT";
			case 4: return "OTHER";
			case 5: return "CVECTOR";
			case 6: return "MVECTOR";
			case 7: return "DYNAMIC";
			default: return null;
		}
	}
	/**
	 * The case-insensitive inverse of mapTypeName: "sat" gives 3, and mapTypeName(3) then gives
	 * "SAT" in upper case. Null and unknown names both return -1, which mapTypeName turns into
	 * null.
	 */
	public static int mapTypeFromName(String name) {
		if (name == null) return -1;
		else if (name.equalsIgnoreCase("USGS")) return 0;
		else if (name.equalsIgnoreCase("ADRG")) return 1;
		else if (name.equalsIgnoreCase("ROADS")) return 2;
		else if (name.equalsIgnoreCase("SAT")) return 3;
		else if (name.equalsIgnoreCase("OTHER")) return 4;
		else if (name.equalsIgnoreCase("CVECTOR")) return 5;
		else if (name.equalsIgnoreCase("MVECTOR")) return 6;
		else if (name.equalsIgnoreCase("DYNAMIC")) return 7;
		else return -1;
	}
	/**
	 * Uses the same scheme as mapTypeName, for overlays: 0 to 3 have names, and anything else
	 * returns null.
	 */
	public static String overlayTypeName(int overlayType) {
		switch (overlayType) {
			case 0: return "COAST";
			case 1: return "POLIT";
			case 2: return "WATER";
			case 3: return "USER";
			default: return null;
		}
	}
	/** The map type index of a name, as LocationInit reads its map flags (see mapTypeFromName). */
	public static int mapTypeIndex(String name) {
		return mapTypeFromName(name);
	}
	/** The area (overlay) type index of a name and back (see overlayTypeFromName, overlayTypeName). */
	public static int areaTypeIndex(String name) {
		return overlayTypeFromName(name);
	}
	public static String areaTypeName(int areaType) {
		return overlayTypeName(areaType);
	}
	/**
	 * Case-insensitive, so areaTypeIndex("water") returns 2; null or an unknown name returns -1.
	 */
	public static int overlayTypeFromName(String name) {
		if (name == null) return -1;
		else if (name.equalsIgnoreCase("COAST")) return 0;
		else if (name.equalsIgnoreCase("POLIT")) return 1;
		else if (name.equalsIgnoreCase("WATER")) return 2;
		else if (name.equalsIgnoreCase("USER")) return 3;
		else return -1;
	}
	/**
	 * Accepts 0 through 4 inclusive, the same five values listed in levelValues.
	 */
	public static boolean isValidLevel(int level) {
		return level >= 0 && level <= 4;
	}
	/**
	 * The input must match a whole word after uppercasing, with no trimming, so "stop" matches but
	 * " STOP" does not; null and empty input return false. toUpperCase() uses the default locale,
	 * so under locale rules that uppercase i differently, a lowercase word containing i, such as
	 * "voicecall", would not match.
	 */
	public static boolean isControlCommand(String command) {
		if (command != null && command.length() > 0) {
			String upper = command.toUpperCase();
			return upper.equals("TRKRQST") || upper.equals("STOP") || upper.equals("START") || upper.equals("CALL")
				|| upper.equals("CCALL") || upper.equals("800CALL") || upper.equals("A800CALL") || upper.equals("VOICECALL")
				|| upper.equals("RPHOTO") || upper.equals("RAUDIO") || upper.equals("RVIDEO") || upper.equals("CHALERT")
				|| upper.equals("EMRGNCY") || upper.equals("CANEMR") || upper.equals("ERASEDWG") || upper.equals("FALERT")
				|| upper.equals("FCANCEL") || upper.equals("TALERT");
		}
		return false;
	}
	/**
	 * Follows the same matching rules as isControlCommand. The two word lists share no entry, so
	 * "CANCEL" is a fire command, "FCANCEL" is a control command, and no word passes both checks.
	 */
	public static boolean isFireCommand(String command) {
		if (command != null && command.length() > 0) {
			String upper = command.toUpperCase();
			return upper.equals("HOLD") || upper.equals("WITHDRAW") || upper.equals("ATTACK") || upper.equals("INFO")
				|| upper.equals("CANCEL") || upper.equals("FIRES") || upper.equals("HOLDFIRE");
		}
		return false;
	}
	/** Milliseconds between rebroadcasts of the own track outside hub mode. */
	static public long ownPositionInterval = 30000L;
	static public int defaultCount = 50;
	static public int panelWidth = 200;
	/** UTF-16 text field sizes of the binary messages: PTT channel text pads to minBoundary bytes,
	 * notification text holds at most maxBoundary characters, radio command text RADIO_CHAR_MAX words. */
	static public int minBoundary = 40, maxBoundary = 160, RADIO_CHAR_MAX = 160;
	static public int iconWidth  = 102;
	static public int iconHeight = 160;
	static public int panelHeight = 200;
	static public int panelTextWidth = 510;
	static public int rowHeight = 42;
	/**
	 * Each of these is a bare file name with no directory part.
	 */
	static public String changeMapsVideo = "change-maps.mp4";
	static public String changeServersVideo = "change-servers.mp4";
	static public String chatVideo = "chat.mp4";
	static public String callForFireVideo = "call-for-fire.mp4";
	static public String declareEmergencyVideo = "declare-emergency.mp4";
	static public String drawWhiteboardVideo = "draw-whiteboard.mp4";
	static public String groupsVideo = "groups.mp4";
	static public String hookPttVideo = "hook-ptt.mp4";
	static public String markerSymbolsVideo = "marker-symbols.mp4";
	static public String phoneCallVideo = "phone-call.mp4";
	static public String reportsVideo = "reports.mp4";
	static public String screenDisplayVideo = "screen-display.mp4";
	static public String sendMessageVideo = "send-message.mp4";
	static public String settingsVideo = "settings.mp4";
	static public String shareCoordsVideo = "share-coords.mp4";
	static public String videoConferenceVideo = "video-conference.mp4";
	static public String viewStreamVideo = "view-stream.mp4";
	static public String createProfileVideo = "create-profile.mp4";
	static public String profileVideo = "profile.mp4";
	static public String userSymbolsVideo = "user-symbols.mp4";
	static public String cacheMapsVideo = "cache-maps.mp4";
	public static int defaultPort = 48698;
	public static String wildcardAddress = "0.0.0.0";
	static {
		LifeRingApplication.getInstance().getResources().getString(R.string.cancel);
	}
	/**
	 * In seconds, unlike timeoutMillis and ownPositionInterval, which are in milliseconds.
	 */
	public static int heartbeatSeconds = 60;
	// Degrees spanned at each zoom level, halving per level
	public static void initZoomResolutions() {
		// Each level is 360 / 2^level; for example, level 4 is 360 / 16 = 22.5. From level 13 on,
		// the values are rounded: 360 / 8192 = 0.0439453125 is stored as 0.043945313. Keys run
		// from 0 to 19 only, and calling the method again overwrites the same keys with the same
		// values.
		zoomResolutions.put(0, 360.);
		zoomResolutions.put(1, 180.);
		zoomResolutions.put(2, 90.);
		zoomResolutions.put(3, 45.);
		zoomResolutions.put(4, 22.5);
		zoomResolutions.put(5, 11.25);
		zoomResolutions.put(6, 5.625);
		zoomResolutions.put(7, 2.8125);
		zoomResolutions.put(8, 1.40625);
		zoomResolutions.put(9, 0.703125);
		zoomResolutions.put(10, 0.3515625);
		zoomResolutions.put(11, 0.17578125);
		zoomResolutions.put(12, 0.087890625);
		zoomResolutions.put(13, 0.043945313);
		zoomResolutions.put(14, 0.021972656);
		zoomResolutions.put(15, 0.010986328);
		zoomResolutions.put(16, 0.005493164);
		zoomResolutions.put(17, 0.002746582);
		zoomResolutions.put(18, 0.001373291);
		zoomResolutions.put(19, 0.0006866455);
	}
	public enum EncodingMode {
		COMPRESSED, NORMAL, EXTENDED,
	}
	public enum AppFlavor { LIFERING, DISTRESS, AISI };
	public enum UserRole { ADMIN, COMMANDER, RESPONDER, LITE };
	public enum VoiceBackend { NONE, LOUDTALKS, MUMBLE, VIASAT };
	public enum MessageOrigin {
		MSG_SRC_TCP, MSG_SRC_SMS, MSG_SRC_SERVER, MSG_SRC_PDT, MSG_SRC_PLAYBACK, MSG_SRC_UNSET, MSG_SRC_EXT
	}
	/**
	 * Index i gives the constant with ordinal i for 0 to 6, but the default is MSG_SRC_SERVER, not
	 * the first constant. The numbering differs from messageSourceFromIndex: here 0 means TCP,
	 * while there TCP is 2.
	 */
	public static MessageOrigin messageOriginFromIndex(int index) {
		switch (index) {
			case 0: return MessageOrigin.MSG_SRC_TCP;
			case 1: return MessageOrigin.MSG_SRC_SMS;
			case 3: return MessageOrigin.MSG_SRC_PDT;
			case 4: return MessageOrigin.MSG_SRC_PLAYBACK;
			case 5: return MessageOrigin.MSG_SRC_UNSET;
			case 6: return MessageOrigin.MSG_SRC_EXT;
			case 2: default: return MessageOrigin.MSG_SRC_SERVER;
		}
	}
	public enum LogLevel2 { ERROR_ONLY, NORMAL, DEBUG, VERBOSE, TRACE };
	public enum GraphicsType {
		GRAPHICS_GENERAL,
		GRAPHICS_OBSTACLE,
		GRAPHICS_HAZARD,
		GRAPHICS_ASSEMBLE,
		GRAPHICS_ROUTE,
		LINE_OF_DEPARTURE_CONTACT,
		LINE_OF_DEPARTURE,
		LINE_OF_CONTACT,
		BOUNDARIES,
		AXIS_OF_ADVANCE_GROUND,
		DIRECTION_OF_ATTACK,
		PHASE_LINE,
		FORWARD_LINE_OF_TROOPS,
		LIMIT_OF_ADVANCE,
		AREA_OF_OPERATIONS,
		FIRE_SUPPORT_COORDINATION_LINE,
		AXIS_OF_ADVANCE_AVIATION,
		WEAPON_RANGE,
		FORWARD_EDGE_BATTLE_AREA,
		ENGAGEMENT_AREA,
		FINAL_COORDINATION_LINE,
		ASSAULT_POSITION,
		ATTACK_POSITION,
		GENERAL_AREA,
		ASSEMBLY_AREA,
		DROP_ZONE,
		LANDING_ZONE,
		EXTRACTION_ZONE,
		PICKUP_ZONE,
		BLOCK,
		BREACH,
		BYPASS,
		CANALIZE,
		CLEAR,
		CONTAIN,
		COUNTER_ATTACK,
		DELAY,
		DISRUPT,
		FIX,
		FOLLOW_AND_SUPPORT,
		ISOLATE,
		ELEVATION,
		GRAPHICS_FILE,
		GRAPHICS_LAST
	};
}
