package app.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.lornevex.android.apps.lifering.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * One track (unit) known to the app: its keys and names, its last position and motion,
 * its details record, its position history and its display flags.
 */
public class TrackFile {

	/** The position history; the time is when it was last extended. */
	public static class History extends ArrayList<FixPosition> {
		private long time;
		public void setTime(long time) {this.time = time;}
		public long getTime() {return time;}
	}

	private UpperKey key = new UpperKey();
	private UpperKey origin = new UpperKey();
	private UpperKey name = new UpperKey();
	private UpperKey callSign = new UpperKey();
	private UpperKey stationId = new UpperKey();
	private UpperKey user = new UpperKey();
	private UpperKey address = new UpperKey();
	private UpperKey target = new UpperKey();
	private Label label = new Label();
	private String guid = "";
	private String originName = "";
	private String symbol = "";
	private TrackDetails details = new TrackDetails();
	private final History history = new History();

	private int index;
	private int trackNumber;
	private int colorIndex = -1;
	private int drawingIndex;
	private int timeoutSec = -1;
	private int retries;
	private int errorCount;
	private int mediaState;
	private int pictureState;
	private int pointCount;
	private int timeFrame;
	private int batteryLevel;
	private int mode;
	private int orientation;
	private int pendingAck = -1;
	private long updateTime;
	private long updateKey;
	private char status = ' ';
	private char fixQuality = ' ';
	private char tagCode = ' ';
	private char sourceCode = ' ';
	private AppConstants.RadioMode radioMode = AppConstants.RadioMode.XMIT_RCV;
	private AppConstants.SourceStatus provider = AppConstants.SourceStatus.OFF;

	private double velocity;
	private double currentSpeed;
	private double minSpeed;
	private double speedLimit;
	private double pitch;
	private double roll;
	private double yaw;
	private int weight = 100;

	private boolean ownTrack;
	private boolean paused;
	private boolean active = true;
	private boolean alerting;
	private boolean fenceAlert;
	private boolean inFence = true;
	private boolean amplified;
	private boolean archived;
	private boolean changed;
	private boolean newMessage;
	private boolean ptt;
	private boolean pttActive;
	private boolean assistance;
	private boolean blackSquare;
	private boolean blinkOn;
	private boolean blinkSymbol;
	private boolean blinkText;
	private boolean flashing;
	private boolean flashHidden;
	private boolean firstTrack;
	private boolean inNet;
	private boolean listed = true;
	private boolean networkUser;
	private boolean site;
	private boolean verified;
	private boolean valid = true;
	private boolean mapped;
	private boolean persistent;
	private boolean temporary;
	private boolean tracking = true;
	private boolean visible = true;
	private boolean autoClose;
	private char kind = 'P';
	private int symbolId = -1;
	private int iconIndex = -1;
	private int eventType;
	private String alias = "";
	private String info = "";
	private String streamId = "";

	public TrackFile() {
	}

	public UpperKey getKey() {return key;}
	public void setKey(UpperKey key) {this.key = key;}
	public UpperKey getOwnerKey() {return key;}
	public void setOwnerKey(UpperKey ownerKey) {this.key = ownerKey;}
	public UpperKey getOrigin() {return origin;}
	public void setOrigin(UpperKey origin) {this.origin = origin;}
	/** The route name is the track's name. */
	public UpperKey getRoute() {return name;}
	public void setRoute(UpperKey route) {this.name = route;}
	public UpperKey getName() {return name;}
	public void setName(UpperKey name) {this.name = name;}
	/** A track's identity is its unit's name, as the reports set it. */
	public UpperKey getIdentity() {return name;}
	public void setIdentity(UpperKey identity) {this.name = identity;}
	public UpperKey getCallSign() {return callSign;}
	public UpperKey getStationId() {return stationId;}
	public UpperKey getUser() {return user;}
	public UpperKey getAddress() {return address;}
	public void setAddress(UpperKey address) {this.address = address;}
	public UpperKey getTarget() {return target;}
	public void setTarget(UpperKey target) {this.target = target;}
	public Label getLabel() {return label;}
	public String getGuid() {return guid;}
	public void setGuid(String guid) {this.guid = guid;}
	public void setOriginName(String name) {this.originName = name; this.origin = new UpperKey(name);}
	/** A track has video while it carries a stream. */
	public String getVideoUrl() {return streamId;}
	public String getSymbol() {return symbol;}

	public TrackDetails getDetails() {return details;}
	/** The details record, under the name the amplification messages use. */
	public TrackDetails getStatistics() {return details;}
	public History getHistory() {return history;}
	public int getHistoryCount() {return history.size();}
	/** The history's limits: at most that many points (0: no limit of its own), from the last that many minutes (0: all). */
	public int getPointCount() {return pointCount;}
	public void setPointCount(int pointCount) {this.pointCount = pointCount;}
	public int getTimeFrame() {return timeFrame;}
	public void setTimeFrame(int timeFrame) {this.timeFrame = timeFrame;}

	/** Appends the current fix to the history, then drops the oldest points beyond its limits (and the settings' maximum). */
	public void addHistory(int maxPoints) {
		synchronized (history) {
			FixPosition fix = new FixPosition(details.getFixPosition());
			fix.setTimestamp(System.currentTimeMillis());
			history.add(fix);
			history.setTime(fix.getTimestamp());
			int max = pointCount > 0 && (maxPoints <= 0 || pointCount < maxPoints) ? pointCount : maxPoints;
			while (!history.isEmpty() && ((max > 0 && history.size() > max)
					|| (timeFrame > 0 && fix.getTimestamp() - history.get(0).getTimestamp() > timeFrame * DateUtils.MINUTE_IN_MILLIS))) {
				history.remove(0);
			}
		}
	}

	public int getIndex() {return index;}
	public void setIndex(int index) {this.index = index;}
	/** The track id is its number. */
	public int getTrackId() {return trackNumber;}
	public void setTrackId(int trackId) {this.trackNumber = trackId;}
	public int getTrackNumber() {return trackNumber;}
	public void setTrackNumber(int trackNumber) {this.trackNumber = trackNumber;}
	public int getColorIndex() {return colorIndex;}
	public void setColorIndex(int colorIndex) {this.colorIndex = colorIndex;}
	public int getDrawingIndex() {return drawingIndex;}
	public void setDrawingIndex(int drawingIndex) {this.drawingIndex = drawingIndex;}
	public int getTimeoutSec() {return timeoutSec;}
	public void setTimeoutSec(int timeoutSec) {this.timeoutSec = timeoutSec;}
	public int getRetries() {return retries;}
	public void setRetries(int retries) {this.retries = retries;}
	public int getErrorCount() {return errorCount;}
	public void setErrorCount(int errorCount) {this.errorCount = errorCount;}
	public void setMediaState(int mediaState) {this.mediaState = mediaState;}
	public int getMediaState() {return mediaState;}
	public int getPictureState() {return pictureState;}
	public int getBatteryLevel() {return batteryLevel;}
	public int getMode() {return mode;}
	public int getOrientation() {return orientation;}
	public void setOrientation(int orientation) {this.orientation = orientation;}
	/** The own position's status character, sent with each position report. */
	public void setDeviceStatus(char status) {this.status = status;}
	public int getPendingAck() {return pendingAck;}
	public void setPendingAck(int pendingAck) {this.pendingAck = pendingAck;}
	public long getUpdateTime() {return updateTime;}
	public void setUpdateTime(long updateTime) {this.updateTime = updateTime; this.updateKey++;}
	/** Changes whenever the track is updated; a view compares it to see whether it is stale. */
	public long getUpdateKey() {return updateKey;}
	public char getStatus() {return status;}
	/** The sync status the own report sends is the position provider's state. */
	public AppConstants.SourceStatus getSyncStatus() {return provider;}
	public char getFixQuality() {return fixQuality;}
	public char getTagCode() {return tagCode;}
	public void setTagCode(char tagCode) {this.tagCode = tagCode;}
	public char getSourceCode() {return sourceCode;}
	public void setSourceCode(char sourceCode) {this.sourceCode = sourceCode;}
	public AppConstants.RadioMode getRadioMode() {return radioMode;}
	public void setRadioMode(AppConstants.RadioMode radioMode) {this.radioMode = radioMode;}
	public AppConstants.SourceStatus getProvider() {return provider;}
	public void setProvider(AppConstants.SourceStatus provider) {this.provider = provider;}
	public int getWeight() {return weight;}

	/** The position is the track's fix, the one its reports carry and its summary keeps. */
	public double getLatitude() {return details.getFixPosition().getLatitude();}
	public void setLatitude(double latitude) {details.getFixPosition().setLatitude(latitude);}
	public double getLongitude() {return details.getFixPosition().getLongitude();}
	public void setLongitude(double longitude) {details.getFixPosition().setLongitude(longitude);}
	public double getAltitude() {return details.getFixPosition().getAltitude();}
	public void setAltitude(double altitude) {details.getFixPosition().setAltitude(altitude);}
	public double getCourse() {return details.getFixPosition().getHeading();}
	public double getVelocity() {return velocity;}
	public double getCurrentSpeed() {return currentSpeed;}
	/** The latitude, under the name the position logger and status line read it by. */
	public double getAvgSpeed() {return getLatitude();}
	/** The longitude, under the name the position logger and status line read it by. */
	public double getPeakSpeed() {return getLongitude();}
	public double getPitch() {return pitch;}
	public double getRoll() {return roll;}
	public double getYaw() {return yaw;}
	public void setSpeedLimit(double speedLimit) {this.speedLimit = speedLimit;}

	/** Sets the minimum speed, converted to metres per second. */
	public void setMinSpeedWithUnit(float speed, AppConstants.MeasureUnit unit) {
		this.minSpeed = toMetersPerSecond(speed, unit);
	}
	/** Sets the speed limit, converted to metres per second. */
	public void setSpeedLimitWithUnit(double speed, AppConstants.MeasureUnit unit) {
		this.speedLimit = toMetersPerSecond(speed, unit);
	}
	public double getMinSpeed() {return minSpeed;}
	public double getSpeedLimit() {return speedLimit;}

	private static double toMetersPerSecond(double speed, AppConstants.MeasureUnit unit) {
		if (unit == null) return speed;
		switch (unit) {
			case KNOTS: return speed * 1852.0 / 3600.0;
			case MILES_PER_HOUR: return speed * 1609.344 / 3600.0;
			default: return speed;
		}
	}

	public boolean isOwnTrack() {return ownTrack;}
	public void setOwnTrack(boolean ownTrack) {this.ownTrack = ownTrack;}
	public boolean isOwn() {return ownTrack;}
	public boolean isMine() {return ownTrack;}
	public boolean isPaused() {return paused;}
	public void setPaused(boolean paused) {this.paused = paused;}
	public boolean isActive() {return active;}
	public void setActive(boolean active) {this.active = active;}
	public void setAlerting(boolean alerting) {this.alerting = alerting;}
	public boolean isAlerting() {return alerting;}
	public void setFenceAlert(boolean fenceAlert) {this.fenceAlert = fenceAlert;}
	public boolean isInFence() {return inFence;}
	public void setInFence(boolean inFence) {this.inFence = inFence;}
	public void setAmplified(boolean amplified) {this.amplified = amplified;}
	public void setArchivedFlag(boolean archived) {this.archived = archived;}
	public void setChanged(boolean changed) {this.changed = changed;}
	public boolean isChanged() {return changed;}
	public boolean hasPhoto() {return details.hasPhoto();}
	public void setHasPhoto(boolean hasPhoto) {details.setHasPhoto(hasPhoto);}
	public boolean hasNewMessage() {return newMessage;}
	public void setNewMessage(boolean newMessage) {this.newMessage = newMessage;}
	public boolean hasPtt() {return ptt;}
	public boolean isPttActive() {return pttActive;}
	public void setPttActive(boolean pttActive) {this.pttActive = pttActive;}
	/** The emergency is the specific's status 'E', as the maps read it. */
	public boolean isEmergency() {return details.getSpecific().isEmergency();}
	public void setEmergency(boolean emergency) {if (emergency || isEmergency()) details.getSpecific().setStatusChar(emergency ? 'E' : ' ');}
	public boolean isAssistance() {return assistance;}
	public boolean isBlackSquare() {return blackSquare;}
	public boolean isBlinkOn() {return blinkOn;}
	public void setBlinkOn(boolean blinkOn) {this.blinkOn = blinkOn;}
	public boolean isBlinkSymbol() {return blinkSymbol;}
	public boolean isBlinkText() {return blinkText;}
	public boolean isFlashing() {return flashing;}
	public boolean isFlashHidden() {return flashHidden;}
	public boolean isFirstTrack() {return firstTrack;}
	public boolean isInNet() {return inNet;}
	public boolean isListed() {return listed;}
	public boolean isNetworkUser() {return networkUser;}
	public boolean isSite() {return site;}
	public boolean isVerified() {return verified;}
	public void setVerified(boolean verified) {this.verified = verified;}
	public boolean isValid() {return valid;}

	public boolean isMapped() {return mapped;}
	public void setMapped(boolean mapped) {this.mapped = mapped;}
	public void setFlashHidden(boolean flashHidden) {this.flashHidden = flashHidden;}
	public void setPersistent(boolean persistent) {this.persistent = persistent;}
	public boolean isPersistent() {return persistent;}
	public void setTemporary(boolean temporary) {this.temporary = temporary;}
	public boolean isTemporary() {return temporary;}
	public void setTracking(boolean tracking) {this.tracking = tracking;}
	public boolean isTracking() {return tracking;}
	public boolean isVisible() {return visible;}
	public void setVisible(boolean visible) {this.visible = visible;}
	public boolean isAutoClose() {return autoClose;}
	public boolean isReporting() {return tracking && !paused;}
	/** True when the track has not been updated within its timeout. */
	public boolean isStale() {
		return timeoutSec > 0 && updateTime > 0 && System.currentTimeMillis() - updateTime > timeoutSec * DateUtils.SECOND_IN_MILLIS;
	}
	public boolean hasValidStatus() {return status != ' ';}
	public boolean hasAttachment() {return details.isAttached();}
	public char getKind() {return kind;}
	public int getSymbolId() {return symbolId;}
	public void setIconIndex(int iconIndex) {this.iconIndex = iconIndex;}
	public int getIconIndex() {return iconIndex;}
	public void setEventType(int eventType) {this.eventType = eventType;}
	public int getEventType() {return eventType;}
	public void setAlias(String alias) {this.alias = alias == null ? "" : alias;}
	public String getAlias() {return alias;}
	public void setInfo(String info) {this.info = info == null ? "" : info;}
	public String getInfo() {return info;}
	public void setLabel(String text) {this.label = new Label(text);}
	public void setStreamId(String streamId) {this.streamId = streamId == null ? "" : streamId;}
	public String getStreamId() {return streamId;}
	public UpperKey getUserKey() {return user;}
	public UpperKey getOwner() {return key;}
	public UpperKey getProfile() {return name;}
	public String getId() {return origin.getValue();}
	public String getNumber() {return address.getValue();}
	/** Stores the track's changes in the session. */
	public void save() {SessionManager.getInstance().save(this);}
	public File getScaledImage(String path) {return reducePhoto(path);}

	/** The last characters of the origin, as the record lines name the entity. */
	public String toShortString() {return origin.getShortValue();}

	/** Orders tracks by their route name. */
	public int compareByRouteName(TrackFile other) {
		return getRoute().getValue().compareTo(other.getRoute().getValue());
	}

	/**
	 * Writes a smaller copy (longest side at most 640 pixels) of the photo at path next to it
	 * and returns it; returns the original file where it cannot be read.
	 */
	public File reducePhoto(String path) {
		File source = new File(path);
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) return source;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		float scale = Math.min(1f, 640f / Math.max(w, h));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
		String base = source.getName();
		int dot = base.lastIndexOf('.');
		File out = new File(source.getParentFile(), (dot > 0 ? base.substring(0, dot) : base) + "_small.jpg");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Exception e) {
			return source;
		}
		return out;
	}

	private boolean voiceConnected;
	public void setVoiceConnected(boolean value) {voiceConnected = value;}
	public boolean isVoiceConnected() {return voiceConnected;}

	/** The track's details, under the name the menu screens read them by. */
	public TrackDetails getData() {return details;}

	/** The profile frame of the track (its payload holds the profile's text fields). */
	public Frame getCurrentItem() {return details.getFrame();}
	public void setDescription(String value) {details.setDescription(value);}
	/** The track's database record. */
	public DBRecord getRecord() {return details.getRecord();}
}
