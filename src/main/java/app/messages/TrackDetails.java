/*
 * Holds one track's state: a fix position, a track source, amplification text, three media
 * attachments (photo, audio, video) with a file name and two numbers each, display flags and many
 * alias getters. getSummary writes the stored fields as one comma-separated line, and
 * restoreFromFields reads them back in the same order after FixPosition and TrackSpecific have
 * read their own fields. The char and MediaType overloads route each media type to its own set of
 * fields, which needsDownload compares with the local file. describeDetails builds multi-line text
 * from the frame payload, chosen by the source's detect type and source type.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.MediaType;

import app.fields.FieldParser;
import app.protocol.message.ByteCodec;
import app.protocol.message.TrackAmplifyMessage;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

	public class TrackDetails{

		private static final String TAG = AppConstants.appTag;
		private static final String CLASS_NAME = TrackDetails.class.getSimpleName();
		
		private boolean flagged;
		private boolean displayed;
		private TrackSpecific trackSource;
		/**
		 * Media fields by type: PHOTO and any unlisted type use attachedFileName, attachedTime and
		 * lastModified; AUDIO uses attachFile, audioTime and audioDuration; VIDEO uses
		 * attachedFileNameOrEmpty, vtrTime and intelTime.
		 */
		private FilePath attachedFileName;
		private long attachedTime=0;
		private ShortString phoneNumber;
		private String transponderId;
		private Frame frame;
		private TruncatedText trackRecordInfo;
		/**
		 * Index of the next field after the last restoreFromFields call. It is updated even when
		 * parsing stops early.
		 */
		private int offset=0;
		private String name;
		private long lastModified=0;
		private long audioTime;
		private long audioDuration=0;
		private long vtrTime;
		private long intelTime=0;
		/**
		 * Set to true only by setPosition; no method here sets it back to false.
		 */
		private boolean attached;
		private FilePath attachedFileNameOrEmpty;
		private boolean audioAttached;
		private boolean photoAttached;
		private boolean videoAttached;
		private FilePath attachFile;
		private double east;
		private double north;
		String notes;
		private String noteLines;
		double latitude = 0;
		double angle = 0;
		private int attachedCount;
		private FixPosition fixPosition;
 		/**
 		 * getAttachedPhones and getMemberNames return this same set, so callers change it in
 		 * place.
 		 */
 		private Set<String> attachedPhones;
		
		/**
		 * initialize gives the record fresh FixPosition, TrackSpecific and TruncatedText objects,
		 * so getFixPosition, getTrackSource and the summary can use them right after construction.
		 */
		public TrackDetails(){
			notes = ""; 
			attachedPhones = new HashSet<String>();
			initialize();
			}
		
 		public double getAngle(){return angle;}
		public boolean hasTrackRecordInfo() {return (trackRecordInfo != null && trackRecordInfo.hasText());}
		public boolean isAttached() {return attached;}

		/**
		 * Calling it again replaces the three objects and drops what restoreFromFields read into
		 * them; all other fields keep their values.
		 */
		public void initialize(){
			
			this.fixPosition = new FixPosition();
			this.trackSource = new TrackSpecific();
			setTrackRecordInfo(new TruncatedText());
			}
		
		public boolean isAudioAttached() {return audioAttached;}
		public boolean isPhotoAttached() {return photoAttached;}
		public boolean isVideoAttached() {return videoAttached;}
		public boolean isDisplayed() {return displayed;}

		
		/**
		 * The field order must match restoreFromFields. For a record with nothing attached, the
		 * line ends with ---,0,0,---,0,0,---,0,0,--- (photo file and times, audio, video, then the
		 * transponder id).
		 */
		public String getSummary() {
			StringBuffer dest = new StringBuffer();
			dest.append(getFixPosition().describe());
			dest.append(",");
			
			dest.append(getTrackSource().describe());
			dest.append(",");
			
			// The raw text's length decides whether there is any text, but the decoded text is
			// what gets written.
			dest.append((getTrackRecordInfo() != null && getTrackRecordInfo().length() > 0) ? trackRecordInfo.getDecodedText() : "---");
			dest.append(",");
			
			dest.append(FieldParser.boolToChar(audioAttached, true));
			dest.append(",");
			
			dest.append(FieldParser.boolToChar(videoAttached, true));
			dest.append(",");
			
			dest.append(FieldParser.boolToChar(photoAttached, true));
			dest.append(",");
			
			dest.append(FieldParser.boolToChar(displayed, true));
			dest.append(",");
			
			
			dest.append(FieldParser.boolToChar(flagged, true));
			dest.append(",");
			
			// Empty text is written as --- so that every field has a non-empty place between the
			// commas.
			dest.append((attachedFileName != null && attachedFileName.getPath().length() > 0) ? attachedFileName.getPath() : "---");
			dest.append(",");
			
			dest.append(attachedTime);
			
			dest.append(",");
			dest.append(lastModified);
			dest.append(",");
			
			dest.append((attachFile != null && attachFile.getPath().length() > 0) ? attachFile.getPath() : "---");
			dest.append(",");

			dest.append(audioTime);
			dest.append(",");
			dest.append(audioDuration);
			
			dest.append(",");
			dest.append((attachedFileNameOrEmpty != null && attachedFileNameOrEmpty.getPath().length() > 0) ? attachedFileNameOrEmpty.getPath() : "---");
			dest.append(",");
			
			dest.append(vtrTime);
			dest.append(",");
			dest.append(intelTime);
			
			dest.append(",");
			dest.append((transponderId != null && transponderId.length() > 0) ? transponderId : "---");
			return dest.toString();
		}

		/**
		 * Returns null when no frame is set; otherwise the result is a possibly empty string. The
		 * lines come from the track source that getTrackSource returns. Each switch has its own
		 * try, so a failure in the second one keeps the text from the first.
		 */
		public String describeDetails(TrackSpecific trackSource)
		{
			if(frame == null) return null;
			
			StringBuilder dest = new StringBuilder();
			
			try{
			switch(getTrackSource().getDetectType()){
			case DETECT_AIS:
			case DETECT_RADAR:
				// AIS and radar add their line only when an extent exists and vtrdb is not -1.
				if(frame.extent != null && frame.extent.vtrdb != -1)
				dest.append(String.format("VTRDB:%d  TRKR:%d\n", frame.extent.vtrdb, frame.extent.trkr));
				break;
			// ELINT does not check bounds for null; a failure is swallowed, and processing goes on
			// with the source switch.
			case DETECT_ELINT:
				dest.append(String.format("VTRDB TN: %d\nINTEL TN: %d\n", frame.bounds.vtrTn, frame.bounds.intelTn));												
			default:
				break;
			}
			}
			catch(Exception e){}
			
			try
			{
			// Each case checks the payload class with instanceof, so a payload of another class
			// adds no text.
			switch(getTrackSource().getSourceType()){
		    case SRC_CSAR:
		    	Object csar = frame.getPayload();
		    	if(csar instanceof LabeledValue)
					{
					dest.append(String.format("Origin:%s\n", ((LabeledValue)csar).origin));
					dest.append(String.format("IDNum:%s\n", ((LabeledValue)csar).idNumber));
					if(((LabeledValue)csar).unit != null && ((LabeledValue)csar).unit.length() > 0)
					dest.append(String.format("Unit:%s\n", ((LabeledValue)csar).unit));
					}
				break;
			case SRC_DIS: 
				Object dis = frame.getPayload();
				if(dis instanceof VersionTriplet)
				{
				if(((VersionTriplet) dis).site != 0)
				dest.append(String.format("Site:%d\n", ((VersionTriplet) dis).site));
				if(((VersionTriplet) dis).application != 0)
				dest.append(String.format("Application:%d\n", ((VersionTriplet) dis).application));
				if(((VersionTriplet) dis).entity != 0)
				dest.append(String.format("Entity:%d\n", ((VersionTriplet) dis).entity));
				}
				break;
			case SRC_TADILJ:
				Object tadilj = frame.getPayload();
				if(tadilj instanceof RawRecord)
				{
				// Owner and TADILJ TN end without a newline: owner A, TN 12 and an empty IDAmp
				// give "Owner: A TADILJ TN: 12", and a following "C2 Unit" line joins the same
				// line.
				if(((RawRecord) tadilj).owner != null && ((RawRecord) tadilj).owner.length() > 0)
				dest.append(String.format("Owner: %s ", ((RawRecord) tadilj).owner));
				if(((RawRecord) tadilj).trackNumber != null && ((RawRecord) tadilj).trackNumber.length() > 0)
				dest.append(String.format("TADILJ TN: %s", ((RawRecord) tadilj).trackNumber));
				if(((RawRecord) tadilj).identityAmplification != null && ((RawRecord) tadilj).identityAmplification.length() > 0)
				dest.append(String.format("IDAmp: %s\n", ((RawRecord) tadilj).identityAmplification));
				
				if(((RawRecord) tadilj).c2Unit)
				dest.append("C2 Unit\n");

				if(((RawRecord) tadilj).mission != 0)
				dest.append(String.format("Mission: %d\n", ((RawRecord) tadilj).mission));
				
				if(((RawRecord) tadilj).specific != null && ((RawRecord) tadilj).specific.length() > 0)
				dest.append(String.format("Specific: %s\n", ((RawRecord) tadilj).specific));
				
				if(((RawRecord) tadilj).platform != null && ((RawRecord) tadilj).platform.length() > 0)
				dest.append(String.format("Platform: %s\n", ((RawRecord) tadilj).platform));
				}
				break;
			case SRC_VMF:
				Object vmf = frame.getPayload(); 
				if(vmf instanceof LogHeader)
				{
					dest.append(String.format("URN:%d\n", ((LogHeader) vmf).urn));
					if(((LogHeader) vmf).id != 0)
					dest.append(String.format("ID:%d\n", ((LogHeader) vmf).id));
					if(((LogHeader) vmf).name != null && ((LogHeader) vmf).name.length() > 0)
					dest.append(String.format("Name:%s\n", ((LogHeader) vmf).name));
				}
				break;
			case SRC_OTHT:
				
				Object otht = frame.getPayload(); 
				if(otht instanceof OthtSource)
				{
					dest.append(String.format("OTHT Command:%s\nTn:%s\n", ((OthtSource) otht).command, ((OthtSource) otht).tn));
				}
				break;
			
			case SRC_NFFI: 
				Object nffi = frame.getPayload();
				if(nffi instanceof AddressRecord)
				{
					dest.append(String.format("TransponderId:%s\n", ((AddressRecord) nffi).transponderId));
					dest.append(String.format("Name:%s\n", ((AddressRecord) nffi).name));
					dest.append(String.format("Symbol:%s\n", ((AddressRecord) nffi).symbol));
					dest.append(String.format("System:%s\n", ((AddressRecord) nffi).system));
				}
				break;
			case SRC_JDSS:
				Object jdss = frame.getPayload();
				if(jdss instanceof NameRecord)
				{
					dest.append(String.format("TransponderId:%s\n", ((NameRecord) jdss).transponderId));
					dest.append(String.format("Name:%s\n", ((NameRecord) jdss).name));
					dest.append(String.format("Symbol:%s\n", ((NameRecord) jdss).symbol));
					dest.append(String.format("System:%s\n", ((NameRecord) jdss).system));
				}
				break;
			case SRC_SE: 
				Object se = frame.getPayload();
				if(se instanceof SeSource)
				{
				if(((SeSource) se).type != null && ((SeSource) se).type.length() > 0)
				dest.append(String.format("Type:%s\n", ((SeSource) se).type));
				if(((SeSource) se).owner != null && ((SeSource) se).owner.length() > 0)
				dest.append(String.format("Owner:%s\n", ((SeSource) se).owner));
				if(((SeSource) se).name != null && ((SeSource) se).name.length() > 0)
				dest.append(String.format("Name:%s\n", ((SeSource) se).name));		
				}
				break;
			case SRC_XHAIR: 
				
				Object xhair = frame.getPayload();
				if(xhair instanceof Marker2)
				{
					// Sensor type SNSR shows the shot number and any other type shows the sensor;
					// SHOT also adds both angles.
					if(trackSource.getSensorType() != null && trackSource.getSensorType().getValue().equals("SNSR"))
					dest.append(String.format("Shot#:%s\n", ((Marker2) xhair).shotNumber));
					else
					dest.append(String.format("Sensor:%s\n", ((Marker2) xhair).sensor));
					if(trackSource.getSensorType() != null && trackSource.getSensorType().getValue().equals("SHOT"))
					{
					dest.append(String.format("Angle 1:%f\n", ((Marker2) xhair).firstAngle));
					dest.append(String.format("Angle 2:%f\n", ((Marker2) xhair).secondAngle));
					}
				}
				break;
			case SRC_COT:
				Object cot = frame.getPayload();  
				if(cot instanceof Label2)
				{
					dest.append(String.format("COT UID:%s\n", ((Label2) cot).text));
				}
				break;
			case SRC_SIMON:
				Object simon = frame.getPayload();  
				if(simon instanceof GridPoint)
				{
					if(((GridPoint) simon).id != 0)
					dest.append(String.format("ID:%d\n", ((GridPoint) simon).id));			
					if(((GridPoint) simon).idSource != 0)
					dest.append(String.format("ID Source:%d\n", ((GridPoint) simon).idSource));
				}
				break;
			case SRC_TAG:
				Object tag = frame.getPayload();
				if(tag instanceof NoteRecord)
				{
					// Type 2 adds CORNERTURN and type 1 adds SPOT; other types add no header, but
					// ESN and NAME are always added.
					switch(((NoteRecord) tag).type){
					case 2:
						dest.append("CORNERTURN\n");
						break;
					case 1:
						dest.append("SPOT\n");
						break;
					default:
							break;
					}
				dest.append(String.format("ESN:%s\n", ((NoteRecord) tag).esn));
				dest.append(String.format("NAME:%s\n", ((NoteRecord) tag).name));
				}
				break;
			default:
				break;
			}
			}
			catch(Exception e){}
			return dest.toString();
		}


		/**
		 * The char code is turned into a MediaType with AppConstants.mediaTypeFromCode; the other
		 * char overloads work the same way.
		 */
		public void setTimeForType(char mediaCode, long time) {
			setTimeForType(AppConstants.mediaTypeFromCode(mediaCode), time);			
		}
		
		public void setServiceAreaName(String name) {
		}

		public void setLatitudeAndAngle(double latitude, double angle){
			
			this.latitude = latitude;
			this.angle = angle;
			
		}
		
		//sets position data and marks the record as attached
		public void setPosition(double east, double north, int attachedCount, String name) {
			this.east = east;
			this.north = north;
			this.name = name;
			this.attachedCount = attachedCount;
			attached = true;
		}

		
		public void setAudioTime(long audioTime) {this.audioTime = audioTime;}
		
		/**
		 * AUDIO goes to audioTime, VIDEO to vtrTime, and PHOTO or any other type to attachedTime.
		 */
		public void setTimeForType(MediaType mediaType, long time) {
			
		switch (mediaType){
		
		case AUDIO:
			setAudioTime(time);
			break;
		case VIDEO:
			setVtrTime(time);
			break;
		default:
			setAttachedTime(time);
			break;
				
			}
			
		}

	
		public void setRecordChangeListener(RecordChangeListener observer) {
			}

		
		public void setFrame(Frame frameObj){
			this.frame = frameObj;
		}
		
		/**
		 * Nothing is read unless the parser and its field list are non-null and offset lies inside
		 * the list; only the starting offset is checked against the size. After the track source,
		 * 16 fields follow: if TrackSpecific stops at 12, the transponder id is read at 27 and
		 * offset ends at 28.
		 */
		public void restoreFromFields(FieldParser parser, int offset) {
			
			this.offset = offset;
			
			try {
				
				if (parser != null && parser.getFields() != null && offset >= 0 && offset < parser.getFields().size()) {
					getFixPosition().restoreFromFields(parser, this.offset);
					// Each sub-object reports where it stopped, and reading goes on from there so
					// these fields stay lined up with getSummary's order.
					this.offset = getFixPosition().getOffset(); 

					getTrackSource().restoreFromFields(parser, this.offset);
					this.offset = getTrackSource().getOffset(); 
					
					// getSummary writes --- for empty text, and these text fields pass through
					// FieldParser.blankIfDash.
					setTrackRecordAddress(FieldParser.blankIfDash(parser.fieldString(this.offset++)));
					setAudioAttached(parser.fieldIsTrue(this.offset++));
					setVideoAttached(parser.fieldIsTrue(this.offset++));
					setPhotoAttached(parser.fieldIsTrue(this.offset++));
					
					setDisplayed(parser.fieldIsTrue(this.offset++));
					setFlagged(parser.fieldIsTrue(this.offset++));
					setAttachedFileName(FieldParser.blankIfDash(parser.fieldString(this.offset++)));
					
					setAttachedTime(parser.fieldLong(this.offset++));	
					setLastModified(parser.fieldLong(this.offset++));
					setAttachFile(FieldParser.blankIfDash(parser.fieldString(this.offset++)));
					
					setAudioTime(parser.fieldLong(this.offset++));
					setAudioDuration(parser.fieldLong(this.offset++));
					setAttachedFileNameOrEmpty(FieldParser.blankIfDash(parser.fieldString(this.offset++)));
					
					setVtrTime(parser.fieldLong(this.offset++));
					setIntelTime(parser.fieldLong(this.offset++));
					setTransponderId(FieldParser.blankIfDash(parser.fieldString(this.offset++)));
				}
				else 
					Log.e(TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset));
			} catch (Exception e) {Log.e(TAG, String.format("%s - Parsing exception while restoring TrackRecord", CLASS_NAME), e);}
			}
		
		public void setAudioAttached(boolean value) {audioAttached = value;}

		public boolean needsDownload(char mediaCode){return needsDownload(AppConstants.mediaTypeFromCode(mediaCode));}
		
		
		//return true if the attached file is missing locally or differs from the recorded values
		public boolean needsDownload(MediaType mediaType){
			if(!isTypeAttached(mediaType)) return false;
			String fileName = getFileForType(mediaType);
			if(fileName == null || fileName.length() <= 0) return false;
			
			File file = getExistingFile(mediaType);										
			if(file != null)
			{
				// The modification date goes through ByteCodec.toAgisTime, so the duration field
				// must hold a value in that same encoding.
				long modifiedTime = ByteCodec.toAgisTime(new Date(file.lastModified()));
				if(file.length() == getTimeForType(mediaType) && modifiedTime == getDurationForType(mediaType)) return false;
			}
			return true;
		}
				
		//return existing file if it exists
		public File getExistingFile(MediaType mediaTypeFromCode) {
			String filename = getFileForType(mediaTypeFromCode);
			if (filename != null && filename.length() > 0) {
				File searchFile = new File(filename);
				if (searchFile.isFile() && searchFile.exists()) return searchFile;
			}
			return null;
		}

		/**
		 * Returns the raw text, or "" when unset; getSummary writes the decoded text instead.
		 */
		public String getTrackRecordInfo() {return (trackRecordInfo == null) ? "" : trackRecordInfo.getRawText();}
		
		public String getFileForType(char mediaCode) {return getFileForType(AppConstants.mediaTypeFromCode(mediaCode));}

		
		public void setDurationForType(char mediaCode, long time) {
			setDurationForType(AppConstants.mediaTypeFromCode(mediaCode),time);			
		}
		
		public void setAttachedTime(long attachedTimeVal) {this.attachedTime = attachedTimeVal;}
		
		/**
		 * AUDIO goes to audioDuration, VIDEO to intelTime, and PHOTO or any other type to
		 * lastModified; each call is logged.
		 */
		public void setDurationForType(MediaType mediaType, long agisTime) {
			Log.d(TAG, String.format("%s - setAttachLastModifiedEncoded - agisTime [%d]", CLASS_NAME, agisTime));
			
			switch (mediaType){
			case AUDIO:
				setAudioDuration(agisTime);
				break;
			case VIDEO:
				setIntelTime(agisTime);
				break;
			default:
				setLastModified(agisTime);
				break;
			}
		}
		
		/**
		 * Wrapped in a TruncatedText with the limit TrackAmplifyMessage.getMaxTrackLength().
		 */
		public void setTrackRecordAddress(String address) {this.trackRecordInfo = new TruncatedText(address, TrackAmplifyMessage.getMaxTrackLength());}
		public String getAttachFile() {return (attachFile == null) ? "" : attachFile.getPath();}
		/**
		 * Each setter wraps its value in a new FilePath; the matching getter returns "" only while
		 * the field has never been set.
		 */
		public void setAttachFile(String attachFileVal) {this.attachFile = new FilePath(attachFileVal);}
		public void setAudioDuration(long audioDurationVal) {this.audioDuration = audioDurationVal;}
		public void setAttachedFileNameOrEmpty(String value) {this.attachedFileNameOrEmpty = new FilePath(value);}
		public void setPhotoAttached(boolean value) {photoAttached = value;}		
		public boolean isTypeAttached(char mediaCode) {return isTypeAttached(AppConstants.mediaTypeFromCode(mediaCode));}
		
		
		/**
		 * Any type other than audio or video reports the photo flag.
		 */
		public boolean isTypeAttached(MediaType mediaType) {
			
			switch(mediaType)
			
			{
			case PHOTO: return isPhotoAttached();
			case AUDIO: return isAudioAttached();
			case VIDEO: return isVideoAttached();
			default: return isPhotoAttached();
			}
		}
		
		public void setUnusedTime(long time) {}
		public void setAttachedFileName(String attachedFileNameVal) {this.attachedFileName = new FilePath(attachedFileNameVal);}

		
		public void setTransponderId(String value) {this.transponderId = value;}
		
		public void setNotes(String notes) {this.notes = notes;}

		/**
		 * Semicolons become line breaks, so "a;b" is stored as "a\nb"; a null value throws a
		 * NullPointerException.
		 */
		public void setNoteLines(String value) {this.noteLines = value.replace(";", "\n");}

		public void setVideoAttached(boolean value) {videoAttached = value;}

		public void setPhoneNumber(ShortString phoneNumber) {
			this.phoneNumber = phoneNumber;
			}
		
		/**
		 * Gives the number that needsDownload compares with the local file's length.
		 */
		public long getTimeForType(MediaType mediaType) {
			
			switch (mediaType)
			{
			case PHOTO:
				return getAttachedTime();

			case AUDIO:
				return getAudioTime();

			case VIDEO:
				return getVtrTime();

			default:
				return getAttachedTime();

			}
			
		}

		public void setLastModified(long lastModified) {
		
			this.lastModified = lastModified;
		}
		
		
		/**
		 * Gives the encoded time that needsDownload compares with the local file's modification
		 * time.
		 */
		public long getDurationForType(MediaType mediaType) {
			
			switch (mediaType){
			
		case PHOTO:
			return getLastModified();
		case AUDIO:
			return getAudioDuration();
		case VIDEO:
			return getIntelTime();
		default:
			return getLastModified();

			}
		}
		
		/**
		 * Passes the duration field through FieldParser.secondsToMillis.
		 */
		public long getDurationMillisForType(MediaType mediaType) {return FieldParser.secondsToMillis(getDurationForType(mediaType));}
		public String getNotes() {return notes;}
		public void setIntelTime(long value) {this.intelTime = value;}
		public void setDisplayed(boolean value) {displayed = value;}
		public void setFlagged(boolean value) {flagged = value;}
		
		
		/**
		 * Files are chosen by the same type mapping as the time and duration fields, so the three
		 * getters always describe one attachment.
		 */
		public String getFileForType(MediaType mediaType) {
			
			switch(mediaType)
			{
				case PHOTO:
					return getAttachedFileName();
				case AUDIO:
					return getAttachFile();
				case VIDEO:
					return getAttachedFileNameOrEmpty();
				default:
					return getAttachedFileName();
			}
			
		}
		
		public String getAttachedFileName() {return (attachedFileName == null) ? "" : attachedFileName.getPath();}
		public long getAttachedTime() {return attachedTime;}
		public long getLastModified() {return lastModified;}
		
		
		public TrackSpecific getTrackSource(){
			return trackSource;
			}

		
		public FixPosition getFixPosition() {return fixPosition;}
		public String getAttachedFileNameOrEmpty() {return (attachedFileNameOrEmpty == null) ? "" : attachedFileNameOrEmpty.getPath();}
		public long getVtrTime() {return vtrTime;}
		public void setVtrTime(long value) {this.vtrTime = value;}	
		public long getIntelTime() {return intelTime;}
		public long getAudioTime() {return audioTime;}
		public long getAudioDuration() {return audioDuration;}
		public double getEast() {return east;}
		public double getNorth() {return north;}
		public String getName() {return name;}
		
		public Set<String> getAttachedPhones(){return attachedPhones;}

		public String getTransponderId(){return transponderId;}
		public String getNoteLines() {return noteLines;}
		public int getOffset() {return offset;}
		/**
		 * The photo field's FilePath itself, which is null until setAttachedFileName or
		 * restoreFromFields sets it.
		 */
		public FilePath getSourceField() {return attachedFileName;}
		public int getAttachedCount() {return attachedCount;}
		public double getLatitude() {return latitude;}
		
		public Frame getCurrentSource() {return frame;}
		public ShortString getOwnerPhone() {return phoneNumber;}
		public void setTrackRecordInfo(TruncatedText trackRecorInfo) {this.trackRecordInfo = trackRecorInfo;}
	
		// ---- members under the names the screens and messages use ----
		private String photoPath = "";
		private long photoSize;
		private long photoModified;
		private boolean hasPhoto;
		private boolean hasAudio;
		private boolean hasVideo;
		private String comment = "";
		private String lastMessage = "";
		private boolean unread;
		private char messageType = ' ';
		private String label = "";
		private String videoStreamId = "";
		private String pictureUrl = "";
		private String ownerId = "";
		/**
		 * One DBRecord per track, returned by both getRecord and getSettings.
		 */
		private DBRecord record = new DBRecord();
		private boolean relative;
		private double refLatitude;
		private double refLongitude;
		private int refHeading;
		private String refSystem = "";

		/**
		 * The aliases below return the same objects as getTrackSource, getFixPosition and the
		 * frame field, not copies.
		 */
		public TrackSpecific getSpecific() {return getTrackSource();}
		public TrackSpecific getReport() {return getTrackSource();}
		public TrackSpecific getSource() {return getTrackSource();}
		public FixPosition getFix() {return getFixPosition();}
		public FixPosition getNavigation() {return fixPosition;}
		public FixPosition getMotion() {return fixPosition;}
		public FixPosition getPosition() {return fixPosition;}
		public DBRecord getRecord() {return record;}
		public Frame getFrame() {return frame;}
		/**
		 * Same number as getTimeForType.
		 */
		public long getMediaTimestamp(MediaType mediaType) {return getTimeForType(mediaType);}
		public boolean hasMedia(char mediaCode) {return isTypeAttached(mediaCode);}
		/** Whether the track's audio, video or photo has been fetched to this handset. */
		public boolean hasAudio() {return hasAudio;}
		public void setHasAudio(boolean value) {hasAudio = value;}
		public boolean hasVideo() {return hasVideo;}
		public void setHasVideo(boolean value) {hasVideo = value;}
		public boolean hasPhoto() {return hasPhoto;}
		public void setHasPhoto(boolean value) {hasPhoto = value;}
		/** A photo is shown for the track once it is announced or fetched. */
		public boolean hasImage() {return hasPhoto || isPhotoAttached();}
		public boolean hasPicture() {return hasImage();}
		public void setPhotoPath(String value) {photoPath = value == null ? "" : value;}
		public String getPhotoPath() {return photoPath;}
		public String getImagePath() {return photoPath;}
		/**
		 * Returns only the last path segment, so "dir/p.jpg" gives "p.jpg" and an empty path gives
		 * "".
		 */
		public String getImageName() {return new File(photoPath).getName();}
		public String getPhotoName() {return new File(photoPath).getName();}
		/**
		 * Each call builds a new FilePath from the current path.
		 */
		public FilePath getImageFile() {return new FilePath(photoPath);}
		public FilePath getPictureFile() {return new FilePath(photoPath);}
		public FilePath getAttachment() {return new FilePath(getAttachFile());}
		public String getPictureUrl() {return pictureUrl;}
		public void setPhotoSize(long value) {photoSize = value;}
		public long getPhotoSize() {return photoSize;}
		public void setPhotoLastModified(long value) {photoModified = value;}
		public long getPhotoModified() {return photoModified;}
		public void setComment(String value) {comment = value == null ? "" : value;}
		public String getDescription() {return comment;}
		/**
		 * Returns "" when notes was set to null.
		 */
		public String getNote() {return getNotes() == null ? "" : getNotes();}
		public void setLastMessage(String value) {lastMessage = value;}
		public void setUnread(boolean value) {unread = value;}
		public void setMessageType(char mode, int count) {messageType = mode;}
		public void setLabel(String value) {label = value == null ? "" : value;}
		public String getLabel() {return label;}
		public String getRouteName() {return label;}
		/** The call sign is the track source's, the one the description shows. */
		public void setCallSign(String value) {getTrackSource().setCallSign(value == null ? "" : value);}
		public void setVideoStreamId(String value) {videoStreamId = value == null ? "" : value;}
		public String getOwnerId() {return ownerId;}
		/**
		 * Looks only at the photo field's lastModified, so audio and video times do not count.
		 */
		public boolean hasTimeUpdate() {return getLastModified() > 0;}
		public boolean isRelative() {return relative;}
		public double getRefLatitude() {return refLatitude;}
		public double getRefLongitude() {return refLongitude;}
		public int getRefHeading() {return refHeading;}
		public String getRefSystem() {return refSystem;}

		private String aisi = "";
		private UpperKey pair;
		private int specType;

		/** The AIS identity linked to the track, "" when none. */
		public String getAisi() {return aisi;}
		public void setAisi(String value) {aisi = value == null ? "" : value;}
		/** The unit paired with the track, null when none. */
		public UpperKey getPair() {return pair;}
		public void setPair(UpperKey value) {pair = value;}
		public int getSpecType() {return specType;}
		public void setSpecType(int value) {specType = value;}
		public String getMediaName(MediaType mediaType) {return getFileForType(mediaType);}
		/** The media file's size and encoded modification time, in the slots needsDownload compares. */
		public long getMediaSize(MediaType mediaType) {return getTimeForType(mediaType);}
		public long getMediaTime(MediaType mediaType) {return getDurationForType(mediaType);}
		public String getAmplification() {return getTrackRecordInfo();}

		/** The distress code the unit sends and whether an emergency is on. */
		public static class CallState {
			private char code = ' ';
			/** The own unit's code is also the config's alert level: 1 while an emergency is on. */
			public void sendCode(char code) {
				this.code = code;
				// The code is stored before the config call, so getCode already returns it even if
				// that call throws; 'E' sets alert level 1 and any other code sets 0.
				com.lornevex.android.apps.lifering.LifeRingApplication.getInstance().getConfig().setAlertLevel(code == 'E' ? 1 : 0);
			}
			public char getCode() {return code;}
			public boolean isEmergencyActive() {return code == 'E';}
		}

		/**
		 * Each record owns one CallState, created with the record.
		 */
		private final CallState callState = new CallState();
		public CallState getCallState() {return callState;}
		public TrackSpecific getSymbol() {return getTrackSource();}
		public void setDescription(String value) {setComment(value);}
		public String describeReport(TrackSpecific report) {return describeDetails(report);}
		public Set<String> getMemberNames() {return getAttachedPhones();}

		public TrackSpecific getStatus() {return getTrackSource();}

		/**
		 * The last amplify message of one kind (air, ground or sea) that came for the track,
		 * and the listener told of each one.
		 */
		public static class AmplifyLink {
			/** Hears of the amplify messages bound to a link; the names are the callers'. */
			public static class Listener {
				public void onAmplify(Object message, AmplifyLink link) {}
				/**
				 * bind and register forward to onAmplify, so a subclass that overrides onAmplify
				 * gets calls made through any of the three.
				 */
				public void bind(Object message, AmplifyLink link) {onAmplify(message, link);}
				public void register(Object message, AmplifyLink link) {onAmplify(message, link);}
			}
			private Object message;
			private long time;
			private Listener listener = new Listener();
			/**
			 * Stores only the message and the System.currentTimeMillis time, under the link's
			 * lock; addAmplify and register forward here.
			 */
			public synchronized void bind(Object message) {this.message = message; this.time = System.currentTimeMillis();}
			public void addAmplify(Object message) {bind(message);}
			public void register(Object message) {bind(message);}
			public synchronized Object getMessage() {return message;}
			public synchronized long getTime() {return time;}
			/**
			 * null is replaced by a default Listener, so getListener never returns null.
			 */
			public void setListener(Listener listener) {this.listener = listener == null ? new Listener() : listener;}
			public Listener getListener() {return listener;}
			public Listener getAmplifyListener() {return listener;}
			public Listener getRegistry() {return listener;}
		}

		/**
		 * Each record owns three separate links: getBinding returns the air link, getGroundTrack
		 * the ground link and getTracker the sea link.
		 */
		private final AmplifyLink airLink = new AmplifyLink();
		private final AmplifyLink groundLink = new AmplifyLink();
		private final AmplifyLink seaLink = new AmplifyLink();
		public AmplifyLink getBinding() {return airLink;}
		public AmplifyLink getGroundTrack() {return groundLink;}
		public AmplifyLink getTracker() {return seaLink;}

		/** The text of a general amplify message: title, description, contact, location, token and code. */
		public static class AmplifyText {
			/**
			 * Every field starts as "", so the getters return non-null values until a setter is
			 * given null.
			 */
			private String title = "", description = "", contact = "", location = "", token = "", code = "";
			public void setTitle(String value) {title = value;}
			public String getTitle() {return title;}
			public void setDescription(String value) {description = value;}
			public String getDescription() {return description;}
			public void setContact(String value) {contact = value;}
			public String getContact() {return contact;}
			public void setLocation(String value) {location = value;}
			public String getLocation() {return location;}
			public void setToken(String value) {token = value;}
			public String getToken() {return token;}
			public void setCode(String value) {code = value;}
			public String getCode() {return code;}
		}

		/**
		 * Each record owns one AmplifyText, returned by getDetails.
		 */
		private final AmplifyText amplifyText = new AmplifyText();
		public AmplifyText getDetails() {return amplifyText;}

		/** Whether the user profile (name, photo) of the track has been fetched. */
		public static class ProfileState {
			private boolean loaded;
			public void setLoaded(boolean value) {loaded = value;}
			public boolean isLoaded() {return loaded;}
		}

		private final ProfileState profileState = new ProfileState();
		public ProfileState getProfileState() {return profileState;}
		/** The record whose pending and sent state the fire-support screen reads. */
		public DBRecord getSettings() {return record;}
		/** The profile frame, whose payload holds the profile's text fields. */
		public Frame getSite() {return frame;}
		/**
		 * Returns the same frame as getSite and getFrame.
		 */
		public Frame getTextInfo() {return frame;}
		public FixPosition getSpeedSource() {return fixPosition;}
}
