/*
 * Models a record of movement values, four timestamps, notes and label text, four flags, size and
 * origin, and two 102-byte text areas, readable from bytes or from a newline-split field list. The
 * byte-array constructor decodes fixed offsets up to 292 bytes and then registers the new message
 * with the tracker of the track that the application's track store finds for the sender and mode.
 * toBytes writes the same block order, and getSummary writes the fields that parseFields reads, in
 * the same colon-separated order after the header. The vessel values that callers set are only
 * stored.
 */
package app.protocol.message;

import android.util.Log;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.Arrays;
import java.util.List;

import app.messages.ShortLabel;
import app.messages.ShortName;
import app.messages.ShortString;
import app.messages.TrackFile;
import app.messages.UpperKey;
import app.fields.FieldParser;

public class SeaAmplifyMessage extends BaseMessage implements Message2 {

   /**
    * Prefix for this class's log messages, assigned in the static initializer.
    */
   private static final String CLASS_NAME;

   // fields
   private ShortName textBlock;
   private ShortString notes;
   private ShortLabel label;
   private int mode;
   /**
    * This class has no setter for it, so it stays 0.
    */
   private int kind = 0;
   private String primaryText = "";
   private String secondaryText = "";
   private long createdTime;
   private long updatedTime;
   private long expiryTime;
   private long sentTime;
   private int speed = 0;
   private int heading = 0;
   private int level = 0;

   private boolean active;
   private boolean locked;
   private boolean hidden;
   private boolean acknowledged;

   private int originX;
   private int originY;
   private int sizeX;
   private int sizeY;

   /**
    * Set to 292 by both the field-list and byte constructors and returned by getLength; the no-arg
    * constructor leaves it at 0.
    */
   private int recordLength = 0;
   private int fieldOffset = 0;

   static {
      CLASS_NAME = "u0";
   }

   public SeaAmplifyMessage() {
      super();
      this.messageType = MessageProtocol.MsgType.MSG_SEA_AMPLIFY;
      // Unlike file transfer messages, these start enabled.
      this.setEnabled( true );
   }

   public SeaAmplifyMessage( final List<String> fields, int offset ) {
      this();
      this.parseFields( fields, offset );
      // Set after parsing, so getLength reports 292 for the text form as well.
      this.recordLength = 292;
   }

   /**
    * Reads fixed offsets: 0-7 packed 16-bit pairs, 8-23 four timestamps, 24-47 notes and 48-71
    * label in 4-byte text blocks, 72 the flags, 76 size and origin, 80-87 label continuation, and
    * 88-189 and 190-291 the two text areas. A rawBytes shorter than 292 makes System.arraycopy
    * throw, and the registration at the end needs the application instance and its track store.
    */
   public SeaAmplifyMessage( byte[] rawBytes, UpperKey senderRU ) {
      super();
      this.messageType = MessageProtocol.MsgType.MSG_SEA_AMPLIFY;
      this.setEnabled( true );

      byte[] memBlock = new byte[ 4 ]; // read 32bits at a time

      System.arraycopy( rawBytes, 0, memBlock, 0, 4 ); // 2-bytes mode; 2 -
      // bytes speed
      int[] fieldWidths = { 16, 16 };
      // Each value has 16 bits, so mode, speed, heading and level range from 0 to 65535.
      int[] fields = ByteCodec.splitFields( memBlock, fieldWidths );
      this.setMode( fields[ 0 ] );
      this.setSpeed( fields[ 1 ] );

      System.arraycopy( rawBytes, 4, memBlock, 0, 4 ); // 2-bytes heading; 2 -
      // bytes level
      fields = ByteCodec.splitFields( memBlock, fieldWidths );
      this.setHeading( fields[ 0 ] );
      this.setLevel( fields[ 1 ] );

      System.arraycopy( rawBytes, 8, memBlock, 0, 4 ); // creation time
      // Each timestamp comes from 4 bytes through ByteCodec.readLong, matching ByteCodec.longBytes
      // in toBytes.
      this.setCreatedTime( ByteCodec.readLong( memBlock ) );

      System.arraycopy( rawBytes, 12, memBlock, 0, 4 ); // updated time
      this.setUpdatedTime( ByteCodec.readLong( memBlock ) );

      System.arraycopy( rawBytes, 16, memBlock, 0, 4 ); // expiry time
      this.setExpiryTime( ByteCodec.readLong( memBlock ) );

      System.arraycopy( rawBytes, 20, memBlock, 0, 4 ); // sent time
      this.setSentTime( ByteCodec.readLong( memBlock ) );

      // notes: 6 blocks from offset 24
      StringBuilder notebuff = new StringBuilder();
      for ( int i = 0; i < 6; i++ ) {
         System.arraycopy( rawBytes, 24 + i * 4, memBlock, 0, 4 );
         notebuff.append( ByteCodec.readText( memBlock ) );
      }

      // The six decoded blocks are joined, then trimmed before being wrapped in a ShortString.
      this.setNotes( notebuff.toString().trim() );

      // label: 6 blocks from offset 48
      StringBuilder labelbuff = new StringBuilder();
      for ( int i = 0; i < 6; i++ ) {
         System.arraycopy( rawBytes, 48 + i * 4, memBlock, 0, 4 );
         labelbuff.append( ByteCodec.readText( memBlock ) );
      }

      String label = labelbuff.toString().trim();
      this.setLabel( label );

      System.arraycopy( rawBytes, 72, memBlock, 0, 4 );
      // 16 + 5 + 7 + 1 + 1 + 1 + 1 = 32 bits; only the 5-bit field and the four one-bit flags are
      // read.
      int[] reservedFields = { 16, 5, 7, 1, 1, 1, 1 };
      fields = ByteCodec.splitFields( memBlock, reservedFields );
      this.setReserved( fields[ 1 ] );

      boolean thatFlag = ByteCodec.toFlag( fields[ 3 ] );
      this.setActive( thatFlag );
      thatFlag = ByteCodec.toFlag( fields[ 4 ] );
      this.setLocked( thatFlag );
      thatFlag = ByteCodec.toFlag( fields[ 5 ] );
      this.setHidden( thatFlag );
      thatFlag = ByteCodec.toFlag( fields[ 6 ] );
      this.setAcknowledged( thatFlag );

      System.arraycopy( rawBytes, 76, memBlock, 0, 4 );
      // 5 + 12 + 12 + 2 + 1 = 32 bits in the order sizeX, sizeY, originX, originY, with the last
      // bit ignored, so from bytes sizeX ranges 0..31 and originY 0..3.
      int[] originFields = { 5, 12, 12, 2, 1 };
      fields = ByteCodec.splitFields( memBlock, originFields );
      this.setSizeX( fields[ 0 ] );
      this.setSizeY( fields[ 1 ] );
      this.setOriginX( fields[ 2 ] );
      this.setOriginY( fields[ 3 ] );

      // two more blocks are appended to the label text; the last word becomes the text
      for ( int i = 0; i < 2; i++ ) {
         System.arraycopy( rawBytes, 80 + i * 4, memBlock, 0, 4 );
         labelbuff.append( ByteCodec.readText( memBlock ) );
      }

      String sublabel = labelbuff.toString().trim();
      if ( sublabel.length() > 0 ) {
         // labelbuff still holds the untrimmed label blocks with the continuation after them, and
         // String.split drops trailing empty strings, so "PORT ALPHA 7  " yields "7" as the last
         // part.
         String[] parts = labelbuff.toString().split( " " );

         if ( parts.length > 0 ) {
            String lastPart = parts[ parts.length - 1 ];
            this.setText( lastPart );
         }
      }

      // Both areas are decoded with the platform default charset and are not trimmed, so padding
      // bytes remain in the strings; toBytes cuts or pads each back to 102 bytes.
      byte[] tempBytes = new byte[ 102 ];
      System.arraycopy( rawBytes, 88, tempBytes, 0, 102 );

      this.primaryText = new String( tempBytes );

      tempBytes = new byte[ 102 ];
      System.arraycopy( rawBytes, 190, tempBytes, 0, 102 );

      this.secondaryText = new String( tempBytes );

      this.recordLength = 292;

      // register with tracker
      TrackFile trk = LifeRingApplication.getInstance().getTrackStore()
            .findTrack( senderRU, this.getMode() );
      // With no matching track the message stays unregistered; otherwise it goes to the tracker
      // and to the tracker's registry, which also receives the tracker.
      if ( trk != null ) {
         trk.getStatistics().getTracker().register( this );
         trk.getStatistics().getTracker().getRegistry()
               .register( this, trk.getStatistics().getTracker() );
      }
   }

   /**
    * @return the originX
    */
   public int getOriginX() {
      return originX;
   }

   /**
    * @return the originY
    */
   public int getOriginY() {
      return originY;
   }

   /**
    * @return the primaryText
    */
   public String getPrimaryText() {
      return primaryText;
   }

   /**
    * @return the level
    */
   public int getLevel() {
      return level;
   }

   /**
    * @return the speed
    */
   public int getSpeed() {
      return speed;
   }

   /**
    * @return the updatedTime
    */
   public long getUpdatedTime() {
      return updatedTime;
   }

   /**
    * @return the heading
    */
   public int getHeading() {
      return heading;
   }

   /**
    * @return the secondaryText
    */
   public String getSecondaryText() {
      return secondaryText;
   }

   /**
    * @return the mode
    */
   public int getMode() {
      return mode;
   }

   /**
    * @return the label
    */
   public ShortLabel getLabel() {
      return label;
   }

   /**
    * @return the active
    */
   public boolean isActive() {
      return active;
   }

   /**
    * @return the locked
    */
   public boolean isLocked() {
      return locked;
   }

   /**
    * @return the hidden
    */
   public boolean isHidden() {
      return hidden;
   }

   /**
    * @return the acknowledged
    */
   public boolean isAcknowledged() {
      return acknowledged;
   }

   @Override
   public int getLength() {
      return recordLength;
   }

   /**
    * The reserved value is not stored.
    *
    * @param reserved the reserved value
    */
   // Vessel details the dispatcher fills in besides the wire fields.
   private long mmsi;
   private long imo;
   private double draft;
   private double length;
   private double beam;
   private String destination;
   private long eta;
   private int navStatus;
   private int cargo;

   public void setMmsi( long mmsi ) { this.mmsi = mmsi; }
   public void setImo( long imo ) { this.imo = imo; }
   public void setDraft( double draft ) { this.draft = draft; }
   public void setLength( double length ) { this.length = length; }
   public void setBeam( double beam ) { this.beam = beam; }
   public void setDestination( String destination ) { this.destination = destination; }
   public void setEta( long eta ) { this.eta = eta; }
   public void setNavStatus( int navStatus ) { this.navStatus = navStatus; }
   public void setCargo( int cargo ) { this.cargo = cargo; }

   /**
    * toBytes always writes 0 into this 5-bit field.
    */
   public void setReserved( int reserved ) {
   }

   @Override
   public void parseFields( List<String> fields, int offset ) {
      // Wraps the list in a FieldParser with a newline separator and hands it to the overload that
      // does the parsing.
      FieldParser parser = new FieldParser( fields, "\n" );
      parseFields( parser, offset );
   }

   /**
    * @param label the label to set
    */
   public void attachLabel( ShortLabel label ) {
      this.label = label;
   }

   /**
    * @param notes the notes to set
    */
   public void attachNotes( ShortString notes ) {
      this.notes = notes;
   }

   @Override
   public void parseFields( FieldParser fields, int offset ) {

      this.fieldOffset = offset;

      if ( fields != null
            && fields.getFields() != null
            && offset >= 0
            && offset < fields.getFields().size() ) {

         context = new MessageHeader( fields, offset );
         // The body starts where the header stopped reading.
         this.fieldOffset = context.getOffset();

         this.setMode( fields.fieldInt( fieldOffset++ ) );
         this.setCreatedTime( fields.fieldLong( fieldOffset++ ) );
         this.setUpdatedTime( fields.fieldLong( fieldOffset++ ) );
         this.setExpiryTime( fields.fieldLong( fieldOffset++ ) );
         this.setSentTime( fields.fieldLong( fieldOffset++ ) );
         this.setSpeed( fields.fieldInt( fieldOffset++ ) );
         this.setHeading( fields.fieldInt( fieldOffset++ ) );
         this.setLevel( fields.fieldInt( fieldOffset++ ) );

         this.setLabel( fields.fieldString( fieldOffset++ ) );
         this.setNotes( fields.fieldString( fieldOffset++ ) );
      } else {
         Log.e( BaseMessage.TAG, String.format( "%s - Parsing Error - fields list was null or offset [%d] was invalid",
               CLASS_NAME, offset ) );
      }
   }

   public void setSentTime( long sentTime ) {
      this.sentTime = sentTime;
   }

   public void setActive( boolean inval ) {
      this.active = inval;
   }

   public void setSizeX( int inval ) {
      this.sizeX = inval;
   }

   @Override
   public String getSummary() {

      StringBuffer buff = new StringBuffer();

      buff.append( context.describe() );
      buff.append( ":" );
      buff.append( this.mode );
      buff.append( ":" );
      buff.append( this.createdTime );
      buff.append( ":" );
      buff.append( this.updatedTime );
      buff.append( ":" );
      buff.append( this.expiryTime );
      buff.append( ":" );
      buff.append( this.sentTime );
      buff.append( ":" );
      buff.append( this.speed );
      buff.append( ":" );
      buff.append( this.heading );
      buff.append( ":" );
      buff.append( this.level );
      buff.append( ":" );
      String value = this.label.getText();
      buff.append( value );
      buff.append( ":" );
      value = this.notes.getValue();
      buff.append( value );

      return buff.toString();
   }

   public void setLocked( boolean inval ) {
      this.locked = inval;
   }

   public void setSizeY( int inval ) {
      this.sizeY = inval;

   }

   public void setExpiryTime( long expiryTime ) {
      this.expiryTime = expiryTime;
   }

   public void setText( String inval ) {
      this.textBlock = new ShortName( inval );
   }

   public void setNotes( String inval ) {
      this.notes = new ShortString( inval );
   }

   public void setHidden( boolean inval ) {
      this.hidden = inval;
   }

   public void setOriginX( int inval ) {
      this.originX = inval;
   }

   public void setCreatedTime( long createdTime ) {
      this.createdTime = createdTime;
   }

   public void setLabel( String inval ) {
      this.label = new ShortLabel( inval );
   }

   public void setAcknowledged( boolean inval ) {
      this.acknowledged = inval;
   }

   public void setOriginY( int inval ) {
      this.originY = inval;
   }

   public void setUpdatedTime( long updatedTime ) {
      this.updatedTime = updatedTime;
   }

   public void setLevel( int inval ) {
      this.level = inval;
   }

   public void setSpeed( int inval ) {
      this.speed = inval;
   }

   @Override
   public String getDetail() {

      StringBuffer buff = new StringBuffer();

      buff.append( super.getDetail() );
      // Unlike getSummary, this tolerates a missing label and appends an empty string.
      String value = this.label == null ? "" : this.label.getText();
      buff.append( value );

      return buff.toString();
   }

   public void setHeading( int inval ) {
      this.heading = inval;
   }

   public void setMode( int inval ) {
      mode = inval;
   }

   /* (non-Javadoc)
    * @see app.protocol.message.Message2#toBytes()
    */
   @Override
   public byte[] toBytes() {

      byte[] returnBytes = new byte[ 0 ];

      // 4-bytes
      byte[] memBlock;
      int[] fieldWidths = { 16, 16 };
      int[] values = new int[ 2 ];
      values[ 0 ] = this.getMode();
      values[ 1 ] = this.getSpeed();

      memBlock = ByteCodec.joinFields( values, fieldWidths );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // 4-bytes
      values = new int[ 2 ];
      values[ 0 ] = this.getHeading();
      values[ 1 ] = this.getLevel();

      memBlock = ByteCodec.joinFields( values, fieldWidths );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // 4-bytes
      memBlock = ByteCodec.longBytes( this.getCreatedTime() );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // 4-bytes
      memBlock = ByteCodec.longBytes( this.getUpdatedTime() );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // 4-bytes
      memBlock = ByteCodec.longBytes( this.getExpiryTime() );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // 4-bytes
      memBlock = ByteCodec.longBytes( this.getSentTime() );
      returnBytes = ByteCodec.concat( returnBytes, memBlock );

      // notes: 6 chunks of up to 5 characters
      String notes = this.getNotes().getValue();

      for ( int i = 0; i < 6; i++ ) {

         // Chunk i covers chars i*5 up to i*5+5: for an 11-char string, chunks 0 and 1 are full,
         // chunk 2 is the single char at index 10 and chunks 3 to 5 are empty.
         if ( ( i * 5 ) + 5 < notes.length() ) {
            memBlock = ByteCodec.textBytes( notes.substring( i * 5, i * 5 + 5 ) );
         } else if ( i * 5 < notes.length() ) {
            memBlock = ByteCodec.textBytes( notes.substring( i * 5 ) );
         } else {
            memBlock = ByteCodec.textBytes( "" );
         }

         returnBytes = ByteCodec.concat( returnBytes, memBlock );
      }

      // label: 6 chunks of up to 5 characters
      String label = this.getLabel().getText();

      for ( int i = 0; i < 6; i++ ) {

         // Same chunking as the notes; getLabel is dereferenced directly, so a label must be set.
         if ( ( i * 5 ) + 5 < label.length() ) {
            memBlock = ByteCodec.textBytes( label.substring( i * 5, i * 5 + 5 ) );
         } else if ( i * 5 < label.length() ) {
            memBlock = ByteCodec.textBytes( label.substring( i * 5 ) );
         } else {
            memBlock = ByteCodec.textBytes( "" );
         }

         returnBytes = ByteCodec.concat( returnBytes, memBlock );
      }

      // 4-bytes: reserved bits, then the active, locked, hidden and acknowledged flags
      values = new int[] { 0, 0, 0, ByteCodec.toFlag( this.isActive() ), ByteCodec.toFlag( this.isLocked() ),
            ByteCodec.toFlag( this.isHidden() ), ByteCodec.toFlag( this.isAcknowledged() ) };
      // The reserved 16-, 5- and 7-bit fields go out as 0, followed by the four flags in the order
      // the reader expects.
      returnBytes = ByteCodec.concat( returnBytes, ByteCodec.joinFields( values, new int[] { 16, 5, 7, 1, 1, 1, 1 } ) );

      // 4-bytes: size and origin
      values = new int[] { this.getSizeX(), this.getSizeY(), this.getOriginX(), this.getOriginY(), 0 };
      // The final bit goes out as 0, and the reader ignores it.
      returnBytes = ByteCodec.concat( returnBytes, ByteCodec.joinFields( values, new int[] { 5, 12, 12, 2, 1 } ) );

      // 8-bytes: the label's two continuation blocks, left empty
      returnBytes = ByteCodec.concat( returnBytes, new byte[ 8 ] );

      // 102-bytes each: primary and secondary text
      returnBytes = ByteCodec.concat( returnBytes, Arrays.copyOf( this.primaryText.getBytes(), 102 ) );
      // getBytes uses the platform default charset, like the constructor's decode, and
      // Arrays.copyOf truncates to 102 bytes or pads with zeros.
      returnBytes = ByteCodec.concat( returnBytes, Arrays.copyOf( this.secondaryText.getBytes(), 102 ) );

      return returnBytes;
   }

   /**
    * @return the kind
    */
   public int getKind() {
      return kind;
   }

   /**
    * @return the text
    */
   public ShortName getText() {
      return textBlock;
   }

   /**
    * @return the notes
    */
   public ShortString getNotes() {
      return notes;
   }

   /**
    * @return the sentTime
    */
   public long getSentTime() {
      return sentTime;
   }

   /**
    * @return the expiryTime
    */
   public long getExpiryTime() {
      return expiryTime;
   }

   /**
    * @return the createdTime
    */
   public long getCreatedTime() {
      return createdTime;
   }

   /**
    * @return the sizeX
    */
   public int getSizeX() {
      return sizeX;
   }

   /**
    * @return the sizeY
    */
   public int getSizeY() {
      return sizeY;
   }
}
