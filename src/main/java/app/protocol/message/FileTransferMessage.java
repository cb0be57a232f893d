/*
 * Models a file transfer message and converts it between three forms: the fixed byte layout read
 * by the byte-array constructor and written by toBytes, a newline-split field list read by
 * parseFields after a MessageHeader, and the colon-separated text that getSummary builds in the
 * same field order. Classification, priority, status, transfer type and encryption are kept as
 * validated letters, and each has a FromCode setter and a Code getter that map it to the small
 * integers packed into the byte header. Receiving units sit in a LinkedList guarded by its own
 * lock, which addReceivingUnit keeps at 50 entries. A second group of setters writes the same
 * fields under the names of a transfer status form.
 */
package app.protocol.message;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import app.fields.FieldParser;
import app.messages.FilePath;
import app.messages.UpperKey;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.AppConstants.MediaType;
import com.lornevex.android.apps.lifering.util.Logger2;

public class FileTransferMessage extends BaseMessage implements Message2 {

   private static final String TAG = AppConstants.appTag;
   private static final String CLASS_NAME = 	FileTransferMessage.class.getSimpleName();

   private long startTime = 0l;
   private long bytesTransferred = 0l;
   /**
    * Size carried in the 19-bit field of the byte form; it is read from the wire only when
    * positive and written back only when positive, so 0 means no size.
    */
   private long sizeBytes;
   private String comment;
   /**
    * Built by setAddress from an unmasked string, so a path that getSummary masked comes back with
    * its spaces.
    */
   private FilePath address;
   private char priority;
   private char status;
   private char transferType;
   /**
    * Starts as 'F', which isEncrypted treats as not encrypted because only 'Y' counts; every
    * setter replaces it with 'Y' or 'N'.
    */
   private char encrypted = 'F';
   private char classification;
   /**
    * Holds -1 when the byte header's 16-bit size field is all ones; the status form also uses this
    * slot for the track index and elapsed seconds.
    */
   private int totalSize;

   /**
    * Filled by the byte constructor, parseFields and addReceivingUnit; the count, lookup and add
    * methods lock on this list, while getReceivingUnits returns the list object itself.
    */
   private LinkedList<UpperKey> receivingUnits = new LinkedList<UpperKey>();

   /**
    * Bytes consumed by the byte-array constructor and returned by getLength; only that constructor
    * advances it, so a message built any other way reports 0.
    */
   private int byteOffset = 0;
   /**
    * Index of the next field parseFields reads; it starts at the caller's offset and then moves
    * past the header.
    */
   private int fieldOffset = 0;


   private MediaType mediaType;

   // constructors
   public FileTransferMessage() {
      super();
      this.messageType = MessageProtocol.MsgType.MSG_FILEXFER;
      // Messages of this type start disabled, and the byte-array constructor repeats the same
      // setup instead of calling this one.
      this.setEnabled( false );
   }

   public FileTransferMessage( final List<String> fields, int offset ) {
      this();
      parseFields( fields, offset );
   }

   /**
    * Decodes the byte layout in order: a 4-byte packed header, 4 bytes each for start time and
    * bytes transferred, a 4-byte counts block, a path area of heartbeatSeconds * 2 bytes in
    * UTF-16LE, 16 bytes per receiving unit, then the comment. The receiver and comment counts are
    * clamped to what the array still holds, but the first 16 bytes and the whole path area must be
    * present or System.arraycopy throws.
    */
   public FileTransferMessage( byte[] rawBytes ) {
      super();
      this.messageType = MessageProtocol.MsgType.MSG_FILEXFER;
      this.setEnabled( false );

      // One 4-byte buffer serves every fixed block; each arraycopy overwrites all four bytes.
      byte[] memBlock = new byte[ 4 ];

      System.arraycopy( rawBytes, 0, memBlock, 0, 4 );
      // Widths sum to 32 bits: classification, priority, a 3-bit field that toBytes writes as 0
      // and this constructor does not read, media type, transfer type, status, encryption and
      // total size.
      int[] fieldWidths = { 2, 3, 3, 4, 1, 2, 1, 16 };

      int[] fields = ByteCodec.splitFields( memBlock, fieldWidths );

      this.setClassificationFromCode( fields[ 0 ] );
      this.setPriorityFromCode( fields[ 1 ] );
      this.setMediaTypeFromCode( fields[ 3 ] );
      this.setTransferTypeFromCode( fields[ 4 ] );
      this.setStatusFromCode( fields[ 5 ] );
      this.setEncryptedFromCode( fields[ 6 ] );
      // A 16-bit size of all ones (0xFFFF) is stored as -1; any other value is stored as it is.
      int totalSizeToSet = fields[ 7 ] != 0xFFFF ? fields[ 7 ]: -1;
      this.setTotalSize( totalSizeToSet );

      // After the header block byteOffset is 4; each later block adds its own width so that it
      // ends at the start of the receiver records.
      byteOffset += 4;

      System.arraycopy( rawBytes, 4, memBlock, 0, 4 );
      byteOffset += 4;
      this.setStartTime( ByteCodec.readLong( memBlock ) );

      System.arraycopy( rawBytes, 8, memBlock, 0, 4 );
      byteOffset += 4;
      this.setBytesTransferred( ByteCodec.readLong( memBlock ) );

      System.arraycopy( rawBytes, 12, memBlock, 0, 4 );
      byteOffset += 4;

      // 6 + 7 + 19 = 32 bits: receiver count up to 63, comment length in characters up to 127, and
      // file size up to 524287.
      int[] segbytes = { 6, 7, 19 };
      int[] segments = ByteCodec.splitFields( memBlock, segbytes );
      int receiverCount = segments[ 0 ];
      int commentLength = segments[ 1 ];
      int filesize = segments[ 2 ];

      byte[] fpBytes = new byte[ AppConstants.heartbeatSeconds * 2 ];
      System.arraycopy( rawBytes, 16, fpBytes, 0, AppConstants.heartbeatSeconds * 2 );

      // The path area has a fixed width, and trim removes the zero padding because it strips every
      // char up to U+0020.
      this.setAddress( new String( fpBytes, Charset.forName( "UTF-16LE" ) ).trim() );

      byteOffset += AppConstants.heartbeatSeconds * 2;

      byte[] ruBytes = new byte[ 16 ];

      // Clamps the count to whole 16-byte records left; with 40 bytes remaining 40 / 16 = 2, so a
      // header that claims 5 receivers yields 2.
      int maxReceivers = Math.max( 0, ( rawBytes.length - byteOffset ) / 16 );
      if ( receiverCount > maxReceivers ) {
         receiverCount = maxReceivers;
      }

      // Each record is decoded by ByteCodec.readName and appended straight to the list, not
      // through addReceivingUnit.
      for ( int i = 0; i < receiverCount; i++ ) {
         System.arraycopy( rawBytes, byteOffset + ( i * 16 ), ruBytes, 0, 16 );
         UpperKey ru = new UpperKey( ByteCodec.readName( ruBytes ) );
         this.getReceivingUnits().add( ru );
      }

      byteOffset += ( receiverCount * 16 );

      // The comment is UTF-16LE, 2 bytes per character, and is clamped to defaultCount and to half
      // the remaining bytes; with 9 bytes left at most 4 characters are read.
      int maxCommentLength = Math.max( 0, Math.min( AppConstants.defaultCount, ( rawBytes.length - byteOffset ) / 2 ) );
      if ( commentLength > maxCommentLength ) {
         commentLength = maxCommentLength;
      }

      if ( commentLength > 0 ) {
         // The buffer is sized for the longest allowed comment; only commentLength * 2 bytes are
         // filled, and trim strips the zeros after them.
         byte[] commentBytes = new byte[ AppConstants.defaultCount * 2 ];

         System.arraycopy( rawBytes, byteOffset, commentBytes, 0, commentLength * 2 );
         this.setComment( (new String( commentBytes, Charset.forName( "UTF-16LE" ) )).trim() );
         byteOffset += commentLength * 2;
      }

      // A zero size leaves sizeBytes at 0, which matches toBytes writing 0 when no positive size
      // is set.
      if ( filesize > 0 ) {
         this.setSizeBytes( filesize );
      }
   }

   // methods

   public long getBytesTransferred() {
      return bytesTransferred;
   }

   /**
    * @return the priority
    */
   public char getPriority() {
      return priority;
   }

   /**
    * Maps the priority letter to its header code, R=0, I=1, P=2, F=3; any other value, including
    * the unset char, gives 0.
    */
   public int getPriorityCode() {
      int returnVal = 0;
      char prio = getPriority();
      switch ( prio ) {
         case 'R':
            returnVal = 0;
            break;

         case 'I':
            returnVal = 1;
            break;

         case 'P':
            returnVal = 2;
            break;

         case 'F':
            returnVal = 3;
            break;

      }

      return returnVal;
   }

   public LinkedList<UpperKey> getReceivingUnits() {
      return receivingUnits;
   }

   /**
    * Runs under the list lock; addReceivingUnit calls this while already holding that lock, which
    * works because Java monitors are reentrant.
    */
   public int getReceivingUnitCount() {
      int count = 0;
      synchronized (receivingUnits) {
         if ( receivingUnits != null && !receivingUnits.isEmpty() ) {
            count = receivingUnits.size();
         }
      }
      return count;
   }

   /**
    * @return the state
    */
   public char getStatus() {
      return status;
   }

   /**
    * Maps the status letter to its header code, I=1, F=2, C=3; anything else, including the unset
    * char, gives 2, and setStatusFromCode reverses the mapping.
    */
   public int getStatusCode() {

      int returnVal = 0;

      char state = getStatus();
      switch ( state ) {
         case 'I':
            returnVal = 1;
            break;
         case 'F':
            returnVal = 2;
            break;
         case 'C':
            returnVal = 3;
            break;
         default:
            returnVal = 2;
            break;
      }

      return returnVal;
   }

   /**
    * @return the comment, or an empty string if none is set
    */
   public String getComment() {

      if ( comment == null ) {
         return "";
      }

      return comment;
   }

   /**
    * @return the totalSize
    */
   public int getTotalSize() {
      return this.totalSize;
   }

   /**
    * The letter comes from FieldParser.boolToChar on isEncrypted; getSummary sends this letter,
    * and getEncryptionCode turns it into the 1-bit header value.
    */
   public char getEncryptionLetter() {
      return FieldParser.boolToChar( this.isEncrypted(), false );
   }

   /**
    * Gives 1 only when the letter is 'Y', and 0 otherwise.
    */
   public int getEncryptionCode() {
      int returnVal = 0;

      char encrFlag = this.getEncryptionLetter();

      if ( encrFlag == 'Y' ) {
         returnVal = 1;
      }
      return returnVal;
   }

   /**
    * @return the xferType
    */
   public char getTransferType() {
      return transferType;
   }

   /**
    * Maps the transfer type to its 1-bit code, G=0, P=1; any other value gives 0.
    */
   public int getTransferTypeCode() {
      int returnVal = 0;

      char type = getTransferType();

      switch ( type ) {
         case 'G':
            returnVal = 0;
            break;
         case 'P':
            returnVal = 1;
            break;
      }

      return returnVal;
   }

   public boolean isEncrypted() {
      return encrypted == 'Y' ? true : false;
   }

   @Override
   public int getLength() {
      return byteOffset;
   }

   /**
    * @param position index of the receiving unit
    */
   public UpperKey getReceivingUnit( int position ) {

      UpperKey receivingUnit = null;
      synchronized (receivingUnits) {
         if ( position >= 0 && position < receivingUnits.size() && !receivingUnits.isEmpty() ) {
            receivingUnit = receivingUnits.get( position );
         }
      }
      return receivingUnit;
   }

   /**
    * @param messageType the media type to set
    */
   public void setMessageType( MediaType messageType ) {
      this.mediaType = messageType;
   }

   @Override
   public void parseFields( final List<String> fields, int offset ) {
      FieldParser parser = new FieldParser( fields, "\n" );
      parseFields( parser, offset );
   }

   /**
    * Parses the header fields starting at the given offset.
    */
   @Override
   public void parseFields( FieldParser fields, int offset ) {

      Log.d( TAG, String.format("%s - setFields - at start", CLASS_NAME ) );

      this.fieldOffset = offset;

      if ( fields != null && fields.getFields() != null && offset >= 0 && offset < fields.getFields().size() ) {

         Log.d( TAG, String.format("%s - setFields - parsing fields - size [%d] offset [%d]", CLASS_NAME, fields.getFields().size(), offset ) );

         context = new MessageHeader( fields, offset );
         // The body starts where the header stopped, so how many fields the header takes sets
         // where classification is read from.
         this.fieldOffset = context.getOffset();

         this.setClassification( fields.fieldChar( fieldOffset++ ) );
         this.setPriority( fields.fieldChar( fieldOffset++ ) );
         this.setAddress( fields.fieldString( fieldOffset++ ) );
         this.setStartTime( fields.fieldLong( fieldOffset++ ) );
         this.setMediaTypeFromChar( fields.fieldChar( fieldOffset++ ) );
         this.setTransferType( fields.fieldChar( fieldOffset++ ) );
         this.setStatus( fields.fieldChar( fieldOffset++ ) );
         this.setEncryptedFromChar( fields.fieldChar( fieldOffset++ ) );
         this.setTotalSize( fields.fieldInt( fieldOffset++ ) );
         this.setBytesTransferred( fields.fieldLong( fieldOffset++ ) );

         // The receiver count comes before the comment, the same order in which getSummary writes
         // them.
         long receivingUnitsLen = fields.fieldLong( fieldOffset++ );

         this.setComment( fields.fieldString( fieldOffset++ ) );

         Log.d( TAG, String.format("%s - setFields - parsing fields - before list loop - count [%d]", CLASS_NAME, receivingUnitsLen ) );

         try {
            // Stops at the first null or empty entry, so a count larger than the entries present
            // ends the loop early; each unit goes through addReceivingUnit, which keeps at most
            // 50.
            for ( long i = 0; i < receivingUnitsLen; i++ ) {
               String phoneNumber = fields.fieldString( fieldOffset++ );
               if ( phoneNumber != null && phoneNumber.length() > 0 ) {
                  Log.d( TAG, String.format("%s - setFields - parsing fields - adding phonenum - [%s]", CLASS_NAME, phoneNumber ) );
                  addReceivingUnit( new UpperKey( phoneNumber ) );
               } else {
                  break;
               }
            }
         } catch (Exception e) {
            Logger2.error( TAG, String.format("%s - Parsing Error - exception while parsing receiving units - msg [%s]", 
                  CLASS_NAME, e.getMessage() ) );
            return;
         }
      } else {
         Logger2.error( TAG, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", 
               CLASS_NAME, offset ) );
      }

      Log.d( TAG, String.format("%s - setFields - parsing fields - at end", CLASS_NAME ) );
   }

   /**
    * @param classification the classification to set
    */
   public void setClassification( char classification ) {

      // Only S, C and U are kept; any other letter is logged and stored as U.
      switch ( classification ) {
         case 'S':
         case 'C':
         case 'U':
            this.classification = classification;
            break;
         default:
            Log.w( TAG, String.format("%s - Warning: setClassification - invalid type [%c]", 
                  CLASS_NAME, classification ) );
            this.classification = 'U';
            break;
      }
   }

   /**
    * @param messageType the messageType to set
    */
   public void setMediaTypeFromCode( int messageType ) {
      // Header media codes map as 1=P, 2=V, 3=M, 5=I, 6=W, 7=D, 8=A; every other code, 4 included,
      // becomes F, and the letter is then resolved by AppConstants.mediaTypeFromCode.
      char mediaDesignator = 0;

      switch ( messageType ) {

         case 1:
            mediaDesignator = 'P';
            break;
         case 2:
            mediaDesignator = 'V';
            break;
         case 3:
            mediaDesignator = 'M';
            break;
         case 5:
            mediaDesignator = 'I';
            break;
         case 6:
            mediaDesignator = 'W';
            break;
         case 7:
            mediaDesignator = 'D';
            break;
         case 8:
            mediaDesignator = 'A';
            break;
         default:
            mediaDesignator = 'F';
            break;
      }

      this.setMediaTypeFromChar( mediaDesignator );
   }

   /**
    * @param startTime the startTime to set
    */
   public void setStartTime( long startTime ) {
      this.startTime = startTime;
   }

   /**
    * @param receivingUnit the receivingUnits to add
    */
   public void addReceivingUnit( UpperKey receivingUnit ) {

      if ( receivingUnit != null ) {
         synchronized (receivingUnits) {
            if ( getReceivingUnitCount() >= 50 ) {
               receivingUnits.remove( 0 );
            }

            receivingUnits.add( receivingUnit );
         }
      }
      else {
         Logger2.error( TAG, String.format("%s - Error adding file transfer entry to list - receivingUnit was null", CLASS_NAME ) );
      }
   }

   /**
    * @param encrypted the encrypted to set
    */
   public void setEncrypted( boolean encrypted ) {
      this.encrypted = encrypted ? 'Y' : 'N';
   }

   @Override
   public String getSummary() {

      StringBuffer buff = new StringBuffer();

      buff.append( context.describe() );
      buff.append( ":" );
      buff.append( this.getClassification() );
      buff.append( ":" );
      buff.append( this.getPriority() );
      buff.append( ":" );
      String name = "";
      if ( getMediaType() == MediaType.MAP && address != null ) {
         name = address.getPath();
         name = FieldParser.maskSpaces( name );
      } else if (address != null ) {
         name = address.getFileName();
         name = FieldParser.maskSpaces( name );
      }
      buff.append( name );
      buff.append( ":" );
      buff.append( this.getStartTime() );
      buff.append( ":" );
      // Media type is written as its letter from AppConstants.mediaTypeCode, the form that
      // setMediaTypeFromChar reads back.
      buff.append( AppConstants.mediaTypeCode( this.mediaType ) );
      buff.append( ":" );
      buff.append( this.getTransferType() );
      buff.append( ":" );
      buff.append( this.getStatus() );
      buff.append( ":" );
      buff.append( this.getEncryptionLetter() );
      buff.append( ":" );
      buff.append( this.totalSize );
      buff.append( ":" );
      buff.append( this.bytesTransferred );
      buff.append( ":" );
      buff.append( this.getReceivingUnitCount() );
      buff.append( ":" );
      buff.append( this.getComment() );

      // Each unit adds its own ':' before it, giving for example "...:note:A:B"; with no units a
      // single ':' still leaves an empty slot after the comment.
      if ( getReceivingUnitCount() > 0 ) {
         for ( int i = 0; i < getReceivingUnitCount(); i++ ) {
            buff.append( ":" );
            buff.append( getReceivingUnit( i ).getValue() );
         }
      } else {
         buff.append( ":" );
      }

      return buff.toString();
   }

   public void setAddress( String inval ) {
      // Reverses the masking that getSummary applies; every call replaces the address with a new
      // FilePath.
      this.address = new FilePath( FieldParser.unmaskSpaces( inval ) );
   }

   // Transfer status form, as the dispatcher fills it from a transfer: the file name is the
   // checksum, the total size slot carries the marker (track) index, the start time the transfer's
   // date, and the origin goes in the header.
   private char tertiaryIcon;
   /**
    * ownerType, fileOptions and verificationStatus, like tertiaryIcon, are only stored; toBytes,
    * getSummary and getDetail do not include them.
    */
   private char ownerType;
   private int fileOptions;
   private long verificationStatus;

   public void setFileName( String fileName ) {
      // The status-form setters below write into the transfer fields, so each one also changes
      // what toBytes and getSummary send.
      setAddress( fileName );
   }

   public String getFileName() {
      return address == null ? "" : address.getFileName();
   }

   public int getTrackNumber() {
      // Reads totalSize, the slot that setElapsedSeconds also writes.
      return getTotalSize();
   }

   public void setTrackNumber( long trackNumber ) {
      // Stores the value in startTime, which getSummary and toBytes send as the start time.
      setStartTime( trackNumber );
   }

   public void setUpdatedAt( long seconds ) {
      // Goes into sizeBytes, which toBytes packs into the 19-bit size field only when it is
      // positive.
      setSizeBytes( seconds );
   }

   public void setOrigin( UpperKey origin ) {
      // Does nothing while context is null, for example before parseFields has built the header.
      if ( context != null ) {
         context.setAddress( origin );
      }
   }

   public void setPrimaryIcon( char icon ) {
      // The icon is resolved as a media-type letter through AppConstants.mediaTypeFromCode.
      setMediaTypeFromChar( icon );
   }

   public void setSecondaryIcon( char icon ) {
      // Goes through setStatus, so any letter other than I, C or F is logged and stored as F.
      setStatus( icon );
   }

   public void setTertiaryIcon( char icon ) {
      this.tertiaryIcon = icon;
   }

   public void setOwnerType( char ownerType ) {
      this.ownerType = ownerType;
   }

   public void setAccuracyIndicator( char indicator ) {
      // Goes through setTransferType, so only P and G are kept and any other value becomes G.
      setTransferType( indicator );
   }

   public void setElapsedSeconds( int seconds ) {
      setTotalSize( seconds );
   }

   public void setFileOptions( int options ) {
      this.fileOptions = options;
   }

   public void setCardinalDirection( String direction ) {
      // Stored as the comment, which the byte form sends with its length in a 7-bit count.
      setComment( direction );
   }

   public void setVerificationStatus( long status ) {
      this.verificationStatus = status;
   }

   public void setPriority( char priority ) {

      switch ( priority ) {
         case 'R':
         case 'I':
         case 'P':
         case 'F':
            this.priority = priority;
            break;
         default:
            this.priority = 'R';
            Log.w(TAG, String.format("%s - Warning: setPriority - invalid type [%c]", 
                  CLASS_NAME, priority ) );
      }
   }

   public void setClassificationFromCode( int classCode ) {

      // Codes 0 and unknown give U, 1 gives C and 2 gives S; the letter still passes through
      // setClassification.
      char clcode = 'U';

      switch ( classCode ) {

         case 0:
            break;

         case 1:
            clcode = 'C';
            break;

         case 2:
            clcode = 'S';
            break;
         default:
            clcode = 'U';

      }

      this.setClassification( clcode );

   }

   public void setSizeBytes( long sizeBytes ) {
      this.sizeBytes = sizeBytes;
   }

   public void setComment( String comment ) {
      this.comment = comment;
   }

   public void setStatus( char state ) {

      switch ( state ) {
         case 'I':
         case 'C':
         case 'F':
            status = state;
            break;
         default:
            status = 'F';
            Log.w(TAG, String.format("%s - Warning: setStatus - invalid type [%c]", 
                  CLASS_NAME, state ) );
      }

   }

   public void setPriorityFromCode( int priority ) {

      char priorityCode = 0;

      // Codes 0..3 give R, I, P, F, so 2 gives P and getPriorityCode returns 2 again; an unknown
      // code returns before any setter runs.
      switch ( priority ) {
         case 0:
            priorityCode = 'R';
            break;
         case 1:
            priorityCode = 'I';
            break;
         case 2:
            priorityCode = 'P';
            break;
         case 3:
            priorityCode = 'F';
            break;
         default:
            // unknown codes leave the priority unchanged
            return;
      }

      this.setPriority( priorityCode );
   }

   public void setBytesTransferred( long bytesTransferred ) {
      this.bytesTransferred = bytesTransferred;
   }

   public void setEncryptedFromChar( char inval ) {

      // Case-insensitive, so 'y' and 'Y' mean encrypted; every other char, 'F' included, means not
      // encrypted.
      if ( Character.toUpperCase( inval ) == 'Y' ) {
         this.encrypted = 'Y';
      } else {
         this.encrypted = 'N';
      }

   }

   public void setStatusFromCode( int inval ) {

      char state = 0;

      // 1 gives I, 2 gives F, 3 gives C, and anything else F; this mirrors getStatusCode.
      switch ( inval ) {
         case 1:
            state = 'I';
            break;
         case 2:
            state = 'F';
            break;
         case 3:
            state = 'C';
            break;
         default:
            state = 'F';
            break;
      }

      this.setStatus( state );

   }

   public void setTransferType( char transferType ) {

      switch ( transferType ) {
         case 'P':
         case 'G':
            this.transferType = transferType;
            break;
         default:
            this.transferType = 'G';
            Log.w(TAG, String.format("%s - Warning: setXferType - invalid type [%c]", 
                  CLASS_NAME, transferType ) );
      }
   }

   public void setTotalSize( int totalSize ) {
      this.totalSize = totalSize;
   }

   public void setEncryptedFromCode( int inval ) {

      // Only code 1 marks the message encrypted; 0 and every other code clear it.
      switch ( inval ) {
         case 0:
            this.setEncrypted( false );
            break;
         case 1:
            this.setEncrypted( true );
            break;
         default:
            this.setEncrypted( false );
            break;
      }
   }

   @Override
   public String getDetail() {

      StringBuffer buff = new StringBuffer();

      buff.append( super.getDetail() );

      buff.append( address.getFileName() );
      buff.append( " " );
      buff.append( this.startTime );
      buff.append( " " );
      buff.append( this.getTransferType() );
      buff.append( " " );
      buff.append( this.getStatus() );
      buff.append( " " );

      return buff.toString();
   }

   public void setTransferTypeFromCode( int inval ) {

      // Code 1 gives P; 0 and every other code give G.
      switch ( inval ) {

         case 0:
            this.setTransferType( 'G' );
            break;
         case 1:
            this.setTransferType( 'P' );
            break;
         default:
            this.setTransferType( 'G' );

      }
   }

   @Override
   public byte[] toBytes() {

      byte[] returnBytes = new byte[ 0 ];

      try {

         // block 1
         int[] segbytes = { 2, 3, 3, 4, 1, 2, 1, 16 };
         // values[2] stays 0 for the 3-bit field between priority and media type.
         int[] values = new int[ 8 ];
         values[ 0 ] = getClassificationCode();
         values[ 1 ] = getPriorityCode();
         values[ 3 ] = getMediaTypeNumber();
         values[ 4 ] = getTransferTypeCode();
         values[ 5 ] = getStatusCode();
         values[ 6 ] = getEncryptionCode();
         values[ 7 ] = getTotalSize();

         byte[] memblock = ByteCodec.joinFields( values, segbytes );
         returnBytes = ByteCodec.concat( returnBytes, memblock );

         byte[] longVal;

         // start time
         longVal = ByteCodec.longBytes( getStartTime() );
         returnBytes = ByteCodec.concat( returnBytes, longVal );

         // bytes transferred
         longVal = ByteCodec.longBytes( getBytesTransferred() );
         returnBytes = ByteCodec.concat( returnBytes, longVal );

         // block 4
         int[] sizeWidths = { 6, 7, 19 }; // (6 + 7 + 19 = 32 bits, one integer)
         int[] sizeValues = new int[ 3 ];
         // Comment length is counted in chars, matching the reader, which takes 2 bytes per char
         // in UTF-16LE.
         sizeValues[ 0 ] = getReceivingUnits().size();
         sizeValues[ 1 ] = getComment().length();

         // Only a positive size is written; otherwise the field stays 0, which the reader treats
         // as no size.
         if ( getSizeBytes() > 0l ) {
            sizeValues[ 2 ] = (int) getSizeBytes();
         }

         byte[] sizeBlock = ByteCodec.joinFields( sizeValues, sizeWidths );
         returnBytes = ByteCodec.concat( returnBytes, sizeBlock );

         // block 5 - file path
         byte[] fpBytes = null;

         // Makes the same path-or-name choice as getSummary: the full path for MAP, the file name
         // otherwise.
         String filePath = getMediaType() == MediaType.MAP ? this.address.getPath() : this.address.getFileName();
         filePath = filePath.trim();

         fpBytes = filePath.getBytes( Charset.forName( "UTF-16LE" ) );

         returnBytes = ByteCodec.concat( returnBytes, fpBytes );

         // add padding
         byte[] paddingbytes = new byte[ 1 ];
         // Pads the path with zero bytes up to heartbeatSeconds * 2 so the receiver records start
         // at a fixed offset; a 10-char name is 20 bytes and gets heartbeatSeconds * 2 - 20 pad
         // bytes.
         for ( int i = fpBytes.length; i < AppConstants.heartbeatSeconds * 2; i++ ) {
            paddingbytes[ 0 ] = 0;
            returnBytes = ByteCodec.concat( returnBytes, paddingbytes );
         }

         LinkedList<UpperKey> ruList = this.getReceivingUnits();
         // Writes at most 50 names, each encoded by ByteCodec.nameBytes; the reader takes 16 bytes
         // per record.
         for ( int i = 0; i < ruList.size() && i < 50; i++ ) {
            UpperKey ru = ruList.get( i );
            byte[] ruBytes = ByteCodec.nameBytes( ru.getValue() );
            returnBytes = ByteCodec.concat( returnBytes, ruBytes );
         }

         // block 6 - comment
         byte[] commentBytes = getComment().trim().getBytes( Charset.forName( "UTF-16LE" ) );
         // The comment ends the array, and the reader finds its end from the length in the counts
         // block rather than a terminator.
         returnBytes = ByteCodec.concat( returnBytes, commentBytes );

      }
      catch (Exception e) {
         e.printStackTrace();
         Logger2.error( TAG, String.format("%s - Error serializing message - msg [%s]", CLASS_NAME, e.getMessage() ) );
         returnBytes = new byte[ 0 ];
      }

      return returnBytes;
   }

   /**
    * @return the mediaType
    */
   public MediaType getMediaType() {
      return mediaType;
   }

   public char getMediaTypeCode() {
      return AppConstants.mediaTypeCode( mediaType );
   }

   /**
    * Maps the media type to its header code: PHOTO 1, VIDEO 2, MAP 3, GENERAL 4, SATELLITE 5,
    * WEATHER 6, RASTER 7, AUDIO 8, and any other value 4. A null mediaType makes the enum switch
    * throw NullPointerException, which toBytes catches.
    */
   public int getMediaTypeNumber() {
      int ordinal = 4;
      switch ( mediaType ) {
         case PHOTO:
            ordinal = 1;
            break;
         case VIDEO:
            ordinal = 2;
            break;
         case MAP:
            ordinal = 3;
            break;
         case GENERAL:
            ordinal = 4;
            break;
         case SATELLITE:
            ordinal = 5;
            break;
         case WEATHER:
            ordinal = 6;
            break;
         case RASTER:
            ordinal = 7;
            break;
         case AUDIO:
            ordinal = 8;
            break;
         default:
            ordinal = 4;
      }

      return ordinal;
   }

   /**
    * @return the classification
    */
   public char getClassification() {
      return classification;
   }

   /**
    * U and any unknown letter give 0, C gives 1 and S gives 2, the reverse of
    * setClassificationFromCode.
    */
   public int getClassificationCode() {

      int clcode = 0;

      char classif = this.getClassification();

      switch ( classif ) {
         case 'U':
            break;

         case 'C':
            clcode = 1;
            break;

         case 'S':
            clcode = 2;
            break;
      }

      return clcode;

   }

   public FilePath getAddress() {
      return address;
   }

   public long getStartTime() {
      return startTime;
   }

   public long getSizeBytes() {
      return sizeBytes;
   }

   public void setMediaTypeFromChar( char messageType ) {
      // The media-code setter and the primary-icon setter both resolve their letters through this
      // method.
      this.mediaType = AppConstants.mediaTypeFromCode( messageType );
   }

}
