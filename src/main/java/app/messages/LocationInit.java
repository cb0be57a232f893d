/*
 * Keeps the handset's settings in fields and moves them between memory and the loc-init definition
 * files in the config folder. The constructor calls initialize, which loads the license and copies
 * default files from the assets. Then loadStartupLocInit feeds each line of the startup file, and
 * then the user file, to applyEntry, which dispatches on the line's key to a setter;
 * loadDownloadedGroups then replaces the groups from a download file that is deleted after
 * reading. buildLocInitLines turns the state back into key-value lines, in an order the reader
 * depends on, and writeUserFile stores them as agis_loc_init.def for the next start. The group
 * book, restore mode and direct-maps name are static and shared by every instance, and many of the
 * short methods at the end give other names to the same getters and setters.
 */
package app.messages;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.AppFlavor;
import com.lornevex.android.apps.lifering.AppConstants.EncodingMode;
import com.lornevex.android.apps.lifering.AppConstants.LinkType;
import com.lornevex.android.apps.lifering.AppConstants.LogLevel2;
import com.lornevex.android.apps.lifering.AppConstants.MeasureUnit;
import com.lornevex.android.apps.lifering.AppConstants.NetworkRole;
import com.lornevex.android.apps.lifering.AppConstants.RadioMode;
import com.lornevex.android.apps.lifering.AppConstants.UserRole;
import com.lornevex.android.apps.lifering.AppConstants.VoiceBackend;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DelimitedFiles;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.ServerConnection;
import com.lornevex.android.apps.lifering.util.StreamUtils2;
import com.lornevex.android.widget.MenuGrid;
import com.lornevex.android.widget.SymbolCatalog;

import app.crypto.CryptoManager;
import app.fields.FieldParser;
import app.license.AccountStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.velrolor.osm.tileprovider.AgisTileProvider;
import org.velrolor.osm.views.RotateView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handset settings that are read from and written to the loc-init definition files.
 */
public class LocationInit implements BaseConfig, LifeRingApplication.SettingsStore {

	/**
	 * Static, so every instance sees the result of the most recent license check. The constructor
	 * and reloadLocInit reset it to false right before initialize, which only calls loadLicense
	 * while it is false.
	 */
	public static boolean licenseValid;					// did the license file load and verify?
	private static final String logTag = AppConstants.appTag;
	private static final String className = LocationInit.class.getSimpleName();
	/**
	 * Shared by every instance. GROUP lines add to it, so the constructor and reloadLocInit clear
	 * it before rereading the files; otherwise each reload would add the same groups again.
	 */
	private static GroupBook groupBook = new GroupBook();
	/**
	 * Set by the DIRECT_MAPS line through setDirectMapsFlag and written back as DIRECT_MAPS
	 * whenever it is not null. Being static, it is the same for every instance.
	 */
	private static String storedName = null;			// direct maps path
	/**
	 * Static like the group book. It is set from the RESTORE line by name and written back through
	 * getRestoreName, so the text form is what survives in the file.
	 */
	private static int restoreMode = 0;					// 0=NONE, 1=QUERY, 2=AUTO

	private String photoFileName;						// the filename of the currently stored photo
	private String udpAddress;							// UDP address if applicable
	private long lastRefreshMillis;
	private boolean udpForward;							// forward to a UDP address & port?
	private boolean customSymbolEnabled;				// is symbol edit mode on?
	private String relativeSource;						// relative file source
	/**
	 * Only setEncodingModeInternal writes it; the CHAR_STYLE_EXTENDED line sets the application's
	 * encoding mode instead of this field.
	 */
	int encodingMode;
	String relayAddress;
	private String labelName;
	private int stateCode;
	private String labelTn;
	private String connectionType;
	boolean debugSpeed;									// is debug speed mode on?
	private int fileTransferPort;						// holder for file transfer port override
	private String iisRemoteAddress;
	private boolean secureLink;
	private int zoomOffset;
	private int alertLevel;
	private int pendingCount;
	private int modeIndex;
	private int serviceLevel;
	private int zoomSetting;
	private int labelSize;
	/**
	 * Written back as PTT_SIGNIN_OVERRIDE only when either value is non-zero, so the starting pair
	 * 0 0 leaves no line in the file.
	 */
	int pttSigninFirst, pttSigninSecond;				// push-to-talk sign-in override values
	private boolean duettoEnabled;
	private String extraIp;								// extra ip address to messages
	private TruncatedText2 locationName;
	private boolean p25Enabled;
	private UpperKey primaryAddress;
	private String rasterTypes;
	private boolean gtEnabled;
	private UpperKey secondaryAddress;
	private String displaySources;
	private boolean gtForward;
	private String displayTypeList;
	private boolean rockstarEnabled;
	private String rockstarValue;
	private String videoSource;
	private boolean rockstarForward;
	private boolean legalMapAcknowledge;				// was legal map agreement acknowledged?
	private boolean eulaAcknowledge;					// was EULA acknowledged?
	private String primaryHost;
	private String secondaryHost;
	private String ttlText;								// TTL text to display
	private boolean satTerminal;
	private int juCode;									// Joint Use code, 0 to 7
	private int logicalPort;
	private int orientation;
	private boolean loginRequired;
	String pttUser, pttChannel;							// ptt user and channel
	private String startingSymbol;
	String bluetoothMode;								// 1, 2 or 3
	String bluetoothAddress, bluetoothKey;				// bluetooth address and key
	private boolean extraWhiteboard;
	private int udpPort;								// UDP port if applicable
	/**
	 * The application singleton, taken once per instance. It supplies system services and assets,
	 * holds the shared direct-map and symbol-set tables and the connection mode, and keeps some
	 * values alongside these settings.
	 */
	private LifeRingApplication settings = LifeRingApplication.getInstance();
	private String ipAddress = null;
	private String hostName = null;
	private int port = 0;
	private String serverName = null;
	private String serverDomain = null;
	/**
	 * Starts as a fresh position, and setFix ignores null, so the latitude, heading, altitude and
	 * speed getters and setters can always delegate to it.
	 */
	private FixPosition fix = new FixPosition();			// current location information
	private int startingZoom = 3;						// kept between 2 and 19
	private int minZoom = 2;
	private int updateRate = 30;						// how many seconds between updates?
	private int manualXmitRate = 15;
	private int updateDistance = 1000;					// how many meters of travel before triggering an update?
	private int distanceFilter = 0;
	private LinkType linkType = LinkType.SERVER;
	private boolean acknowledgeFlag = false;
	private int persistentMode = 1;						// history option for locations
	private LogLevel2 logLevel = LogLevel2.NORMAL;
	private int unitSystem = 2;							// 0: nautical, 1: metric, 2: english
	private int coordFormat = 0;						// 0: degrees, 1: DMS, 2: UTM, 3: MGR
	private int renderer = 0;							// 0, 1 or 2
	private int currentSymbolSet = 0;
	private boolean autoSendAttached = true;
	private boolean readoutTime = true;
	private boolean autoRasterMaps = true;
	private boolean autoVectorMaps = false;
	private boolean voiceAlert = false;
	private boolean downsizeOverride = false;
	/**
	 * 1536000 is also the fallback setMaxTransferSizeFromText uses when the MAX_TRANSFER_SIZE text
	 * is not a number.
	 */
	private long maxTransferSize = 1536000L;			// max transfer size in bytes
	private boolean militaryUse = false;
	private boolean binary = true;
	private boolean staleQueryUse = false;
	private boolean quietMode = false;
	private boolean encodingEnabled = true;
	private boolean ignoreGpsAccuracy = false;
	private boolean blackBackground = false;
	private boolean badGallery = false;
	private String reportMode = "IMMEDIATE";
	private int gpsSleepSeconds = 0;
	private boolean gpsSleepOnPower = false;
	private boolean gpsAssist = false;
	private String photoTransferDir = AppConstants.photoDir.getPath();
	private String audioTransferDir = AppConstants.audioDir.getPath();
	private String videoTransferDir = AppConstants.videoDir.getPath();
	private String cameraTransferDir = AppConstants.cameraDir.getPath();
	private boolean homeShown = false;
	private String internetMapUrl = "http://imagery.example/";			// url for remote tile server
	private boolean tether = false;
	private boolean gpsSleepOverride = false;
	private boolean sensorsEnabled = false;
	private boolean lockedOrientation = false;
	private String radarUrl = "https://mapservices.weather.noaa.gov/eventdriven/services/radar/radar_base_reflectivity/MapServer/WMSServer";
	/**
	 * Indexed by AppConstants.mapTypeIndex. setMapEnabled only accepts 0 to 7, and
	 * buildLocInitLines writes one MAPS line for each index that AppConstants.mapTypeName names.
	 */
	private boolean[] mapFlags = new boolean[8];
	/**
	 * Area display flags, indexed by AppConstants.areaTypeIndex; markDisplayFlag only accepts 0 to
	 * 3.
	 */
	private boolean[] displayFlags = new boolean[4];
	/**
	 * Raster sources without duplicates: addRasterOption skips a value already present (an exact,
	 * case-sensitive match). Each entry is written back as its own RASTER_SOURCE line.
	 */
	private ArrayList<String> rasterOptions = new ArrayList<>();
	private boolean rasterEnabled = true;
	private boolean rasterDisplayEnabled = true;
	private RadioMode transmitMode = RadioMode.XMIT_RCV;
	private boolean iterativeUpdate = false;
	private boolean usePacking = false;
	private boolean startupEnabled = true;
	private boolean pttPref = true;
	private boolean videoPref = true;
	private boolean ampEnabled = true;
	private boolean pampEnabled = true;
	private boolean reportsPref = true;
	/**
	 * initConfigFiles sets it once the folder exists or has been made; while it is false, the
	 * constructor reads no loc-init files at all.
	 */
	public boolean configReady = false;					// has the config folder been set up?
	private boolean nieExercise = false;
	private AppConstants.TransportProtocol fileTransferMode = AppConstants.TransportProtocol.TCP;
	private String handsfreeDeviceName = "";
	private boolean softSwitches = true;
	private boolean overlayEnabled = true;
	private boolean compassEnabled = true;
	private boolean dbPeriodicRefresh = true;
	private boolean cwsIntegrationFlag = false;
	private String sapAddress = "172.31.16.150";
	private AppFlavor flavor = AppFlavor.LIFERING;		// 0=LIFERING, 1=DISTRESS, 2=AISI
	private UserRole userRole = UserRole.ADMIN;			// 0=ADMIN, 1=LITE, 2=RESPONDER, 3=COMMANDER
	private VoiceBackend voiceBackend = VoiceBackend.NONE;
	/**
	 * The constructor and ensureDefaultGroup name a default group after it when it is non-empty,
	 * and otherwise use TEST. It is written as DCG only when non-empty.
	 */
	String dcgValue = "";								// default group value, if any
	/**
	 * Each IGNORE_ADAPTER line appends every field after its key. getExtraArgsText joins them back
	 * into one blank-separated value for writing.
	 */
	private ArrayList<String> extraArgs = new ArrayList<>();		// extra args for adapter
	private int maxTrack = 4000;						// maximum number of track points to remember
	boolean thirdPartyVideo = false;
	boolean radioEnabled = false;
	private boolean pttChirp = true;

	/**
	 * Constructor to build a locinit object for first startup.
	 */
	public LocationInit()
	{
		// New arrays already hold false; the loops set the all-off starting state before any MAPS
		// line is read.
		for (int mp = 0; mp < 8; mp++)
		{
			mapFlags[mp] = false;
		}

		for (int mp = 0; mp < 4; mp++)
		{
			displayFlags[mp] = false;
		}

		// locationName has no initializer and no setter has run yet, so the log reports it as null
		// here.
		boolean nullName = this.locationName == null;

		String message = String.format("%s - locinit constructor - is null? [%b] - handsetName [%s]", className, nullName, nullName ? "null" : this.locationName);

		Logger2.debug(logTag, message);

		// Forces initialize to run loadLicense again for this instance, even if an earlier
		// instance already verified a license.
		licenseValid = false;

		// Loads the license and prepares the config folder. configReady is only true afterwards if
		// that folder exists or could be created.
		initialize();

		if (configReady)
		{
			// The group book is static, so groups read by an earlier instance are dropped before
			// the files are read again.
			if (groupBook != null && groupBook.getEntryCount() > 0)
			{
				// clear old settings before reading them again
				groupBook.clear();
			}

			// Order matters. The startup and user files come first, then the downloaded groups
			// file. That file clears the book when it has lines, so downloaded GROUP lines replace
			// those from the loc-init files.
			loadStartupLocInit();
			loadDownloadedGroups();

			// A default group is only added when nothing loaded one and no foreground service is
			// running. A distress client with the Lite role is left with an empty book.
			if (groupBook != null && groupBook.getEntryCount() <= 0 && !settings.hasForegroundService())
			{
				if (getFlavor() == AppFlavor.DISTRESS && getUserRole() == UserRole.LITE)
				{
					return;
				}

				// Names the default group after the DCG value when it is set, else TEST.
				// ensureDefaultGroup repeats the same fallback for callers that reach it directly.
				ensureDefaultGroup(dcgValue != null && dcgValue.length() > 0 ? dcgValue : "TEST");
			}
		}
	}

	/**
	 * Used only by the PTT_SIGNIN_OVERRIDE branch of applyEntry, which sets both values together.
	 */
	private void setPttSigninFirstInternal(int value)
	{
		this.pttSigninFirst = value;
	}

	private void setPttSigninSecondInternal(int value)
	{
		this.pttSigninSecond = value;
	}

	public static void markStartupLoaded(boolean value)
	{
	}

	private void setUdpForward(boolean value)
	{
		this.udpForward = value;
	}

	private String getDhcpInfoText()
	{
		DhcpInfo info = ((WifiManager) settings.getSystemService("wifi")).getDhcpInfo();

		String dns1 = "DNS 1: " + this.ipv4ToString(info.dns1);
		String dns2 = "DNS 2: " + this.ipv4ToString(info.dns2);
		String gateway = "Default Gateway: " + this.ipv4ToString(info.gateway);
		String ipAddress = "IP Address: " + this.ipv4ToString(info.ipAddress);
		String leaseDuration = "Lease Time: " + String.valueOf(info.leaseDuration);
		String netmask = "Subnet Mask: " + this.ipv4ToString(info.netmask);
		String serverAddress = "Server IP: " + this.ipv4ToString(info.serverAddress);

		return null;
	}

	public static GroupManager getGroupManager() {
		return GroupManager.getInstance();
	}

	public static GroupBook getGroupBook() {
		return groupBook;
	}

	/**
	 * Turns the static restore mode into the word written on the RESTORE line: 1 gives QUERY, 2
	 * gives AUTO and anything else gives NONE. setRestoreModeName reverses this when the file is
	 * read.
	 */
	private String getRestoreName()
	{
		String response;

		switch (restoreMode)
		{
			case 1:		response = "QUERY";
						break;

			case 2:		response = "AUTO";
						break;

			default:	response = "NONE";
						break;
		}

		return response;
	}

	private int getPttSigninFirst()
	{
		return this.pttSigninFirst;
	}

	private int getPttSigninSecond()
	{
		return this.pttSigninSecond;
	}

	private void setRestoreModeName(String value) {
		// The match is case-sensitive: only QUERY gives 1 and AUTO gives 2, and any other text,
		// such as lowercase query or an empty value, gives 0. A null value would throw, but
		// applyEntry passes an empty string when a line has no value.
		if (value.equals("QUERY")) {
			restoreMode = 1;
		} else if (value.equals("AUTO") && !value.equals("NONE")) {
			restoreMode = 2;
		} else {
			restoreMode = 0;
		}
	}

	private void setRockstarValue(String value)
	{
		this.rockstarValue = value;
	}

	/** The satellite tracker's app key: the value of ROCKSTAR_ENABLED. */
	public String getRockstarValue()
	{
		return this.rockstarValue;
	}

	public String getExtraIp() {
		return extraIp;
	}

	public void setFileTransferPort(int val)
	{
		this.fileTransferPort = val;
	}

	public void setLabelTn(String value)
	{
		this.labelTn = value;
	}

	public void setHomeShown(boolean value)
	{
		this.homeShown = value;
	}

	public String getServerName()
	{
		return this.serverName;
	}

	public boolean isNieExercise()
	{
		return nieExercise;
	}

	public AppConstants.TransportProtocol getFileTransferMode()
	{
		return fileTransferMode;
	}

	public void setUpdateDistanceInt(int value)
	{
		this.updateDistance = value;
	}

	public void setStartingLat(String latitude)
	{
		this.setLatitude(FieldParser.parseDoubleOrZero(latitude));
	}

	public void setUsePacking(boolean value)
	{
		this.usePacking = value;
	}

	public String getServerDomain()
	{
		return this.serverDomain;
	}

	public boolean isSensorsEnabled()
	{
		return this.sensorsEnabled;
	}

	public int getZoomSetting() {
		return zoomSetting;
	}

	public void setUpdateRate(int value)
	{
		this.updateRate = value;
	}

	public void setStartingLon(String longitude)
	{
		this.setLongitude(FieldParser.parseDoubleOrZero(longitude));
	}

	public void setSensorsEnabled(boolean sensorsEnabled)
	{
		this.sensorsEnabled = sensorsEnabled;
	}

	public String getStartingSymbol()
	{
		return startingSymbol;
	}

	public boolean isP25Enabled()
	{
		return p25Enabled;
	}

	public String getHandsfreeDeviceName()
	{
		return this.handsfreeDeviceName;
	}

	/**
	 * Sets the starting zoom level, kept between 2 and 19.
	 * @param value
	 */
	public void setStartingZoom(int value)
	{
		// Worked values: 0 or -1 become 2, 12 stays 12, and 25 becomes 19.
		this.startingZoom = value < 2 ? 2 : value;

		if (this.startingZoom > 19)
		{
			this.startingZoom = 19;
		}
	}

	public void setTtlText(String value)
	{
		this.ttlText = value;
	}

	public void setDownsizeOverride(boolean value)
	{
		this.downsizeOverride = value;
	}

	public int getCurrentSymbolSet()
	{
		return this.currentSymbolSet;
	}

	public boolean isStartupEnabled()
	{
		return startupEnabled;
	}

	public double getHeading()
	{
		return this.fix.getHeading();
	}

	public void setZoomOffset(int value) {
		// Also writes the tile provider's static MAP_ZOOM_TILE_OFFSET, so map tiles use the new
		// offset without another call. buildLocInitLines writes ZOOM_OFFSET only when the value is
		// above 0.
		this.zoomOffset = value;
		AgisTileProvider.MAP_ZOOM_TILE_OFFSET = value;
	}

	public void setMaxTransferSizeFromText(String value)
	{
		try
		{
			// Long.parseLong throws for null, empty or non-numeric text such as 12k. The size then
			// falls back to 1536000 rather than keeping the previous value.
			this.setMaxTransferSize(Long.parseLong(value));
		}
		catch (Exception ex)
		{
			setMaxTransferSize(1536000L);
		}
	}

	public void setP25Enabled(boolean value)
	{
		this.p25Enabled = value;
	}

	public AppFlavor getFlavor()
	{
		return this.flavor;
	}

	public boolean isQuietMode()
	{
		return quietMode;
	}

	public String getIisRemote()
	{
		return this.iisRemoteAddress;
	}

	public void setMilitaryUse(String mode)
	{
		this.militaryUse = FieldParser.isTrueValue(mode);
	}

	public void setPttChirp(boolean value)
	{
		this.pttChirp = value;
	}

	public int getPendingCount()
	{
		return pendingCount;
	}

	public boolean isRadioEnabled()
	{
		return this.radioEnabled;
	}

	public String getInternetMapUrl()
	{
		return internetMapUrl;
	}

	public void setNieExercise(String yesNoFlag)
	{
		this.nieExercise = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setBlackBackground(boolean value)
	{
		this.blackBackground = value;
	}

	public int getAlertLevel()
	{
		return alertLevel;
	}

	public boolean isBlackBackground()
	{
		return blackBackground;
	}

	public int getJuCode()
	{
		return juCode;
	}

	public void setLocationNameFromText(String value)
	{
		// The LOC_NAME line and setHandsetName(String) both come through here, so every text name
		// is wrapped in TruncatedText2 the same way.
		this.setLocationName(new TruncatedText2(value));
	}

	public void setRockstarEnabled(boolean value)
	{
		this.rockstarEnabled = value;
	}

	public String getUdpAddress()
	{
		return udpAddress;
	}

	public boolean isRockstarEnabled()
	{
		return this.rockstarEnabled;
	}

	public String getPttUser()
	{
		return pttUser;
	}

	public void setDirectMapsFlag(String value)
	{
		// Writes the static storedName, so every instance then reports this value from
		// getStoredName, getName and getMapsPath.
		storedName = value;
	}

	public void setRockstarForward(boolean value)
	{
		this.rockstarForward = value;
	}

	public int getUdpPort()
	{
		return udpPort;
	}

	public boolean isSoftSwitches()
	{
		return softSwitches;
	}

	public String getPttChannel()
	{
		return pttChannel;
	}

	public void setDownsizeOverrideFromText(String yesNoVal)
	{
		this.downsizeOverride = FieldParser.isTrueValue(yesNoVal);
	}

	public void setSoftSwitches(boolean value)
	{
		this.softSwitches = value;
		// Mirrors the flag into the application's softSwitches field, so code reading either one
		// sees the same value.
		LifeRingApplication.getInstance().softSwitches = value;
	}

	public int getFileTransferPort()
	{
		return fileTransferPort;
	}

	public boolean isStaleQueryUse()
	{
		return staleQueryUse;
	}

	public String getLabelName()
	{
		return labelName;
	}

	public void setPersistentMode(String value)
	{
		// Stores the parsed number as it is. getPersistentChar later maps 2 to Y, 1 to A and
		// anything else to N.
		this.persistentMode = FieldParser.parseIntOrMinusOne(value);
	}

	public void setTether(boolean value)
	{
		this.tether = value;
	}

	public int getUpdateDistance()
	{
		return updateDistance;
	}

	public boolean isTether()
	{
		return tether;
	}

	public int getLabelSize()
	{
		return labelSize;
	}

	public void setPhoneNumber(String value)
	{
		// Upper-cases the number and wraps it as a key of type 0. setSecondaryAddress ignores a
		// key of length zero, so an empty PHONE_NUMBER value keeps the number already set.
		this.setSecondaryAddress(new UpperKey(value.toUpperCase(), 0));
	}

	public void setThirdPartyVideo(boolean value)
	{
		this.thirdPartyVideo = value;
	}

	public int getUpdateRate()
	{
		return updateRate;
	}

	public boolean isThirdPartyVideo()
	{
		return thirdPartyVideo;
	}

	public String getLabelTn()
	{
		return labelTn;
	}

	public void setPrimaryAddressValue(String value)
	{
		// Upper-cased like setPhoneNumber. setPrimaryAddress ignores an empty key and also hands a
		// stored key to the session manager.
		this.setPrimaryAddress(new UpperKey(value.toUpperCase(), 0));
	}

	public void setRasterDisplayEnabled(boolean value)
	{
		this.rasterDisplayEnabled = value;
	}

	public boolean isEncodingEnabled()
	{
		return encodingEnabled;
	}

	public boolean isUdpForward()
	{
		return udpForward;
	}

	public double getLatitude()
	{
		return this.fix.getLatitude();
	}

	public void setPhotoFileName(String value)
	{
		this.photoFileName = value;
	}

	public void setRasterEnabled(boolean value)
	{
		this.rasterEnabled = value;
	}

	public String getSecondaryHost()
	{
		// Trims surrounding blanks on the way out; a null host stays null rather than becoming
		// empty.
		return this.secondaryHost == null ? null : this.secondaryHost.trim();
	}

	public boolean isSatTerminal()
	{
		return satTerminal;
	}

	public double getLongitude()
	{
		return this.fix.getLongitude();
	}

	public void setPhotoTransferDir(String value)
	{
		this.photoTransferDir = value;
	}

	public void setEncodingEnabled(boolean value)
	{
		this.encodingEnabled = value;
	}

	public String getPrimaryHost()
	{
		return this.primaryHost == null ? null : this.primaryHost.trim();
	}

	public boolean isLockedOrientation()
	{
		return lockedOrientation;
	}

	public int getManualXmitRate()
	{
		return manualXmitRate;
	}

	public void setPortFromText(String value)
	{
		try
		{
			// Any text Integer.parseInt rejects, for example 80a, an empty string or null, sets
			// the port to -1. getNextPort would then return 0.
			this.setPort(Integer.parseInt(value));
		}
		catch (Exception ex)
		{
			this.setPort(-1);
		}
	}

	public void setReadoutTime(boolean value)
	{
		this.readoutTime = value;
	}

	public String getVideoTransferDir()
	{
		return this.videoTransferDir;
	}

	public boolean isAutoReport() {
		return false;
	}

	public int getEncodingMode()
	{
		return encodingMode;
	}

	public void setStartingPrecision(String value)
	{
		this.setPrecision(FieldParser.firstChar(value));
	}

	public void setAutoRasterMaps(boolean value)
	{
		this.autoRasterMaps = value;
	}

	public String getVideoSource()
	{
		return videoSource;
	}

	/**
	 * Loads group entries from the downloaded groups file, if there is one, and deletes the file afterwards.
	 */
	public void loadDownloadedGroups()
	{
		try
		{
			try
			{
				// The file sits in the download folder of external storage. A
				// FileNotFoundException from readTable is caught below and only logged as
				// information.
				File downloadDir = new File(Environment.getExternalStorageDirectory(), "download");
				ArrayList lines = DelimitedFiles.readTable(downloadDir, "agis_groups.def");

				if (lines != null && lines.size() > 0)
				{
					// The book is only cleared when the file has lines, so an empty download file
					// leaves the groups from the loc-init files in place.
					if (groupBook != null && groupBook.getEntryCount() > 0)
					{
						groupBook.clear();
					}

					Logger2.debug(logTag, String.format("%s - Load startup locationInit - number of lines [%d]", className, Integer.valueOf(lines.size())));

					for (int line = 0; line < lines.size(); line++)
					{
						String[] entry = (String[]) lines.get(line);

						// the downloaded groups file only supplies group entries
						if (entry != null && entry.length > 0 && "GROUP".equals(entry[0]))
						{
							this.applyEntry(entry);
						}
					}
				}

				// Deleting the file after reading means each download is applied once; later
				// starts read no groups from here until a new file arrives. The delete also runs
				// for an empty file.
				new File(downloadDir, "agis_groups.def").delete();
			}
			catch (FileNotFoundException ex)
			{
				Log.i(logTag, String.format("%s - no download file found for groups", className));
			}
		}
		catch (Exception ex)
		{
			// Any other failure, such as a cast error on a line, is logged and printed. Groups
			// added before it stay in the book, and the file is not deleted.
			Log.e(logTag, String.format("%s - Exception in loadSystem", className));
			ex.printStackTrace();
		}
	}

	public int getServiceLevel()
	{
		return serviceLevel;
	}

	public void setQuietMode(String yesNoFlag)
	{
		this.quietMode = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setAutoVectorMaps(boolean value)
	{
		this.autoVectorMaps = value;
	}

	public String getRadarUrl()
	{
		return radarUrl;
	}

	/**
	 * Loads the startup and user loc-init files. If there is no startup file, the saved or device address
	 * is used and the user file is written.
	 */
	public void loadStartupLocInit()
	{
		// Set only when the startup file cannot be found. It makes the method skip the user file
		// and go straight to choosing a default address.
		boolean startupMissing = false;

		try
		{
			try
			{
				// Each list element is one line already split into fields, which is handed to
				// applyEntry as a String array.
				ArrayList lines = DelimitedFiles.readTable(AppConstants.configDir, "agis_startup_loc_init.def");

				if (lines != null && lines.size() > 0)
				{
					Logger2.debug(logTag, String.format("%s - Load startup locationInit - number of lines [%d]", className, Integer.valueOf(lines.size())));

					for (int line = 0; line < lines.size(); line++)
					{
						// Lines apply in file order, so for a single-valued key the last line
						// wins.
						this.applyEntry((String[]) lines.get(line));
					}

					markStartupLoaded(true);
				}
				else
				{
					markStartupLoaded(false);
				}
			}
			catch (FileNotFoundException ex)
			{
				startupMissing = true;
			}

			// The user file is only read when there is a startup file. It comes second, so its
			// values override the startup values for the same keys.
			if (!startupMissing)
			{
				try
				{
					ArrayList lines = DelimitedFiles.readTable(AppConstants.configDir, "agis_loc_init.def");

					if (lines != null && lines.size() > 0)
					{
						Logger2.debug(logTag, String.format("%s - Load user locationInit - number of lines [%d]", className, Integer.valueOf(lines.size())));

						for (int line = 0; line < lines.size(); line++)
						{
							this.applyEntry((String[]) lines.get(line));
						}
					}
				}
				catch (FileNotFoundException ex)
				{
				}

				// the files set no address of the unit's own: it takes the default below
				if (this.getPrimaryAddress().getValue().length() > 0)
				{
					// getPrimaryAddress also falls back to the application's saved address. Either
					// an address from the files or a saved one therefore ends the method here,
					// without rewriting the user file.
					return;
				}
			}
		}
		catch (Exception ex)
		{
			// On any other error the method stops without choosing an address or writing the user
			// file.
			Log.e(logTag, String.format("%s - Exception in loadSystem", className));
			ex.printStackTrace();
			return;
		}

		// Reached when the startup file is missing, or when neither the files nor the saved
		// address supplied an own address.
		Logger2.debug(logTag, String.format("%s - loadUserItems - file not found", className));

		// A saved key is preferred. Otherwise the device's Settings.Secure android_id becomes the
		// address, with type 2.
		UpperKey savedKey = settings.getSavedAddressKey();

		if (savedKey != null)
		{
			this.setPrimaryAddress(savedKey);
		}
		else
		{
			this.setPrimaryAddressTyped(Settings.Secure.getString(settings.getContentResolver(), "android_id"), 2);
		}
		// a name the files set is kept; else the unit is named by its address
		this.setLocationName(this.getLocationName());

		// Writes the user file at once, so the chosen address is already in it on the next start.
		this.saveLocInit();
	}

	public int getModeIndex()
	{
		return modeIndex;
	}

	public void setRasterOptions(String value)
	{
		// Replaces all raster options: the text is upper-cased and split on semicolons. For os;;mm
		// the result is OS and MM, and addRasterOption rejects the empty middle piece with an
		// error log.
		this.rasterOptions.clear();
		this.addRasterOptions(value.toUpperCase(), ";");
	}

	public void setVoiceAlert(boolean value)
	{
		this.voiceAlert = value;
	}

	public int getNextPort()
	{
		// One above the configured port: 8080 gives 8081, and an unset port of 0 gives 1.
		return port + 1;
	}

	public void reloadLocInit()
	{
		// Unlike the constructor, this ignores configReady, does not read the downloaded groups
		// file and adds no default group when the book ends up empty.
		licenseValid = false;
		initialize();

		if (groupBook != null && groupBook.getEntryCount() > 0)
		{
			groupBook.clear();
		}

		loadStartupLocInit();
	}

	public String getTtlText()
	{
		return ttlText;
	}

	public void setRasterTypes(String value)
	{
		this.rasterTypes = value.toUpperCase();
	}

	public void setSatTerminal(boolean value)
	{
		this.satTerminal = value;
	}

	public LinkType getLinkType()
	{
		return linkType;
	}

	public void saveLocInit()
	{
		// Rewrites the whole user file from the current state through buildLocInitLines.
		this.writeUserFile(false);
	}

	/** The group settings are written with the user file. */
	public void flush()
	{
		saveLocInit();
	}

	public int getMaxTrack()
	{
		return maxTrack;
	}

	public void setReadout(String value)
	{
		// Checks DEGREES, DMS, UTM and MGR in that order, and the first match wins. A value
		// matching none leaves the current format unchanged. getReadoutName produces these same
		// words when writing.
		if (FieldParser.containsText(value, "DEGREES", true))
		{
			this.setCoordFormat(0);
		}
		else if (FieldParser.containsText(value, "DMS", true))
		{
			this.setCoordFormat(1);
		}
		else if (FieldParser.containsText(value, "UTM", true))
		{
			this.setCoordFormat(2);
		}
		else if (FieldParser.containsText(value, "MGR", true))
		{
			this.setCoordFormat(3);
		}
	}

	public void setLockedOrientation(boolean value)
	{
		this.lockedOrientation = value;
	}

	public int getStartingZoom()
	{
		return startingZoom;
	}

	public boolean isDownsizeOverride()
	{
		return downsizeOverride;
	}

	public long getMaxTransferSize()
	{
		return maxTransferSize;
	}

	public void setUnits(String value)
	{
		// The first match wins, in the order METRIC, ENGLISH, NAUTICAL. Other text leaves the unit
		// system as it was, and that also covers the empty name getUnitSystemName gives for an
		// unknown value.
		if (FieldParser.containsText(value, "METRIC", true))
		{
			this.setUnitSystem(1);
		}
		else if (FieldParser.containsText(value, "ENGLISH", true))
		{
			this.setUnitSystem(2);
		}
		else if (FieldParser.containsText(value, "NAUTICAL", true))
		{
			this.setUnitSystem(0);
		}
	}

	public int getZoomOffset()
	{
		return zoomOffset;
	}

	public boolean isPttChirp()
	{
		return pttChirp;
	}

	public int getMinZoom()
	{
		return minZoom;
	}

	public void setRelativeSource(String value)
	{
		this.relativeSource = value;
	}

	/**
	 * Returns the gps sleep seconds, or 0 when the sensors needed for gps sleep are missing.
	 */
	public int getEffectiveGpsSleep()
	{
		SensorManager sensorManager = (SensorManager) LifeRingApplication.getInstance().getSystemService("sensor");

		// Without a sensor service, gps sleep is treated as off.
		if (sensorManager == null)
		{
			return 0;
		}

		Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// All four sensors (magnetic field, accelerometer, orientation and linear acceleration)
		// must be present for the configured seconds to apply. A handset set to 30 seconds without
		// a linear-acceleration sensor gets 0, and the log shows which sensors were found.
		if (mag != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null)
		{
			return gpsSleepSeconds;
		}

		Logger2.debug(logTag, String.format("%s - sensor check fails, no gps sleep possible [ %b %b %b %b]", className,
				Boolean.valueOf(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null),
				Boolean.valueOf(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null),
				Boolean.valueOf(sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null),
				Boolean.valueOf(sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null)));

		return 0;
	}

	public boolean isCustomSymbolEnabled()
	{
		return customSymbolEnabled;
	}

	public RadioMode getTransmitMode()
	{
		return transmitMode;
	}

	public void setReportMode(String value)
	{
		// Trims and upper-cases, so ' delayed ' becomes DELAYED. Null or empty gives IMMEDIATE,
		// but a blank-only value passes the length test and ends up empty after trimming.
		this.reportMode = value != null && value.length() > 0 ? value.trim().toUpperCase() : "IMMEDIATE";
	}

	public int getGpsSleepSeconds()
	{
		return gpsSleepSeconds;
	}

	public boolean isAutoSendAttached()
	{
		return autoSendAttached;
	}

	public TruncatedText2 getLocationName()
	{
		// Never returns null. An unset or empty name is replaced by a new TruncatedText2 of the
		// primary address's name, and that address itself falls back to the saved address or an
		// empty key.
		return this.locationName != null && this.locationName.length() > 0 ? this.locationName : new TruncatedText2(this.getPrimaryAddress().getName());
	}

	public void setRelayAddress(String value)
	{
		this.relayAddress = value;
	}

	public boolean isGpsSleepOnPower()
	{
		return gpsSleepOnPower;
	}

	public boolean isReadoutTime()
	{
		return readoutTime;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public void setSapAddress(String value)
	{
		this.sapAddress = value;
	}

	public boolean hasHosts()
	{
		// True only when both hosts hold text other than blanks; a single configured host gives
		// false.
		if (this.primaryHost != null && this.primaryHost.trim().length() > 0)
		{
			if (this.secondaryHost != null && this.secondaryHost.trim().length() > 0)
			{
				return true;
			}
		}

		return false;
	}

	public boolean isAutoRasterMaps()
	{
		return autoRasterMaps;
	}

	public ArrayList<NamePair> toPairs(String key, ArrayList<String> values)
	{
		return appendPairs(key, values, null);
	}

	public ArrayList<NamePair> appendPairs(String key, ArrayList<String> values, ArrayList<NamePair> target)
	{
		// Adds one (key, value) pair per value, in list order, to target, or to a new list when
		// target is null. values must not be null.
		if (target == null)
		{
			target = new ArrayList<>();
		}

		if (!values.isEmpty())
		{
			for (String value : values)
			{
				target.add(new NamePair(key, value));
			}
		}

		return target;
	}

	public ArrayList<String> toList(String[] values)
	{
		ArrayList<String> list = new ArrayList<>();

		// Null or empty input gives an empty list, never null.
		if (values != null && values.length > 0)
		{
			for (int ndx = 0; ndx < values.length; ndx++)
			{
				list.add(values[ndx]);
			}
		}

		return list;
	}

	public void clearMapFlags()
	{
		for (int mp = 0; mp < 8; mp++)
		{
			try
			{
				mapFlags[mp] = false;
			}
			catch (Exception ex)
			{
				break;
			}
		}
	}

	public void setAltitudeType(char value)
	{
		this.fix.setAltitudeType(value);
	}

	public void setAltitude(double value)
	{
		this.fix.setAltitude(value);
	}

	public void setAltitudeWithUnit(double value, MeasureUnit unit)
	{
		this.fix.setAltitudeWithUnit(value, unit);
	}

	public void setMapEnabled(int index, boolean value)
	{
		// Indexes outside 0 to 7 are ignored without an error.
		if (index >= 0 && index <= 7)
		{
			this.mapFlags[index] = value;
		}
	}

	public void setMaxTransferSize(long value)
	{
		this.maxTransferSize = value;
	}

	public void setLinkType(LinkType value)
	{
		this.linkType = value;
	}

	public void addRasterOption(String value)
	{
		// Keeps the list free of duplicates with an exact, case-sensitive contains check. Null or
		// empty values are dropped with an error log.
		if (value != null && value.length() > 0)
		{
			if (!this.rasterOptions.contains(value))
			{
				this.rasterOptions.add(value);
			}
		}
		else
		{
			Log.e(logTag, String.format("%s - Error adding raster option - String was null", className));
		}
	}

	public void setPrimaryAddressTyped(String value, int type)
	{
		this.setPrimaryAddress(new UpperKey(value, type));
	}

	public void setMapFlag(String key, String value)
	{
		// Turns the map type name into its flag index with AppConstants.mapTypeIndex, and the text
		// into a boolean with FieldParser.isTrueValue.
		this.setMapEnabled(AppConstants.mapTypeIndex(key), FieldParser.isTrueValue(value));
	}

	public void loadDirectMapSources(JSONArray sources)
	{
		try
		{
			if (sources != null && sources.length() > 0)
			{
				for (int ndx = 0; ndx < sources.length(); ndx++)
				{
					try
					{
						// Each JSON object is stored in the application's direct-map table under
						// its directory value. An object that fails to read, for example one
						// without a directory, is printed and skipped, and the others still load.
						JSONObject jsonObject = sources.getJSONObject(ndx);

						if (jsonObject != null)
						{
							settings.getDirectMapSources().put(jsonObject.getString("directory"), jsonObject);
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setSecondaryAddress(UpperKey value)
	{
		// A null or zero-length key is ignored, so the current secondary address stays.
		if (value != null && value.length() > 0)
		{
			this.secondaryAddress = value;
		}
	}

	public void setFix(FixPosition value)
	{
		// Ignoring null keeps fix usable by every position getter and setter.
		if (value != null)
		{
			this.fix = value;
		}
	}

	public void setLocationName(TruncatedText2 value) {
		this.locationName = value;
	}

	/**
	 * Writes the current settings to agis_loc_init.def in the config folder.
	 */
	public void writeUserFile(boolean savedMapsOnly) {

		try {
			// buildLocInitLines runs first. Failures are only printed, so callers such as
			// saveLocInit cannot tell whether the file was written.
			DelimitedFiles.writeLines(AppConstants.configDir, "agis_loc_init.def", buildLocInitLines());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isMapEnabled(int index)
	{
		// There is no bounds check here, unlike setMapEnabled, so index must be 0 to 7.
		return this.mapFlags[index];
	}

	/**
	 * Returns true if the current log level is at least the given level.
	 */
	public boolean isAtLeast(final LogLevel2 setting)
	{
		// Compares enum positions: the current level counts as at least the given one when its
		// ordinal is equal or higher.
		return this.logLevel.ordinal() >= setting.ordinal();
	}

	public String getStoredName()
	{
		return storedName;
	}

	public void setIpAddress(String value)
	{
		// Non-empty text goes through ServerConnection.resolveAddress, and the numeric host
		// address is stored. If that throws IllegalArgumentException, the text is kept as given.
		// Null or empty input is stored as an empty string.
		if (value != null && value.length() > 0)
		{
			try
			{
				this.ipAddress = ServerConnection.resolveAddress(value).getHostAddress();
				return;
			}
			catch (IllegalArgumentException ex)
			{
				// keep the value as given
			}
		}
		else
		{
			value = "";
		}

		this.ipAddress = value;
	}

	/**
	 * Creates the config folder if needed, places the .nomedia files and copies the default
	 * network and loc-init files from the assets when they are missing.
	 */
	void initConfigFiles()
	{
		try {
			File dir = new File(AppConstants.configDir, "");

			// When the folder neither exists nor can be made, configReady stays false and nothing
			// else is set up.
			if (!dir.exists() && !dir.mkdirs())
			{
				Logger2.debug(logTag, String.format("%s - initConfigFiles problem - no SD card available", className));
				return;
			}

			this.configReady = true;

			// The .nomedia files in the tile and map data folders keep the Android media scanner
			// out of them.
			File[] mediaList = {new File(AppConstants.appDir + "/.tiles", ".nomedia"), new File(AppConstants.appDir + "/mapdata", ".nomedia")};
			File noMedia = new File(AppConstants.appDir, ".nomedia");

			// The .nomedia file in the application folder itself is removed, so media there stays
			// visible to the scanner.
			if (noMedia.exists())
			{
				noMedia.delete();
			}

			boolean mediaCreated = false;

			for (File media : mediaList)
			{
				if (media != null && !media.exists())
				{
					try {
						// Opening and closing an output stream creates the empty marker file.
						new FileOutputStream(media).close();
						mediaCreated = true;
					}
					catch (FileNotFoundException e) {
						mediaCreated = false;
					}
				}
			}

			// The MEDIA_MOUNTED broadcast for external storage, which asks the system to rescan
			// it, is only sent when a marker file was just created.
			if (mediaCreated)
			{
				LifeRingApplication.getInstance().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			}

			File networkFile = new File(AppConstants.configDir, "agis_network.def");
			File locinitFile = new File(AppConstants.configDir, "agis_startup_loc_init.def");

			// A missing or empty network file is replaced from the assets, except while a
			// foreground service is running.
			if (!networkFile.exists() || networkFile.length() == 0L)
			{
				Logger2.debug(logTag, String.format("%s - initConfigFiles - using default network file", className));

				if (!settings.hasForegroundService())
				{
					StreamUtils2.copyAndClose(settings.getAssets().open("config/agis_network.def"), new FileOutputStream(networkFile));
				}
			}

			if (!locinitFile.exists() || locinitFile.length() == 0L)
			{
				Logger2.debug(logTag, String.format("%s - initConfigFiles - using default locinit file", className));

				// The asset config/agis_loc_init.def becomes the startup file
				// agis_startup_loc_init.def. The user file agis_loc_init.def is only written by
				// writeUserFile.
				StreamUtils2.copyAndClose(settings.getAssets().open("config/agis_loc_init.def"), new FileOutputStream(locinitFile));
			}

		} catch (Exception e) {
			// Errors, such as a missing asset, are only logged. configReady may already be true by
			// then.
			Logger2.debug(logTag, String.format("%s - initConfigFiles exception - [%s]", className, e.getMessage()));
		}
	}

	public boolean isAutoVectorMaps()
	{
		return autoVectorMaps;
	}

	public String ipv4ToString(int ipv4)
	{
		try
		{
			// DhcpInfo-style addresses keep the first octet in the low byte, so bytes are read
			// from low to high: 0x0100A8C0 gives 192.168.0.1.
			int second = ipv4 >>> 8;
			int third = second >>> 8;

			return (ipv4 & 0xff) + "." + (second & 0xff) + "." + (third & 0xff) + "." + (third >>> 8 & 0xff);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public String toGoogleLayerName(String str)
	{
		if (str == null)
		{
			return null;
		}

		// Only the exact strings 1; to 4; map to a layer name. A 1 without the semicolon, or any
		// other text, gives null.
		if (str.equals("1;"))
		{
			return "GOOGLE_STREET";
		}

		if (str.equals("2;"))
		{
			return "GOOGLE_SAT";
		}

		if (str.equals("3;"))
		{
			return "GOOGLE_TERRAIN";
		}

		if (str.equals("4;"))
		{
			return "GOOGLE_HYBRID";
		}

		return null;
	}

	/**
	 * Loads the license if it is not loaded yet and sets up the config files.
	 */
	public void initialize()
	{
		// Loads the license only while none has verified. initConfigFiles runs on every call, and
		// ready is set even when the config folder could not be prepared.
		if (!licenseValid)
		{
			licenseValid = this.loadLicense();
		}

		this.initConfigFiles();
		this.ready = true;
	}

	public void setPrecision(char value)
	{
		this.fix.setPrecision(value);
	}

	public void setHeading(double value)
	{
		this.fix.setHeading(value);
	}

	public void setHeadingWithUnit(double value, MeasureUnit unit)
	{
		this.fix.setHeadingWithUnit(value, unit);
	}

	public void markDisplayFlag(int index, boolean value)
	{
		// Area indexes outside 0 to 3 are ignored.
		if (index >= 0 && index <= 3)
		{
			this.displayFlags[index] = value;
		}
	}

	public void setLastRefreshMillis(long value)
	{
		this.lastRefreshMillis = value;
	}

	public void addRasterOptions(String values, String delimiter)
	{
		if (values != null && values.length() > 0)
		{
			// String.split treats the delimiter as a regular expression and drops trailing empty
			// pieces, so OS;MM; gives OS and MM.
			String[] rops = values.split(delimiter);

			if (rops != null)
			{
				for (int rop = 0; rop < rops.length; rop++)
				{
					this.addRasterOption(rops[rop]);
				}
			}
		}
	}

	public void setPrimaryAddress(UpperKey value)
	{
		// Null or zero-length keys are ignored. A stored key is also given to the session manager
		// as the own address, so both agree.
		if (value != null && value.length() > 0)
		{
			this.primaryAddress = value;
			SessionManager.getInstance().setOwnAddress(value);
		}
	}

	public void setAcknowledge(boolean value)
	{
		this.acknowledgeFlag = value;
	}

	/**
	 * Applies one line of a loc-init file, split into its space-delimited fields.
	 *
	 * @param parts - key followed by its values
	 */
	public void applyEntry(String[] parts)
	{
		// Every exception inside is swallowed. A malformed line therefore stops being applied at
		// the point it failed, and the loading loop moves on to the next line.
		try
		{
			if (parts == null || parts.length <= 0)
			{
				return;
			}

			String key = parts[0];
			// A missing value becomes an empty string, so single-value setters receive empty text
			// rather than null.
			String value = parts.length > 1 ? parts[1] : "";

			if (key == null)
			{
				return;
			}

			// A key that starts with a semicolon, after any blanks, marks a comment line.
			if (key.trim().startsWith(";"))
			{
				return;
			}

			String message;

			// Multi-field values are rejoined with single blanks for the debug log only; the
			// handlers still read the separate fields from parts.
			if (parts.length > 2)
			{
				String joined = parts[1];

				for (int part = 2; part < parts.length; part++)
				{
					joined = joined + " " + parts[part];
				}

				message = String.format("%s - populate - key is [%s], value (multi-field) is [%s]", className, key, joined);
			}
			else
			{
				message = String.format("%s - populate - key is [%s], value is [%s]", className, key, value);
			}

			Logger2.debug(logTag, message);

			// Keys are compared exactly and case-sensitively. The first matching branch handles
			// the line, and an unknown key is only logged.
			if (key.equals("LOC_NAME"))
			{
				this.setLocationNameFromText(value);
			}
			else if (key.equals("PHONE_NUMBER"))
			{
				// a linked handset keeps its phone number
				if (!LifeRingApplication.getInstance().isLinked())
				{
					this.setPhoneNumber(value);
				}
			}
			else if (key.equals("SERVER"))
			{
				this.setIpAddress(value);
			}
			else if (key.equals("SERVER_NAME"))
			{
				// SERVER_NAME with no value throws on parts[1], and the outer catch drops the
				// line. A single value sets the name with a null domain.
				if (parts.length > 2)
				{
					this.setServer(parts[1], parts[2]);
				}
				else
				{
					this.setServer(parts[1], null);
				}
			}
			else if (key.equals("PORT"))
			{
				this.setPortFromText(value);
			}
			else if (key.equals("STARTING_LAT"))
			{
				this.setStartingLat(value);
			}
			else if (key.equals("STARTING_LON"))
			{
				this.setStartingLon(value);
			}
			else if (key.equals("STARTING_ALT"))
			{
				this.setStartingAlt(value);
			}
			else if (key.equals("STARTING_ALTTYPE"))
			{
				this.setStartingAltType(value);
			}
			else if (key.equals("STARTING_PRECISION"))
			{
				this.setStartingPrecision(value);
			}
			else if (key.equals("STARTING_HEADING"))
			{
				this.setStartingHeading(value);
			}
			else if (key.equals("STARTING_SPEED"))
			{
				this.setStartingSpeed(value);
			}
			else if (key.equals("STARTING_TIME"))
			{
				this.setStartingTime(value);
			}
			else if (key.equals("STARTING_ZOOM"))
			{
				// The parsed number is clamped by setStartingZoom to 2 through 19.
				this.setStartingZoom(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("MIN_ZOOM"))
			{
				this.setMinZoom(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("NO_ENCODING"))
			{
				// The key alone turns encoding off; any value after it is ignored.
				this.setEncodingEnabled(false);
			}
			else if (key.equals("MANUAL_XMIT_RATE"))
			{
				this.setManualXmitRate(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("UPDATE_RATE"))
			{
				this.setUpdateRateFromText(value);

				// An update rate of 0 means manual updates: the application is locked and the
				// status label shows the manual mode text. Any other rate unlocks it and clears
				// the label.
				if (this.getUpdateRate() == 0)
				{
					settings.setLocked(true);

					if (LifeRingApplication.getInstance().getStatusLabel() != null)
					{
						LifeRingApplication.getInstance().getStatusLabel().setText(LifeRingApplication.getInstance().getString(R.string.manual_update_mode));
					}
				}
				else
				{
					settings.setLocked(false);

					LifeRingApplication.getInstance().getStatusLabel().setText("");
				}
			}
			else if (key.equals("UPDATE_DISTANCE"))
			{
				this.setUpdateDistance(value);
			}
			else if (key.equals("DISTANCE_FILTER"))
			{
				this.setDistanceFilterFromText(value);
			}
			else if (key.equals("GROUP"))
			{
				GroupInfo group;

				// There are two layouts. Exactly nine fields carry no type and get type 0 and no
				// phone. Otherwise at least ten fields are needed, with the type in field 2 and
				// every later field moved up one. Lines with any other field count below ten are
				// dropped.
				if (parts.length == 9)
				{
					group = new GroupInfo();

					// Example: GROUP ops Y N 3 N N N N has nine fields and gives identity OPS and
					// sequence 3; the Y and N fields are read by FieldParser.isTrueValue.
					group.setIdentity(parts[1] != null ? parts[1].toUpperCase() : "???");
					group.setAdmin(FieldParser.isTrueValue(parts[2]));
					group.setFavorite(FieldParser.isTrueValue(parts[3]));
					group.setSequence(FieldParser.parseLongOrMinusOne(parts[4]));
					group.setPinned(FieldParser.isTrueValue(parts[5]));
					group.setMuted(FieldParser.isTrueValue(parts[6]));
					group.setHidden(FieldParser.isTrueValue(parts[7]));
					group.setArchived(FieldParser.isTrueValue(parts[8]));
					group.setType(0L);
					group.setPhone("");
					group.setLocked(false);

					group.setLocked(false);
				}
				else
				{
					if (parts.length < 10)
					{
						return;
					}

					group = new GroupInfo();

					group.setIdentity(parts[1] != null ? parts[1].toUpperCase() : "???");
					group.setType(FieldParser.parseLongOrMinusOne(parts[2]));
					group.setAdmin(FieldParser.isTrueValue(parts[3]));
					group.setFavorite(FieldParser.isTrueValue(parts[4]));
					group.setSequence(FieldParser.parseLongOrMinusOne(parts[5]));
					group.setPinned(FieldParser.isTrueValue(parts[6]));
					group.setMuted(FieldParser.isTrueValue(parts[7]));
					group.setHidden(FieldParser.isTrueValue(parts[8]));
					group.setArchived(FieldParser.isTrueValue(parts[9]));

					// Twelve or more fields add the locked and read-only flags.
					if (parts.length >= 12)
					{
						group.setLocked(FieldParser.isTrueValue(parts[10]));
						group.setReadOnly(FieldParser.isTrueValue(parts[11]));
					}

					// A phone value is only taken from a thirteenth field, and only for groups
					// whose type is not 1.
					if (group.getType() != 1L && parts.length >= 13)
					{
						group.setPhone(parts[12] != null ? parts[12].toUpperCase() : "");
					}
				}

				// Added to the shared static book. loadDownloadedGroups sends its GROUP lines
				// through this same branch.
				groupBook.addGroup(group);
			}
			else if (key.equals("COMMS_METHOD"))
			{
				// SERVER is tested before UDP, so a value containing both words selects SERVER.
				// Anything else is logged and leaves the link type unchanged.
				if (FieldParser.containsText(value, "SERVER", true))
				{
					this.setLinkType(LinkType.SERVER);
				}
				else if (FieldParser.containsText(value, "UDP", true))
				{
					this.setLinkType(LinkType.UDP);
				}
				else
				{
					message = String.format("%s - populate - item value [%s] was found, but is not yet implemented", className, value);

					Logger2.debug(logTag, message);
				}
			}
			else if (key.equals("ACKNOWLEDGE"))
			{
				this.setAcknowledgeFromText(value);
			}
			else if (key.equals("PERSISTENT"))
			{
				this.setPersistentMode(value);
			}
			else if (key.equals("PTT"))
			{
				// A PTT line with a user turns on the application's debugLogging, which is also
				// what makes buildLocInitLines write the PTT line back. A bare PTT key turns it
				// off.
				if (parts.length >= 2)
				{
					LifeRingApplication.getInstance().debugLogging = true;

					String user = parts[1];
					// The channel is the third field only when the line has exactly three fields:
					// PTT bob gives channel agis, and PTT bob ch1 gives ch1.
					String group = parts.length == 3 ? parts[2] : "agis";

					if (user != null && group != null)
					{
						this.setPttTarget(user, group);
					}
				}
				else
				{
					LifeRingApplication.getInstance().debugLogging = false;
				}
			}
			else if (key.equals("PTT_SIGNIN_OVERRIDE"))
			{
				// Both values are taken only when exactly two follow the key.
				if (parts.length == 3)
				{
					this.setPttSigninFirstInternal(FieldParser.parseIntOrMinusOne(parts[1]));
					this.setPttSigninSecondInternal(FieldParser.parseIntOrMinusOne(parts[2]));
				}
			}
			else if (key.equals("BLUETOOTH"))
			{
				// Mode 1 needs address and key fields; with fewer, the index error drops the rest
				// of the line after the mode is stored. Modes 1 to 3 clear acknowledge.
				// buildLocInitLines writes ACKNOWLEDGE after BLUETOOTH, so a saved ACKNOWLEDGE
				// value is applied afterwards.
				this.setBluetoothMode(parts[1]);

				// Modes are compared as text. An unset mode is written back as the text null,
				// which falls through to the final branch and changes nothing.
				if (parts[1].equals("1"))
				{
					this.setBluetoothDevice(parts[2], parts[3]);
				}
				else if (parts[1].equals("2"))
				{
					settings.setConnectionMode(4);
				}
				else if (parts[1].equals("3"))
				{
					settings.setConnectionMode(7);
				}
				else
				{
					// a mode without bluetooth leaves the acknowledge setting alone
					return;
				}

				this.setAcknowledge(false);
			}
			else if (key.equals("ITERATIVE_UPDATE"))
			{
				this.setIterativeUpdate(value);
			}
			else if (key.equals("USE_PACKING"))
			{
				this.setUsePacking(FieldParser.isTrueValue(value));
			}
			else if (key.equals("DEBUG_LEVEL"))
			{
				this.setLogLevel(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("STARTING_SYMBOL"))
			{
				this.setStartingSymbol(value);
			}
			else if (key.equals("UNITS"))
			{
				this.setUnits(value);
			}
			else if (key.equals("READOUT"))
			{
				this.setReadout(value);
			}
			else if (key.equals("ORIENTATION"))
			{
				// setOrientation turns any value AppConstants.isValidLevel rejects into 0. An
				// orientation of 0 is not written back, since ORIENTATION is only written when it
				// is above 0.
				this.setOrientation(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("LOGIN_REQUIRED"))
			{
				// The key alone sets the flag, whatever value follows it.
				this.setLoginRequired(true);
			}
			else if (key.equals("READOUT_TIME"))
			{
				this.setReadoutTimeFromText(value);
			}
			else if (key.equals("AUTO_SEND_ATTACHED"))
			{
				this.setAutoSendAttached(value);
			}
			else if (key.equals("LABEL_NAME"))
			{
				this.setLabelName(value);
			}
			else if (key.equals("LABEL_TN"))
			{
				this.setLabelTn(value);
			}
			else if (key.equals("MILITARY_USE"))
			{
				this.setMilitaryUse(value);
			}
			else if (key.equals("NIE_EXERCISE"))
			{
				this.setNieExercise(value);
			}
			else if (key.equals("BINARY"))
			{
				this.setBinary(value);
			}
			else if (key.equals("TETHER"))
			{
				this.setTether(FieldParser.isTrueValue(value));
			}
			else if (key.equals("GPS_SLEEP_OVERRIDE"))
			{
				this.setGpsSleepOverride(FieldParser.isTrueValue(value));
			}
			else if (key.equals("RESTORE"))
			{
				this.setRestoreModeName(value);
			}
			else if (key.equals("STALEQUERY_USE"))
			{
				this.setStaleQueryUse(value);
			}
			else if (key.equals("QUIET_MODE"))
			{
				this.setQuietMode(value);
			}
			else if (key.equals("IGNORE_GPS_ACCURACY"))
			{
				this.setIgnoreGpsAccuracy(value);
			}
			else if (key.equals("BACKGROUND"))
			{
				// Any value containing BLACK turns the black background on, and anything else
				// turns it off. It is written back as BLACK or as an empty value.
				this.setBlackBackground(FieldParser.containsText(value, "BLACK", true));
			}
			else if (key.equals("CAMERA_TRANSFER"))
			{
				this.setCameraTransferDir(value);
			}
			else if (key.equals("PHOTO_TRANSFER"))
			{
				this.setPhotoTransferDir(value);
			}
			else if (key.equals("AUDIO_TRANSFER"))
			{
				this.setAudioTransferDir(value);
			}
			else if (key.equals("VIDEO_TRANSFER"))
			{
				this.setVideoTransferDir(value);
			}
			else if (key.equals("RELATIVE_SOURCE"))
			{
				this.setRelativeSource(value);
			}
			else if (key.equals("AUTO_RASTER_MAPS"))
			{
				this.setAutoRasterMapsFromText(value);
			}
			else if (key.equals("AUTO_VECTOR_MAPS"))
			{
				this.setAutoVectorMapsFromText(value);
			}
			else if (key.equals("INTERNET_MAP_URL"))
			{
				this.setInternetMapUrl(value);
			}
			else if (key.equals("VOICE_ALERT"))
			{
				this.setVoiceAlertFromText(value);
			}
			else if (key.equals("DOWNSIZE_OVERRIDE"))
			{
				this.setDownsizeOverrideFromText(value);
			}
			else if (key.equals("MAX_TRANSFER_SIZE"))
			{
				// setMaxTransferSizeFromText falls back to 1536000 on bad text. The raw text also
				// goes to the application, and buildLocInitLines prefers the application's figure
				// when its transfer limit is non-zero.
				this.setMaxTransferSizeFromText(value);

				// the application keeps the max transfer size as well
				settings.setMaxTransferSize(value);
			}
			else if (key.equals("RASTER_SOURCE"))
			{
				// Adds the source once only and switches raster maps on.
				this.addRasterOption(value);
				this.setRasterEnabled(true);
			}
			else if (key.equals("RASTER_TYPE"))
			{
				// RASTER_TYPE lines build up one upper-cased list ending in a semicolon: the lines
				// tv and then cv give TV; and then TV;CV;.
				if (this.getRasterTypes() != null)
				{
					this.setRasterTypes(this.getRasterTypes().concat(value));
				}
				else
				{
					this.setRasterTypes(value);
				}
				this.setRasterTypes(this.getRasterTypes().concat(";"));
				this.setRasterEnabled(true);
			}
			else if (key.equals("RASTER_DISPLAY_SOURCE"))
			{
				// Sources build up as upper-cased SOURCE; entries through setDisplaySources, and
				// any such line switches raster display on.
				if (this.getDisplaySources() != null)
				{
					// only add the source if it is not in the list yet
					if (!this.getDisplaySources().contains(value))
					{
						String updp = this.getDisplaySources().concat(value + ";");
						this.setDisplaySources(updp);
					}
				}
				else
				{
					String updp = value + ";";
					this.setDisplaySources(updp);
				}

				this.setRasterDisplayEnabled(true);
			}
			else if (key.equals("RASTER_DISPLAY_TYPE"))
			{
				String rdtypes = getRasterDisplayTypes();
				if ((rdtypes != null) && !rdtypes.contains(value + ";"))
					setRasterDisplayTypes(getRasterDisplayTypes().concat(value + ";"));
				else
					setRasterDisplayTypes(value + ";");
				this.setRasterDisplayEnabled(true);
			}
			else if (key.equals("MAPS"))
			{
				// MAPS needs a name and a value. A map type name sets a map flag, an area type
				// name sets a display flag, and other names are ignored.
				if (parts.length > 2)
				{
					if (AppConstants.mapTypeIndex(parts[1]) >= 0)
					{
						this.setMapFlag(parts[1], parts[2]);

						// turning OTHER off also drops the OS display source
						if (parts[1].contains("OTHER") && parts[2].contains("N"))
						{
							if (this.getDisplaySources() != null)
							{
								if (!this.isMapEnabled(0))
								{
									if (this.getDisplaySources().contains("OS"))
									{
										// removeTokenAt drops the OS token and the semicolon after
										// it, so OS;MM; becomes MM;.
										this.setDisplaySources(this.removeTokenAt(this.getDisplaySources(), "OS"));

										this.setRasterDisplayEnabled(true);
									}
								}
							}
						}
					}
					else if (AppConstants.areaTypeIndex(parts[1]) >= 0)
					{
						this.setDisplayFlagByName(parts[1], parts[2]);
					}
				}
			}
			else if (key.equals("WEATHER_API"))
			{
				this.setRadarUrl(value);
			}
			else if (key.equals("VIDEO_SOURCE"))
			{
				this.setVideoSource(value);
			}
			else if (key.equals("BIG_BUTTONS"))
			{
				// Only the exact value 1 selects the big buttons. buildLocInitLines writes 1 or 0
				// from MenuGrid.enabled.
				if (value.equals("1"))
				{
					LifeRingApplication.getInstance().setButtonStyle(R.style.BigButtons);
					LifeRingApplication.getInstance().setTheme(R.style.BigButtons);
				}
				else
				{
					LifeRingApplication.getInstance().setButtonStyle(R.style.NormalButtons);
					LifeRingApplication.getInstance().setTheme(R.style.NormalButtons);
				}
			}
			else if (key.equals("GPS_SLEEP"))
			{
				// Needs both the seconds and the on-power field; a shorter line fails on the index
				// and is dropped.
				this.setGpsSleep(parts[1], parts[2]);
			}
			else if (key.equals("POCKET_ROTATION"))
			{
				FieldParser.isTrueValue(value);
			}
			else if (key.equals("ENCRYPTION_TYPE"))
			{
				// only "AES" (case sensitive) switches encryption on, keyed from the key file
				if (value.equals("AES"))
				{
					settings.getCryptoManager().setMode(CryptoManager.CryptoMode.AES_ENCRYPT);
					settings.getCryptoManager().setKeyLength(0);
					settings.setEncryptionEnabled(true);
				}
			}
			else if (key.equals("PTT_PREF"))
			{
				this.setPttPref(FieldParser.isTrueValue(value));
			}
			else if (key.equals("DIRECT_MAPS"))
			{
				// Stored in the static name and also handed to the application.
				this.setDirectMapsFlag(value);
				settings.setDirectMaps(value);
			}
			else if (key.equals("VIDEO_PREF"))
			{
				this.setVideoPref(FieldParser.isTrueValue(value));
			}
			else if (key.equals("AMP_PREF"))
			{
				this.setAmpEnabled(FieldParser.isTrueValue(value));
			}
			else if (key.equals("PAMP_PREF"))
			{
				this.setPampEnabled(FieldParser.isTrueValue(value));
			}
			else if (key.equals("REPORTS_PREF"))
			{
				this.setReportsPref(FieldParser.isTrueValue(value));
			}
			else if (key.equals("GRID_PREF"))
			{
				this.setGridPref(FieldParser.isTrueValue(value));
			}
			else if (key.equals("BAD_GALLERY"))
			{
				this.setBadGallery(FieldParser.isTrueValue(value));
			}
			else if (key.equals("REPORT_MODE"))
			{
				this.setReportMode(value);
			}
			else if (key.equals("FILE_XFER_MODE"))
			{
				// setFileTransferMode uses Enum.valueOf, so only an exact constant name is
				// accepted. Other text throws, and the outer catch leaves the mode unchanged.
				this.setFileTransferMode(value);
			}
			else if (key.equals("CONNECTION_TYPE"))
			{
				this.setConnectionType(value);
			}
			else if (key.equals("HANDSFREE_BTDEVICE_NAME"))
			{
				this.setHandsfreeDeviceName(value);
			}
			else if (key.equals("GPS_ASSIST"))
			{
				this.setGpsAssist(FieldParser.isTrueValue(value));
			}
			else if (key.equals("IGNORE_ADAPTER"))
			{
				// Every field after the key is appended to the extra arguments; earlier
				// IGNORE_ADAPTER lines are kept.
				this.addExtraArgs(parts);
			}
			else if (key.equals("SOFTSWITCHES"))
			{
				this.setSoftSwitches(FieldParser.isTrueValue(value));
			}
			else if (key.equals("LEGAL_MAP_ACKNOWLEDGE"))
			{
				this.setLegalMapAcknowledge(FieldParser.isTrueValue(value));
			}
			else if (key.equals("EULA_ACKNOWLEDGE"))
			{
				this.setEulaAcknowledge(FieldParser.isTrueValue(value));
			}
			else if (key.equals("FILE_TRANSFER_PORT_OVERRIDE"))
			{
				this.setFileTransferPort(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("EXTRA_WHITEBOARD"))
			{
				this.setExtraWhiteboard(FieldParser.isTrueValue(value));
			}
			else if (key.equals("CWS_INTEGRATION"))
			{
				this.setCwsIntegration(true);
			}
			else if (key.equals("DB_PERIODIC_REFRESH"))
			{
				this.setDbPeriodicRefresh(FieldParser.isTrueValue(value));
			}
			else if (key.equals("ZOOM_OFFSET"))
			{
				this.setZoomOffset(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("LABEL_SIZE"))
			{
				this.setLabelSize(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("DUETTO"))
			{
				this.setDuettoEnabled(FieldParser.isTrueValue(value));
			}
			else if (key.equals("PHOTO_FILENAME") && parts.length > 2)
			{
				this.setPhotoFileName(parts[1]);
				this.setLastRefreshMillis(FieldParser.parseLongOrMinusOne(parts[2]));
			}
			else if (key.equals("EXTRA_IP"))
			{
				this.setExtraIp(value);
			}
			else if (key.equals("P25_ENABLED"))
			{
				this.setP25Enabled(true);
			}
			else if (key.equals("GT_ENABLED"))
			{
				this.setGtEnabled(true);
			}
			else if (key.equals("GT_FORWARD"))
			{
				this.setGtForward(true);
			}
			else if (key.equals("ROCKSTAR_ENABLED"))
			{
				// The key switches the link on, and its first value is kept and written back on
				// the same line.
				this.setRockstarEnabled(true);
				this.setRockstarValue(value);
			}
			else if (key.equals("ROCKSTAR_FORWARD"))
			{
				this.setRockstarForward(true);
			}
			else if (key.equals("RENDERER"))
			{
				this.setRenderer(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("HEADING_UP"))
			{
				// Sets the static heading-up flag of the rotating map view. buildLocInitLines
				// writes HEADING_UP back from that same static.
				RotateView.headingRotate = true;
			}
			else if (key.equals("UDP_RECEIVE") || key.equals("UDP_FORWARD"))
			{
				// UDP_RECEIVE switches the application to connection mode 5 and records the
				// UDP_RECEIVE network role, which is what makes buildLocInitLines write the line
				// back. UDP_FORWARD only sets the forward flag.
				if (key.equals("UDP_RECEIVE"))
				{
					settings.setConnectionMode(5);

					this.setConnectionType(NetworkRole.UDP_RECEIVE.name().trim());
				}
				else
				{
					this.setUdpForward(true);
				}

				try
				{
					// The port is the first value, or AppConstants.defaultPort when that value is
					// empty; the address is the second value when one is present.
					this.setUdpPort(value != null && value.length() > 0 ? FieldParser.parseIntOrMinusOne(value) : AppConstants.defaultPort);
					this.setUdpAddress(parts.length > 2 && parts[2] != null && parts[2].length() > 0 ? parts[2] : this.getDhcpInfoText());
				}
				catch (Exception ex)
				{
					// fall back to the default port and address
					this.setUdpPort(AppConstants.defaultPort);
					this.setUdpAddress(AppConstants.wildcardAddress);
				}
			}
			else if (key.equals("AUDIO_PORT"))
			{
				settings.setAudioPort(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("CUSTOM_SYMBOL"))
			{
				this.setCustomSymbolEnabled(true);
			}
			else if (key.equals("SYSTEM"))
			{
				// 1 selects DISTRESS and 2 selects AISI; any other number selects the default
				// flavor.
				this.setFlavor(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("ROLE"))
			{
				// 1 gives LITE, 2 RESPONDER and 3 COMMANDER; anything else gives ADMIN.
				this.setUserRole(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("PTT_PROTOCOL"))
			{
				// 1 to 3 pick the three named voice backends in order, and anything else gives
				// NONE.
				this.setPttProtocol(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("SAP_ADDRESS"))
			{
				this.setSapAddress(value);
			}
			else if (key.equals("RP"))
			{
				this.setRelayAddress(value);
			}
			else if (key.equals("DCG"))
			{
				this.setDcgValue(value);
			}
			else if (key.equals("THIRD_PARTY_VIDEO"))
			{
				this.setThirdPartyVideo(true);
			}
			else if (key.equals("RADIO"))
			{
				this.setRadioEnabled(true);

				// Also stores RADIO as true in the default shared preferences; commit writes it
				// synchronously.
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LifeRingApplication.getInstance());

				if (sharedPreferences != null)
				{
					sharedPreferences.edit().putBoolean("RADIO", true).commit();
				}
			}
			else if (key.equals("DEBUG_SPEED_MODE"))
			{
				this.setDebugSpeed(true);
			}
			else if (key.equals("TTL") && value != null && value.length() > 0)
			{
				// Only a non-empty value is taken, and it is upper-cased.
				this.setTtlText(value.toUpperCase());
			}
			else if (key.equals("SAT_TERMINAL"))
			{
				this.setSatTerminal(true);
			}
			else if (key.equals("MAX_TRACK"))
			{
				this.setMaxTrack(FieldParser.parseIntOrMinusOne(value));
			}
			else if (key.equals("PTT_CHIRP"))
			{
				this.setPttChirp(FieldParser.isTrueValue(value));
			}
			else if (key.equals("IIS_REMOTE") && value != null && value.length() > 0)
			{
				this.setIisRemote(value);
			}
			else if (key.equals("CHAR_STYLE_EXTENDED"))
			{
				LifeRingApplication.getInstance().setEncodingMode(EncodingMode.EXTENDED);
			}
			else if (key.equals("CURRENT_SYMBOL_SET"))
			{
				if (value == null)
				{
					return;
				}

				// Integer.parseInt throws on non-numeric text, and the outer catch then leaves the
				// current set unchanged.
				this.setCurrentSymbolSet(Integer.parseInt(value));
			}
			else if (key.equals("SYMBOL_SET"))
			{
				if (value == null)
				{
					return;
				}

				if (value.equals("2525"))
				{
					return;
				}

				value.equals("NTDS");
			}
			else if (key.equals("CURRENT_SYMBOL_SET"))
			{
				if (value == null)
				{
					return;
				}

				this.setCurrentSymbolSet(Integer.parseInt(value));
			}
			else if (key.equals("OTHER_SYMBOL_SET"))
			{
				if (value == null)
				{
					return;
				}

				// Needs an index and a name. The name is stored in the application's symbol-set
				// table under the index and its catalog is loaded at once; a bad index is printed
				// and ignored.
				if (parts.length > 2)
				{
					try
					{
						Hashtable<Integer, String> otherSets = settings.getOtherSymbolSets();

						int symbolSetIndex = Integer.parseInt(parts[1]);

						otherSets.put(symbolSetIndex, parts[2]);

						SymbolCatalog.loadAssetCatalog(symbolSetIndex, parts[2]);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (key.equals("JU"))
			{
				try
				{
					char[] chars = value.trim().toCharArray();
					boolean valid = false;

					// Each character must be a digit from 0 to 7, and an empty value never sets
					// valid. So 5 gives 5, while 8, x or an empty value gives 0.
					for (char c : chars)
					{
						valid = c >= '0' && c <= '7';

						if (!valid)
						{
							break;
						}
					}

					if (valid)
					{
						this.setJuCode(Integer.parseInt(value.trim()));
					}
					else
					{
						// not a valid Joint Use code
						this.setJuCode(0);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					this.setJuCode(0);
				}
			}
			else if (key.equals("DIRECT_MAPS_SOURCE"))
			{
				// Needs five values. It builds the same JSON shape loadDirectMapSources reads and
				// stores it in the application's table under its directory.
				if (parts.length > 5)
				{
					JSONObject jsonObject = new JSONObject();

					jsonObject.put("name", parts[1]);
					String directory = parts[2];
					jsonObject.put("directory", directory);
					jsonObject.put("url", parts[3]);
					jsonObject.put("image", parts[4]);
					jsonObject.put("misc", parts[5]);

					settings.getDirectMapSources().put(directory, jsonObject);
				}
			}
			else
			{
				message = String.format("%s - populate - item key [%s] was found, but is not yet implemented", className, key);

				Logger2.debug(logTag, message);
			}
		}
		catch (Exception ex)
		{
		}
	}

	public int getPersistentMode()
	{
		return persistentMode;
	}

	public void setHostName(String value)
	{
		hostName = value;
	}

	public void rebuildRasterDisplayTypes()
	{
		// Rebuilds the display type list from map flags 1 to 4 in order, so flags 1 and 3 on give
		// MM;UI;. Flag 0 adds OS to the display sources through the application's config object,
		// and only when OS is not already listed.
		this.setRasterDisplayTypes("");

		if (mapFlags[0] && !this.getDisplaySources().contains("OS"))
		{
			settings.getConfig().setDisplaySources(this.getDisplaySources() + "OS;");
		}

		if (mapFlags[1])
		{
			this.setRasterDisplayTypes(this.getRasterDisplayTypes() + "MM;");
		}

		if (mapFlags[2])
		{
			this.setRasterDisplayTypes(this.getRasterDisplayTypes() + "CM;");
		}

		if (mapFlags[3])
		{
			this.setRasterDisplayTypes(this.getRasterDisplayTypes() + "UI;");
		}

		if (mapFlags[4])
		{
			this.setRasterDisplayTypes(this.getRasterDisplayTypes() + "PU;");
		}
	}

	public boolean isVoiceAlert() {
		return voiceAlert;
	}

	public void setLatitude(double value)
	{
		this.fix.setLatitude(value);
	}

	public void setStateCode(int value)
	{
		this.stateCode = value;
	}

	public void setMapEnabledUnchecked(int index, boolean value)
	{
		// There is no bounds check here, so index must be 0 to 7.
		this.mapFlags[index] = value;
	}

	public void setTimestamp(long value)
	{
		this.fix.setTimestamp(value);
	}

	public void setDisplayFlagByName(String key, String value)
	{
		// The area name becomes an index through AppConstants.areaTypeIndex, and markDisplayFlag
		// ignores indexes outside 0 to 3.
		this.markDisplayFlag(AppConstants.areaTypeIndex(key), FieldParser.isTrueValue(value));
	}

	public void setBadGallery(boolean value)
	{
		this.badGallery = value;
	}

	public void addExtraArgs(String[] args)
	{
		// Starts at 1 so the key itself is skipped; a null array adds nothing.
		for (int arg = 1; args != null && arg < args.length; arg++)
		{
			this.extraArgs.add(args[arg]);
		}
	}

	public boolean isAmpEnabled()
	{
		return ampEnabled;
	}

	public String[] splitSemicolon(String line)
	{
		// Null or empty input gives null, which callers check for. split drops trailing empty
		// pieces, so TV;CV; gives TV and CV.
		if (line != null && line.length() > 0)
		{
			return line.split(";");
		}
		else
		{
			return null;
		}
	}

	public char getPersistentChar()
	{
		char persistentResult;

		switch (this.persistentMode)
		{
			case 2: // yes
					persistentResult = 'Y';
					break;

			case 1: // automatic
					persistentResult = 'A';
					break;

			default: // no
					persistentResult = 'N';
					break;
		}

		return persistentResult;
	}

	public void setStartingSpeed(String inSpeed)
	{
		this.setSpeed(FieldParser.parseDoubleOrZero(inSpeed));
	}

	/**
	 * Loads the license from the config folder, or from the raw resources if there is no file there,
	 * and verifies it.
	 */
	public boolean loadLicense()
	{
		// Stays false unless a loaded account store verifies. Any exception along the way is
		// swallowed and also yields false.
		boolean valid = false;

		try
		{
			File licenseFile = new File(AppConstants.configDir, "agis_license.def");

			licenseFile.getPath();
			licenseFile.getAbsolutePath();

			// A non-empty license file in the config folder wins. Otherwise the raw resource named
			// agis_license is used, and getIdentifier returns 0 when there is none.
			if (licenseFile.exists() && licenseFile.length() > 0L)
			{
				Log.i(logTag, String.format("%s - Pulling license file from SD CARD", className));

				FileInputStream inputStream = new FileInputStream(licenseFile);

				settings.setAccountStore(AccountStore.load(inputStream));

				AccountStore accountStore = settings.getAccountStore();

				if (accountStore != null)
				{
					// The account store is checked against its own key, and that result is
					// returned at once.
					return accountStore.verify(accountStore.getKey());
				}
			}
			else
			{
				Log.i(logTag, String.format("%s - Pulling license file from RAW", className));

				int id = settings.getResources().getIdentifier("agis_license", "raw", settings.getPackageName());

				if (id > 0)
				{
					InputStream inputStream = settings.getResources().openRawResource(id);

					if (inputStream != null)
					{
						settings.setAccountStore(AccountStore.load(inputStream));

						AccountStore accountStore = settings.getAccountStore();

						if (accountStore != null)
						{
							valid = accountStore.verify(accountStore.getKey());
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		return valid;
	}

	/**
	 * Builds the lines of the loc-init file from the current settings.
	 */
	public ArrayList<String> buildLocInitLines()
	{
		// Each setting becomes a KEY value line that applyEntry reads back, and the order matters.
		// ACKNOWLEDGE follows BLUETOOTH so its saved value survives, and the MAPS lines follow
		// RASTER_DISPLAY_SOURCE so a MAPS OTHER N line can still strip the OS source. While a
		// foreground service runs, several blocks are left out.
		ArrayList<String> resultSet = new ArrayList<>();

		try
		{
			boolean nullName = getLocationName() == null;

			String message = String.format("%s - userItemsToArray - getName is null? [%b] - name [%s]", className, Boolean.valueOf(nullName), nullName ? "null" : getLocationName().getText());

			Logger2.debug(logTag, message);

			// getLocationName never returns null, so an unset name is written as the name of the
			// primary address.
			resultSet.add("LOC_NAME " + FieldParser.nonEmptyOrBlank(getLocationName() == null ? "" : getLocationName().getText()));

			// Enum ordinals are written here, and setFlavor, setUserRole and setPttProtocol map
			// the numbers back when reading.
			resultSet.add("SYSTEM " + this.getFlavor().ordinal());
			resultSet.add("ROLE " + this.getUserRole().ordinal());
			resultSet.add("PTT_PROTOCOL " + this.getPttProtocol().ordinal());

			resultSet.add("SAP_ADDRESS " + this.getSapAddress());

			if (dcgValue != null && dcgValue.length() > 0)
			{
				resultSet.add("DCG " + dcgValue);
			}

			if (!settings.hasForegroundService())
			{
				resultSet.add("PHONE_NUMBER " + FieldParser.nonEmptyOrBlank(getSecondaryAddress() == null ? "" : getSecondaryAddress().getValue()));

				resultSet.add("SERVER_NAME " + FieldParser.nonEmptyOrBlank(this.getServerName()) + " " + FieldParser.nonEmptyOrBlank(this.getServerDomain()));
			}

			resultSet.add("STARTING_LAT " + this.getLatitude());
			resultSet.add("STARTING_LON " + this.getLongitude());
			resultSet.add("STARTING_ZOOM " + this.getStartingZoom());

			try
			{
				// The photo path comes from the own track's details. The line is only written for
				// an existing, non-empty file, together with its size in bytes, and any failure
				// just leaves the line out.
				String photoFileName = SessionManager.getOwnTrack().getDetails().getPhotoPath();

				if (photoFileName != null && photoFileName.length() > 0)
				{
					File photoFile = new File(photoFileName);

					if (photoFile.exists() && photoFile.length() > 0L)
					{
						resultSet.add("PHOTO_FILENAME " + photoFileName + " " + photoFile.length());
					}
				}
			}
			catch (Exception ex)
			{
				// no photo filename line then
			}

			if (!settings.hasForegroundService())
			{
				resultSet.add("MIN_ZOOM " + this.getMinZoom());
				resultSet.add("UPDATE_RATE " + this.getUpdateRate());
				resultSet.add("UPDATE_DISTANCE " + this.getUpdateDistance());
			}

			// a distress Lite user writes no group items unless in admin mode
			if (getFlavor() != AppFlavor.DISTRESS || getUserRole() != UserRole.LITE || SessionManager.getInstance().isAdminMode())
			{
				for (int ndx = 0; ndx < getGroupBook().getEntryCount(); ndx++)
				{
					GroupInfo group = getGroupBook().getEntry(ndx);

					// A group is written when it has an identity and is either not of type 1 or
					// has an admin value above 0.
					if (group != null && group.getIdentity().toString().length() > 0 && (group.getType() != 1L || group.getAdmin() > 0))
					{
						resultSet.add("GROUP " + group.describe());
					}
				}
			}

			if (!settings.hasForegroundService())
			{
				resultSet.add("BLUETOOTH " + this.getBluetoothMode() + " " + this.getBluetoothAddress() + " " + this.getBluetoothKey());

				// Matches the PTT reader: the line only exists while debugLogging is on, and
				// reading it back turns debugLogging on again.
				if (LifeRingApplication.getInstance().debugLogging)
				{
					resultSet.add("PTT " + this.getPttUser() + " " + this.getPttChannel());
				}

				resultSet.add("COMMS_METHOD " + FieldParser.nonEmptyOrBlank(this.getLinkType() == null ? "" : this.getLinkType().toString()));
				resultSet.add("ACKNOWLEDGE " + FieldParser.boolToString(this.isAcknowledge(), true));

				resultSet.add("ITERATIVE_UPDATE " + FieldParser.boolToString(this.isIterativeUpdate(), true));
				resultSet.add("USE_PACKING " + FieldParser.boolToString(this.isUsePacking(), true));

				resultSet.add("PERSISTENT " + this.getPersistentMode());
				resultSet.add("RESTORE " + FieldParser.nonEmptyOrBlank(this.getRestoreName()));
				resultSet.add("DEBUG_LEVEL " + this.getLogLevelOrdinal());

				if (SessionManager.getInstance() != null)
				{
					resultSet.add("STARTING_SYMBOL " + FieldParser.nonEmptyOrBlank(this.getStartingSymbol()));
				}

				resultSet.add("UNITS " + this.getUnitSystemName());
				resultSet.add("READOUT " + this.getReadoutName());

				if (this.getOrientation() > 0)
				{
					resultSet.add("ORIENTATION " + this.getOrientation());
				}

				// The starting value is true, so only the false case is written; with no line, the
				// next load keeps true.
				if (!this.isAutoSendAttached())
				{
					resultSet.add("AUTO_SEND_ATTACHED " + FieldParser.boolToString(this.isAutoSendAttached(), true));
				}

				resultSet.add("READOUT_TIME " + FieldParser.boolToString(this.isReadoutTime(), true));
				resultSet.add("LABEL_NAME " + FieldParser.nonEmptyOrBlank(this.getLabelName()));
				resultSet.add("LABEL_TN " + FieldParser.nonEmptyOrBlank(this.getLabelTn()));

				if (this.staleQueryUse)
				{
					resultSet.add("STALEQUERY_USE " + FieldParser.boolToString(this.isStaleQueryUse(), true));
				}

				// NO_ENCODING works by its presence alone, so it appears only when encoding is
				// off.
				if (!this.encodingEnabled)
				{
					resultSet.add("NO_ENCODING");
				}

				resultSet.add("MILITARY_USE " + FieldParser.boolToString(this.isMilitaryUse(), true));
				resultSet.add("BINARY " + FieldParser.boolToString(this.isBinary(), true));

				// Written when the crypto manager is in AES mode; the ENCRYPTION_TYPE reader
				// switches that mode back on.
				if (settings.getCryptoManager().getMode() == CryptoManager.CryptoMode.AES_ENCRYPT)
				{
					resultSet.add("ENCRYPTION_TYPE AES");
				}

				resultSet.add("TETHER " + FieldParser.boolToString(this.isTether(), true));

				resultSet.add("GPS_SLEEP_OVERRIDE " + FieldParser.boolToString(this.isGpsSleepOverride(), true));
				resultSet.add("QUIET_MODE " + FieldParser.boolToString(this.isQuietMode(), true));
				resultSet.add("IGNORE_GPS_ACCURACY " + FieldParser.boolToString(this.isIgnoreGpsAccuracy(), true));
				resultSet.add("BACKGROUND " + (this.isBlackBackground() ? "BLACK" : ""));
				resultSet.add("AUTO_RASTER_MAPS " + FieldParser.boolToString(this.isAutoRasterMaps(), true));
				resultSet.add("AUTO_VECTOR_MAPS " + FieldParser.boolToString(this.isAutoVectorMaps(), true));
				resultSet.add("VOICE_ALERT " + FieldParser.boolToString(this.isVoiceAlert(), true));
				resultSet.add("DOWNSIZE_OVERRIDE " + FieldParser.boolToString(this.isDownsizeOverride(), true));

				// When the application has a transfer limit, its byte count is written, or 1536000
				// when that count is not positive. Otherwise this object's own size is used.
				if (settings.getTransferLimit() != 0L)
				{
					if (settings.getTransferBytes() > 0L)
					{
						resultSet.add("MAX_TRANSFER_SIZE " + settings.getTransferBytes());
					}
					else
					{
						resultSet.add("MAX_TRANSFER_SIZE 1536000");
					}
				}
				else
				{
					resultSet.add("MAX_TRANSFER_SIZE " + this.getMaxTransferSize());
				}

				resultSet.add("PHOTO_TRANSFER " + FieldParser.nonEmptyOrBlank(this.getPhotoTransferDir()));
				resultSet.add("AUDIO_TRANSFER " + FieldParser.nonEmptyOrBlank(this.getAudioTransferDir()));
				resultSet.add("VIDEO_TRANSFER " + FieldParser.nonEmptyOrBlank(this.getVideoTransferDir()));
				resultSet.add("CAMERA_TRANSFER " + FieldParser.nonEmptyOrBlank(this.getCameraTransferDir()));

				resultSet.add("BIG_BUTTONS " + (MenuGrid.enabled ? "1" : "0"));
				resultSet.add("GPS_SLEEP " + this.getGpsSleepSeconds() + " " + (!this.isGpsSleepOnPower() ? "0" : "1"));

				resultSet.add("DB_PERIODIC_REFRESH " + FieldParser.boolToString(this.isDbPeriodicRefresh(), true));
				resultSet.add("NIE_EXERCISE " + FieldParser.boolToString(this.isNieExercise(), true));

				if (this.getRelativeSource() != null && this.getRelativeSource().length() > 0)
				{
					resultSet.add("RELATIVE_SOURCE " + FieldParser.nonEmptyOrBlank(this.getRelativeSource()));
				}

				resultSet.add("INTERNET_MAP_URL " + FieldParser.nonEmptyOrBlank(this.getInternetMapUrl()));

				// One RASTER_SOURCE line per option; reading them back rebuilds the same list
				// through addRasterOption.
				for (int opt = 0; opt < this.rasterOptions.size(); opt++)
				{
					String option = this.rasterOptions.get(opt);

					if (option != null)
					{
						resultSet.add("RASTER_SOURCE " + option);
					}
				}

				// The accumulated type list is split back into one RASTER_TYPE line per entry.
				String[] rasterTypeList = this.splitSemicolon(this.rasterTypes);
				if (rasterTypeList != null)
				{
					for (int ndx = 0; ndx < rasterTypeList.length; ndx++)
					{
						if (rasterTypeList[ndx] != null)
						{
							resultSet.add("RASTER_TYPE " + rasterTypeList[ndx]);
						}
					}
				}

				String[] displayTypeList = this.splitSemicolon(this.displayTypeList);
				if (displayTypeList != null)
				{
					for (int ndx = 0; ndx < displayTypeList.length; ndx++)
					{
						if (displayTypeList[ndx] != null)
						{
							resultSet.add("RASTER_DISPLAY_TYPE " + displayTypeList[ndx]);
						}
					}
				}

				String[] displaySourceList = this.splitSemicolon(this.displaySources);
				if (displaySourceList != null)
				{
					// only the first OS source is written
					boolean osDone = false;
					for (int ndx = 0; ndx < displaySourceList.length; ndx++)
					{
						if (displaySourceList[ndx] != null)
						{
							if (displaySourceList[ndx].contains("OS") && osDone)
							{
								continue;
							}
							else if (displaySourceList[ndx].contains("OS"))
							{
								osDone = true;
							}
							resultSet.add("RASTER_DISPLAY_SOURCE " + displaySourceList[ndx]);

							if (this.getLogLevel() == LogLevel2.DEBUG)
							{
								Logger2.info(logTag, "Adding locInit entry: RASTER_DISPLAY_SOURCE " + displaySourceList[ndx]);
							}
						}
					}
				}

				// the order of the map flags matters here
				for (int mapTypeIdx = 0; mapTypeIdx < this.mapFlags.length; mapTypeIdx++)
				{
					// An index that AppConstants.mapTypeName does not name writes no line.
					String mapName = AppConstants.mapTypeName(mapTypeIdx);
					boolean enabled = this.mapFlags[mapTypeIdx];

					if (mapName != null)
					{
						StringBuffer lineItem = new StringBuffer("MAPS ");

						lineItem.append(FieldParser.nonEmptyOrBlank(mapName) + " ");
						lineItem.append(FieldParser.boolToString(enabled, this.mapFlags[mapTypeIdx]));

						resultSet.add(lineItem.toString());
					}
				}

				for (int mapTypeIdx = 0; mapTypeIdx < this.displayFlags.length; mapTypeIdx++)
				{
					String polyName = AppConstants.areaTypeName(mapTypeIdx);
					boolean enabled = this.displayFlags[mapTypeIdx];

					if (polyName != null)
					{
						StringBuffer lineItem = new StringBuffer("MAPS ");

						lineItem.append(FieldParser.nonEmptyOrBlank(polyName) + " ");
						lineItem.append(FieldParser.boolToString(enabled, this.displayFlags[mapTypeIdx]));

						resultSet.add(lineItem.toString());
					}
				}

				if (this.getVideoSource() != null && this.getVideoSource().length() > 0)
				{
					resultSet.add("VIDEO_SOURCE " + this.getVideoSource());
				}

				resultSet.add("PTT_PREF " + FieldParser.boolToString(this.isPttPref(), true));

				if (this.getPttSigninFirst() != 0 || this.getPttSigninSecond() != 0)
				{
					resultSet.add("PTT_SIGNIN_OVERRIDE " + this.getPttSigninFirst() + " " + this.getPttSigninSecond());
				}

				resultSet.add("VIDEO_PREF " + FieldParser.boolToString(this.isVideoPref(), true));
			}

			// AMP_PREF is written even while a foreground service runs, unlike the preference
			// lines that follow.
			resultSet.add("AMP_PREF " + FieldParser.boolToString(this.isAmpEnabled(), true));

			if (!settings.hasForegroundService())
			{
				resultSet.add("PAMP_PREF " + FieldParser.boolToString(this.isPampEnabled(), true));
				resultSet.add("REPORTS_PREF " + FieldParser.boolToString(this.isReportsPref(), true));
				resultSet.add("GRID_PREF " + FieldParser.boolToString(this.isGridPref(), true));
				resultSet.add("BAD_GALLERY " + FieldParser.boolToString(this.isBadGallery(), true));
				resultSet.add("REPORT_MODE " + this.getReportMode());
				resultSet.add("FILE_XFER_MODE " + this.getFileTransferMode().name());
				resultSet.add("CONNECTION_TYPE " + this.getConnectionType());
				resultSet.add("HANDSFREE_BTDEVICE_NAME " + this.getHandsfreeDeviceName());
				resultSet.add("GPS_ASSIST " + FieldParser.boolToString(this.isGpsAssistEnabled(), true));
				resultSet.add("IGNORE_ADAPTER " + this.getExtraArgsText());
				resultSet.add("SOFTSWITCHES " + FieldParser.boolToString(this.isSoftSwitches(), true));
			}

			// Only written once acknowledged, whereas EULA_ACKNOWLEDGE below is always written.
			if (this.isLegalMapAcknowledge())
			{
				resultSet.add("LEGAL_MAP_ACKNOWLEDGE " + FieldParser.boolToString(this.isLegalMapAcknowledge(), true));
			}

			if (!settings.hasForegroundService())
			{
				resultSet.add("FILE_TRANSFER_PORT_OVERRIDE " + this.getFileTransferPort());
			}

			resultSet.add("EULA_ACKNOWLEDGE " + FieldParser.boolToString(this.isEulaAcknowledge(), true));

			if (this.getZoomOffset() > 0)
			{
				resultSet.add("ZOOM_OFFSET " + this.getZoomOffset());
			}

			if (this.getLabelSize() > 0)
			{
				resultSet.add("LABEL_SIZE " + this.getLabelSize());
			}

			if (this.getStoredName() != null)
			{
				resultSet.add("DIRECT_MAPS " + this.getStoredName());
			}

			if (this.isDuettoEnabled())
			{
				resultSet.add("DUETTO " + FieldParser.boolToString(true, true));
			}

			if (this.isUdpForward())
			{
				// UDP_FORWARD and UDP_RECEIVE carry the port and then the address, with nothing in
				// the address place when none is set.
				String addr = this.getUdpAddress();

				resultSet.add("UDP_FORWARD " + this.getUdpPort() + " " + (addr == null || addr.length() <= 0 ? "" : addr));
			}

			// Written only while the connection type is exactly the UDP_RECEIVE role name that the
			// reader sets.
			if (this.getConnectionType() != null && this.getConnectionType().equals(NetworkRole.UDP_RECEIVE.name()))
			{
				String addr = this.getUdpAddress();

				resultSet.add("UDP_RECEIVE " + this.getUdpPort() + " " + (addr == null || addr.length() <= 0 ? "" : addr));
			}

			String extraIp = this.getExtraIp();

			if (extraIp != null && extraIp.length() > 0)
			{
				resultSet.add("EXTRA_IP " + extraIp);
			}

			if (this.p25Enabled)
			{
				resultSet.add("P25_ENABLED");
			}

			if (this.gtEnabled)
			{
				resultSet.add("GT_ENABLED");
			}

			if (this.gtForward)
			{
				resultSet.add("GT_FORWARD");
			}

			if (this.rockstarEnabled)
			{
				resultSet.add("ROCKSTAR_ENABLED " + this.rockstarValue);
			}

			if (this.rockstarForward)
			{
				resultSet.add("ROCKSTAR_FORWARD");
			}

			resultSet.add("RENDERER " + this.renderer);

			if (RotateView.headingRotate)
			{
				resultSet.add("HEADING_UP");
			}

			if (this.customSymbolEnabled)
			{
				resultSet.add("CUSTOM_SYMBOL");
			}

			if (this.getJuCode() > 0)
			{
				try
				{
					resultSet.add("JU " + this.getJuCode());
				}
				catch (Exception ex)
				{
				}
			}

			if (this.thirdPartyVideo)
			{
				resultSet.add("THIRD_PARTY_VIDEO");
			}

			if (this.radioEnabled)
			{
				resultSet.add("RADIO");
			}

			if (this.debugSpeed)
			{
				resultSet.add("DEBUG_SPEED_MODE");
			}

			if (this.ttlText != null && this.ttlText.length() > 0)
			{
				resultSet.add("TTL " + this.ttlText);
			}

			if (this.satTerminal)
			{
				resultSet.add("SAT_TERMINAL");
			}

			resultSet.add("MAX_TRACK " + this.maxTrack);

			resultSet.add("PTT_CHIRP " + this.isPttChirp());

			if (LifeRingApplication.getInstance().getEncodingMode() == EncodingMode.EXTENDED)
			{
				resultSet.add("CHAR_STYLE_EXTENDED");
			}

			if (this.iisRemoteAddress != null && this.iisRemoteAddress.length() > 0)
			{
				resultSet.add("IIS_REMOTE " + this.iisRemoteAddress);
			}

			// One line per entry of the application's symbol-set table, index then name, matching
			// the OTHER_SYMBOL_SET reader.
			for (Integer setKey : settings.getOtherSymbolSets().keySet())
			{
				int indx = setKey;

				resultSet.add("OTHER_SYMBOL_SET " + indx + " " + settings.getOtherSymbolSets().get(Integer.valueOf(indx)));
			}

			resultSet.add("CURRENT_SYMBOL_SET " + this.getCurrentSymbolSet());

			// 15 is the field's starting value, so only a changed rate is written.
			if (this.manualXmitRate != 15)
			{
				resultSet.add("MANUAL_XMIT_RATE " + this.manualXmitRate);
			}

			Logger2.debug(logTag, String.format("%s - userItemsToArray - array contains [%d] lines", className, Integer.valueOf(resultSet.size())));
		}
		catch (Exception e)
		{
			// On an exception the lines built so far are returned, so writeUserFile may store a
			// partial file.
			e.printStackTrace();
		}
		return resultSet;
	}

	/**
	 * Removes the token and the character after it from the string.
	 *
	 * @param displaySources - string in which to search
	 * @param token - two-character token to remove
	 *
	 * @return string with the token text removed
	 */
	public String removeTokenAt(String displaySources, String token) {
		// Only the first occurrence is removed, together with the one character after it:
		// MM;OS;CM; with OS gives MM;CM;. The token must be followed by at least one character, or
		// substring throws, as it would for MM;OS.
		int idx = displaySources.indexOf(token);
		if (idx == -1)
		{
			return displaySources;
		}
		String result = displaySources.substring(0, idx);
		result += displaySources.substring(idx + 3, displaySources.length());
		return result;
	}

	public void setLongitude(double value)
	{
		this.fix.setLongitude(value);
	}

	public void setLogLevel(int level)
	{
		// Only ordinals from ERROR_ONLY's up to, but not including, VERBOSE's map to their
		// constant; anything outside that range becomes NORMAL.
		this.logLevel = level >= LogLevel2.ERROR_ONLY.ordinal() && level < LogLevel2.VERBOSE.ordinal() ? LogLevel2.values()[level] : LogLevel2.NORMAL;
	}

	/**
	 * Adds a default group when the group book is empty.
	 */
	public void ensureDefaultGroup(String value)
	{
		// Does nothing once any group exists. The name is the argument, else the DCG value, else
		// TEST. The group gets type 0, is admin, favorite, muted, hidden and archived, and is not
		// pinned.
		if (groupBook != null && groupBook.getEntryCount() <= 0)
		{
			GroupInfo group = new GroupInfo();

			group.setIdentity(value != null && value.length() > 0 ? value : (this.dcgValue != null && this.dcgValue.length() > 0 ? this.dcgValue : "TEST"));
			group.setAdmin(true);
			group.setFavorite(true);
			group.setPinned(false);
			group.setMuted(true);
			group.setHidden(true);
			group.setArchived(true);
			group.setSequence(0L);
			group.setType(0L);
			group.setPhone("");
			group.setLocked(false);
			group.setReadOnly(false);

			groupBook.addGroup(group);
		}
	}

	public void setCwsIntegration(boolean value)
	{
		this.cwsIntegrationFlag = value;
	}

	public boolean isGridPref() {
		return true;
	}

	public UpperKey getSecondaryAddress() {
		// Never null: an unset or empty address gives a new empty key.
		return this.secondaryAddress != null && this.secondaryAddress.getValue() != null && this.secondaryAddress.getValue().length() > 0 ? this.secondaryAddress : new UpperKey();
	}

	public void setStaleQueryUse(String yesNoFlag)
	{
		this.staleQueryUse = FieldParser.isTrueValue(yesNoFlag);
	}

	public boolean isAcknowledge()
	{
		return this.acknowledgeFlag;
	}

	public boolean isRasterDisplayEnabled()
	{
		return rasterDisplayEnabled;
	}

	public void setSpeed(double value)
	{
		this.fix.setSpeed(value);
	}

	public void setDistanceFilter(int value)
	{
		this.distanceFilter = value;
	}

	public void setAcknowledgeFromText(String yesNoFlag) {
		this.acknowledgeFlag = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setBluetoothDevice(String newAddress, String newKey) {
		this.bluetoothAddress = newAddress;
		this.bluetoothKey = newKey;

		// Storing a device also switches the application's connection mode, so this is more than a
		// plain setter.
		settings.setConnectionMode(2);
	}

	public void setSecureLink(boolean value)
	{
		this.secureLink = value;
	}

	public boolean isPampEnabled() {
		return pampEnabled;
	}

	public UpperKey getPrimaryAddress() {
		// Never null: the own key when it holds a value, else a key made from the application's
		// saved address, else an empty key.
		return this.primaryAddress != null && this.primaryAddress.getValue() != null && this.primaryAddress.getValue().length() > 0 ? this.primaryAddress : (settings.getSavedAddress() != null && settings.getSavedAddress().length() > 0 ? new UpperKey(settings.getSavedAddress()) : new UpperKey());
	}

	public void setStartingSymbol(String startingSymbol) {
		this.startingSymbol = startingSymbol;
	}

	public boolean isBadGallery() {
		return badGallery;
	}

	public boolean isRasterEnabled()
	{
		return rasterEnabled;
	}

	public void setJuCode(int value)
	{
		this.juCode = value;
	}

	public void setStartingAlt(String altitude)
	{
		this.setAltitude(FieldParser.parseDoubleOrZero(altitude));
	}

	/**
	 * Sets the current PTT user name and channel.
	 */
	public void setPttTarget(String user, String channel) {
		this.pttUser = user;
		this.pttChannel = channel;
	}

	public void setCustomSymbolEnabled(boolean flag) {
		this.customSymbolEnabled = flag;
	}

	public boolean isPttPref()
	{
		return pttPref;
	}

	public String getPhotoFileName()
	{
		return this.photoFileName;
	}

	public void setStartingTime(String time)
	{
		this.setTimestamp(FieldParser.parseLongOrMinusOne(time));
	}

	public boolean isBinary() {
		return binary;
	}

	public void setLabelSize(int value)
	{
		this.labelSize = value;
	}

	public void setStartingAltType(String value)
	{
		this.setAltitudeType(FieldParser.firstChar(value));
	}

	public void setServer(String serverName, String serverDomain)
	{
		this.serverName = serverName;
		this.serverDomain = serverDomain;
	}

	public void setOverlayEnabled(boolean value)
	{
		this.overlayEnabled = value;
	}

	public boolean isReportsPref()
	{
		return reportsPref;
	}

	public long getLastRefreshMillis()
	{
		return this.lastRefreshMillis;
	}

	public void setUdpAddress(String value)
	{
		this.udpAddress = value;
	}

	public boolean isCwsIntegration()
	{
		return this.cwsIntegrationFlag;
	}

	public void setManualXmitRate(int rate) {
		this.manualXmitRate = rate;
	}

	public void setAudioTransferDir(String value)
	{
		this.audioTransferDir = value;
	}

	public void setGpsSleep(String value, String gpsSleepOnPower)
	{
		try
		{
			// A null on-power field keeps the current flag. When the seconds fail to parse, for
			// example abc, the flag is not touched either.
			this.gpsSleepSeconds = Integer.parseInt(value);

			if (gpsSleepOnPower != null)
			{
				this.gpsSleepOnPower = FieldParser.isTrueValue(gpsSleepOnPower);
			}
		}
		catch (Exception ex)
		{
			// not a valid number - default to ten seconds
			this.gpsSleepSeconds = 10;
		}
	}

	public void setDbPeriodicRefresh(boolean value)
	{
		this.dbPeriodicRefresh = value;
	}

	public boolean isVideoPref() {
		return videoPref;
	}

	public String getPhotoTransferDir()
	{
		return this.photoTransferDir;
	}

	public void setUpdateDistance(String value) {
		this.setUpdateDistanceInt(FieldParser.parseIntOrMinusOne(value));
	}

	public boolean isSecureLink()
	{
		return this.secureLink;
	}

	public void dumpToLog() {
		// Logs the same lines the user file would get, numbered from 000.
		ArrayList<String> userItems = this.buildLocInitLines();

		if (userItems != null && !userItems.isEmpty()) {
			for (int index = 0; index < userItems.size(); index++) {
				Logger2.debug(logTag, String.format("%s - dumpToLog - %03d. %s", className, Integer.valueOf(index), userItems.get(index)));
			}
		} else {
			Logger2.debug(logTag, String.format("%s - dumpToLog - no entries to dump", className));
		}
	}

	public void setEncodingModeInternal(int value)
	{
		this.encodingMode = value;
	}

	public void setAutoSendAttached(String val)
	{
		this.autoSendAttached = FieldParser.isTrueValue(val);
	}

	public void setCompassEnabled(boolean value) {
		this.compassEnabled = value;
	}

	public int getPort() {
		return port;
	}

	public void setUpdateRateFromText(String value) {
		this.setUpdateRate(FieldParser.parseIntOrMinusOne(value));
	}

	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	public ArrayList<String> getExtraArgs() {
		return extraArgs;
	}

	public void setServiceLevel(int value)
	{
		this.serviceLevel = value;
	}

	public void setBluetoothMode(String value)
	{
		this.bluetoothMode = value;
	}

	public void setDebugSpeed(boolean value)
	{
		this.debugSpeed = value;
	}

	public VoiceBackend getPttProtocol() {
		return voiceBackend;
	}

	public void setReadoutTimeFromText(String yesNoFlag) {
		this.readoutTime = FieldParser.isTrueValue(yesNoFlag);
	}

	public boolean isDbPeriodicRefresh() {
		return dbPeriodicRefresh;
	}

	public String getExtraArgsText()
	{
		String result = "";

		try
		{
			// Each argument is followed by a blank, and trim removes the last one: a and b give a
			// b, and no arguments give an empty string.
			StringBuffer sb = new StringBuffer();

			for (String arg : this.extraArgs)
			{
				sb.append(arg + " ");
			}

			if (sb.length() > 0)
			{
				// drop the trailing blank
				result = sb.toString().trim();
			}
		}
		catch (Exception ex)
		{
			// default to empty string
		}

		return result;
	}

	public void setModeIndex(int index) {
		this.modeIndex = index;
	}

	public void setBinary(String yesNoFlag) {
		this.binary = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setAmpEnabled(boolean value)
	{
		this.ampEnabled = value;
	}

	public ArrayList<String> getRasterOptions()
	{
		return this.rasterOptions;
	}

	public void setAutoRasterMapsFromText(String choice)
	{
		autoRasterMaps = FieldParser.isTrueValue(choice);
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public int getLogicalPort()
	{
		return logicalPort;
	}

	public void setMaxTrack(int value)
	{
		this.maxTrack = value;
	}

	public void setCameraTransferDir(String value)
	{
		this.cameraTransferDir = value;
	}

	public void setGridPref(boolean value) {
	}

	public String joinRasterOptions()
	{
		// Rejoins the options as OS;MM;, each with a trailing semicolon, which is the form
		// setRasterOptions accepts.
		StringBuffer sb = new StringBuffer();

		if (!this.rasterOptions.isEmpty())
		{
			for (String opt : this.rasterOptions)
			{
				sb.append(opt + ";");
			}
		}

		return sb.toString();
	}

	public void setAutoVectorMapsFromText(String yesNoVal)
	{
		this.autoVectorMaps = FieldParser.isTrueValue(yesNoVal);
	}

	public boolean isDebugSpeed()
	{
		return debugSpeed;
	}

	public double getAccuracy()
	{
		return this.fix.getAccuracy();
	}

	public void setMinZoom(int value)
	{
		// Raised to at least 2, with no upper limit here, unlike setStartingZoom.
		this.minZoom = value < 2 ? 2 : value;
	}

	public void setConnectionType(String value)
	{
		this.connectionType = value;
	}

	public void setPampEnabled(boolean value) {
		this.pampEnabled = value;
	}

	public String getRasterTypes() {
		return rasterTypes;
	}

	public void setVoiceAlertFromText(String yesNoVal)
	{
		this.voiceAlert = FieldParser.isTrueValue(yesNoVal);
	}

	public boolean isDuettoEnabled()
	{
		return this.duettoEnabled;
	}

	public String getAudioTransferDir()
	{
		return this.audioTransferDir;
	}

	public void setOrientation(int value)
	{
		this.orientation = !AppConstants.isValidLevel(value) ? 0 : value;
	}

	public void setDcgValue(String dcgValue)
	{
		this.dcgValue = dcgValue;
	}

	public void setPttPref(boolean value)
	{
		this.pttPref = value;
	}

	public int getCoordFormat() {
		return coordFormat;
	}

	public void setSecondaryHost(String newhost) {
		this.secondaryHost = newhost;
	}

	public boolean isEulaAcknowledge()
	{
		return this.eulaAcknowledge;
	}

	public String getBluetoothMode() {
		return bluetoothMode;
	}

	public void setPort(int value)
	{
		this.port = value;
	}

	public void setDisplaySources(String value) {
		// Upper-cased on the way in; null input throws.
		this.displaySources = value.toUpperCase();
	}

	public void setReportsPref(boolean value)
	{
		this.reportsPref = value;
	}

	public String getReadoutName()
	{
		String value;

		// 0=Degrees, 1=Degrees/Min/Sec, 2=UTM, 3=MGR
		switch (this.coordFormat)
		{
			case 1:		value = "DMS";
						break;

			case 2:		value = "UTM";
						break;

			case 3:		value = "MGR";
						break;

			default:	value = "DEGREES";
						break;
		}
		return value;
	}

	public void setPrimaryHost(String newhost)
	{
		this.primaryHost = newhost;
	}

	public boolean isExtraWhiteboard()
	{
		return extraWhiteboard;
	}

	public String getBluetoothKey() {
		return bluetoothKey;
	}

	public void setPttProtocol(int index)
	{
		this.voiceBackend = index == 1 ? VoiceBackend.LOUDTALKS : (index == 2 ? VoiceBackend.MUMBLE : (index == 3 ? VoiceBackend.VIASAT : VoiceBackend.NONE));
	}

	public void setRasterDisplayTypes(String value) {
		this.displayTypeList = value.toUpperCase();
	}

	public void setVideoPref(boolean value)
	{
		this.videoPref = value;
	}

	public int getUnitSystem()
	{
		return this.unitSystem;
	}

	public void setVideoTransferDir(String value)
	{
		this.videoTransferDir = value;
	}

	public boolean isGtEnabled()
	{
		return this.gtEnabled;
	}

	public String getBluetoothAddress() {
		return bluetoothAddress;
	}

	public void setCoordFormat(int value)
	{
		// 0=Degrees, 1=Degrees/Min/Sec, 2=UTM, 3=MGR
		this.coordFormat = value != 0 && value != 1 && value != 2 && value != 3 ? 0 : value;
	}

	public void setDistanceFilterFromText(String value)
	{
		this.setDistanceFilter(FieldParser.parseIntOrMinusOne(value));
	}

	public void setDuettoEnabled(boolean value)
	{
		this.duettoEnabled = value;
	}

	public String getUnitSystemName()
	{
		String value;

		// 0=Nautical, 1=Metric, 2=English
		switch (this.unitSystem)
		{
			case 0:		value = "NAUTICAL";
						break;

			case 1:		value = "METRIC";
						break;

			case 2:		value = "ENGLISH";
						break;

			// An unknown unit writes an empty UNITS value, which setUnits then ignores, so the
			// current unit system stays.
			default:	value = "";
						break;
		}
		return value;
	}

	public void setVideoSource(String value) {
		this.videoSource = value;
	}

	public boolean isGtForward()
	{
		return this.gtForward;
	}

	public String getCameraTransferDir()
	{
		return this.cameraTransferDir;
	}

	public void setUnitSystem(int unit)
	{
		this.unitSystem = unit;
	}

	public void setExtraIp(String ipAddress)
	{
		this.extraIp = ipAddress;
	}

	public void setEulaAcknowledge(boolean value)
	{
		this.eulaAcknowledge = value;
	}

	public String getRelativeSource() {
		return this.relativeSource;
	}

	public void setRadarUrl(String value)
	{
		this.radarUrl = value;
	}

	/**
	 * Returns the gps assist setting, or false when a sensor needed for gps assist is missing.
	 */
	public boolean isGpsAssistEnabled()
	{
		SensorManager sensorManager = (SensorManager) LifeRingApplication.getInstance().getSystemService("sensor");

		if (sensorManager == null)
		{
			return false;
		}

		// Five sensors are needed here, one more than getEffectiveGpsSleep asks for, so a device
		// without a gyroscope can keep gps sleep but never gets gps assist.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null)
		{
			return this.gpsAssist;
		}

		return false;
	}

	public String getConnectionType()
	{
		return this.connectionType;
	}

	public void setRenderer(int value)
	{
		this.renderer = value != 0 && value != 1 && value != 2 ? 0 : value;
	}

	public void setFileTransferMode(String value)
	{
		// Enum.valueOf accepts only an exact constant name. Other text throws
		// IllegalArgumentException, and null throws NullPointerException.
		this.fileTransferMode = AppConstants.TransportProtocol.valueOf(value);
	}

	public void setExtraWhiteboard(boolean value)
	{
		this.extraWhiteboard = value;
	}

	public int getRenderer()
	{
		return this.renderer;
	}

	public boolean isGpsSleepOverride()
	{
		return this.gpsSleepOverride;
	}

	public int getStateCode()
	{
		return this.stateCode;
	}

	public void setRestoreMode(int restoreIndex)
	{
		// Indexes outside 0 to 2 become 0, which getRestoreName reports as NONE.
		restoreMode = restoreIndex < 0 || restoreIndex > 2 ? 0 : restoreIndex;
	}

	public void setHandsfreeDeviceName(String value)
	{
		this.handsfreeDeviceName = value;
	}

	public void setGtForward(boolean value) {
		this.gtForward = value;
	}

	public String getReportMode() {
		return reportMode;
	}

	public boolean isIgnoreGpsAccuracy() {
		return ignoreGpsAccuracy;
	}

	public LogLevel2 getLogLevel()
	{
		return this.logLevel;
	}

	public void setUserRole(int value)
	{
		this.userRole = value == 1 ? UserRole.LITE : (value == 2 ? UserRole.RESPONDER : (value == 3 ? UserRole.COMMANDER : UserRole.ADMIN));
	}

	public void setStartingHeading(String heading) {
		this.setHeading(FieldParser.parseDoubleOrZero(heading));
	}

	public void setGtEnabled(boolean flag) {
		this.gtEnabled = flag;
	}

	public String getRelayAddress() {
		return this.relayAddress;
	}

	public boolean isIterativeUpdate()
	{
		return this.iterativeUpdate;
	}

	public int getLogLevelOrdinal()
	{
		return this.logLevel.ordinal();
	}

	public void setCurrentSymbolSet(int value)
	{
		this.currentSymbolSet = value;
	}

	public void setIgnoreGpsAccuracy(String yesNoFlag)
	{
		ignoreGpsAccuracy = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setGpsAssist(boolean value)
	{
		// The value is stored even when sensors are missing. isGpsAssistEnabled still reports
		// false on such a device, and that false is what buildLocInitLines writes.
		this.gpsAssist = value;

		// gps assist needs all of its sensors
		if (!this.isGpsAssistEnabled())
		{
			LifeRingApplication.getInstance().getDataManager().logEntryToLevel('W', AppConstants.appTag, "Missing required sensors for GPS Assist - Not turning on", UserLog.DEFAULT_LEVEL);
		}
	}

	public int getRestoreMode()
	{
		return restoreMode;
	}

	public boolean isLegalMapAcknowledge() {
		return legalMapAcknowledge;
	}

	public String getDcgValue()
	{
		return this.dcgValue;
	}

	public void setFlavor(int value)
	{
		this.flavor = value == 1 ? AppFlavor.DISTRESS : (value == 2 ? AppFlavor.AISI : AppFlavor.LIFERING);
	}

	public void setIisRemote(String value)
	{
		this.iisRemoteAddress = value;
	}

	public void setGpsSleepOverride(boolean value)
	{
		this.gpsSleepOverride = value;
	}

	public UserRole getUserRole() {
		return this.userRole;
	}

	public boolean isLoginRequired()
	{
		return this.loginRequired;
	}

	public String getDisplaySources() {
		// Never null; an unset list reads as empty.
		return this.displaySources == null ? "" : this.displaySources;
	}

	public void setPendingCount(int value)
	{
		this.pendingCount = value;
	}

	public void setInternetMapUrl(String value)
	{
		this.internetMapUrl = value;
	}

	public void setRadioEnabled(boolean value)
	{
		this.radioEnabled = value;
	}

	public String getSapAddress() {
		return this.sapAddress;
	}

	public boolean isHomeShown()
	{
		return homeShown;
	}

	public String getRasterDisplayTypes() {
		// Never null; an unset list reads as empty.
		return this.displayTypeList == null ? "" : this.displayTypeList;
	}

	public void setAlertLevel(int value)
	{
		this.alertLevel = value;
	}

	public void setIterativeUpdate(String yesNoFlag)
	{
		this.iterativeUpdate = FieldParser.isTrueValue(yesNoFlag);
	}

	public void setLegalMapAcknowledge(boolean value) {
		this.legalMapAcknowledge = value;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public boolean isMilitaryUse()
	{
		return militaryUse;
	}

	public int getDistanceFilter()
	{
		return this.distanceFilter;
	}

	public void setUdpPort(int value)
	{
		this.udpPort = value;
	}

	public void setLabelName(String value) {
		this.labelName = value;
	}

	public void setLoginRequired(boolean flag)
	{
		this.loginRequired = flag;
	}

	public String getHostName()
	{
		return hostName;
	}

	public boolean isUsePacking()
	{
		return this.usePacking;
	}

	// ---- accessors under the names the screens, services and messages use ----

	/** Set once initialize() has loaded the licence and set up the config files. */
	public boolean ready;

	/** Loads the startup and user loc-init files. */
	public void start() {loadStartupLocInit();}
	/**
	 * Both rerun reloadLocInit, which rereads the files but neither the downloaded groups nor a
	 * default group.
	 */
	public void load() {reloadLocInit();}
	public void reset() {reloadLocInit();}
	public void save() {saveLocInit();}
	/**
	 * With no DCG value the name passed is empty, and ensureDefaultGroup then falls back to TEST.
	 */
	public void ensureDefaults() {ensureDefaultGroup(getGroupName());}

	public boolean isAck() {return isAcknowledge();}
	public boolean isAcknowledgeEnabled() {return isAcknowledge();}
	public boolean isBinaryEnabled() {return isBinary();}
	public boolean isMilitary() {return isMilitaryUse();}
	public boolean isPacked() {return isUsePacking();}
	public boolean isPeriodicRefresh() {return isDbPeriodicRefresh();}
	public void setPeriodicRefresh(boolean value) {setDbPeriodicRefresh(value);}
	public boolean isReports() {return isReportsPref();}
	public void setReports(boolean value) {setReportsPref(value);}
	public boolean isUdpForwardEnabled() {return isUdpForward();}
	public boolean isEnabled(LogLevel2 level) {return isAtLeast(level);}
	public boolean isLevelEnabled(LogLevel2 level) {return isAtLeast(level);}
	public boolean isLogLevelEnabled(LogLevel2 level) {return isAtLeast(level);}
	public boolean getVoiceAlert() {return isVoiceAlert();}
	public boolean getVoiceAlertEnabled() {return isVoiceAlert();}
	public void setAlertEnabled(boolean value) {setVoiceAlert(value);}
	public boolean isEncrypted() {return isEncodingEnabled();}
	public boolean isRasterMapsEnabled() {return isAutoRasterMaps();}
	public boolean useRasterMaps() {return isAutoRasterMaps();}
	public boolean isDarkMode() {return isBlackBackground();}
	public boolean isPttEnabled() {return isPttPref();}
	public boolean isVideoEnabled() {return isVideoPref();}
	public boolean isVoiceEnabled() {return isPttPref();}

	/** The size limits are lifted by DOWNSIZE_OVERRIDE; without it large photos are reduced. */
	public boolean isOverrideXferLimit() {return isDownsizeOverride();}
	public boolean isSizeLimitDisabled() {return isDownsizeOverride();}
	public boolean isLargeFileAllowed() {return isDownsizeOverride();}
	public boolean isLargeMediaAllowed() {return isDownsizeOverride();}
	public boolean isUnlimitedFiles() {return isDownsizeOverride();}
	public boolean allowsLargeUpload() {return isDownsizeOverride();}
	public boolean allowsLargePhotos() {return isDownsizeOverride();}
	public boolean isMediaSizeLimited() {return !isDownsizeOverride();}
	public boolean isPhotoReductionEnabled() {return !isDownsizeOverride();}
	public boolean isPhotoScalingEnabled() {return !isDownsizeOverride();}
	public long getMaxFileSize() {return getMaxTransferSize();}
	public void setMaxFileSize(long value) {setMaxTransferSize(value);}

	public AppFlavor getAppFlavor() {return getFlavor();}
	/** The flavor and the role decide the look of the boards (plain font for lite distress clients). */
	public AppFlavor getBoardAppearance() {return getFlavor();}
	public UserRole getDialogTypeface() {return getUserRole();}
	public AppFlavor getDeploymentMode() {return getFlavor();}
	public UserRole getRole() {return getUserRole();}
	public VoiceBackend getVoiceBackend() {return getPttProtocol();}
	public VoiceBackend getVoiceProtocol() {return getPttProtocol();}
	public void setVoiceBackend(int index) {setPttProtocol(index);}

	public String getServerHost() {return getPrimaryHost();}
	public String getHost() {return getHostName();}
	public String getServerIp() {return getIpAddress();}
	public int getServerPort() {return getPort();}
	/** The server address as text, empty when none is set. */
	public String getServerAddress() {return getPrimaryHost() == null ? "" : getPrimaryHost();}
	public UpperKey getPrimaryServer() {return getPrimaryAddress();}
	public UpperKey getSecondaryServer() {return getSecondaryAddress();}
	public int getTransferPort() {return getFileTransferPort();}
	public int getUdtPort() {return getFileTransferPort();}
	public String getForwardHost() {return getUdpAddress();}
	public int getForwardPort() {return getUdpPort();}
	public int getCoordinateFormat() {return getCoordFormat();}
	public int getPositionFormat() {return getCoordFormat();}
	public int getDistanceUnit() {return getUnitSystem();}
	public int getMapOrientation() {return getOrientation();}
	public void setMapOrientation(int value) {setOrientation(value);}
	public int getReportInterval() {return getUpdateRate();}
	public int getUpdateInterval() {return getUpdateRate();}
	public int getMode() {return getModeIndex();}
	public String getName() {return getStoredName();}
	public TruncatedText2 getHandsetName() {return getLocationName();}
	public void setHandsetName(TruncatedText2 value) {setLocationName(value);}
	public void setHandsetName(String value) {setLocationNameFromText(value);}
	public String getNetworkRole() {return getConnectionType();}
	public String getConnectionRole() {return getConnectionType();}
	public void setNetworkRole(String value) {setConnectionType(value);}
	public String getAudioDir() {return getAudioTransferDir();}
	public String getAudioPath() {return getAudioTransferDir();}
	public String getPhotoDir() {return getPhotoTransferDir();}
	public String getPhotoPath() {return getPhotoTransferDir();}
	public void setPhotoPath(String value) {setPhotoTransferDir(value);}
	public String getVideoDir() {return getVideoTransferDir();}
	public String getVideoDirectory() {return getVideoTransferDir();}
	public String getVideoPath() {return getVideoTransferDir();}
	public String getCameraDir() {return getCameraTransferDir();}
	public String getCameraDirectory() {return getCameraTransferDir();}
	public String getCameraPath() {return getCameraTransferDir();}
	public String getPicturesPath() {return getCameraTransferDir();}
	public String getActiveTypes() {return getRasterTypes() == null ? "" : getRasterTypes();}
	public String getFeatureCodes() {return getActiveTypes();}
	public String getTypeSetting() {return getActiveTypes();}

	// No setting feeds this flag. VOICECALL commands carry up to 255 characters
	// (CommandMessage.toBytes), which the 100-character cut would break, so it is on.
	private boolean longMessages = true;
	public boolean isLongMessageEnabled() {return longMessages;}
	public boolean isLongMessagesEnabled() {return longMessages;}
	public boolean isLongTextEnabled() {return longMessages;}
	public boolean isExtendedTracks() {return longMessages;}

	private boolean localTime;
	public boolean isLocalTime() {return localTime;}
	public boolean isLocalTimeEnabled() {return localTime;}
	public boolean useLocalTime() {return localTime;}
	public boolean useLocalTimeZone() {return localTime;}
	public void setLocalTime(boolean value) {localTime = value;}

	private UpperKey androidKey = new UpperKey();
	private UpperKey phoneKey = new UpperKey();
	public void setAndroidKey(UpperKey key) {androidKey = key;}
	public void setPhoneKey(UpperKey key) {phoneKey = key;}
	/**
	 * The phone key when it holds a value, else the android key; both start empty.
	 */
	public UpperKey getPrimaryKey() {return phoneKey.length() > 0 ? phoneKey : androidKey;}
	public UpperKey getHandsetNumber() {return getSecondaryAddress();}
	public String getHandsetId() {return androidKey.getValue();}
	public String getLastNumber() {return phoneKey.getValue();}

	/** The map tile server (INTERNET_MAP_URL of the loc-init file); tiles are read from URL{z}/{x}/{y}.png. */
	public String getTileServerUrl() {return getInternetMapUrl() == null ? "" : getInternetMapUrl();}
	/** The server URL the key management message (channel 6) hands the application. */
	public String getBaseUrl() {return settings.getBaseUrl() == null ? "" : settings.getBaseUrl();}
	public String getServerUrl() {return getBaseUrl();}
	public String getWeatherApi() {return getRadarUrl();}

	private String mediaHost = "";
	private String mediaPort = "";
	public String getMediaHost() {return mediaHost;}
	/**
	 * Null is stored as empty, so the length checks in hasVideoEndpoint never meet null.
	 */
	public void setMediaHost(String value) {mediaHost = value == null ? "" : value;}
	public String getMediaPort() {return mediaPort;}
	public void setMediaPort(String value) {mediaPort = value == null ? "" : value;}
	public String getVideoHost() {return mediaHost;}
	public String getVideoPort() {return mediaPort;}
	public String getAudioHost() {return mediaHost;}
	private String radioHost = "";
	public String getRadioHost() {return radioHost;}
	private String remoteAddress = "";
	public String getRemoteAddress() {return remoteAddress;}
	private String resolvedAddress = "";
	public void setResolvedAddress(String value) {resolvedAddress = value;}
	public String getResolvedAddress() {return resolvedAddress;}
	private String broadcastAddress = "";
	public void setBroadcastAddress(String value) {broadcastAddress = value;}
	public String getBroadcastAddress() {return broadcastAddress;}
	/** A server definition's extra info is its address and its priority its port. */
	public void setExtraInfo(String value) {setPrimaryHost(value);}
	public void setPriority(int value) {setPort(value);}
	public int getReceivePort() {return getUdpPort();}
	/** The port typed in the settings is the connection's port. */
	public int getListenPort() {return getPort();}
	private int protocolIndex = 1;
	public int getProtocolIndex() {return protocolIndex;}
	private int serverIndex;
	public int getServerIndex() {return serverIndex;}
	public String getServerOption() {return getServerDomain();}
	/** The network role (SERVER, BROADCAST, UDP_RECEIVE), empty when none is set. */
	public String getTransportLabel() {return getConnectionType() == null ? "" : getConnectionType();}
	/** The transport name of the protocol setting (NONE, TCP, UDP). */
	public String getTransport() {return new ServerDefinition().toProtocolName(protocolIndex);}

	/** The default group is the DCG setting. */
	public String getDefaultGroup() {return dcgValue == null ? "" : dcgValue;}
	public void setDefaultGroup(String value) {setDcgValue(value == null ? "" : value);}
	public String getGroupName() {return getDefaultGroup();}
	private String alertId = "";
	public String getAlertId() {return alertId;}
	/** The own call sign is the own address: the call server names the unit by it, and other units call it by it. */
	public String getCallSign() {return getPrimaryAddress().getValue();}
	private String securityNumber = "";
	public String getSecurityNumber() {return securityNumber;}
	private String modType = "";
	public String getModType() {return modType;}
	public String getPttDeviceName() {return getHandsfreeDeviceName();}
	public String getDeviceModel() {return android.os.Build.MODEL;}
	public String getMapSource() {return mapTypeText;}
	public String getMapsPath() {return getStoredName();}
	private String mapName = "";
	public void setMapName(String value) {mapName = value;}
	private String mapPath = "";
	public void setMapPath(String value) {mapPath = value;}
	private String mapTypeText = "";
	/** The map type as set, such as "OS;" or "2;". */
	public void setMapType(String value) {mapTypeText = value == null ? "" : value;}
	/** The number at the start of the map type, 0 when it does not start with one. */
	public int getMapType() {
		// Counts the leading digits: 12; gives 12, and OS; gives 0. A run of digits too long for
		// an int makes parseInt throw.
		int i = 0;
		while (i < mapTypeText.length() && Character.isDigit(mapTypeText.charAt(i))) i++;
		return i == 0 ? 0 : Integer.parseInt(mapTypeText.substring(0, i));
	}
	public boolean isMapTypeOther() {return mapTypeText.startsWith("OTHER");}
	private String customSourceList = "";
	public String getCustomSourceList() {return customSourceList;}
	private String overlaySourceList = "";
	public String getOverlaySourceList() {return overlaySourceList;}
	private String rasterSourceList = "";
	public String getRasterSourceList() {return rasterSourceList;}
	private boolean overlaySourcesDirty;
	public boolean isOverlaySourcesDirty() {return overlaySourcesDirty;}
	public void setOverlaySourcesDirty(boolean value) {overlaySourcesDirty = value;}
	private boolean rasterSourcesDirty;
	public boolean isRasterSourcesDirty() {return rasterSourcesDirty;}
	public void setRasterSourcesDirty(boolean value) {rasterSourcesDirty = value;}
	/** The sources of a ';'-separated list, blanks left out. */
	public String[] splitSources(String list) {
		ArrayList<String> out = new ArrayList<>();
		if (list != null) {
			// Example: ' OS; ;MM' gives OS and MM, with blanks trimmed and empty pieces skipped.
			for (String each : list.split(";")) {
				if (each.trim().length() > 0) out.add(each.trim());
			}
		}
		return out.toArray(new String[0]);
	}

	/** The map renderer (RENDERER, renderer_preference): 0 OpenLayer, 1 OpenStreet, 2 Google. */
	public int getMapMode() {return getRenderer();}
	public int getMapEngine() {return getRenderer();}
	public int getMapProvider() {return getRenderer();}
	private int mapLevel;
	public void setMapLevel(int value) {mapLevel = value;}
	public int getMapLevel() {return mapLevel;}
	public void resetMapState() {mapName = ""; mapPath = ""; mapLevel = 0;}
	public int getCompassMode() {return getOrientation();}
	/** The grid is the MGRS grid, drawn with coordinate format 3. */
	public int getNavigationMode() {return getCoordFormat();}
	public int getRotationMode() {return getOrientation();}
	public int getViewMode() {return getRenderer();}
	public int getGridType() {return getCoordFormat();}
	private int rangeMode;
	public int getRangeMode() {return rangeMode;}
	public void setRangeSetting(int value) {rangeMode = value;}
	private int linkMode;
	public int getLinkMode() {return linkMode;}
	private int photoMode;
	public int getPhotoMode() {return photoMode;}
	public int getSymbolMode() {return getCurrentSymbolSet();}
	public int getSymbolStandard() {return getCurrentSymbolSet();}
	public int getSymbologyMode() {return getCurrentSymbolSet();}
	public int getLabelTextSize() {return getLabelSize();}
	public boolean useLightLabels() {return isBlackBackground();}
	private int markerFrameHeight, markerFrameWidth, markerIconHeight, markerIconWidth, markerIconMargin;
	public int getMarkerFrameHeight() {return markerFrameHeight;}
	public void setMarkerFrameHeight(int value) {markerFrameHeight = value;}
	public int getMarkerFrameWidth() {return markerFrameWidth;}
	public void setMarkerFrameWidth(int value) {markerFrameWidth = value;}
	public int getMarkerIconHeight() {return markerIconHeight;}
	public void setMarkerIconHeight(int value) {markerIconHeight = value;}
	public int getMarkerIconWidth() {return markerIconWidth;}
	public void setMarkerIconWidth(int value) {markerIconWidth = value;}
	public int getMarkerIconMargin() {return markerIconMargin;}
	public void setMarkerIconMargin(int value) {markerIconMargin = value;}

	/** Which map received drawings and markers go to: the renderer (2 is the native Google map). */
	public int getForwardingMode() {return getRenderer();}
	private int routeService;
	public int getRouteService() {return routeService;}
	private int routingMode;
	public int getRoutingMode() {return routingMode;}
	private int serviceMode;
	public int getServiceMode() {return serviceMode;}
	public int getJuConfig() {return getJuCode();}
	private int groupAlarmType;
	public int getGroupAlarmType() {return groupAlarmType;}
	private int groupAlertMultiplier = 1;
	public int getGroupAlertMultiplier() {return groupAlertMultiplier;}
	public int getPersistence() {return getPersistentMode();}
	private int gpsQuality;
	public int getGpsQuality() {return gpsQuality;}
	private char fixType = ' ';
	public void setFixType(char value) {fixType = value;}
	private int sampleCount;
	public int getSampleCount() {return sampleCount;}
	/** The last published latitude (the reference the next fix's distance is measured from). */
	public double getSpeedLimit() {return getLatitude();}
	/**
	 * Knots become meters per second, at 1852 m per nautical mile over 3600 s, so 10 knots gives
	 * about 5.14. Any other unit is stored unchanged.
	 */
	public void setSpeedWithUnit(float value, MeasureUnit unit) {fix.setSpeed(unit == MeasureUnit.KNOTS ? value * 1852.0 / 3600.0 : value);}
	private double alertRadius;
	public double getAlertRadius() {return alertRadius;}
	/** The last published longitude. */
	public double getNoiseFloor() {return getLongitude();}
	private double threshold;
	public double getThreshold() {return threshold;}
	private long bandwidth = 1536000L;
	public long getBandwidth() {return bandwidth;}
	private long dataRate;
	public long getDataRate() {return dataRate;}
	private int currentValue;
	public int getCurrentValue() {return currentValue;}
	private String lastTransferName = "";
	private long lastTransferSize;
	public void setLastTransferName(String value) {lastTransferName = value;}
	public void setLastTransferSize(long value) {lastTransferSize = value;}
	private long photoSize;
	public void setPhotoSize(long value) {photoSize = value;}
	public void setPhotoSize(int value) {photoSize = value;}
	/** The emergency screen sets the alert id when an emergency is declared. */
	public void setTestValue(String value) {alertId = value;}

	private boolean publicHeader, autoRefresh, autoStart, chatNotification = true, sendTone, fireAlertMuted;
	public boolean isPublicHeader() {return publicHeader;}
	public boolean isAutoRefresh() {return autoRefresh;}
	public boolean isAutoStart() {return autoStart;}
	public boolean isChatNotificationEnabled() {return chatNotification;}
	public boolean isSendToneEnabled() {return sendTone;}
	public boolean isFireAlertMuted() {return fireAlertMuted;}
	private boolean datagramMode, listenEnabled, streaming, offlineMode, resetOnStart;
	public boolean isDatagramMode() {return datagramMode;}
	public boolean isListenEnabled() {return listenEnabled;}
	/** Outgoing messages are packed into one transport message with USE_PACKING. */
	public boolean isQueueEnabled() {return isUsePacking();}
	public boolean isStreaming() {return streaming;}
	public boolean isOfflineMode() {return offlineMode;}
	public boolean isResetOnStart() {return resetOnStart;}
	private boolean deadReckoning, stationary, vibrate, speedSource, trackingEnabled = true;
	public boolean isDeadReckoningEnabled() {return deadReckoning;}
	public boolean isStationary() {return stationary;}
	public boolean isVibrateEnabled() {return vibrate;}
	public boolean hasSpeedSource() {return speedSource;}
	public boolean isTrackingEnabled() {return trackingEnabled;}
	private boolean localCache, localDb, pictureCache, siteImages, weatherShown, mediaDisabled;
	public boolean isLocalCacheEnabled() {return localCache;}
	public boolean isLocalDbEnabled() {return localDb;}
	public boolean isPictureCacheEnabled() {return pictureCache;}
	public boolean isSiteImagesEnabled() {return siteImages;}
	public boolean isWeatherShown() {return weatherShown;}
	public boolean isMediaDisabled() {return mediaDisabled;}
	private boolean syncEnabled, fixedPoints, showAvailable, showDetails;
	public boolean isSyncEnabled() {return syncEnabled;}
	public boolean isFixedPoints() {return fixedPoints;}
	public void setFixedPoints(boolean value) {fixedPoints = value;}
	public boolean isShowAvailable() {return showAvailable;}
	public void setShowAvailable(boolean value) {showAvailable = value;}
	public boolean showDetails() {return showDetails;}
	/** GT_ENABLED turns the goTenna link on, ROCKSTAR_ENABLED the RockSTAR (Rock connect) link. */
	public boolean isGotennaEnabled() {return isGtEnabled();}
	public boolean isRockConnectEnabled() {return isRockstarEnabled();}
	private boolean hybridMode, extendedTimeout, attachmentBroadcast, profilePhotoLocked, objectTypeSelection = true;
	public boolean isHybridMode() {return hybridMode;}
	public boolean isExtendedTimeoutEnabled() {return extendedTimeout;}
	public boolean isAttachmentBroadcastEnabled() {return attachmentBroadcast;}
	public boolean isProfilePhotoLocked() {return profilePhotoLocked;}
	public boolean isObjectTypeSelectionEnabled() {return objectTypeSelection;}
	private boolean compromised, navAvailable, watchDevice, spacesAllowed, configEnabled = true, holdFireActive, mumbleTransmitting;
	public boolean isCompromised() {return compromised;}
	public boolean isNavAvailable() {return navAvailable;}
	public boolean isWatchDevice() {return watchDevice;}
	public boolean allowsSpaces() {return spacesAllowed;}
	public boolean isEnabled() {return configEnabled;}
	public boolean isDisabled() {return !configEnabled;}
	public void setEnabled(boolean value) {configEnabled = value;}
	public int enabled() {return configEnabled ? 1 : 0;}
	public boolean isAvailable() {return ready;}
	public void setHoldFireActive(boolean value) {holdFireActive = value;}
	public void setMumbleTransmitting(boolean value) {mumbleTransmitting = value;}
	public void clearCallState() {mumbleTransmitting = false; holdFireActive = false;}

	/** Battery level in percent, from the sticky battery broadcast. */
	public int getBatteryLevel() {
		// A null receiver returns the sticky battery intent without registering anything. Level 45
		// of scale 50 gives 90; missing extras or no intent give -1.
		Intent battery = settings.registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) return -1;
		int level = battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
		return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
	}
	/** Free bytes in the external storage. */
	public long getStorageBytes() {return Environment.getExternalStorageDirectory().getFreeSpace();}
	public boolean isWifiConnected() {
		// A missing service or no active network gives false; only a connected Wi-Fi network
		// counts.
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) settings.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
	}
	/**
	 * Judged only by whether a bluetooth address is stored; no adapter is queried.
	 */
	public boolean isBluetoothConnected() {return getBluetoothAddress() != null && getBluetoothAddress().length() > 0;}

	/** Drops characters a loc-init value cannot hold (the field separators). */
	public String validateInput(String value) {return value == null ? "" : value.replace(";", "").replace("\t", " ").trim();}
	/** The value of the loc-init line whose key is key, null when there is none. */
	public String lookupValue(String key) {
		// Builds every line on each call and returns the text after the first blank of the first
		// line whose key matches, so UNITS ENGLISH gives ENGLISH. Key-only lines such as
		// NO_ENCODING have no blank and return null.
		for (String line : buildLocInitLines()) {
			int sp = line.indexOf(' ');
			if (sp > 0 && line.substring(0, sp).equals(key)) return line.substring(sp + 1);
		}
		return null;
	}

	// ---- map request filters: lists of (key, value) options a map request carries ----

	/** The raster options chosen for map requests. */
	public ArrayList<String> getRasterKey() {return getRasterOptions();}

	/** The codes of a ';'-separated type list, such as "TV;CV;". */
	public ArrayList<String> toKeyList(String types) {return new ArrayList<>(java.util.Arrays.asList(splitSources(types)));}

	/** One (key, value) option per value. */
	public ArrayList<NamePair> selectEntries(String key, ArrayList<String> values) {return toPairs(key, values);}

	/** One (code, "") option per code. */
	public ArrayList<NamePair> selectEntries(ArrayList<String> codes) {
		ArrayList<NamePair> out = new ArrayList<>();
		for (String code : codes) out.add(new NamePair(code, ""));
		return out;
	}

	/**
	 * The base options followed by one (key, code) option per selected code; nothing when the
	 * base is empty, since the selection narrows the base.
	 */
	public ArrayList<NamePair> selectEntries(String key, ArrayList<NamePair> codes, ArrayList<NamePair> base) {
		ArrayList<NamePair> out = new ArrayList<>();
		// A null or empty base gives an empty list, whatever codes are chosen. With base (A, 1),
		// codes (TV, '') and key type, the result is (A, 1), (type, TV).
		if (base == null || base.isEmpty()) return out;
		out.addAll(base);
		for (NamePair code : codes) out.add(new NamePair(key, code.getFirst()));
		return out;
	}

	private int[] lastTileRequest = new int[5];
	private ArrayList<NamePair> lastTileFilter = new ArrayList<>();

	/** Remembers the tile range, zoom and options of the last request answered from local maps. */
	public void recordTileRequest(int north, int west, int south, int east, int zoom, ArrayList<NamePair> filter) {
		// The filter list itself is kept, not a copy; null is stored as an empty list.
		lastTileRequest = new int[] {north, west, south, east, zoom};
		lastTileFilter = filter == null ? new ArrayList<NamePair>() : filter;
	}

	public int[] getLastTileRequest() {return lastTileRequest;}
	public ArrayList<NamePair> getLastTileFilter() {return lastTileFilter;}

	public UpperKey getOwnAddress() {return getPrimaryAddress();}

	/** The transport of the protocol setting, NONE when it names none. */
	public AppConstants.TransportProtocol getTransportProtocol() {
		for (AppConstants.TransportProtocol p : AppConstants.TransportProtocol.values()) {
			// Compares each constant name with the transport name, ignoring case; no match gives
			// NONE.
			if (p.name().equalsIgnoreCase(getTransport())) return p;
		}
		return AppConstants.TransportProtocol.NONE;
	}

	private int fileOptions;
	public int getFileOptions() {return fileOptions;}

	// ---- the settings screen's names for the loc-init settings ----
	public boolean isAmp() {return isAmpEnabled();}
	public boolean isAmpNotification() {return isAmpEnabled();}
	public void setAmp(boolean value) {setAmpEnabled(value);}
	public boolean isPamp() {return isPampEnabled();}
	public boolean isPampNotification() {return isPampEnabled();}
	public void setPamp(boolean value) {setPampEnabled(value);}
	public boolean isPtt() {return isPttPref();}
	public boolean isPttNotification() {return isPttPref();}
	public void setPtt(boolean value) {setPttPref(value);}
	public boolean isVideo() {return isVideoPref();}
	public boolean isVideoNotification() {return isVideoPref();}
	public void setVideo(boolean value) {setVideoPref(value);}
	public boolean isReport() {return isReportsPref();}
	public boolean isReportNotification() {return isReportsPref();}
	public void setReport(boolean value) {setReportsPref(value);}
	public boolean isDrawGrid() {return isGridPref();}
	public void setDrawGrid(boolean value) {setGridPref(value);}
	public boolean isNightVision() {return isBlackBackground();}
	public void setNightVision(boolean value) {setBlackBackground(value);}
	public boolean isRadio() {return isRadioEnabled();}
	public void setRadioMode(boolean value) {setRadioEnabled(value);}
	public boolean isRasterMaps() {return isAutoRasterMaps();}
	public void setRasterMaps(boolean value) {setAutoRasterMaps(value);}
	public boolean isVectorMaps() {return isAutoVectorMaps();}
	public void setVectorMaps(boolean value) {setAutoVectorMaps(value);}
	public boolean isOverrideTransferLimit() {return isDownsizeOverride();}
	public void setOverrideXferLimit(boolean value) {setDownsizeOverride(value);}
	public boolean isSourceEnabled(int index) {return isMapEnabled(index);}
	public boolean isLogEnabled(LogLevel2 level) {return isAtLeast(level);}
	public boolean hasFeature(LogLevel2 level) {return isAtLeast(level);}

	public int getProtocol() {return protocolIndex;}
	public void setProtocol(int index) {protocolIndex = index;}
	public String getVideoIp() {return mediaHost;}
	public void setVideoIp(String value) {setMediaHost(value);}
	public void setVideoPort(String value) {setMediaPort(value);}
	public boolean hasVideoEndpoint() {return mediaHost.length() > 0 && mediaPort.length() > 0;}
	private boolean videoRestartPending;
	/** Asks for the video client to be restarted with the new endpoint. */
	public void restartVideo() {videoRestartPending = true;}
	public boolean isVideoRestartPending() {return videoRestartPending;}
	public void setAudioPath(String value) {setAudioTransferDir(value);}
	public void setCameraPath(String value) {setCameraTransferDir(value);}
	public void setVideoPath(String value) {setVideoTransferDir(value);}
	public String getDisplaySource() {return getDisplaySources();}
	public void setDisplaySource(String value) {setDisplaySources(value);}
	public String getDisplayType() {return getRasterDisplayTypes();}
	public void setDisplayType(String value) {setRasterDisplayTypes(value);}
	public String getRasterType() {return getRasterTypes();}
	public void setRasterType(String value) {setRasterTypes(value);}
	public String getRasterSource() {return rasterSourceList;}
	/**
	 * Null is stored as empty, and the raster sources are marked dirty so the overlay redraw check
	 * sees the change.
	 */
	public void setRasterSource(String value) {rasterSourceList = value == null ? "" : value; rasterSourcesDirty = true;}
	public String getServer() {return getPrimaryHost();}
	public void setServerAddress(String value) {setPrimaryHost(value);}
	public void setServerInfo(String serverName, String serverDomain) {setServer(serverName, serverDomain);}
	/** The preferences screen stores the chosen server name with the current domain. */
	public void storeSetting(String serverName, String value) {setServer(serverName, value);}
	public String getSettingValue() {return getServerDomain();}
	public void setPrimary(String host) {setPrimaryHost(host);}
	/** The chosen server definition's second value is its port. */
	public void setSecondary(String host) {setSecondaryHost(host); setPortFromText(host);}
	private ServerDefinition selectedServer;
	public void setSelectedServer(ServerDefinition def) {selectedServer = def;}
	public ServerDefinition getSelectedServer() {return selectedServer;}
	/** Selects the named server definition. */
	public void setServerSelection(String name, UpperKey address) {
		selectedServer = ServerDefinitionStore.findByName(name);
	}
	public String getLocalName() {return getServerAddress();}
	public void setHandsetNumber(String value) {setPhoneNumber(value);}
	public UpperKey getPhone() {return getPrimaryAddress();}
	public UpperKey getPhoneSetting() {return getPrimaryAddress();}
	public UpperKey getHandsetInfo() {return getSecondaryAddress();}
	public UpperKey getHandsetKey() {return getPrimaryKey();}
	public TruncatedText2 getProfile() {return getLocationName();}
	public TruncatedText2 getNameSetting() {return getLocationName();}
	public TruncatedText2 getNameInfo() {return getLocationName();}
	public TruncatedText2 getUserProfile() {return getLocationName();}
	public TruncatedText2 getLocalUser() {return getLocationName();}
	public String getOwnerUid() {return getPrimaryAddress().getValue();}
	public String getOwnerId() {return getPrimaryAddress().getValue();}
	public UpperKey getGroupUid() {return new UpperKey(getDefaultGroup());}
	public int getCoordinateFormatIndex() {return getCoordFormat();}
	public int getCoordinateIndex() {return getCoordFormat();}
	public void setCoordPreference(int value) {setCoordFormat(value);}
	public int getDistanceUnitIndex() {return getUnitSystem();}
	public void setUnitsPreference(int value) {setUnitSystem(value);}
	public int getSymbologyIndex() {return getCurrentSymbolSet();}
	public void setSymbolSet(int value) {setCurrentSymbolSet(value);}
	public void setRendererPreference(int value) {setRenderer(value);}
	public void setRestoreIndex(int value) {setRestoreMode(value);}
	/** The update time (seconds) and update distance (meters) the settings screen's lists select. */
	public int getOrientationDegrees() {return getUpdateRate();}
	public int getOrientationMode() {return getUpdateDistance();}
	public int getLabelModeIndex() {return getRenderer();}
	public int getUpdateTime() {return getUpdateRate();}
	public void setUpdateTime(int seconds) {setUpdateRate(seconds);}
	public int getQueryModeIndex() {return getRestoreMode();}
	/** Local time (rather than Zulu) as the time setting chose it. */
	public void setTwelveHour(boolean value) {setLocalTime(value);}
	public boolean isToggleEnabled() {return isLocalTime();}
	/**
	 * Trims before parsing. Null becomes empty, which Integer.parseInt rejects, so the port
	 * becomes -1.
	 */
	public void setListenPort(String value) {setPortFromText(value == null ? "" : value.trim());}
	private boolean mapReload, rasterReload, mapAvailabilityChanged;
	public void setMapReload(boolean value) {mapReload = value;}
	public void setRasterReload(boolean value) {rasterReload = value;}
	public boolean isMapAvailabilityChanged() {return mapAvailabilityChanged;}
	public boolean isMapRedrawNeeded() {return mapReload;}
	/**
	 * True when either a raster reload is pending or the overlay sources are marked dirty.
	 */
	public boolean isOverlayRedrawNeeded() {return rasterReload || overlaySourcesDirty;}
	private final ArrayList<String> pinnedNetworks = new ArrayList<>();
	public ArrayList<String> getPinnedNetworks() {return pinnedNetworks;}
	public ArrayList<String> toSelectionList(String[] values) {return toList(values);}
	/** The base options followed by one (key, code) option per selected code, as selectEntries. */
	public ArrayList<NamePair> filterByType(String key, ArrayList<String> codes, ArrayList<NamePair> base) {return selectEntries(key, selectEntries(codes), base);}
	/** The unit name the records of this handset carry. */
	public TruncatedText2 getDistressLog() {return getLocationName();}
	public TruncatedText2 getUserName() {return getLocationName();}
	/** The own address, which names the inviter of a group invitation. */
	public UpperKey getOwnIdentity() {return getPrimaryAddress();}
	/** The server the geodata service is reached at. */
	public String getSettings() {return getServerUrl();}
	/** The map type as set, such as "OS;" or "2;" (getMapType gives its number). */
	public String getMapTypeText() {return mapTypeText;}
	/** The handset's own settings: its phone number is the secondary address. */
	public LocationInit getOwnUser() {return this;}
	public String getPhoneNumber() {return getSecondaryAddress().getValue();}
	public String getTransportMode() {return getNetworkRole();}
}
