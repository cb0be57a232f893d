/*
 * Captures one DX log line, made of a timestamp, source and destination characters and a packet,
 * and renders it as "HH:mm:ss dest source description". The constructor passes every argument
 * through setters, and several of those setters keep nothing. As a result, only the two
 * characters, the packet and the time reach format. The timestamp comes from the application clock
 * and is set again by setMessage when a packet is present.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.Packet;
import app.fields.FieldParser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
	
	private static final String	tag = AppConstants.appTag;
	private long		timestamp = 0;
	private char		sourceChar;
	private char		destChar;

	private Packet		message;

	public LogEntry() {}

	public LogEntry( char enabled, char source, char dest, char prefix, char mode, String dxText, Packet dxMsg) {
	    setFlags(enabled);
	    setSourceChar(source);
	    setDestChar(dest);
	    setPrefix( prefix );
	    setMode( mode );
	    // Uses the current application time.
	    // setMessage sets it again when there is a packet.
	    setTimestamp( LifeRingApplication.getInstance().getCurrentTime() );
	    setText(dxText);
	    setMessage(dxMsg);
	}

	public String format() {

		// A new formatter is made on each call; SimpleDateFormat instances are not thread-safe, so
		// sharing one across threads would need a lock.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

		// The destination comes before the source in the output, and a packet with no type is
		// shown as "unknown message", just like a missing packet.
		return String.format( "%s %c %c %s",

		        df.format( new Date( timestamp ) ),
						FieldParser.nullCharToSpace(destChar),
						FieldParser.nullCharToSpace(sourceChar),
						( message != null ? ( message.getType() != null ? message.describe() : "unknown message" ): "unknown message" ) );
	}

	public void setPrefix(char localSource) {
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setText(String dxText) {
		// The wrapped text goes to setPayload, which stores nothing, so dxText never appears in
		// format.
		ShortString text = new ShortString( dxText );
		setPayload( text );
	}

	public void setMessage(Packet dxMsg) {
		message = dxMsg;
		if ( dxMsg != null ) {
			setTimestamp( LifeRingApplication.getInstance().getCurrentTime() );
		}
	}

	public void setPayload(ShortString text) {
	}

	public void setDestChar(char destChar) {
		this.destChar = destChar;
	}

	public void setMode(char mode) {
	}

	public void setSourceChar(char source) {
		sourceChar = source;
	}

	public void setFlags(char enabled) {
	}
}
