/*
 * Represents one track position report and converts it between three forms: a fixed binary layout
 * of 32-bit words, a colon-separated text summary, and a list of text fields. The byte-array
 * constructor and toBytes mirror each other word by word, using ByteCodec to unpack and pack bit
 * fields of set widths. Paired code methods (getTypeCode with setTypeFromCode, getSourceCode with
 * setSourceFromCode, and so on) translate enums and flag characters to and from the small integers
 * carried in those fields. parseFields reads body fields in the same order that getSummary writes
 * them after the header. The setters normalise input, clamping heading and altitude and folding
 * unknown flag characters to defaults, so values from each entry path pass through the same rules.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.fields.FieldParser;
import app.messages.ShortCode2;
import app.messages.ShortKey;
import app.messages.UpperKey;

import java.util.List;

// ------------------------------------------------------------------------------
// --
// -- Track Position Message
// --
// ------------------------------------------------------------------------------
public class TrackReport extends BaseMessage implements Message2
{
  /**
   * CLASS_NAME prefixes the parse error message logged by parseFields.
   */
  private static final String CLASS_NAME;

  static
  {
    CLASS_NAME = "b1";
  }
  
  /**
   * Track kind. In the byte form it also selects how speed and altitude are scaled: TT_SPACE uses
   * fixed factors and every other kind uses ByteCodec.
   */
  private AppConstants.TrackType type;
  private AppConstants.SourceType source;
  private AppConstants.AffiliationType identity;
  private double latitude;
  private double longitude;
  private double speed;
  private double altitude;
  private double heading;       // Degrees
  private ShortKey unitName;
  
  private int   trackNumber;
  private int   sourceTrackId;
  /**
   * Set only by the byte constructor, from word 4, and appended to the callsign there. parseFields
   * reads the suffix field but discards it.
   */
  private char  suffix;
  private ShortCode2 callsign;
  
  private char  exerciseFlag;     // ' ' or 'D'
  private char  category;    // 'E', 'S', 'A', 'I', 'C' or ' '
  private char  subtype;
  private char  alertFlag;        // 'Y' or 'N'
  private char  stateFlag;        // 'Y' or 'N'
  /**
   * Cursor into the text fields while parsing. It restarts at the header's end offset and finishes
   * one past the comment field.
   */
  private int   fieldOffset = 0;
  /**
   * Byte length of the binary form: 28 for the seven fixed words, or 44 when a 16-byte comment
   * follows. Only the constructors set it.
   */
  private int   messageLength = 0; 
  /**
   * Carried in a 2-bit field of word 4.
   */
  private int   serialNumber;
  
  /**
   * Optional. toBytes appends it only when hasComment finds a non-empty value.
   */
  private UpperKey comment;

  /**
   * Read by getSummary for the sync mode that chooses number formatting.
   */
  private LifeRingApplication app = LifeRingApplication.getInstance();

  
  private boolean enabled2;
  private boolean pending;
  private boolean highlighted;
  private boolean reversed;
  /**
   * Set from the extended bit of word 3 when decoding. It tells the byte constructor that a
   * 16-byte comment follows the fixed words.
   */
  private boolean extended;
  
  
  
  // -------------------------------------------
  // --
  // -- Constructors
  // --
  // -------------------------------------------
  public TrackReport()
  {
    this.messageType = MessageProtocol.MsgType.MSG_TRACK_POSITION;
    this.setEnabled( true );
    // extended is still false at this point, so a report built this way always reports 28 bytes.
    this.messageLength = this.extended ? 44 : 28;
  }
  
  
  
  
  public TrackReport( List<String> fields, int offset )
  {
    this.messageType = MessageProtocol.MsgType.MSG_TRACK_POSITION;
    this.setEnabled( true );
    this.parseFields( fields, offset );
    // parseFields never sets extended, so a report built from text fields reports 28 bytes even
    // when it parsed a comment.
    this.messageLength = this.extended ? 44 : 28;
  }


  // -------------------------------------------------------------
  // --
  // --
  // --    TrackReport( byte[] msgData )
  // --
  // --
  // -------------------------------------------------------------
  public TrackReport( byte[] msgData )
  {
    // Decodes seven 4-byte words, plus a 16-byte comment when word 3's extended bit is set.
    // msgData must hold at least 28 bytes, or 44 in that case, or arraycopy throws. Each word is
    // copied into the scratch array and split by ByteCodec.unpackBits using the widths listed,
    // which sum to 32.
    this.messageType = MessageProtocol.MsgType.MSG_TRACK_POSITION;
    this.setEnabled( true );
    
    byte[]  word;
    int[]   bitFields;

    // word 0 (dword 0)
    word = new byte[4];
    System.arraycopy( msgData, 0, word, 0, 4 );

    // Widths 25 and 7 give the latitude code and the source code. The 7-bit source field can carry
    // up to 127, but setSourceFromCode names only some codes and sends the rest to SRC_MANUAL.
    bitFields = ByteCodec.unpackBits( msgData, new int[] { 25, 7 } );
    this.setLatitude( ByteCodec.decodeLatitude( bitFields[0] ) );
    this.setSourceFromCode( bitFields[1] );

    // word 1 (dword 1)
    System.arraycopy( msgData, 4, word, 0, 4 );
    // Word 1 holds the longitude code (26 bits), the platform-category bit, the source track id (4
    // bits, so 0 to 15) and the exercise bit.
    bitFields = ByteCodec.unpackBits( word, new int[] { 26, 1, 4, 1 } );
    this.setLongitude( ByteCodec.decodeLongitude( bitFields[0] ) );
    // Only a set bit writes 'E'. That marks the category as a platform category, which
    // setCategoryFromCode below requires before it refines the letter.
    if ( bitFields[1] == 1 )
      this.setCategory( 'E' );
    this.setSourceTrackId( bitFields[2] );
    if ( bitFields[3] == 1 )
      this.setExercise( true );
    else
      this.setExercise( false );

    
    // word 2 (dword 2)
    System.arraycopy( msgData, 8, word, 0, 4 );
    // Speed and altitude stay raw here because their scaling depends on the track type, which is
    // only known after word 3.
    bitFields = ByteCodec.unpackBits( word, new int[] { 13, 11, 1, 1, 3, 3 } );
    int rawSpeed    = bitFields[0];
    int rawAltitude = bitFields[1];
    if ( bitFields[2] == 1 )
      this.setAlertFlag( true );
    else
      this.setAlertFlag( false );
    if ( bitFields[3] == 1 )
      this.setStateFlag( true );
    else
      this.setStateFlag( false );
    this.setSubtypeCode( bitFields[4] );
    // Has an effect only when word 1's bit wrote 'E' above. Otherwise the category keeps its prior
    // value.
    this.setCategoryFromCode( bitFields[5] );

    
    // word 3 (dword 3)
    System.arraycopy( msgData, 12, word, 0, 4 );
    // Word 3 holds the track number (16 bits, 0 to 65535), the heading code (9 bits), the extended
    // bit, one bit that is not read, one bit passed to ignoreField, the reversed bit and the type
    // code (3 bits).
    bitFields = ByteCodec.unpackBits( word, new int[] { 16, 9, 1, 1, 1, 1, 3 } );
    this.setTrackNumber( bitFields[0] );
    this.setHeading( ByteCodec.decodeHeading( bitFields[1] ) );
    boolean extended = false;
    if ( bitFields[2] == 1 )
      extended = true;
    // Must be stored before the comment check below, which reads this.extended rather than the
    // local.
    this.setExtended( extended );
    this.ignoreField( bitFields[4] );
    this.setReversed( bitFields[5] == 1 );
    this.setTypeFromCode( bitFields[6] );
    // For TT_SPACE the raw speed is multiplied by 3280.839895 and the raw altitude by 100. Raw
    // values 2 and 7 give speed 6561.67979 and altitude 700. setAltitude clamps at 3000, so any
    // raw altitude above 30 decodes to 3000.
    if ( this.getType() == AppConstants.TrackType.TT_SPACE )
    {
      this.setSpeed( rawSpeed * 3280.839895 );
      this.setAltitude( rawAltitude * 100.0 );
    }
    else
    {
      this.setSpeed( ByteCodec.decodeSpeed( rawSpeed ) );
      this.setAltitude( ByteCodec.decodeAltitude( rawAltitude ) );
    }

    
    // word 4 (dword 4)
    System.arraycopy( msgData, 16, word, 0, 4 );
    // Word 4 holds 5 bits that are not read, the suffix code (6), the identity code (4), the
    // highlighted and pending bits, the serial number (2) and 13 more bits that are not read.
    bitFields = ByteCodec.unpackBits( word, new int[] { 5, 6, 4, 1, 1, 2, 13 } );

    this.suffix = ByteCodec.decodeSuffix( bitFields[1] );
    this.setIdentityFromCode( bitFields[2] );
    this.setHighlighted( bitFields[3] == 1 );
    this.setPending( bitFields[4] == 1 );
    this.setSerialNumber( bitFields[5] );
    
    // word 5 (dword 5)
    System.arraycopy( msgData, 20, word, 0, 4 );
    // Words 5 and 6 are each decoded from their 4 bytes by decodeWordText.
    this.setUnitName( ByteCodec.decodeWordText( word ) );

    // word 6 (dword 6)
    System.arraycopy( msgData, 24, word, 0, 4 );
    this.setCallsign( ByteCodec.decodeWordText( word ) );
    // append the suffix to the callsign
    this.setCallsign( ( this.getCallsign().getCode().trim() + this.suffix ).trim() );
    
    // has comment
    if ( this.extended )
    {
      // decode text
      byte[] trackText = new byte[16];
      System.arraycopy( msgData, 28, trackText, 0, trackText.length );
      // The comment occupies bytes 28 to 43 of msgData.
      this.setComment( new UpperKey( ByteCodec.decodeText( trackText ) ) );
      this.messageLength = 44;
    }
    else
    {
      this.messageLength = 28;
    }
    
    //  check for reversed heading
    if ( this.isReversed() )
      this.setSpeed( this.getSpeed() * -1.0 );
  }
  
  
  public AppConstants.TrackType getType() {
    return type;
  }
  
  /**
   * Inverse of setTypeFromCode: codes 0 to 7 map back to the same kinds, with TT_SPACE on 6 and
   * TT_EW on 7. Any other kind is sent as 5, which decodes as TT_GRND. type must be set, because a
   * switch on a null enum throws NullPointerException.
   */
  public int getTypeCode()
  {
    switch ( type )
    {
      case TT_SENSOR:
        return 0;
      case TT_POINT:
          return 1;
      case TT_AIR:
        return 2;
      case TT_SEA:
        return 3;
      case TT_SUB:
        return 4;
      case TT_GRND:
        return 5;
      case TT_EW:
        return 7;
        
      case TT_SPACE:
        return 6;
        
      default:
        return 5;
    }
  }

  public boolean isReversed() {
    return reversed;
  }

  public int getExerciseCode() {
    return this.exerciseFlag == 'D' ? 1 : 0;
  }

  public char getCategory() {
    return category;
  }

  public int getCategoryCode()
  {
    switch ( category )
    {
      case 'E':
      default:
        return 0;
      case 'S':
        return 1;
      case 'A':
        return 2;
      case 'I':
        return 3;
      case 'C':
        return 4;
    }
  }

  public double getHeading() {
    return heading;
  }

  public AppConstants.AffiliationType getIdentity() {
    return identity;
  }
  
  /**
   * Mirrors setIdentityFromCode: 7 is never produced, and any unlisted affiliation is sent as 1
   * (ID_UNKNOWN). identity must be non-null for the switch.
   */
  public int getIdentityCode()
  {
    switch ( identity )
    {
      case ID_PENDING:
        return 0;
      case ID_UNKNOWN:
        return 1;
      case ID_AFRIEND:
        return 2;
      case ID_FRIEND:
        return 3;
      case ID_NEUTRAL:
        return 4;
      case ID_SUSPECT:
        return 5;
      case ID_HOSTILE:
        return 6;
      case ID_FAKER:
        return 8;
      case ID_JOKER:
        return 9;
      default:
        return 1;
    }
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public double getSpeed() {
    return speed;
  }

  public ShortKey getUnitName() {
    return unitName;
  }

  public ShortCode2 getCallsign() {
    return callsign;
  }

  public int getTrackNumber() {
    return trackNumber;
  }

  public int getSourceTrackId() {
    return sourceTrackId;
  }

  public char getExerciseFlag() {
    return exerciseFlag;
  }

  public char getSubtype() {
    return subtype;
  }

  /**
   * Maps the subtype back to the 3-bit code that setSubtypeCode reads. 'M', the '?' placeholder
   * and any other character all give 1, so a '?' subtype comes back as 'M' after a round trip.
   */
  public int getSubtypeCode()
  {
    switch ( subtype )
    {
      case '3':
        return 3;
      case 'C':
        return 4;
      case 'E':
        return 6;
      case 'G':
        return 2;
      default:
        return 1;
    }
  }

  public int getSerialNumber() {
    return serialNumber;
  }

  public UpperKey getComment() {
    return comment;
  }

  public AppConstants.SourceType getSource() {
    return source;
  }

  /**
   * Code carried in word 0's 7-bit source field. SRC_SAR and SRC_CSAR share 6, which
   * setSourceFromCode decodes as SRC_CSAR. Codes 4 and 7 are never produced, and unlisted sources
   * give 0. source must be non-null.
   */
  public int getSourceCode()
  {
    switch ( source )
    {
      case SRC_MANUAL:
        return 0;
      case SRC_AIS:
        return 1;
      case SRC_TADILJ:
        return 2;
      case SRC_MSS:
        return 3;
      case SRC_VMF:
        return 5;
      case SRC_SAR:
      case SRC_CSAR:
        return 6;
      case SRC_DIS:
        return 9;
      case SRC_SPIDER:
        return 10;
      case SRC_COT:
        return 11;
      case SRC_NFFI:
        return 12;
      case SRC_TAG:
        return 13;
      case SRC_OTHT:
        return 8;
      case SRC_JDSS:
        return 14;
      case SRC_FLIR:
        return 15;
      case SRC_CAP:
        return 16;
      case SRC_SIMON:
        return 17;
      case SRC_XHAIR:
        return 18;
      case SRC_FAA:
        return 19;
      case SRC_ADSB:
        return 20;
      case SRC_ECHO:
        return 21;
      case SRC_KLEOS:
        return 22;
      case SRC_HE360:
        return 23;
      case SRC_OPT:
        return 24;
      case SRC_VIDEO:
        return 25;
      case SRC_SANDBOX:
        return 26;
      case SRC_DRONE:
        return 27;
      case SRC_SPCTRK:
        return 28;
      case SRC_vST:
        return 29;
      case SRC_BEAM:
        return 30;
      case SRC_ALARM:
        return 31;
      case SRC_HRADAR:
        return 32;
      case SRC_BBEAR:
        return 33;
      default:
        return 0;
    }
  }

  /**
   * True only for a non-null comment with a non-empty value. toBytes uses this both for the
   * extended bit and to decide whether to append comment bytes, so the two agree.
   */
  public boolean hasComment()
  {
    if ( this.comment != null && this.comment.getValue().length() > 0 )
      return true;
    else
      return false;
  }

  public boolean isPending() {
    return this.pending;
  }

  /**
   * Checks the stored letter only. setCategory stores upper case, so lower-case input has already
   * been normalised by the time this runs.
   */
  public boolean isPlatformCategory()
  {
    if ( category == 'E' || category == 'S' || category == 'A' || category == 'I' || category == 'C' )
      return true;
    else
      return false;
  }

  public boolean isAlert() {
    return alertFlag == 'Y';
  }

  public boolean isEnabled() {
    return enabled2;
  }

  public boolean isStateOn() {
    return stateFlag == 'Y';
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  @Override
  public int getLength() {
    return messageLength;
  }

  
  public void setSubtype( char subtype )
  {
    this.subtype = subtype;
  }

  public void setSpeed( double speed )
  {
    this.speed = speed;
  }


  
  /**
   * Decodes word 2's 3-bit subtype code. Codes 0, 5 and 7 have no letter and give '?'.
   */
  public void setSubtypeCode( int code )
  {
    switch ( code )
    {
      case 1:
        this.setSubtype( 'M' );
        break;
      case 2:
        this.setSubtype( 'G' );
        break;
      case 3:
        this.setSubtype( '3' );
        break;
      case 4:
        this.setSubtype( 'C' );
        break;
      case 6:
        this.setSubtype( 'E' );
        break;
      default:
        this.setSubtype( '?' ); // no subtype
        break;
    }
  }

  public void setType( AppConstants.TrackType type ) {
    this.type = type;
  }

  public void setSource( AppConstants.SourceType source ) {
    this.source = source;
  }

  public void setIdentity( AppConstants.AffiliationType identity ) {
    this.identity = identity;
  }

  public void setCallsign( ShortCode2 callsign ) {
    this.callsign = callsign;
  }


  
  @Override
  public void parseFields( List<String> fields, int offset )
  {
    // Wraps the raw list in a FieldParser with a "\n" separator and delegates, so both overloads
    // share the same validation.
    this.parseFields( new FieldParser( fields, "\n" ), offset );
  }

  @Override
  public void parseFields( FieldParser fields, int offset )
  {
    this.fieldOffset = offset;
    // On a null parser or list, or an offset outside the list, this logs and returns. Every field
    // keeps its prior value and context is not replaced.
    if ( fields == null || fields.getFields() == null || offset < 0 || offset >= fields.getFields().size() )
    {
      Log.e( TAG, String.format( "%s - Parsing Error - fields list was null or offset [%d] was invalid", CLASS_NAME, offset ) );
        return;
    }
      
    // MessageHeader consumes the header fields. Its getOffset gives the index of the first body
    // field, and the nineteen body fields below are then read in the order getSummary writes them.
    this.context  = new MessageHeader( fields, offset );
    this.fieldOffset = this.context.getOffset();
    this.setLatitude( fields.fieldDouble( this.fieldOffset++ ) );       // 1st field after protocol header
    this.setLongitude( fields.fieldDouble( this.fieldOffset++ ) );
    this.setSpeed( fields.fieldDouble( this.fieldOffset++ ) );
    this.setAltitude( fields.fieldDouble( this.fieldOffset++ ) );
    this.setHeading( fields.fieldDouble( this.fieldOffset++ ) );
    this.setUnitName( fields.fieldString( this.fieldOffset++ ) );
    this.setTrackNumber( fields.fieldInt( this.fieldOffset++ ) );
    this.setIdentityFromChar( fields.fieldChar( this.fieldOffset++ ) );
    this.setTypeFromChar( fields.fieldChar( this.fieldOffset++ ) );
    this.setExerciseFlag( fields.fieldChar( this.fieldOffset++ ) );
    this.setCategory( fields.fieldChar( this.fieldOffset++ ) );
    this.setSourceFromName( fields.fieldString( this.fieldOffset++ ) );
    this.setSourceTrackId( fields.fieldInt( this.fieldOffset++ ) );
    this.setCallsign( fields.fieldString( this.fieldOffset++ ) );
    this.setSubtype( fields.fieldChar( this.fieldOffset++ ) );
    this.setAlertFlag( fields.fieldChar( this.fieldOffset++ ) );
    this.setStateFlag( fields.fieldChar( this.fieldOffset++ ) );
    // The suffix field is read only to advance the cursor. getSummary writes "0" in its place.
    this.ignoreSuffix( fields.fieldChar( this.fieldOffset++ ) );
    this.setCommentText( fields.fieldString( this.fieldOffset++ ) );
  }
  
  
  /**
   * Any character other than 'D' clears the flag to ' '.
   */
  public void setExerciseFlag( char exercise ) {
    if ( exercise == 'D' )
      this.exerciseFlag = 'D';
    else 
      this.exerciseFlag = ' ';
  }



  /**
   * Clamps to the closed range 0 to 360 with no wrap-around: -5 becomes 0, 361.5 becomes 360, and
   * 370 also becomes 360.
   */
  public void setHeading( double heading )
  {
    this.heading = heading;
    if ( this.heading < 0.0f ) this.heading = 0.0f;
    this.heading = ( this.heading > 360.0f ) ? 360.0f : this.heading;
  }

  /**
   * Lets the decoder name word 3's fifth field. The value is dropped.
   */
  public void ignoreField( int field )
  {
    // the value is not used
  }

  public void setComment( UpperKey comment ) {
    this.comment = comment;
  }

  public void setReversed( boolean reversed ) {
    this.reversed = reversed;
  }

  
  @Override
  public String getSummary()
  {
    StringBuffer  buf          = new StringBuffer();
    // Sync mode 2 formats latitude and longitude to six decimals and the other numbers to one.
    // Other modes append the plain double text, for example 51.5 rather than 51.500000.
    boolean       mode         = (app.getSyncMode() == 2) ? true : false;
    
    // Fields are joined with ':' after the header description, in the order parseFields reads
    // them. unitName and callsign must be non-null, while a null comment is written as an empty
    // last field.
    buf.append( context.describe() ).append( ":" )
    .append( (mode) ? String.format( "%.6f", latitude ) : latitude ).append( ":" ).append( (mode) ? String.format( "%.6f", longitude ) : longitude )
    .append( ":" ).append( (mode) ? String.format( "%.1f", speed ) : speed )
    .append( ":" ).append( (mode) ? String.format( "%.1f", altitude ) : altitude )
    .append( ":" ).append( (mode) ? String.format( "%.1f", heading ) : heading )
    .append( ":" ).append( unitName.getValue() )
    .append( ":" ).append( trackNumber )
    .append( ":" ).append( AppConstants.affiliationCode( this.identity ) )
    .append( ":" ).append( AppConstants.trackTypeCode( this.type ) )
    .append( ":" ).append( exerciseFlag )
    .append( ":" ).append( category )
    .append( ":" ).append( AppConstants.sourceTypeName( this.source ) )
    .append( ":" ).append( sourceTrackId )
    .append( ":" ).append( callsign.getCode() )
    .append( ":" ).append( subtype )
    .append( ":" ).append( alertFlag )
    .append( ":" ).append( stateFlag )
    .append( ":" ).append("0");
       return buf
             .append( ":" ).append( comment != null ? comment.getValue() : "" ).toString();
  }




  public void setCategory( char category )
  {
    
    if ( Character.toUpperCase( category ) == 'E' || Character.toUpperCase( category ) == 'S' || 
        Character.toUpperCase( category ) == 'A' || Character.toUpperCase( category ) == 'I' || 
        Character.toUpperCase( category ) == 'C' )
      this.category = Character.toUpperCase( category );
    else
      this.category = ' ';    // default
  }


  public void setLatitude( double latitude )
  {
    this.latitude = latitude;
  }
  
  
  public void setSerialNumber( int count )
  {
    this.serialNumber = count;
  }


  public void setCommentText( String text )
  {
    this.comment = new UpperKey( text );
  }



  /**
   * Used to set the flag on whether or not this message is an extended msg (contains comment)
   * @param extended
   */
  public void setExtended( boolean extended )
  {
    this.extended = extended;
  }
  
  
  /**
   * Only 'Y' sets the flag. 'y', 'N' and anything else store 'N'.
   */
  public void setAlertFlag( char alert )
  {
    if ( alert == 'Y' )
      this.alertFlag = 'Y';
    else
      this.alertFlag = 'N';    // default
  }

  /**
   * @param longitude the longitude
   */
  public void setLongitude( double longitude )
  {
    this.longitude = longitude;
  }





  /**
   * Decodes word 0's source code. 6 gives SRC_CSAR, and 0, 4, 7 and any unlisted code give
   * SRC_MANUAL.
   */
  public void setSourceFromCode( int code )
  {
    AppConstants.SourceType src;
    switch ( code )
    {
      case 1:
        src = AppConstants.SourceType.SRC_AIS;
        break;
      case 2:
        src = AppConstants.SourceType.SRC_TADILJ;
        break;
      case 3:
        src = AppConstants.SourceType.SRC_MSS;
        break;
      case 5:
        src = AppConstants.SourceType.SRC_VMF;
        break;
      case 6:
        src = AppConstants.SourceType.SRC_CSAR;
        break;
      case 8:
        src = AppConstants.SourceType.SRC_OTHT;
        break;
      case 9:
        src = AppConstants.SourceType.SRC_DIS;
        break;
      case 10:
        src = AppConstants.SourceType.SRC_SPIDER;
        break;
      case 11:
        src = AppConstants.SourceType.SRC_COT;
        break;
      case 12:
        src = AppConstants.SourceType.SRC_NFFI;
        break;
      case 13:
        src = AppConstants.SourceType.SRC_TAG;
        break;
        
        
      
      case 14:
        src = AppConstants.SourceType.SRC_JDSS;
        break;
        
        
      case 15:
        src = AppConstants.SourceType.SRC_FLIR;
        break;
        
        
      case 16:
        src = AppConstants.SourceType.SRC_CAP;
        break;
        
        
      case 17:
        src = AppConstants.SourceType.SRC_SIMON;
        break;
        
        
      case 18:
        src = AppConstants.SourceType.SRC_XHAIR;
        break;
        
        
      case 19:
          src = AppConstants.SourceType.SRC_FAA;
          break;
          
          
      case 20:
        src = AppConstants.SourceType.SRC_ADSB;
        break;
        
        
      case 21:
        src = AppConstants.SourceType.SRC_ECHO;
        break;
        
      case 22:
          src = AppConstants.SourceType.SRC_KLEOS;
          break;
          
      case 23:
          src = AppConstants.SourceType.SRC_HE360;
          break;
          
      case 24:
          src = AppConstants.SourceType.SRC_OPT;
          break;
          
      case 25:
          src = AppConstants.SourceType.SRC_VIDEO;
          break;
          
      case 26:
          src = AppConstants.SourceType.SRC_SANDBOX;
          break;
          
      case 27:
          src = AppConstants.SourceType.SRC_DRONE;
          break;
          
      case 28:
          src = AppConstants.SourceType.SRC_SPCTRK;
          break;
          
      case 29:
          src = AppConstants.SourceType.SRC_vST;
          break;
          
      case 30:
          src = AppConstants.SourceType.SRC_BEAM;
          break;
          
      case 31:
          src = AppConstants.SourceType.SRC_ALARM;
          break;
          
      case 32:
          src = AppConstants.SourceType.SRC_HRADAR;
          break;
                  
      case 33:
          src = AppConstants.SourceType.SRC_BBEAR;
          break;
        
      case 4:
      case 0:
      default:
        src = AppConstants.SourceType.SRC_MANUAL; // default
    }
    this.setSource( src );
  }

  public void setSourceFromName( String name )
  {
    this.source = AppConstants.sourceTypeFromName( name );
  }

  public void setExercise( boolean flag )
  {
    this.exerciseFlag = flag ? 'D' : ' ';    // default
  }

  public void setIdentityFromChar( char code )
  {
    this.identity = AppConstants.affiliationFromCode( code );
  }

  /**
   * Clamps to 0 through 3000, so negative input stores 0 and 4500 stores 3000. This also caps
   * decoded TT_SPACE altitudes.
   */
  public void setAltitude( double altitude )
  {
    this.altitude = altitude;
    if ( this.altitude < 0.0f ) this.altitude = 0.0f;
    this.altitude = ( this.altitude > 3000.0f ) ? 3000.0f : this.altitude;
  }

  /**
   * Runs only if the stored category is already one of the five platform letters. In the byte
   * constructor that holds only when word 1's bit wrote 'E'. Code 0 and unknown codes give 'E'.
   */
  public void setCategoryFromCode(int category)
  {
    if ( !this.isPlatformCategory() )
      return;
    
    switch ( category )
    {
      case 1:
        this.setCategory( 'S' );
        break;
      case 2:
        this.setCategory( 'A' );
        break;
      case 3:
        this.setCategory( 'I' );
        break;
      case 4:
        this.setCategory( 'C' );
        break;
      case 0:
      default:
        this.setCategory( 'E' );
        break;
    }
  }

  public void setUnitName( String name )
  {
    this.unitName = new ShortKey( name );
  }

  public void setAlertFlag( boolean f )
  {
    this.alertFlag = f ? 'Y' : 'N';
  }

  /**
   * Same rule as setAlertFlag(char): only 'Y' turns the state on.
   */
  public void setStateFlag( char alert )
  {
    if ( alert == 'Y' )
      this.stateFlag = 'Y';
    else
      this.stateFlag = 'N';    // default
  }
  
  
  /**
   * Decodes word 4's 4-bit identity code. 1, 7 and unlisted codes, including 10 to 15 which fit
   * the field, give ID_UNKNOWN.
   */
  public void setIdentityFromCode( int code )
  {
    AppConstants.AffiliationType type;
    switch ( code )
    {
      case 0:
        type = AppConstants.AffiliationType.ID_PENDING;
        break;
      case 2:
        type = AppConstants.AffiliationType.ID_AFRIEND;
        break;
      case 3:
        type = AppConstants.AffiliationType.ID_FRIEND;
        break;
      case 4:
        type = AppConstants.AffiliationType.ID_NEUTRAL;
        break;
      case 5:
        type = AppConstants.AffiliationType.ID_SUSPECT;
        break;
      case 6:
        type = AppConstants.AffiliationType.ID_HOSTILE;
        break;
      case 8:
        type = AppConstants.AffiliationType.ID_FAKER;
        break;
      case 9:
        type = AppConstants.AffiliationType.ID_JOKER;
        break;
      case 7:
      case 1:
      default:
        type = AppConstants.AffiliationType.ID_UNKNOWN;
        break;
    }
    this.setIdentity( type );
  }

  public void setCallsign( String name )
  {
    this.callsign = new ShortCode2( name );
  }

  public void setPending( boolean pending )
  {
    this.pending = pending;
  }

  public void ignoreSuffix( char suffix )
  {
    // the parsed suffix is not used
  }
  
  
    
  public void setTrackNumber(int number)
  {
    this.trackNumber = number;
  }


  public void setStateFlag( boolean f )
  {
    this.stateFlag = f ? 'Y' : 'N';    // default
  }

  @Override
  public String getDetail()
  {
    StringBuffer buf = new StringBuffer();
    // Appends the track number and a space to the base class detail text.
    return buf.append( super.getDetail() ).append( trackNumber ).append( " " ).toString();
  }

  public void setTypeFromChar( char typeCode )
  {
    this.type = AppConstants.trackTypeFromCode( typeCode );
  }

  public void setSourceTrackId( int id )
  {
    this.sourceTrackId = id;
  }


 // Track details the dispatcher fills in besides the wire fields.
  private boolean radioPing;
  private long fixTime;
  private String domain;
  private String className;
  private String country;
  private String platform;

  public void setRadioPing( boolean radioPing ) { this.radioPing = radioPing; }
  public void setFixTime( long fixTime ) { this.fixTime = fixTime; }
  public void setDomain( String domain ) { this.domain = domain; }
  public void setClassName( String className ) { this.className = className; }
  public void setCountry( String country ) { this.country = country; }
  public void setPlatform( String platform ) { this.platform = platform; }

 public void setHighlighted( boolean flag )
  {
    this.highlighted = flag;
  }
  

  /**
   * Decodes word 3's 3-bit type code. Each of the eight values is handled, and 5 or any
   * out-of-range code gives TT_GRND.
   */
  public void setTypeFromCode( int code )
  {
    AppConstants.TrackType ty;
    switch ( code )
    {
      case 0:
        ty = AppConstants.TrackType.TT_SENSOR;
        break;
      case 1:
        ty = AppConstants.TrackType.TT_POINT;
        break;
      case 2:
        ty = AppConstants.TrackType.TT_AIR;
        break;
      case 3:
        ty = AppConstants.TrackType.TT_SEA;
        break;
      case 4:
        ty = AppConstants.TrackType.TT_SUB;
        break;
      case 6:
        ty = AppConstants.TrackType.TT_SPACE;
        break;
      case 7:
        ty = AppConstants.TrackType.TT_EW;
        break;
        
      case 5:
      default:
        ty = AppConstants.TrackType.TT_GRND;
        break;
    }
    this.setType( ty );
  }

  // -------------------------------------------------------------
  // --
  // --
  // --    byte[] toBytes()
  // --
  // --
  // -------------------------------------------------------------
  @Override
  public byte[] toBytes()
  {
    // Builds the message by appending each packed word in turn, so the output order must match the
    // byte constructor's reads: words 0 to 6, then the comment only when hasComment is true.
    byte[]  msgData = new byte[0]; 
    byte[]  temp;
    int[]   tempInt;
    
    //word 0 (dword 0)
    temp = ByteCodec.packBits( new int[] { ByteCodec.encodeLatitude( this.getLatitude() ), this.getSourceCode() }, 
                               new int[] { 25, 7 } );
    msgData = ByteCodec.concatBytes( msgData, temp );

    // word 1
    temp = ByteCodec.packBits( new int[] { ByteCodec.encodeLongitude( this.getLongitude() ), 
        ByteCodec.boolBit( this.isPlatformCategory() ),
        this.getSourceTrackId(),
        this.getExerciseCode() }, 
                               new int[] { 26, 1, 4, 1 } );
    msgData = ByteCodec.concatBytes( msgData, temp );
    
    // word 2
    tempInt = new int[6];
      // TT_SPACE reverses the decoder's factors. Speed is multiplied by 0.0003048 and altitude
      // divided by 100, and each result is masked to its 13- or 11-bit width. The 0.000001 added
      // before the int cast lifts products that land just below a whole number: speed 6561.67979
      // gives about 1.99999999999, then 2.000001, so 2 is packed.
      if ( this.getType() == AppConstants.TrackType.TT_SPACE )
      {
        tempInt[0] =  (int) (this.getSpeed() * 0.0003048 + 0.000001) & 0x1FFF;
        tempInt[1] =  (int) (this.getAltitude() / 100.0f) & 0x07FF;  // in 100 units
      }
      else
      {
        tempInt[0] =  ByteCodec.encodeSpeed( this.getSpeed() );
        tempInt[1] =  ByteCodec.encodeAltitude( this.getAltitude() );
      }
    tempInt[2] =  ByteCodec.boolBit( this.isAlert() );
    tempInt[3] =  ByteCodec.boolBit( this.isStateOn() );
    tempInt[4] =  this.getSubtypeCode();
    tempInt[5] =  this.getCategoryCode();
    
    temp = ByteCodec.packBits( tempInt, new int[] { 13, 11, 1, 1, 3, 3 } );
    msgData = ByteCodec.concatBytes( msgData, temp );
    
    // word 3
    tempInt = new int[7];
      tempInt[0] = this.getTrackNumber();
      tempInt[1] = ByteCodec.encodeHeading( this.getHeading() ); 
    tempInt[2] = this.hasComment() ? 1 : 0;    // extended flag: a comment follows word 6
    // These two bits are always written as zero, and the decoder does not use them.
    tempInt[3] = 0;
    tempInt[4] = 0;
    tempInt[5] = 0;    // reversed flag, not sent
    tempInt[6] = this.getTypeCode();
    temp = ByteCodec.packBits( tempInt, new int[] { 16, 9, 1, 1, 1, 1, 3 } );
    msgData = ByteCodec.concatBytes( msgData, temp );
    
    // word 4
    tempInt = new int[7];
    tempInt[0] = 0;
    String callsign = this.getCallsign().getCode();
    // Takes the sixth character of the callsign as the suffix, matching the decoder, which appends
    // the suffix after the callsign text. A callsign of five or fewer characters sends the code
    // for ' '.
    tempInt[1] = ByteCodec.charBit( callsign != null && callsign.length() > 5 ? callsign.charAt( 5 ) : ' ' );  // callsign suffix
    tempInt[2] = this.getIdentityCode();
    tempInt[3] = ByteCodec.boolBit( this.isHighlighted() );
    tempInt[4] = ByteCodec.boolBit( this.isPending() );
    tempInt[5] = (int) this.getSerialNumber();
    tempInt[6] = 0;

    temp = ByteCodec.packBits( tempInt, new int[] { 5, 6, 4, 1, 1, 2, 13 } );
    msgData = ByteCodec.concatBytes( msgData, temp );
    
    // words 5 and 6
    msgData = ByteCodec.concatBytes( msgData, ByteCodec.encodeText( this.getUnitName().getValue() ) );
    msgData = ByteCodec.concatBytes( msgData, ByteCodec.encodeText( this.getCallsign().getCode() ) );

    if ( this.hasComment() )
      msgData = ByteCodec.concatBytes( msgData, ByteCodec.encodeKey( this.getComment().getValue() ) );
    
    return msgData;
  }
}
