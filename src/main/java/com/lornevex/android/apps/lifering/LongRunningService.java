/*
 * Runs an Android foreground service whose listener thread opens one link chosen by the sync mode
 * and then loops, flushing queued writes and reading input with a 100 ms sleep between passes,
 * until running goes false. The modes are a TCP socket (1), a UDP socket (5), Bluetooth devices (2
 * and 7) and the RID listener (4). Outgoing packets enter through sendMessage, which either adds
 * them to the application's message batch or encodes them and hands the bytes to sendData;
 * flushWriteQueue later drains sendData's per-socket queue. Incoming bytes from readFromSocket go
 * to queueReceivedBytes, which parses text or binary wrappers and passes each inner message
 * through unpackMsgString or unpackBinaryPayload into the application's receive queue. Connection
 * state lives in static fields guarded by stateLock, and requestClose or stopService end the loop
 * by clearing running. Several ServerConnection values are reused as traffic and error counters
 * that the getters read back.
 */
package com.lornevex.android.apps.lifering;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants.LogLevel2;
import com.lornevex.android.apps.lifering.mumble.FloatingPttButton;
import com.lornevex.android.apps.lifering.util.BriarTekComm;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.ModSocketHelper;
import com.lornevex.android.apps.lifering.util.RidCommListener;
import com.lornevex.android.apps.lifering.util.ServerConnection;
import com.lornevex.android.apps.lifering.util.UdpComm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.protocol.message.MessageProtocol;
import app.protocol.message.ByteCodec;
import app.protocol.message.OutgoingMessage;
import app.protocol.message.Packet;
import app.messages.LocationInit;
import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.messages.TextValue;
import app.messages.UpperKey;
import app.messages.UserLog;
import app.protocol.transport.MessageBase;

/** Foreground service that keeps the socket connection open and moves
 *  messages in and out over it.
 */
public class LongRunningService extends Service implements Runnable
{
    private static final String logTag = AppConstants.appTag;
    private static final String className = LongRunningService.class.getSimpleName();
    /**
     * Read once when the class loads and shared by every static method below.
     */
    private static LifeRingApplication app = LifeRingApplication.getInstance();

    /**
     * Guards running and the connection checks in isConnected, isSocketOpen and requestClose; the
     * listener loop reads running through isRunning, which takes this lock.
     */
    private static final Object stateLock = new Object();
    /**
     * True while the listener loop should keep going; set by onStart, onStartCommand and run, and
     * cleared by requestClose, stopService and onTaskRemoved.
     */
    private static boolean running = false;
    /**
     * Holds whichever link the current mode opened: a java.net Socket in mode 1, a DatagramSocket
     * or MulticastSocket in mode 5, or a BluetoothSocket in modes 2, 4 and 7. Null means no link.
     * The same object is the key into writeQueues.
     */
    private static Object socket;
    /**
     * Streams of the current stream-based link; connect sets both, and writeData, flushWriteQueue
     * and readFromSocket replace them with the socket's own streams on each use.
     */
    static InputStream inputStream;
    static OutputStream outputStream;

    /**
     * Reset to zero by reads, flushes and closes; getReceivedCount reports it.
     */
    private static int receivedCount = 0;

    /**
     * The single thread that executes run; onStart and onStartCommand replace it only when
     * isThreadDead says it has ended.
     */
    private Thread listenerThread = null;

    /**
     * Endpoint settings: setPort stores the port in priority, setAddress stores the address in
     * extra info, and onStart adds the protocol name as host. closeConnection swaps in a fresh
     * empty definition.
     */
    private static ServerDefinition addressDetails = new ServerDefinition();
    /**
     * Local IP address; readFromSocket drops UDP packets whose sender equals it, and run derives
     * the broadcast address from it.
     */
    private static String localAddress;

    /**
     * Maps each socket object to its pending outgoing ByteBuffers; sendData appends under this
     * map's lock and flushWriteQueue drains the entry for the current socket.
     */
    private static HashMap<Object, List> writeQueues = new HashMap<Object, List>();

    /**
     * Created lazily by connect in mode 4 and kept across reconnects.
     */
    static RidCommListener ridHelper;

    /**
     * Staging buffer of the same 131072-byte size as readBytes; readFromSocket copies each stream
     * read into it and back out to build the array handed to queueReceivedBytes.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(131072);
    byte [] readBytes = new byte[131072];

    /**
     * Extra Bluetooth link opened in TCP mode when the mod type contains MOD; readFromSocket
     * copies every stream read to it while modEnabled is true.
     */
    private static BluetoothSocket modSocket;
    /**
     * True only while modSocket should receive copies of stream input; mode 7 turns it off because
     * the MOD link is then the main socket.
     */
    static boolean modEnabled;

    public static boolean listenEnabled = false;
    /**
     * Created after a successful mode 2 connect; readFromSocket passes each nonempty text read to
     * its onReceived.
     */
    private static BriarTekComm btHelper;

    static
    {
        new LinkedList<Object>();
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Processes raw data read from a socket, turns it into
     * {@link Packet} objects and marks them for dispatch to interested
     *        clients.
     *
     * @param msg - the wrapper header of the received data
     * @param msgString - the string representation of the received messages
     * @return the number of messages unpacked
     */
    public static int unpackMsgString(MessageBase msg, String msgString)
    {
        int unpacked = 0;

        try
        {
            // Every text payload must begin with the agis: tag. Otherwise the whole payload is
            // dropped, the ServerConnection keep-alive value, which getErrorCount returns, goes up
            // by one, and zero is returned.
            if (!msgString.substring(0, 5).equals("agis:"))
            {
                if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                    Logger2.error(logTag, String.format("%s - unpack_msg_payload() - msg has wrong keyword start, ignore [%s %s]", className, msgString, msgString.substring(0, 5)));
                ServerConnection.setKeepAliveInterval(ServerConnection.getKeepAliveInterval() + 1);
                return 0;
            }

            if (msg.getCount() > 1)
            	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
            		Logger2.debug(logTag, String.format("%s - unpack_msg_payload() - packed msg received [%d]", className, msg.getCount()));

            unpacked = 0;
            int start = 0;
            // Splits on each later agis: tag. Starting at i = 6 means the window substring(i - 5,
            // i) first covers indices 1 to 5, so the leading tag is never a split point. Example:
            // for agis:aagis:b (length 12) with a header length of 12, i = 11 finds the second tag
            // and emits agis:a from 0 to 6, then i = 12 reaches the string end and emits agis:b
            // from 6 to 12.
            for (int i = 6; i <= msg.getLength(); i++)
            {
                // The loop bound comes from the header length, so the last segment is emitted only
                // when that length reaches msgString.length().
                if (msgString.substring(i - 5, i).equals("agis:") || msgString.length() == i)
                {
                	Packet m = null;
                	// At the string end the segment runs up to i; at a tag, the segment stops
                	// before the five tag characters that end at i, leaving them for the next
                	// segment.
                	if (msgString.length() == i)
                		m = new Packet(msg.getPayload(), msgString.substring(start, i));
                	else
                		m = new Packet(msg.getPayload(), msgString.substring(start, i-5));

                    queueReceiveItem(m);

                    // The ServerConnection read-timeout value serves as the unpacked-message
                    // counter that getConnectCount returns.
                    ServerConnection.setReadTimeout(ServerConnection.getReadTimeout() + 1);
                    unpacked++;

                    // Only the first message of a wrapper is recorded as a receive in the transfer
                    // queue, while the DX log gets one entry per message.
                    if (unpacked ==1)
					{
						LifeRingApplication.getInstance().getTransferQueue().recordReceive('R');
					}

                    LifeRingApplication.getInstance().getDxLog().addEntry('R', msg.getRecipients(), m);

                    // The next segment begins at the tag just found, so each emitted string keeps
                    // its own agis: prefix.
                    start = i-5;
                }
            }

            // A mismatch with the header's count is only logged; messages already queued stay
            // queued.
            if (unpacked != msg.getCount())
            	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
            		Logger2.error(logTag, String.format("%s - unpack_msg_payload() -count is off [%d %d]", className, unpacked, msg.getCount()));
        }
        catch (Exception ex)
        {
            // Any exception, including a payload shorter than five characters failing the
            // substring above, ends parsing and returns the number of messages queued so far.
            if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                Logger2.warn(logTag, String.format("%s - Warning - unpack_msg_payload() - exception creating MessageHeader from msgStr", className));
        }

        return unpacked;
    }

    /**
     * Walks a decoded binary body that may hold several packed messages, each a 24-byte preamble
     * followed by getMessages() bytes. It queues each one as a Packet and returns the bytes
     * consumed, so queueReceivedBytes can advance its mark. Parse failures return 0, and trailing
     * zero padding returns the full array length.
     */
    private static int unpackBinaryPayload(MessageBase wrapper, byte[] bytes)
    {
    	//the number of messages unpacked
    	int unpacked = 0;

        if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
            Logger2.verbose(logTag, String.format("%s - start unpack_bmsg_payload bytes %d wrapper %d", className, bytes.length, wrapper.getLength()));

        // A body longer than the wrapper length is only logged; the loop below still stops at the
        // wrapper length.
        if (bytes.length != wrapper.getLength() + 0)
            if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                Logger2.warn(logTag, String.format("%s - Warning - unpack_bmsg_payload() - multiple msgs waiting %d %d", className, bytes.length, wrapper.getLength() + 0));

        int used = 0;
        // used must land exactly on the wrapper length. Example: a wrapper length of 100 holding
        // two messages whose getMessages() is 26 each gives used 50 after the first and 100 after
        // the second, which ends the loop.
        while (used != wrapper.getLength())
        {
            if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                Logger2.verbose(logTag, String.format("%s - unpack_bmsg_payload loop bytes %d wrapper %d used %d", className, bytes.length, wrapper.getLength(), used));

            // Fewer than 24 bytes left cannot hold another preamble. If they are all zero, they
            // are padding and the whole array counts as consumed; otherwise the method reports 0
            // bytes used.
            if (bytes.length - 0 - used < 24)
            {
            	boolean emptyCheck = true;
            	//check to see if we've just got a bunch of 0's left
            	for (int i = used; i < bytes.length; i++)
            	{
            		if (bytes[i] != 0)
            		{
            			emptyCheck = false;
            			break;
            		}
            	}
            	if (emptyCheck)
            	{
            		return bytes.length;
            	}

            	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
            		Logger2.warn(logTag, String.format("%s - Warning - unpack_bmsg_payload() - problem in msg length, too little %d %d %d", className, wrapper.getLength(), used, 0));
				return 0;
            }

            // Packet parses from a copy that starts at the current offset, so each message finds
            // its own preamble at index 0.
            byte[] adjusted = new byte[bytes.length - (0 + used)];
            String tempStr = new String(adjusted);
            System.arraycopy(bytes, 0 + used, adjusted, 0, bytes.length - (0 + used));

            Packet msg = new Packet(wrapper, adjusted);

            if (wrapper.getLength() == 484)
            	Log.i(logTag, "error condition possible");

            // A null payload ends the walk with 0, and queueReceivedBytes then advances its mark
            // past the header and recipients only.
            if (msg.getPayload() != null)
            {
                // A zero or negative body length ends the walk early; the value returned here is
                // the number of messages queued so far.
                if (msg.getPayload().getMessages() <= 0)
                {
                	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
	                    Logger2.error(logTag, String.format("%s - unpack_bmsg_payload() - bad msg, zero return, leave early ", className));
                	return unpacked;
                }

                // An odd body length is only written to the user log at level two; the message is
                // still queued.
                if (msg.getPayload().getMessages() % 2 != 0)
                {
                	LifeRingApplication.getInstance().getDataManager().logEntryToLevel
                	(
                			'N',
                			logTag,
                			msg.getPayload().getIndex().toString() + " divide by 2 error len = " + msg.getPayload().getMessages(),
							UserLog.LEVEL_TWO
					);
                }

                queueReceiveItem(msg);
                ServerConnection.setReadTimeout(ServerConnection.getReadTimeout() + 1);

                unpacked++;

                if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                    Logger2.verbose(logTag, String.format("%s - unpack_bmsg_payload after message preamble %d msg %d msgid %d", className, 24, msg.getPayload().getMessages(), msg.getPayload().getHeader().getMessageId()));

                // Advance past this message's 24-byte preamble and its body.
                used += 24 + msg.getPayload().getMessages();

                if (unpacked == 1)
				{
					LifeRingApplication.getInstance().getTransferQueue().recordReceive('R');
				}

				LifeRingApplication.getInstance().getDxLog().addEntry('R', wrapper.getRecipients(), msg);
			}
            else
            {
            	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
            		Logger2.error(logTag, String.format("%s - unpack_bmsg_payload() - undefined msg, leave early ", className));
            	return 0;
            }
        }

        if (unpacked != wrapper.getCount())
        	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
        		Logger2.error(logTag, String.format("%s - unpack_bmsg_payload() -count is off [%d %d]", className, unpacked, wrapper.getCount()));

        // The bytes consumed are added by the caller to its mark after the recipient list.
        return used;
    }

    /**
     * Allows caller to set the port number used for socket connections
     *
     * @param portno - port number to use for connections
     * @return <code>None</code>
     */
    public static void setPort(int portno)
    {
        // The port is kept in the definition's priority field; closeConnection discards it when it
        // replaces addressDetails.
        addressDetails.setPriority(portno);
    }

    /**
     * Handle sending messages on or off the device. Constrains messages over 512 bytes, allows for batching messages
     *
     * @param connectionType
     * @param recipients
     * @param urgent
     * @param section
     * @param msg
     */
    public static void sendMessage(int connectionType, String recipients, boolean urgent, String section, Packet msg)
    {
        // The mode and network role decide below whether this packet may go out at all.
        int mode = app.getSyncMode();

        String networkRole = app.getConfig().getNetworkRole();

        try
        {
	        // Sending is allowed in modes 1 and 4 always and in mode 5 unless the role is
	        // UDP_RECEIVE. In mode 5 as UDP_RECEIVE, and in modes 2 and 3, it is allowed only when
	        // the payload's getRecipients() is true. Every other case returns silently; for
	        // example, mode 3 with getRecipients() false drops the message.
	        if (!(mode == 1 ||
	        		mode == 4 ||
	        		(mode == 5 && !networkRole.equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())) ||
	        		(mode == 5 && networkRole.equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim()) && msg.getPayload().getRecipients()) ||
	        		((mode == 2 || mode == 3) && msg.getPayload().getRecipients())))
	        { return; }

	        // With queuing on, the packet is either handed to the application as an
	        // OutgoingMessage when no batch exists or appended to the open batch; in neither case
	        // is anything written to the link here.
	        if (LifeRingApplication.getInstance().getConfig().isQueueEnabled())
	        {
	        	if (app.getMessageBatch() == null)
	        	{
	        		OutgoingMessage omsg = new OutgoingMessage(connectionType, recipients, urgent, section, 1, msg);
		    		app.handleIncomingMessage(omsg);
	        		app.stopLongRunningService();
	        	}
	        	else
	        	{
	        		// Batch changes happen under the batch object's lock so that its length, count
	        		// and message list stay consistent with each other.
	        		synchronized(app.getMessageBatch())
	            	{
	            		Object[] t = app.getMessageBatch().getTransport().getMessages().toArray();

	            		try {

	        	    		// The close conditions are checked only when the batch already holds a
	        	    		// Packet. A different recipient string, an urgent message after a
	        	    		// non-urgent first one, or 15 or more queued messages each trigger
	        	    		// app.stopLongRunningService(), after which this message is still
	        	    		// added below.
	        	    		if (t != null && t.length>0 && t[0] instanceof Packet)
	        	    		{
	        	    			Packet firstBatched = (Packet)t[0];
	        					// The batch recipients are trimmed and lowercased, but the
	        					// argument is compared as given, so a recipients value with
	        					// capitals or surrounding spaces always counts as a different
	        					// recipient.
	        					if (app.getMessageBatch().getTransport().getCount() != 0 &&
	        						(
	        								!app.getMessageBatch().getTransport().getRecipients().trim().toLowerCase().equals(recipients) ||
	        								(!firstBatched.getPayload().getHeader().isUrgent() && msg.getPayload().getHeader().isUrgent()) ||
	        								app.getMessageBatch().getTransport().getCount() >= 15
	        						)
	        					)
	        					{
	        						app.stopLongRunningService();

	        					}

	        					msg.getPayload().getHeader().isUrgent();
	        	    		}

	        	    		// The batch length grows by the packet's encoded size plus its raw
	        	    		// body size; for example, a 60-byte encoding with a 40-byte body adds
	        	    		// 100.
	        	    		int size = msg.toBytes().length + msg.getPayload().getRawBody().length;
	            			app.getMessageBatch().getTransport().setLength(app.getMessageBatch().getTransport().getLength() + size);
	            			app.getMessageBatch().getTransport().setCount(app.getMessageBatch().getTransport().getCount() + 1);
	            			app.getMessageBatch().getTransport().getMessages().add(msg);

	            			// The first message to arrive sets the batch recipients.
	            			if (app.getMessageBatch().getTransport().getRecipients() == null || app.getMessageBatch().getTransport().getRecipients().length() == 0)
	            				app.getMessageBatch().getTransport().setRecipients(recipients);

	            			// Once the accumulated length passes 512 bytes, the same stop call is
	            			// made as for the close conditions above.
	            			if (app.getMessageBatch().getTransport().getLength() > 512)
	            			{
	        					app.stopLongRunningService();

	            			}

						}
	            		catch(Exception e)
	            		{
	            			e.printStackTrace();
	            		}
	            	}
	        	}
	        }
	        else
	        {
	            // Without queuing, the packet is wrapped at once and recorded as a transmit before
	            // the route is chosen.
	            OutgoingMessage omsg = new OutgoingMessage(connectionType, recipients, urgent, section, 1, msg);

				LifeRingApplication.getInstance().getTransferQueue().recordTransmit('X');
				LifeRingApplication.getInstance().getDxLog().addEntry('X', recipients, msg);

	            // Mode 2 sends the text form through sendBriarTekMessage rather than the binary
	            // encoding.
	            if (mode == 2)
	            {
                    sendBriarTekMessage(omsg.getText());

	            }
	            else if(!app.getReceiveQueue().isIdle() && app.handleWidgetEvent(msg))
	            {
					// When the receive queue is busy and handleWidgetEvent accepts the packet, the
					// bytes go to the foreground or background queue instead of the link. The
					// service is started if it is not running, and the relay step below is
					// skipped.
					queueOutboundBytes(omsg.toBytes());
					if(!running)
					{
						app.ensureServiceRunning(false);
					}
					return;
	            }
	            else
	            {
		            // sendData only queues the bytes for the current socket; the listener thread
		            // writes them later in flushWriteQueue.
		            sendData(omsg.toBytes());
	            }

	            // Relayed copies go out for every route that did not return early, including mode
	            // 2.
	            if (app.isRelayActive())
	            {
	            	app.relayBytes(omsg.toBytes());

	            }

	            if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
	                Logger2.info(logTag, "Sending message: " + msg.toFieldString());

	        }
        }
        catch (Exception ex)
        {
        	Logger2.errorWithThrowable(logTag, "sendMessage() Exception", ex);
        }
    }

    /**
     * Wraps the string in a Packet and queues it without any header parsing or tag check; the DX
     * log entry carries a fixed recipient label.
     */
    public static void queueStringMessage(String msgStr)
    {
        Packet msg = new Packet(0, msgStr);

        queueReceiveItem(msg);

		LifeRingApplication.getInstance().getTransferQueue().recordReceive('R');
		LifeRingApplication.getInstance().getDxLog().addEntry('R', "Dest String Temp", msg);


    }

    /**
     * Used to queue messages coming from sockets for dispatch to clients
     *
     * @param msg - the message to queue for processing
     * @return Nothing.
     */
    public static void queueReceiveItem(Packet msg)
    {
        if (msg != null)
        {
            app.getReceiveQueue().enqueue(msg);
        }
        else
        {
            if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                Logger2.warn(logTag, String.format("%s - Warning - queueReceiveItem() - message was null", className));
        }
    }

    /**
     * Adds bytes to the application's foreground queue when running as a foreground service, and
     * to its background queue otherwise. Each call starts a new thread for the add, so calls made
     * close together may reach the queue in either order. A failure to start the thread is
     * ignored.
     */
    private static void queueOutboundBytes(final byte[] bytes)
    {
        boolean foreground = app.isForegroundService();

        try
        {
        	Thread t = null;

	        if (foreground) {
	            t = new Thread() {
	                public void run() {
	                    synchronized (app.getForegroundQueue()) {
	                        app.getForegroundQueue().add(bytes);
	                    }
	                }
	            };
	        } else {
	            t = new Thread() {
	                public void run() {
	                    synchronized (app.getBackgroundQueue()) {
	                        app.getBackgroundQueue().add(bytes);
	                    }
	                }
	            };
            }
	        t.start();
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Null counts as dead, so the first start always creates the listener thread.
     */
    static boolean isThreadDead(Thread testThread)
    {
        if (testThread == null || !testThread.isAlive())
        {
            return true;
        }

        return false;
    }

    /**
     * Bumps the ServerConnection write-timeout value, which getCloseCount returns.
     */
    public static void incrementCounter()
    {
        ServerConnection.setWriteTimeout(ServerConnection.getWriteTimeout() + 1);
    }

	/**
	 * Sends a bluetooth message immediately
	 * @param text The original text to be sent
	 */
	public static void sendBriarTekMessage(String text)
	{
		try {
			// canSend allows one message at a time: it is cleared and lastSent recorded before the
			// write, and this method sets it back only when the send throws. When canSend is
			// already false or the service is not running, the text is dropped without a log.
			if (isRunning() && BriarTekComm.canSend) {
				BriarTekComm.canSend = false;
				BriarTekComm.lastSent = text;
				LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', LongRunningService.logTag, "Send BriarTek Msg - " + text, UserLog.LEVEL_TWO);
				// The text's default-charset bytes are queued like any other data for
				// flushWriteQueue.
				sendData(text.getBytes());
			}
		}
		catch(Exception ex)
		{
			BriarTekComm.canSend = true;
			ex.printStackTrace();
		}
	}

    /**
     * Scans received bytes for 7-byte tags and decodes every complete binary (BIN_HEADER) or text
     * (TCP_HEADER) wrapper found, queuing the inner messages. An incomplete wrapper at the end is
     * dropped, not kept for the next read.
     */
    public static void queueReceivedBytes(byte[] inData)
    {
        int mark = 0;

        String dataAsString = new String(inData).trim();

        // At least eight bytes must remain past mark for another tag to be tried; fewer ends the
        // scan.
        while (inData.length > mark + 7)
        {
            if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                Logger2.debug(logTag, String.format("%s - queueReceivedBytes() - loop head %d %d", className, inData.length, mark));

            byte[] verb = new byte[7];
            byte [] httpVerb = MessageProtocol.TCP_HEADER.getBytes();
            System.arraycopy(inData, mark, verb, 0, 7);

            if (Arrays.equals(verb, MessageProtocol.BIN_HEADER.getBytes()))
            {
                // A binary wrapper needs at least 51 bytes from mark before parsing starts. The
                // fixed prefix read below spans bytes 0 to 34 of adjusted: a 7-byte tag, a 16-byte
                // sender key, a 4-byte IPv4 address, a 4-byte header word and a 4-byte count word.
                if (51 <= inData.length - mark)
                {
                    // get entire buffer
                    byte[] adjusted = new byte[inData.length - mark];
                    // adjusted holds everything from mark on, so the offsets below are relative to
                    // the wrapper start.
                    System.arraycopy(inData, mark, adjusted, 0, inData.length - mark);
                    MessageBase msg = new MessageBase();
                    UpperKey uk;
                    TextValue tv;
                    String nodeStr;
                    byte[] intra = new byte[16];
                    System.arraycopy(adjusted, 7, intra, 0, 16);
                    uk = new UpperKey(ByteCodec.bytesToString(intra));

                    msg.setSender(uk.getValue());

                    intra = new byte[4];
                    System.arraycopy(adjusted, 23, intra, 0, 4);

                    try
                    {
                        // InetAddress.toString() gives the form /a.b.c.d for a raw address, and
                        // that string is what goes into the message body field.
                        tv = new TextValue(InetAddress.getByAddress(intra).toString());
                    }
                    catch(UnknownHostException uhe)
                    {
                        tv = new TextValue("0.0.0.0");
                    }
                    msg.onBody(tv.getText());

                    // intra is reused as the 4-byte buffer for the next two header words.
                    System.arraycopy(adjusted, 27, intra, 0, 4);

                    // unpack the bit fields of the header word
                    int[] fields = ByteCodec.unpackInts(intra, new int[]{16, 10, 1, 3, 2});

                    // The widths 16, 10, 1, 3 and 2 sum to the 32 bits copied. They hold the
                    // token, the body length (at most 1023 in 10 bits), the cipher flag and the
                    // value passed to setPayload; the last 2-bit field is not used.
                    msg.setToken(Integer.toString(fields[0]));
                    int length = fields[1];
                    msg.setLength(length);
                    boolean cipher = fields[2] == 1;
                    msg.setCipher(cipher);
                    msg.setPayload(fields[3]);

                    System.arraycopy(adjusted, 31, intra, 0, 4);

                    // The second word holds a 4-bit message count, an 8-bit recipient count stored
                    // as the index, and a 20-bit checksum; the widths again sum to 32.
                    int[] counts = ByteCodec.unpackInts(intra, new int[]{4, 8, 20});

                    if (counts[0] > 1)
                        if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                            Logger2.warn(logTag, "MsgPackCount: " + counts[0]);

                    msg.setCount(counts[0]);
                    msg.setIndex(counts[1]);

                    int crc = counts[2];

                    int ad = 0;
                    int rcol = 35;

                    nodeStr = "";

                    // Each recipient is a 4-byte entry starting at offset 35, so with index 3 the
                    // list ends at 47 and at least 47 bytes must be present; a shortfall stops the
                    // scan.
                    if (msg.getIndex() < 0 || rcol + (msg.getIndex() * 4) > adjusted.length)
                    {
                        if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                            Logger2.warn(logTag, String.format("%s - queueReceivedBytes() - not enough data for recipients %d %d %d", className, inData.length, mark, msg.getIndex()));
                        break;
                    }

                    try
                    {
                        // rcol ends just past the last recipient entry, where the body begins; for
                        // index 2 that is 43.
                        while (ad < msg.getIndex())
                        {
                            System.arraycopy(adjusted, 35 + (ad * 4), intra, 0, 4);
                            nodeStr = nodeStr.concat(ByteCodec.toCharString(intra));
                            rcol += 4;
                            ad++;
                        }
                    }
                    catch(Exception exde)
                    {
                        exde.printStackTrace();
                        if(exde != null && exde.getMessage() != null)
			{
				LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "queueReceivedBytes error: " + exde.getMessage(), UserLog.LEVEL_TWO);
			}
                    }

                    msg.setRecipients(nodeStr.trim());

                    // The body of length bytes must fit after the recipients; otherwise the scan
                    // stops and the partial wrapper is dropped.
                    if (rcol + length > adjusted.length)
                    {
                        if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                            Logger2.warn(logTag, String.format("%s - queueReceivedBytes() - not enough data for payload %d %d %d", className, inData.length, mark, length));
                        break;
                    }

                    byte [] uarr = new byte[length];
                    System.arraycopy(adjusted, rcol, uarr, 0, length);

                    // A checksum mismatch is only logged, and the body is still decoded; the
                    // checksum is taken over the bytes as received, before any decryption.
                    if (ByteCodec.checksum(uarr) != crc)
                        if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                            Logger2.error(logTag, "%s - Supplied CRC did not match computed value.");

                    nodeStr = new String(uarr);
                    nodeStr = nodeStr.trim();

                    if (cipher)
                    {
                        uarr = app.getCipher().decryptBytes(uarr);
                    }


                    nodeStr = new String(uarr);
                    nodeStr = nodeStr.trim();


                    // The next wrapper starts after the header, the recipients and however many
                    // body bytes unpackBinaryPayload reports consumed. Example: index 2 and a
                    // fully consumed 60-byte body move mark by 43 + 60 = 103.
                    mark += rcol + unpackBinaryPayload(msg, uarr);
                }
                else
                {
                    if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                        Logger2.warn(logTag, String.format("%s - queueReceivedBytes() - not enough data for wrapper %d %d", className, inData.length, mark));

                    break;
                }
            }
            else if(Arrays.equals(verb, httpVerb))
            {
            	String s1 = new String(inData);
            	// skip the header and its separator
            	mark += 8;

            	byte[] adjusted = new byte[inData.length - mark];
                System.arraycopy(inData, mark, adjusted, 0, inData.length - mark);
                String adjString = new String(adjusted);
                // A blank line, \n\n, separates the text header from the body. With no break, a
                // break at position 0, or nothing after it, the wrapper is incomplete and the scan
                // stops.
                int brk = adjString.indexOf("\n\n");

                if (brk <= 0 || brk + 2 >= adjString.length())
				{
					if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
						Logger2.debug(logTag, String.format("%s - queueReceivedBytes() - partial header - remainder is [%s] len %d", className, adjString, adjString.length()));

					break;
				}

				// The header keeps its first newline, and the body starts after the second.
				String header = adjString.substring(0, brk+1);
				MessageBase msg = new MessageBase(header);

                String nodeStr = adjString.substring(brk+2);

                // The body must hold at least the header's declared length; any text beyond that
                // length is left for the next loop pass.
                if (nodeStr != null && msg.getLength() >= 0 && nodeStr.length() >= msg.getLength())
                {
                   	String targ = nodeStr.substring(0, msg.getLength());
                   	try
                   	{
                   		String msgStr;
	           			if (msg.isCipher())
	                    {
	                    	msgStr = app.getCipher().decryptString(targ.substring(0, msg.getLength()));
	                    }
	           			else
	           			{
	           				msgStr = targ.substring(0, msg.getLength());
	           			}

                    	if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                    		Logger2.verbose(logTag, String.format("%s - queueReceivedBytes() - msgStr [%s]", className, msgStr));

                    	// unpackMsgString splits the text into its agis: messages and queues them.
                    	unpackMsgString(msg, msgStr);
                   	}
                   	catch(Exception ex)
                   	{
                   		// A decrypt or parse failure stops the whole scan without advancing mark.
                   		if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                   			Logger2.warn(logTag, String.format("%s - Warning - queueReceivedBytes() - exception creating MessageHeader from msgStr [%s]", className, targ));
                   		break;
                   	}


                   	// Advance over the header with its first newline, the body and the second
                   	// newline; mark already includes 8 for the tag. Example: a 4-character header
                   	// (abc plus newline) and a 3-character body move mark from 8 to 16.
                   	mark += header.length() + targ.length() + 1;
				}
                else
                {
                    if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                        Logger2.debug(logTag, String.format("%s - queueReceivedBytes() - partial - only header - full string is [%s] len %d", className, adjString, adjString.length()));

                    break;
                }
            }
            else
            {
                // No known tag at mark, so step one byte and try again until the next tag lines
                // up.
                mark++;

                if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
                    Logger2.debug(logTag, String.format("%s - queueReceivedBytes() - partial header? searching for tag ", className));
            }
        }
    }

    /**
     * Closes the streams and the current link by mode, then clears socket and replaces
     * addressDetails with an empty definition, so the address and port set through setAddress and
     * setPort are gone until onStart sets them again. Each close step swallows its own exception
     * so that later steps still run.
     */
    public static void closeConnection()
    {
        try
        {
            // The ServerConnection timeout value counts closes; getByteCount returns it.
            ServerConnection.setTimeout(ServerConnection.getTimeout() + 1);
            try{inputStream.close();}catch(Exception e){}
            try{outputStream.close();}catch(Exception e){}

            if (socket != null)
            {
                try
                {
                	int mode = app.getSyncMode();

                	// The socket is closed here only in modes 1, 5, 2 and 4; in every mode, socket
                	// is set to null below.
                	if (mode == 1)
	                	((Socket) socket).close();
	                else if (mode == 5)
	                {
	                	// MulticastSocket extends DatagramSocket, so this first test matches
	                	// either kind of UDP socket.
	                	if (socket instanceof DatagramSocket && !((DatagramSocket)socket).isClosed())
	                	{
                            ((DatagramSocket)socket).close();
                        }
	                	else if (socket instanceof MulticastSocket && !((MulticastSocket)socket).isClosed())
	                	{
                            ((MulticastSocket)socket).close();
                        }

		                // UdpComm is closed after the socket in mode 5.
		                UdpComm.close();
	                }
	                else if (mode == 2 || mode == 4)
	                	((BluetoothSocket)socket).close();

                } catch (Exception x){}
            }
            socket = null;
            addressDetails = new ServerDefinition();

            if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                Logger2.verbose(logTag, String.format("%s - end of closeConnection", className));
        }

        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Allows caller to set the IP address to which to connect, or which will
     * accept connections
     *
     * @param addrStr - the IP address to use for connectivity
     * @return <code>None</code>
     */
    public static void setAddress(String addrStr)
    {
        // The address is kept in the definition's extra-info field.
        addressDetails.setExtraInfo(addrStr);
    }

    /**
     * Queues raw message data for the current socket connection.
     *
     * @param sendBytes - the message represented as a byte array to send to server
     * @return <code>None</code>
     */
    public static void sendData(byte[] sendBytes)
    {
        // With no link open, the bytes are dropped, not held for a later connection.
        if (socket == null)
        	return;

        if (app.getSyncMode() == 1)
        {
            // In TCP mode, the write count (ServerConnection max connections, read by
            // getWriteCount) rises by one, and the byte count (idle timeout, read by
            // takeByteCount) rises by the array length.
            ServerConnection.setMaxConnections(ServerConnection.getMaxConnections() + 1);
            ServerConnection.setIdleTimeout(ServerConnection.getIdleTimeout() + sendBytes.length);

        }

        try
        {
            synchronized (writeQueues)
            {
                // Writes are grouped per socket object. The first write for a new socket closes
                // and removes every entry keyed by a java.net Socket, discarding its pending
                // bytes, while entries for other socket types stay in the map.
                List queue = writeQueues.get(socket);

                if (queue == null)
                {
                	Iterator<Object> keys = writeQueues.keySet().iterator();
                	while (keys.hasNext())
                	{
                		Object k = keys.next();

                		Object queuedSocket;

                		if (k instanceof Socket)
                		{
                			queuedSocket = (Socket)k;
                			try{((Socket)queuedSocket).close();}catch(Exception e){}

                			keys.remove();
                		}

                	}

                    queue = new ArrayList<ByteBuffer>();
                    writeQueues.put(socket, queue);
                }

                // ByteBuffer.wrap shares sendBytes, so the caller must not change the array until
                // it has been flushed.
                queue.add(ByteBuffer.wrap(sendBytes));
            }
        }
        catch (Exception ex)
        {
        	if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
        		Logger2.errorWithThrowable(logTag, "sendData() Exception", ex);
        }
    }


    /**
     * Helper function that returns an {@link IntentFilter} setup to listen for
     * the start, stop, error and item complete actions
     *
     * @param <none>
     * @return the filter
     */
    public static IntentFilter createIntentFilter()
    {

        // ACTION_STOP is the action stopService broadcasts, with the stop time as an extra.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_START");
        filter.addAction("com.lornevex.android.private.ACTION_STOP");
        filter.addAction("com.lornevex.android.private.ACTION_ERROR");
        filter.addAction("com.lornevex.android.private.ACTION_ITEM_COMPLETE");
        return filter;
    }

    public static void setLocalAddress(String localIpAddress)
    {
        // Also set by readFromSocket when an ADDR frame arrives over the RID link, and overwritten
        // by run with the application's local IP.
        localAddress = localIpAddress;
    }

    /**
     * Writes bytes at once on the caller's thread, bypassing writeQueues and flushWriteQueue.
     * Nothing is written when no link is open, and any failure is printed and dropped.
     */
    public static void writeData(byte[] data)
    {

        if (socket != null)
        {
            try
            {
            	int mode = app.getSyncMode();
            	// In UDP mode, each call sends one datagram to the configured server host and
            	// port.
            	if (mode == 5)
                {

                	int port = app.getConfig().getServerPort();
                	String host = app.getConfig().getServerHost();

                	if (socket instanceof MulticastSocket)
                	{
                		((MulticastSocket)socket).send(new DatagramPacket(data,data.length,InetAddress.getByName(host),port));
                	}
                	else if (socket instanceof DatagramSocket)
                	{
                		((DatagramSocket)socket).send(new DatagramPacket(data,data.length,InetAddress.getByName(host),port));
                	}
                }
                else
                {

                    if (mode == 1)
                    {
                        // The ServerConnection buffer-size value counts TCP stream writes;
                        // getReadCount returns it.
                        ServerConnection.setBufferSize(ServerConnection.getBufferSize() + 1);
                        outputStream = ((Socket)socket).getOutputStream();
                    }
                    else if (mode == 2 || mode == 7 || mode == 4)
                    {
                        outputStream = ((BluetoothSocket)socket).getOutputStream();
                    }


                    // Modes with no branch above write to whatever outputStream was left by the
                    // last connect or read.
                    outputStream.write(data);

                    outputStream.flush();
                }
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the counter that is incremented for each close request
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getSentCount()
    {
        // requestClose and onTaskRemoved add one to the ServerConnection port value that is
        // returned here.
        return ServerConnection.getPort();
    }

    /**
     * Getter method to return the receive count of this service
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getReceivedCount()
    {
        return receivedCount;
    }

    /**
     * Getter method to return the number of registered clients
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getClientCount()
    {
        // The file-transfer queue's size is reported as the registered-client count, and a missing
        // queue counts as zero.
        if (app.getFileTransferQueue() == null)
        {
            return 0;
        }
        return app.getFileTransferQueue().size();
    }

    public static int countClients()
    {
        // Gives the same count as getClientCount, but without the null check.
        return app.getFileTransferQueue().size();
    }

    /**
     * Returns the counter that is incremented for messages with a wrong keyword start
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getErrorCount()
    {
        return ServerConnection.getKeepAliveInterval();
    }

    /**
     * Returns counter that is incremented for each unpacked message
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getConnectCount()
    {
        return ServerConnection.getReadTimeout();
    }

    /**
     * Returns counter that is incremented by incrementCounter()
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getCloseCount()
    {
        return ServerConnection.getWriteTimeout();
    }

    /**
     * Returns counter that is incremented for each write to the socket stream
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getReadCount()
    {
        return ServerConnection.getBufferSize();
    }

    /**
     * Returns counter that is incremented for each data send queued over TCP
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getWriteCount()
    {
        return ServerConnection.getMaxConnections();
    }

    /**
     * Returns the count of bytes read over TCP and resets it
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int takeReadCount()
    {
        // readFromSocket adds each TCP read's byte count to ServerConnection retries, which this
        // returns and then zeroes.
        int r = ServerConnection.getRetries();
        ServerConnection.setRetries(0);
        return r;
    }

    /**
     * Returns counter that is incremented for each closed connection
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int getByteCount()
    {
        return ServerConnection.getTimeout();
    }

    /**
     * Returns the count of bytes queued for sending over TCP and resets it
     *
     * @param <none>
     * @return <code>int</code>
     */
    public static int takeByteCount()
    {
        // sendData adds each TCP send's byte length to this value.
        int r = ServerConnection.getIdleTimeout();
        ServerConnection.setIdleTimeout(0);
        return r;
    }

    /**
     * Returns the local IP address
     *
     * @param <none>
     * @return <code>String</code>
     */
    public static String getLocalAddress()
    {
        return localAddress;
    }

    /**
     * Opens the link for the current mode and stores it in socket, together with the streams for
     * stream-based modes. Modes 1, 5, 4 and 7 keep an existing socket. Failures are mostly logged
     * rather than thrown. Afterwards, if login is required and not done, any opened link is closed
     * again through requestClose.
     */
    private void connect()
    {
    	String networkRole = LifeRingApplication.getInstance().getConfig().getNetworkRole();
        int mode = app.getSyncMode();

        switch (mode)
        {
			case 1: // TCP
				new ServerConnection();
				if (socket == null)
				{
					try
					{
						// ServerConnection.openSocket() may return null or an unconnected socket;
						// streams are built only for a connected one.
						socket = ServerConnection.openSocket();

						if (socket != null && ((Socket) socket).isConnected())
						{
							// A broadcast role starts from an empty receive queue.
							if (networkRole != null && networkRole.trim().equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
							{
								app.getReceiveQueue().clear();
							}

							inputStream = new DataInputStream(new BufferedInputStream(((Socket) socket).getInputStream()));
							outputStream = new DataOutputStream(new BufferedOutputStream(((Socket) socket).getOutputStream()));

						} else if (!app.getConfig().isDatagramMode()) {
							// With no connected socket and no datagram mode, the application
							// session is reset.
							app.resetSession();
						}


					} catch (Exception ex) {
						if (app.getConfig().isAtLeast(LogLevel2.DEBUG)){
							Logger2.error(logTag, "***** ERROR - unable to create socket connection");
							LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "***** ERROR - unable to create socket connection", UserLog.LEVEL_TWO);
						}

						LifeRingApplication.getInstance().getDataManager().logEntry('N', AppConstants.appTag, "Error creating TCP socket: " + ex.getMessage());
					}
				}

				// A mod type containing MOD opens a second Bluetooth link beside the TCP socket;
				// readFromSocket mirrors TCP input onto it.
				String modType = LifeRingApplication.getInstance().getConfig().getModType();
				if (modType != null && modType.contains("MOD"))
				{
					modEnabled = true;
					modSocket = ModSocketHelper.create(true);
					if (modSocket != null)
					{
						ModSocketHelper.connect(modSocket);
					}
				}

				// Datagram mode needs two UDP sockets, one for data and one for control, each
				// created once together with its thread; the audio recorder and control sender
				// start only outside passthrough.
				if (app.getConfig().isDatagramMode())
				{
					if (app.getDatagramSocket() == null)
					{
						try
						{
							app.setDatagramSocket(new DatagramSocket(app.getDatagramPort()));
							app.startReceiverThread();

							if (!app.isPassthrough())
							{
								app.startAudioRecorder();
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					if (app.getControlSocket() == null)
					{
						try
						{
							app.setUdpSocket(new DatagramSocket(app.getControlPort()));
							app.startControlThread();

							if (!app.isPassthrough())
							{
								app.startControlSender();
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

				} else if (app.getDatagramSocket() == null) {
					try {
						// Without datagram mode, only the data socket and its receiver thread are
						// set up.
						app.setDatagramSocket(new DatagramSocket(app.getDatagramPort()));
						app.startReceiverThread();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				break;
			case 5: // UDP
				new UdpComm();

				if (socket == null)
				{
					// UdpComm.open() supplies the socket used for sending, while readFromSocket
					// reads from UdpComm.getRecvSocket().
					socket = UdpComm.open();
					if (networkRole != null
							&& (networkRole.trim().equals(AppConstants.NetworkRole.BROADCAST.name().trim())
							|| networkRole.trim().equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())))
					{
						// Broadcast and UDP_RECEIVE roles clear stale received messages when a new
						// UDP socket opens.
						app.getReceiveQueue().clear();
					}
				}
				break;
			case 2: // Bluetooth device
				// Mode 2 connects only after the main activity has found a device and stored its
				// address.
				if (LifeRingMain.bluetoothDeviceFound)
				{
					try
					{
						BluetoothDevice mDevice = LifeRingMain.bluetoothAdapter.getRemoteDevice(LifeRingMain.bluetoothAddress);
						try
						{
							// The RFCOMM socket comes from calling createRfcommSocket through
							// reflection with channel 1; any reflection failure is printed and
							// leaves socket unchanged.
							Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
							socket = (BluetoothSocket)m.invoke(mDevice, 1);
						}
						catch (SecurityException e3)
						{
							e3.printStackTrace();
						}
						catch (NoSuchMethodException e3)
						{
							e3.printStackTrace();
						}
						catch (IllegalArgumentException e)
						{
							e.printStackTrace();
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
						catch (InvocationTargetException e)
						{
							e.printStackTrace();
						}

						if (socket != null)
						{
							((BluetoothSocket)socket).connect();

							inputStream = new DataInputStream(new BufferedInputStream(((BluetoothSocket)socket).getInputStream()));
							outputStream = new DataOutputStream(new BufferedOutputStream(((BluetoothSocket)socket).getOutputStream()));
							if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
								Logger2.info(logTag, "BLUETOOTH Established socket connection with device successfully");
							LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "BLUETOOTH Established socket connection with device successfully", UserLog.LEVEL_TWO);
							// The new BriarTekComm helper receives the text that readFromSocket
							// reads in this mode, and the connected flag records the outcome.
							btHelper = new BriarTekComm();
							BriarTekComm.connected = true;
						}
						else
						{
							if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
								Logger2.error(logTag, "Unable to establish a socket connection with Bluetooth device");
							LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Unable to establish a socket connection with Bluetooth device", UserLog.LEVEL_TWO);
							BriarTekComm.connected = false;
						}
					}
					catch(IOException e)
					{
						if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
							Logger2.error(logTag, "***** ERROR - unable to create bluetooth socket connection");
						LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "***** ERROR - unable to create bluetooth socket connection", UserLog.LEVEL_TWO);
						BriarTekComm.connected = false;
						e.printStackTrace();
					}
				}
				break;
			case 7: // MOD
				try
				{
					if (socket == null)
					{
						// In mode 7 the MOD link is the main socket, so the separate mirror is
						// turned off.
						modEnabled = false;
						socket = ModSocketHelper.create(false);
					}
					if (socket != null)
					{
						ModSocketHelper.connect((BluetoothSocket)socket);
					}
				}
				catch (Exception ex){}
				break;
			case 4: // RID
				if (ridHelper == null)
					ridHelper = new RidCommListener();

				if (socket == null)
				{
					try {
						// getSocket() is read right after listen(); a non-null socket switches the
						// network role to SERVER.
						ridHelper.listen();
						socket = RidCommListener.getSocket();

						if (socket != null)
						{
							LifeRingApplication.getInstance().getConfig().setNetworkRole(AppConstants.NetworkRole.SERVER.name().trim());
							// RID uses the raw Bluetooth streams without buffering.
							inputStream = ((BluetoothSocket)socket).getInputStream();
							outputStream = ((BluetoothSocket)socket).getOutputStream();
						}
					} catch (Exception mex)
					{
						Logger2.info(logTag, "Exception initializing BT RID socket/ streams");
					}
				}
				break;
		}

        // A link opened while login is required but not done is closed at once, and the app is set
        // to fullscreen.
        if (LifeRingApplication.getInstance().getConfig() != null && LifeRingApplication.getInstance().getConfig().isLoginRequired() && !LifeRingApplication.getInstance().isLoggedIn() )
        {
			if ((socket != null || modSocket != null))
			{
				LifeRingApplication.getInstance().setFullscreen(true);

				// close socket
				requestClose();
			}
        }

    }

    /**
     * Method returns whether or not service is currently connected to a socket
     *
     * @param <none>
     * @return <code>boolean</code>
     */
    public static boolean isConnected()
    {
        // A TCP socket must be connected, or the relay must be active. Modes 2, 4, 5 and 7 need
        // only a non-null socket, and any other mode, such as 3, never counts as connected.
        synchronized (stateLock)
        {
            int mode = app.getSyncMode();
            if (mode == 1)
            {
                return (socket != null && ((Socket)socket).isConnected()) || app.isRelayActive();
            }
            else if (mode == 2)
            {
                return socket != null;

            }
            else if (mode == 5)
            {
                return socket != null;

            }
            else if (mode == 4 || mode == 7)
            {
                return socket != null;

            }

            return false;
        }
    }

    public static boolean isSocketOpen()
    {
    	// Same as isConnected, except that TCP ignores the relay.
    	synchronized (stateLock)
        {
            int mode = app.getSyncMode();
            if (mode == 1)
            {
                return (socket != null && ((Socket)socket).isConnected());
            }
            else if (mode == 2)
            {
                return socket != null;

            }
            else if (mode == 4 || mode == 7)
            {
                return socket != null;

            }
            else if (mode == 5)
            {
                return socket != null;

            }

            return false;
        }
    }

    /**
     * The message processor's send: the packet goes to the target in the given encoding, with the
     * session token, enciphered when encryption is on. The link itself reaches the server.
     */
    public static void send(int encoding, String target, String serverAddress, String token, Packet msg)
    {
        // Forwards to sendMessage: encoding becomes the connection type and target the recipients;
        // the encryption flag fills the urgent parameter and the token fills the section
        // parameter. serverAddress is not used.
        sendMessage(encoding, target, app.isEncryptionEnabled(), token, msg);
    }

    /** The link is up; the login reply is accepted from then on. */
    public static boolean isLoggedIn()
    {
        // Only the running flag and the link state are checked; no login reply is consulted here.
        return isRunning() && isConnected();
    }

    public static boolean isRunning()
    {
        synchronized (stateLock)
        {
            return running;
        }
    }

    /** Returns the number of writes queued for the current socket */
    public static int getPendingWrites()
    {
        try
        {
            // A missing queue for the current socket throws a NullPointerException, which is
            // turned into 0.
            return writeQueues.get(socket).size();
        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Performs one read pass for the listener loop. Mode 5 receives one UDP datagram; other modes
     * read whatever the stream has available. The bytes go to queueReceivedBytes and to the mode's
     * side channels. Any exception not handled inside closes the service through requestClose,
     * which ends the run loop.
     */
    private void readFromSocket()
    {
        try
        {
        	((Buffer) readBuffer).clear();

        	int x = 0;

        	int mode = app.getSyncMode();
        	if (mode == 5)
        	{
        		// A receive timeout is ignored, so a quiet socket just yields an empty pass;
        		// socket and cast errors are logged without closing the link.
        		try
                {
	        		Object recvSocket = UdpComm.getRecvSocket();

	        		DatagramPacket dp = new DatagramPacket(readBytes,readBytes.length);

	        		// With no receive socket, neither branch runs and dp.getAddress() is null, so
	        		// the next line throws into the outer catch and the service closes.
	        		if (recvSocket != null && recvSocket instanceof MulticastSocket)
	                    ((MulticastSocket) recvSocket).receive(dp);
	                else if (recvSocket != null && recvSocket instanceof DatagramSocket)
	                    ((DatagramSocket) recvSocket).receive(dp);

					String senderAddress = new String(dp.getAddress().getHostAddress().trim());
        			String ownAddress = getLocalAddress();
	        		// Datagrams from this device's own address are skipped; a null local address
	        		// throws into the outer catch.
	        		if (senderAddress.equals(ownAddress.trim()))
					{
						return; //don't process our own messages
					}

	        		// Only the received part of the 131072-byte buffer is copied, from the
	        		// packet's offset for its length.
	        		byte[] received = Arrays.copyOfRange(dp.getData(), dp.getOffset(), dp.getOffset() + dp.getLength());

	        		queueReceivedBytes(received);

	        		String nodeStr = new String(received);
					nodeStr = nodeStr.trim();

					if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
						LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag,
								"*******  UDP receive: " + nodeStr, UserLog.LEVEL_TWO);

					Logger2.info(logTag, "UDP Msg received =  " + nodeStr + " length = " + nodeStr.length());
                }
	        	catch(SocketTimeoutException ste)
                {
                }
	        	catch(SocketException se)
	        	{
	        		if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
	        			LifeRingApplication.getInstance().getDataManager().logEntryToLevel
		                (
		                	'N', logTag,
		                	"UDP no packet data to receive -- socket exception received: " + se.getMessage(),
		                	UserLog.LEVEL_TWO
						);
	        	}
	        	catch(ClassCastException cce)
	        	{
	        		if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
		        		LifeRingApplication.getInstance().getDataManager().logEntryToLevel
		                (
		                	'N', logTag,
		                	"Class cast exception received trying to read udp data: " + cce.getMessage(),
		                	UserLog.LEVEL_TWO
						);
	        	}
        	}
        	else
        	{
        		//read the stream
            	InputStream stream = LongRunningService.inputStream;

            	// The stream is fetched again from the socket on each pass in modes 1, 2, 4 and 7,
            	// replacing the buffered stream built in connect.
            	if (mode == 1)
                {
                    stream = ((Socket)socket).getInputStream();
                    LongRunningService.inputStream = stream;
                }
                else if (mode == 2 || mode == 4 || mode == 7)
                {
                    stream = ((BluetoothSocket)socket).getInputStream();
                    LongRunningService.inputStream = stream;
                }

            	// available() keeps the pass from blocking: with nothing buffered, x becomes 0 and
            	// nothing is parsed or forwarded.
            	if ((x = stream.available())>0)
            	{
            		//read into byte holder
            		x = stream.read(readBytes,0,readBytes.length);
            		// readBuffer was cleared at the start of the pass, so the bytes land at
            		// position 0.
            		readBuffer.put(readBytes,0,x);

					String nodeStr = new String(readBytes,0,x).trim();

					//write whatever was read into the readBytes holder out to the mod
					if (modEnabled && modSocket != null)
					{
						// Every stream read is copied raw to the MOD link, when it is enabled,
						// before any parsing.
						OutputStream modOutput = modSocket.getOutputStream();

						if (modOutput != null)
						{
							modOutput.write(readBytes,0,x);
							modOutput.flush();
						}

					}

					if (mode == 4)
					{

						// RID input is framed. A read that starts with xtsPrefix resets
						// receiveBuffer and carries a status as long as prefixOne, a count of
						// retryLimit characters parsed as an integer, a comma and the first body
						// text; later reads without the prefix are appended.
						if (nodeStr.startsWith(RidCommListener.xtsPrefix)) {
							RidCommListener.receiveBuffer.delete(0, RidCommListener.receiveBuffer.length());
							RidCommListener.statusText = nodeStr.substring(RidCommListener.xtsPrefix.length(), RidCommListener.xtsPrefix.length() + RidCommListener.prefixOne.length());
							RidCommListener.count = Integer.parseInt(nodeStr.substring(RidCommListener.xtsPrefix.length() + RidCommListener.prefixOne.length(), RidCommListener.xtsPrefix.length() + RidCommListener.prefixOne.length() + RidCommListener.retryLimit ));
							RidCommListener.receiveBuffer.append(nodeStr.substring(RidCommListener.xtsPrefix.length() + RidCommListener.prefixOne.length() + RidCommListener.retryLimit + 1, nodeStr.length())); //the one is for the comma
						} else {
							RidCommListener.receiveBuffer.append(nodeStr);
						}

						// Once the buffered text reaches the announced count, it is dispatched by
						// status. prefixOne goes to queueReceivedBytes as messages, prefixTwo to
						// the user log and prefixThree becomes the last command; prefixFour sets
						// the local address and echoes it as the reply. The buffer is cleared only
						// when the next prefixed frame arrives.
						if (RidCommListener.receiveBuffer.length() >= RidCommListener.count)
					        	{
								if (RidCommListener.statusText.trim().equals(RidCommListener.prefixOne)) //MSGs
					        		{
									queueReceivedBytes(RidCommListener.receiveBuffer.toString().trim().getBytes());

									if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
					        				{
										LifeRingApplication.getInstance().getDataManager().logEntryToLevel('N', logTag, "Msg: " + RidCommListener.receiveBuffer.toString().trim(), UserLog.LEVEL_TWO);
										}
								}

								else if (RidCommListener.statusText.trim().equals(RidCommListener.prefixTwo)) //USERLOGs
					        		{
									LifeRingApplication.getInstance().getDataManager().logEntry('N', logTag, "UserLog Msg: " + RidCommListener.receiveBuffer.toString().trim());
								}

								else if (RidCommListener.statusText.trim().equals(RidCommListener.prefixThree)) //CMDs
					        		{
									RidCommListener.setLastCommand(RidCommListener.receiveBuffer.toString().trim());
								}

								else if(RidCommListener.statusText.trim().equals(RidCommListener.prefixFour)) //ADDR
					        		{
									setLocalAddress(RidCommListener.receiveBuffer.toString().trim());
									RidCommListener.setLastReply(localAddress);
								}
							}
						}

					if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
						Logger2.info(logTag, nodeStr);

					// Mode 2 reads go to the BriarTek helper as text and are not passed to
					// queueReceivedBytes.
					if (mode == 2 && nodeStr != null && nodeStr.length() > 0)
					{
						btHelper.onReceived(nodeStr);
					}
            	}
            	else
            		x = 0;

            	// Modes 1, 4 and 7 hand the bytes read to queueReceivedBytes, copying them out of
            	// readBuffer after a rewind to position 0.
            	if ((mode == 1 || mode == 4 || mode == 7) && x > 0 && x<readBytes.length)
	        	{
            		byte[] packetBytes = new byte[x];
            		((Buffer) readBuffer).rewind();
	        		readBuffer.get(packetBytes,0,x);

	        		queueReceivedBytes(packetBytes);

	        		//udp forwarding check
					if (app.getConfig().isUdpForwardEnabled())
					{
						try
						{
							// With UDP forwarding on, each read is also sent as one
							// broadcast-enabled datagram to the configured forward host and port.
							// The datagram uses a short-lived socket closed in the finally block,
							// and failures are only logged. Otherwise, datagram mode passes the
							// bytes to sendUdpPacket unless passthrough is set.
							DatagramSocket forwardSocket = new DatagramSocket();

							DatagramPacket forwardPacket = new DatagramPacket(packetBytes, packetBytes.length,
								new InetSocketAddress(InetAddress.getByName(app.getConfig().getForwardHost()), app.getConfig().getForwardPort())
							);

							try
							{
								forwardSocket.setBroadcast(true);

								forwardSocket.send(forwardPacket);
							}
							finally
							{
								forwardSocket.close();
							}

							LifeRingApplication.getInstance().getDataManager().logEntryToLevel
							(
	                			'N',
	                			logTag,
	                			"UDP forward read msg = " + new String(packetBytes) + " \nIP = " + forwardPacket.getAddress().toString() + " Port = " + app.getConfig().getForwardPort() +
									" Length = " + packetBytes.length,
								UserLog.LEVEL_TWO
							);
						}
						catch(Exception ex)
						{
							LifeRingApplication.getInstance().getDataManager().logEntryToLevel
							(
	                			'N',
	                			logTag,
	                			"UDP forward error: " + (ex != null ? ex.getMessage() : ""),
								UserLog.LEVEL_TWO
							);
						}
					}
					else if (app.getConfig().isDatagramMode())
					{
						if (!app.isPassthrough()) {
							app.sendUdpPacket(packetBytes);
						}
					}
	        	}

            		// The TCP byte count in ServerConnection retries grows by x, and takeReadCount
            		// collects it.
            		if (x > 0  && mode == 1)
            			ServerConnection.setRetries(ServerConnection.getRetries() + x);
        	}

			receivedCount = 0;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any read failure, such as a closed stream, shuts the service down by clearing
            // running and closing the link.
            requestClose();

			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
				Logger2.error(logTag, "Request service close - Read: " + (ex != null ? ex.getMessage() : ""));

			LifeRingApplication.getInstance().getDataManager().logEntryToLevel
			(
				'N',
				logTag,
				"Request service close - Read: " + (ex != null ? ex.getMessage() : ""),
				UserLog.LEVEL_TWO
			);
        }
        catch (Throwable ex)
        {
            // Errors that are not Exceptions take the same close path, without the stack trace.
            requestClose();

			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
				Logger2.error(logTag, "Request service close - Read: " + (ex != null ? ex.getMessage() : ""));

			LifeRingApplication.getInstance().getDataManager().logEntryToLevel
			(
				'N',
				logTag,
				"Request service close - Read: " + (ex != null ? ex.getMessage() : ""),
				UserLog.LEVEL_TWO
			);

        }
    }

    /**
     * Used to request the closing of an in use socket. It will only be closed
     * if there is actually a current socket.
     *
     * @param <none>
     * @return <code>None</code>
     */
    public static void requestClose()
    {
        if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
            Logger2.verbose(logTag, String.format("%s - close requested", className));

        // The ServerConnection port value counts close requests for getSentCount.
        ServerConnection.setPort(ServerConnection.getPort() + 1);
        app.resetSession();

        if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
            Logger2.verbose(logTag, String.format("%s - before lock", className));

        // isRunning and isConnected wait on the same lock, so they see the new state only after
        // the close has finished.
        synchronized (stateLock)
        {
            running = false;
            receivedCount = 0;

            if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
                Logger2.verbose(logTag, String.format("%s - b4 close connection", className));

            closeConnection();
        }

        if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
            Logger2.verbose(logTag, String.format("%s - close finished", className));
    }

    /**
     * Tears the service down. It broadcasts ACTION_STOP with the stop time, interrupts and forgets
     * the listener thread, clears running, closes the link through requestClose and resets the
     * session, then leaves the foreground and stops itself. The last two calls run even when an
     * earlier step throws.
     */
    private void stopService()
    {
        try
        {
        	if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
        		Logger2.verbose(logTag, String.format("%s stopping", className));
        }
        catch(Exception ex){}

        try
        {
    	    LifeRingApplication.getInstance().getDataManager().logEntryToLevel
            (
            	'N',
            	logTag,
        		className + " stopping",
				UserLog.LEVEL_TWO
    		);

        	sendBroadcast(new Intent("com.lornevex.android.private.ACTION_STOP")
                    .putExtra("extra.stop.time", LifeRingApplication.getInstance().getStopTimestamp()));

            // When run calls this from the listener thread itself, the interrupt only sets that
            // thread's flag, and the thread still returns normally afterwards.
            if (listenerThread != null)
                listenerThread.interrupt();
            listenerThread = null;

            synchronized (stateLock)
            {
                running = false;
                receivedCount = 0;
            }

            requestClose();

            app.resetSession();
        }
        catch(Exception ex){}

        stopForeground(true);
        stopSelf();
    }

    /**
     * Flushes the write queue of the current socket connection.
     *
     * @param <none>
     * @return <code>None</code>
     */
    private void flushWriteQueue()
    {
        // A UDP_RECEIVE role never sends, so its queued writes stay in writeQueues.
        if (app.getConfig().getNetworkRole() != null
				&& app.getConfig().getNetworkRole().equals(AppConstants.NetworkRole.UDP_RECEIVE.name()))
		{
			return;
		}

        // The map lock is held for the whole flush, so sendData callers wait until every pending
        // buffer is written or the flush stops.
        synchronized (writeQueues)
        {
            List queue = writeQueues.get(socket);


            if (queue != null)
            {
                receivedCount = 0;
                while (!queue.isEmpty())
                {
                	// The head is removed only after a successful send, so a failed write leaves
                	// it first in line.
                	ByteBuffer buff = (ByteBuffer)queue.get(0);

	            	// A wrapped array's capacity equals its length, so the whole original byte
	            	// array is copied; a buffer that was read before is rewound first.
	            	byte [] dat = new byte[buff.capacity()];

	            	try
	            	{
		                if (buff.position() > 0 || buff.remaining() < dat.length)
		                {
		                	((Buffer) buff).rewind();
		                }

		                app.getConfig().isAtLeast(LogLevel2.DEBUG);

		                buff.get(dat,0,dat.length);
	            	}
	            	catch(BufferUnderflowException bue)
	            	{
	            		LifeRingApplication.getInstance().getDataManager().logEntryToLevel
	                    (
	                    	'N', logTag,
	                    	"BufferUnderflowException LongRunningService::write() -- Exception = " + bue.getMessage(),
	                    	UserLog.LEVEL_TWO
	            		);
	            		continue;
	            	}
	            	catch (BufferOverflowException boe)
	            	{
	            		LifeRingApplication.getInstance().getDataManager().logEntryToLevel
	                    (
	                    	'N', logTag,
	                    	"BufferOverflowException LongRunningService::write() -- Exception = " + boe.getMessage(),
	                    	UserLog.LEVEL_TWO
	            		);
	            		continue;
	            	}
					catch(Exception ex)
					{
						LifeRingApplication.getInstance().getDataManager().logEntryToLevel
	                    (
	                    	'N', logTag,
	                    	"Exception LongRunningService::write() -- Exception = " + ex.getMessage(),
	                    	UserLog.LEVEL_TWO
	            		);
						continue;
					}


	            	try
	            	{
	            		int mode = app.getSyncMode();
		                // Mode 5 sends each buffer as a datagram to the configured server host and
		                // port; at debug level, every resolved address of that host is also
		                // logged.
		                if (mode == 5)
						{
		                	int port = app.getConfig().getServerPort();
		                	String host = app.getConfig().getServerHost();

		                	if (socket instanceof MulticastSocket)
		                	{
		                		((MulticastSocket)socket).send(new DatagramPacket(dat,dat.length,InetAddress.getByName(host),port));
		                	}
		                	else if (socket instanceof DatagramSocket)
		                	{
		                		((DatagramSocket)socket).send(new DatagramPacket(dat,dat.length,InetAddress.getByName(host),port));
		                	}

		                	if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
			                {
			                	InetAddress [] addresses = InetAddress.getAllByName(app.getConfig().getServerHost());

			                	if (addresses != null)
			                	{
			                		for (int i = 0; i < addresses.length; i++)
			                		{
			                			Logger2.info(logTag, addresses[i].getHostAddress());
			                		}
			                	}
			                }
		                }
		                else
		                {
		                    // Stream modes write through the socket's current output stream and
		                    // flush after each buffer; mode 1 also adds one to the write counter
		                    // behind getReadCount.
		                    if (mode == 1)
		                    {
		                        ServerConnection.setBufferSize(ServerConnection.getBufferSize() + 1);
		                        outputStream = ((Socket) socket).getOutputStream();
		                    }
		                    else if (mode == 2 || mode == 7 || mode == 4)
		                    {
		                        outputStream = ((BluetoothSocket) socket).getOutputStream();
		                    }


		                    outputStream.write(dat);
		                    outputStream.flush();

		                    // After a stream write, the outgoing bytes get the same UDP forward,
		                    // or datagram-mode sendUdpPacket, that readFromSocket applies to
		                    // incoming bytes.
		                    if (app.getConfig().isUdpForwardEnabled())
							{
								try
								{
									DatagramSocket forwardSocket = new DatagramSocket();

									forwardSocket.setBroadcast(true);

									DatagramPacket forwardPacket = new DatagramPacket(dat, dat.length,
										new InetSocketAddress(InetAddress.getByName(app.getConfig().getForwardHost()), app.getConfig().getForwardPort())
									);

									try
									{
										forwardSocket.send(forwardPacket);
									}
									finally
									{
										forwardSocket.close();
									}

									LifeRingApplication.getInstance().getDataManager().logEntryToLevel
									(
			                			'N',
			                			logTag,
			                			"UDP forward msg = " + new String(dat) + " \nIP = " + forwardPacket.getAddress().toString() + " Port = " + app.getConfig().getForwardPort() +
											" Length = " + dat.length,
										UserLog.LEVEL_TWO
									);
								}
								catch(Exception ex)
								{
									LifeRingApplication.getInstance().getDataManager().logEntryToLevel
									(
			                			'N',
			                			logTag,
			                			"UDP forward error: " + (ex != null ? ex.getMessage() : ""),
										UserLog.LEVEL_TWO
									);
								}
							}
		                    else if (app.getConfig().isDatagramMode())
		                    {
		                        if (!app.isPassthrough()) {
									app.sendUdpPacket(dat);
								}
							}
		                }

		                queue.remove(0);

						if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
							Logger2.info(logTag, "writing msg to socket: " + new String(dat));

	            	}
	            	catch (IOException e)
	            	{
	            		e.printStackTrace();

	                    // An I/O error closes the service and ends the flush, with the failed
	                    // buffer still queued under the old socket key.
	                    requestClose();

	        			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
	        				Logger2.error(logTag, "Request service close IOException- Write: " + e.getMessage());

						LifeRingApplication.getInstance().getDataManager().logEntryToLevel
						(
		                	'N',
		                	logTag,
		                	"Request service close IOException- Write : " + e.getMessage(),
							UserLog.LEVEL_TWO
						);

	                    try
	                    {
	                    	if (app.getSyncMode() == 4)
	                    		((BluetoothSocket)socket).connect();
	                    }
	                    catch(Exception ex)
	                    {

	                    }

	                    return;
	            	}
	            	catch (BufferOverflowException boe)
	            	{
	                    boe.printStackTrace();
	            	}
					catch (Exception e1)
					{
					    e1.printStackTrace();
            			// Any other error also closes the service and ends the flush.
            			requestClose();

	        			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
	        				Logger2.error(logTag, "Request service close - Write: " + e1.getMessage());

	            		LifeRingApplication.getInstance().getDataManager().logEntryToLevel
						(
	            			'N',
	            			logTag,
	            			"Request service close - Write: " + e1.getMessage(),
							UserLog.LEVEL_TWO
						);

						return;
					}
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; other code starts the service and uses its static methods.
        return null;
    }

    @Override
    public void onCreate()
    {
        // Android O and later get the notification built by the application under id 2; older
        // versions use an empty Notification under id 1.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			startForeground(2, app.createServiceNotification());
		}
		else
			startForeground(1, new Notification());

		// The push-to-talk client is created once per application, and later service creations
		// reuse it.
		if (LifeRingApplication.getInstance().getMumbleClient() == null) {
			LifeRingApplication.getInstance().setMumbleClient(new FloatingPttButton(this));
			// With the PTT overlay setting and the permission to draw over other apps, the floating PTT
			// button takes the place of the main screen's.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ptt_overlay_pref", false)
					&& Settings.canDrawOverlays(this)) {
				LifeRingApplication.getInstance().getMumbleClient().attach();
				LifeRingApplication.getInstance().floatingButtonEnabled = true;
			}
		}
    }

	@Override
	public void onDestroy()
	{
		// No link cleanup happens here; closing is done by stopService and requestClose.
		System.out.println("onDestroy called");
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Handles legacy start requests with the same steps as the STARTFOREGROUND_ACTION branch
		// of onStartCommand, except that the description is not reset to SERVER.
		super.onStart(intent, startId);
		int type = 0;
		String addr = "";
		int port = 0;

		// When login is required but not done and debug is enabled, the start only closes any
		// link.
		if ((LifeRingApplication.getInstance().getConfig() != null && LifeRingApplication.getInstance().getConfig().isLoginRequired()) && !LifeRingApplication.getInstance().isLoggedIn() && LifeRingApplication.getInstance().isDebugEnabled())
		{
			requestClose();
			return;
		}

		// Stop Life Ring Service if there are no clients registered with it
		if(app.getTrackedCount() <= 0)
		{
			// Zero or negative tracked clients stop the service instead of starting it; the
			// logging is wrapped so that a logging failure cannot keep stopService from running.
			try
			{
				if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
					Logger2.verbose(logTag, "No clients are currently registered with the service...stopping service.");

				LifeRingApplication.getInstance().getDataManager().logEntryToLevel
				(
					'N',
					logTag,
					"No clients are currently registered with the service...stopping service.",
					UserLog.LEVEL_TWO
				);

			}
			catch(Exception ex)
			{

			}

			stopService();
			return;
		}

		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

			if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
				Logger2.debug(logTag, String.format("%s - onStart(): \nloc_init server [%s] - prefs server [%s] - addrdet server [%s] \nloc_init port [%d] - prefs port [%s] - addrdet port [%d]",
					className,
					app.getConfig().getServerHost() == null ? "" : app.getConfig().getServerHost(),
					prefs.getString("server_address", ""),
					addressDetails.getExtraInfo() == null ? "" : addressDetails.getExtraInfo(),
					app.getConfig().getServerPort(),
					prefs.getString("listen_port", ""),
					addressDetails.getPriority()
				));

			// The address comes from the configuration first, then from the server_address
			// preference, and finally falls back to the empty string.
			addr = app.getConfig().getServerHost();
			type = app.getConfig().getProtocolIndex();

			if(addr == null) //no address configured, grab it from prefs
			{
				addr = prefs.getString("server_address", null);

				if (addr == null)
					addr = "";
			}

			try
			{
				// A negative configured port falls back to the listen_port preference. If parsing
				// that preference throws, port keeps the negative value (for example, -1 stays
				// -1); if reading the configured port throws, port stays 0.
				port = app.getConfig().getServerPort();

				if (port < 0)
				{
					port = Integer.valueOf(prefs.getString("listen_port", "0"));
				}
			}
			catch (Exception ex)
			{}

			Logger2.verbose(logTag, String.format("%s - onStart() - Before lock", className));

			synchronized(stateLock)
			{
				// Address details are refreshed only on the change from not running to running; a
				// start while already running leaves them unchanged.
				if (!running)
				{
					if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
						Logger2.verbose(logTag, String.format("%s - onStart() - not running", className));

					LifeRingApplication.getInstance().getDataManager().logEntryToLevel
					(
							'N',
							logTag,
							className + "  - onStart() - not running",
							UserLog.LEVEL_TWO
					);

					running = true;

					try
					{
						if (addressDetails == null)
						{
							if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
								Logger2.verbose(logTag, String.format("%s - onStart() - no address details", className));

							LifeRingApplication.getInstance().getDataManager().logEntryToLevel
							(
									'N',
									logTag,
									className + "  - onStart() - no address details",
									UserLog.LEVEL_TWO
							);

							addressDetails = new ServerDefinition(addressDetails.toProtocolName(type), "SERVER", 0, addr, port);
						}
						else
						{
							if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
								Logger2.verbose(logTag, String.format("%s - onStart() - resetting address details", className));

							// Extra info holds the address, priority the port, and host the
							// protocol name derived from getProtocolIndex.
							addressDetails.setExtraInfo(addr);
							addressDetails.setPriority(port);
							addressDetails.setHost(addressDetails.toProtocolName(type));
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();

						return;
					}
				}
			}

			// The listener thread is started only if none is alive, so repeated starts do not
			// create a second loop.
			synchronized(stateLock)
			{
				running = true;

				if (isThreadDead(listenerThread))
				{
					listenerThread = new Thread(this);
					listenerThread.start();
				}
			}
		}
		catch(Exception ex) {}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only STARTFOREGROUND_ACTION and STOPFOREGROUND_ACTION do anything, and other actions
		// fall through to the return; the intent and its action must be non-null.
		if (intent.getAction().equals("STARTFOREGROUND_ACTION"))
		{
			Log.i(logTag, "Received Start Foreground Intent ");

			int type = 0;
			String addr = "";
			int port = 0;

			if ((LifeRingApplication.getInstance().getConfig() != null && LifeRingApplication.getInstance().getConfig().isLoginRequired()) && !LifeRingApplication.getInstance().isLoggedIn() && LifeRingApplication.getInstance().isDebugEnabled())
			{
				requestClose();
				return START_NOT_STICKY;
			}

			// Stop Life Ring Service if there are no clients registered with it
			if(app.getTrackedCount() <= 0)
			{
				try
				{
					if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
						Logger2.verbose(logTag, "No clients are currently registered with the service...stopping service.");

					LifeRingApplication.getInstance().getDataManager().logEntryToLevel
					(
							'N',
							logTag,
							"No clients are currently registered with the service...stopping service.",
							UserLog.LEVEL_TWO
					);

				}
				catch(Exception ex) {}

				// Returning START_NOT_STICKY here and at the end means Android does not recreate
				// the service after killing it.
				stopService();
				return START_NOT_STICKY;
			}

			try
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

				if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
					Logger2.debug(logTag, String.format("%s - onStart(): \nloc_init server [%s] - prefs server [%s] - addrdet server [%s] \nloc_init port [%d] - prefs port [%s] - addrdet port [%d]",
						className,
						app.getConfig().getServerHost() == null ? "" : app.getConfig().getServerHost(),
						prefs.getString("server_address", ""),
						addressDetails.getExtraInfo() == null ? "" : addressDetails.getExtraInfo(),
						app.getConfig().getServerPort(),
						prefs.getString("listen_port", ""),
						addressDetails.getPriority()
					));

				addr = app.getConfig().getServerHost();
				type = app.getConfig().getProtocolIndex();

				if(addr == null) //no address configured, grab it from prefs
				{
					addr = prefs.getString("server_address", null);

					if (addr == null)
						addr = "";
				}

				try
				{
					port = app.getConfig().getServerPort();

					if (port < 0)
					{
						port = Integer.valueOf(prefs.getString("listen_port", "0"));
					}
				}
				catch (Exception ex)
				{}

				Logger2.verbose(logTag, String.format("%s - onStart() - Before lock", className));

				synchronized(stateLock)
				{
					if (!running)
					{
						if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
							Logger2.verbose(logTag, String.format("%s - onStart() - not running", className));

						LifeRingApplication.getInstance().getDataManager().logEntryToLevel
						(
							'N',
							logTag,
							className + "  - onStart() - not running",
							UserLog.LEVEL_TWO
						);

						running = true;

						try
						{
							if (addressDetails == null)
							{
								if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
									Logger2.verbose(logTag, String.format("%s - onStart() - no address details", className));

								LifeRingApplication.getInstance().getDataManager().logEntryToLevel
								(
									'N',
									logTag,
									className + "  - onStart() - no address details",
									UserLog.LEVEL_TWO
								);

								addressDetails = new ServerDefinition(addressDetails.toProtocolName(type), "SERVER", 0, addr, port);
							}
							else
							{
								if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
									Logger2.verbose(logTag, String.format("%s - onStart() - resetting address details", className));

								addressDetails.setExtraInfo(addr);
								addressDetails.setPriority(port);
								addressDetails.setHost(addressDetails.toProtocolName(type));
								// This path also resets the description to SERVER, which run
								// checks when it picks the connection type.
								addressDetails.setDescription("SERVER");
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();

							return START_NOT_STICKY;
						}
					}
				}

				synchronized(stateLock)
				{
					running = true;

					if (isThreadDead(listenerThread))
					{
						listenerThread = new Thread(this);
						listenerThread.start();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else if (intent.getAction().equals("STOPFOREGROUND_ACTION"))
		{
			Log.i(logTag, "Received Stop Foreground Intent");

			// A stop request goes through the full stopService teardown.
			stopService();

		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent)
	{
		try
		{
			System.out.println("onTaskRemoved called");
			// Clears running like requestClose but does not close the link here; the listener loop
			// sees running false and exits, and its stopService call closes the connection.
			super.onTaskRemoved(rootIntent);
			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
				Logger2.verbose(logTag, String.format("%s - close requested", className));

			ServerConnection.setPort(ServerConnection.getPort() + 1);
			app.resetSession();

			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
				Logger2.verbose(logTag, String.format("%s - before lock", className));

			synchronized (stateLock)
			{
				running = false;
				receivedCount = 0;

				if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
					Logger2.verbose(logTag, String.format("%s - b4 close connection", className));
			}
			if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
				Logger2.verbose(logTag, String.format("%s - close finished", className));

		}
		catch(Exception ex){}
	}

	@Override
	public void run()
	{
		// running is set here without stateLock. mode is read before any connection-type change
		// below, so the later mode checks in run use this earlier value, while connect() reads the
		// mode again.
		running = true;
		int mode = app.getSyncMode();

		// Pick the connection type from the selected server definition
		if (mode != 2 && mode != 4 && mode != 7)
		{
			// Bluetooth modes keep their socket. Other modes start from null and choose TCP or UDP
			// from the selected server definition, falling back to addressDetails when the store
			// has none.
			socket = null;

			LocationInit locInit = app.getConfig();

			ServerDefinition def = ServerDefinitionStore.getDefinition(locInit.getServerIndex());
			if (def == null) def = addressDetails;

			// A BROADCAST description forces UDP, and a SERVER description picks TCP or UDP from
			// the definition's host field. Any other description or host leaves the connection
			// type unchanged.
			if (def != null && def.getDescription().trim().equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
			{
				locInit.setNetworkRole(AppConstants.NetworkRole.BROADCAST.name().trim());
				app.setConnectionType(5);
			}
			else if (def != null && def.getDescription().trim().equals(AppConstants.NetworkRole.SERVER.name().trim()))
			{
				locInit.setNetworkRole(AppConstants.NetworkRole.SERVER.name().trim());
				if (def.getHost().equals("TCP"))
				{
					app.setConnectionType(1);
				}
				else if (def.getHost().equals("UDP"))
				{
					app.setConnectionType(5);
				}
			}

		}

        if (mode == 1 || mode == 5)
		{
			// TCP and UDP need a local IP. Without one, the service stops, first asking for the
			// login screen to be removed when login is still pending.
			LongRunningService.localAddress = app.getLocalIpAddress();
			String networkRole = app.getConfig().getNetworkRole();
			String localAddress = LongRunningService.localAddress;

        	if(localAddress == null || localAddress.length() <= 0)
			{
				if (app.getConfig().isLoginRequired() && !app.isLoggedIn())
				{
					sendBroadcast(new Intent("com.lornevex.android.private.LOGIN_REMOVE"));
				}

				stopService();
				return;
			}

        	// When forwarding or UDP_RECEIVE is in use without a forward host, the broadcast
        	// address is derived from the local IP by replacing its last octet, so a.b.c.d becomes
        	// a.b.c.255.
        	if (networkRole != null
					&& (app.getConfig().getForwardHost() == null || app.getConfig().getForwardHost().trim().length() == 0)
					&& (networkRole.equals("UDP_RECEIVE") || app.getConfig().isUdpForwardEnabled()))
			{
				LocationInit locInit = app.getConfig();
				locInit.setBroadcastAddress(localAddress.substring(0, localAddress.lastIndexOf(".")) + ".255");
			}
		}

        boolean connected = false;

        try
        {
        	// connect() handles most failures itself, so connected is normally true here even if
        	// no link opened; in that case the loop below still runs only while listening is
        	// enabled.
        	connect();

        	connected = true;

        	// a new link logs in with a join report; the server's reply authenticates it
        	if (isConnected()) app.getMessageProcessor().sendPositionReport('J');
        }
        catch(Exception ex)
        {
        	if (app.getConfig().isAtLeast(LogLevel2.DEBUG))
        		Logger2.error(logTag, "Error - unable to connect to server");


		LifeRingApplication.getInstance().getDataManager().logEntryToLevel
		(
			'N',
			logTag,
			"Error - unable to connect to server",
			UserLog.LEVEL_TWO
		);


            String msg = "Exception initiating connection. Stopping LongRunningService.  listening = false - " + ex.getMessage();

            Logger2.verbose(logTag, msg);

					LifeRingApplication.getInstance().getDataManager().logEntryToLevel
					(
						'N',
						logTag,
						msg,
						UserLog.LEVEL_TWO
					);

        	connected = false;
        }

		if (app.getConfig().isAtLeast(LogLevel2.VERBOSE))
		{
			Logger2.verbose(logTag, String.format("%s - run() - starting listen loop - isListening [%b] - isConnected [%b]", className, connected, isConnected()));
		}
				LifeRingApplication.getInstance().getDataManager().logEntryToLevel
				(
					'N',
					logTag,
					"Starting listen loop - isListening [" + connected + "] - isConnected [" + isConnected() + "]",
					UserLog.LEVEL_TWO
				);

		// With login required and not done, and debug off, a closed link stops the service and
		// updates the login screen, while an open one only sends LOGIN_UPDATE.
		if (app.getConfig().isLoginRequired() && !app.isLoggedIn() && !app.isDebugEnabled())
		{
			if (!isSocketOpen())
			{
				sendBroadcast(new Intent("com.lornevex.android.private.LOGIN_REMOVE"));
				sendBroadcast(new Intent("com.lornevex.android.private.LOGIN_UPDATE"));
				stopService();
				return;
			}
			else if (isSocketOpen())
			{
				sendBroadcast(new Intent("com.lornevex.android.private.LOGIN_UPDATE"));
			}
		}

       //keep writing to and reading from the socket while running
       while (connected && isRunning() && (app.getConfig().isListenEnabled() || isConnected()))
       {
    	   try
    	   {
               // Each pass flushes queued writes before reading, then sleeps 100 ms. The loop ends
               // when running is cleared, or when the link drops while listening is disabled. A
               // failed pass is printed and the loop continues.
               flushWriteQueue();
               readFromSocket();

               Thread.sleep(100);
    	   }
    	   catch (Exception e1)
    	   {
    		   e1.printStackTrace();
		   }
       }

       String msg = "Stopping LongRunningService." + " - isListening [" + connected + "] - isConnected [" + isConnected() + "]" + "  - isRunning [" + isRunning() + "]";

       Logger2.verbose(logTag, msg);

				LifeRingApplication.getInstance().getDataManager().logEntryToLevel
				(
					'N',
					logTag,
					msg,
					UserLog.LEVEL_TWO
				);


       // Whatever ended the loop, the service is torn down here.
       stopService();
	}
}
