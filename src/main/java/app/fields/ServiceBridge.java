/*
 * Relays messages between the app and a background service through static state. Outbound packets
 * go out as broadcast intents, and so do control codes such as cancel, retry and start. Raw byte
 * messages wait in two synchronized queues, and every queue call or change to the send flag drains
 * them. Received bytes pass straight to LongRunningService. Outgoing bytes are sent only after
 * setSendEnabled(true); until then they stay queued. The status getters all derive from that same
 * send flag.
 */
package app.fields;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingFiles;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;

import java.util.Calendar;
import java.util.LinkedList;

import app.gps.FixReading;
import app.gps.GpsFix;
import app.gps.Typed;
import app.messages.UpperKey;
import app.protocol.message.MessageProtocol;
import app.protocol.message.Packet;

public class ServiceBridge
{
  private static final String TAG = AppConstants.appTag;
  private static final String CLASS_NAME = ServiceBridge.class.getSimpleName();

  /**
   * Gates draining of the outgoing queue; isRunning, isActive, isConnected and isLoggedIn all
   * report this value.
   */
  private static boolean sendEnabled = false;
  /**
   * Only reset assigns this field, setting it to false, and isFinished returns it.
   */
  private static boolean running = false;
  private static Calendar clock = Calendar.getInstance();
  private static FixReading currentFrame = null;
  private static short shortCounter = 0;
  private static short shortFlag = 0;

  /**
   * Each queue holds copies of field-string bytes and is locked on itself whenever it is read or
   * written.
   */
  private static LinkedList<byte[]> incomingQueue;
  private static LinkedList<byte[]> outgoingQueue;

  static
  {
    new LinkedList<>();
    incomingQueue = new LinkedList<byte[]>();
    new LinkedList<>();
    outgoingQueue = new LinkedList<byte[]>();
    new LinkedList<>();
    MessageProtocol.MsgType[] codes = {
      MessageProtocol.MsgType.MSG_OWN_POSITION,
      MessageProtocol.MsgType.MSG_TRACK_VIDEO,
      MessageProtocol.MsgType.MSG_TRACK_ATTACHED,
      MessageProtocol.MsgType.MSG_NETUSERS,
      MessageProtocol.MsgType.MSG_GROUP_REQUEST,
      MessageProtocol.MsgType.MSG_ECHO,
      MessageProtocol.MsgType.MSG_ACKNOWLEDGE,
      MessageProtocol.MsgType.MSG_FILEXFER,
      MessageProtocol.MsgType.MSG_MAP_REQUEST,
      MessageProtocol.MsgType.MSG_MAP_RESPONSE,
      MessageProtocol.MsgType.MSG_IMAGE_REQUEST,
      MessageProtocol.MsgType.MSG_IMAGE_RESPONSE,
      MessageProtocol.MsgType.MSG_IMAGE_STATUS,
      MessageProtocol.MsgType.MSG_ATTACHED_REQUEST,
      MessageProtocol.MsgType.MSG_DB_REQUEST,
      MessageProtocol.MsgType.MSG_DB_RESPONSE,
      MessageProtocol.MsgType.MSG_DB_REC_REQUEST,
      MessageProtocol.MsgType.MSG_DB_REC_RESPONSE,
      MessageProtocol.MsgType.MSG_DB_CONTENT,
      MessageProtocol.MsgType.MSG_DRAWING_SEGMENT,
      MessageProtocol.MsgType.MSG_ASSOCIATES,
      MessageProtocol.MsgType.MSG_INFRASTRUCTURE
    };

  }


  public ServiceBridge()
  {
    LifeRingApplication.get();
  }

  /**
   * Restores the flags, clock and frame to their defaults but leaves both queues intact, so
   * pending bytes survive and flush once sending is enabled again.
   */
  public static void reset()
  {
    sendEnabled = false;
    running = false;
    clock = Calendar.getInstance();
    currentFrame = null;
    shortCounter = 0;
    shortFlag = 0;
  }

  /**
   * Nothing is sent when either the application instance or the receiver intent is null.
   */
  public static void sendBroadcastCode(int code)
  {
    Intent bcIntent = LifeRingMain.createAgisReceiverIntent();

    if (LifeRingApplication.get() != null &&
            bcIntent != null)
    {
      bcIntent.setAction("com.lornevex.android.private.ACTION_ECS_SERVICE_MESSAGE");
      bcIntent.putExtra("extra.dtcs.message.code", code);

      LifeRingApplication.get().sendBroadcast(bcIntent);

    }
  }

  /**
   * Forwards only a GpsFix whose type equals the MSG_PLI_RESPONSE code; null input and any other
   * type are dropped without notice.
   */
  public static void dispatch(Typed typed, boolean send)
  {
    if (typed != null &&
        typed.getType() == LifeRingFiles.MessageCode.codeValue(LifeRingFiles.MessageCode.MSG_PLI_RESPONSE) &&
        typed instanceof GpsFix)
    {
      GpsFix fix = (GpsFix)typed;

      LifeRingApplication.get().handlePosition(fix, send);
    }
  }

  /**
   * A packet is broadcast only when its payload needs a uuid; any other packet is ignored.
   */
  public static void sendMessage(Packet message)
  {
    if (message != null)
    {
      if (message.getPayload() != null && message.getPayload().needsUuid())
      {
        Log.d(TAG, String.format("%s - sendAgisMessage - is uuid null [%b]" +
                                    " - uuid [%s]",
                                    CLASS_NAME,
                                    message.getPayload().getUuid() == null,
                                    message.getPayload().getUuid()));

        // An empty uuid is treated like a null one, so the log entry and the broadcast below carry
        // the same generated value.
        if ((message.getPayload().getUuid() == null) || (message.getPayload().getUuid().length() <= 0))
        {
          message.getPayload().generateUuid();
        }

        // The packet is recorded in the DX log, keyed by its envelope header address, before the
        // broadcast.
        LifeRingApplication.get().getDxLog().addEntry(
            'X', message.getPayload().getEnvelope().getHeader().getAddress().getValue(),
            message);

        Intent bcIntent = LifeRingMain.createAgisReceiverIntent();
        if (LifeRingApplication.get() != null &&
            bcIntent != null)
        {
          bcIntent.setAction("com.lornevex.android.private.ACTION_ECS_SERVICE_EXT_MESSAGE");
          bcIntent.putExtra("extra.udp.message", message.toFieldString());
          bcIntent.putExtra("extra.uuid", message.getPayload().getUuid());

          LifeRingApplication.get().sendBroadcast(bcIntent);
        }
      }
    }
  }

  /**
   * Builds a fresh fix from the response value, using truncate(6) as the name and stamping the
   * current time. It then dispatches the fix with send set to true.
   */
  public static void sendResponse(UpperKey response)
  {
    GpsFix frame = new GpsFix();
    frame.setImei(response.getValue());
    frame.setName(response.truncate(6));
    frame.useCurrentTime();
    dispatch(frame, true);
  }

  /**
   * Enabling sending drains any outgoing backlog immediately; disabling still lets incoming
   * messages drain.
   */
  public static void setSendEnabled(boolean val)
  {
    sendEnabled = val;
    flushQueues();
  }

  /**
   * Hands each received message to the link service's receive path, and, while the ECS service
   * runs, sends each outgoing one as sendMessage does. Both hold a message's field string.
   */
  public static void flushQueues()
  {
    byte[] next;
    // Incoming messages are handed on whatever the send flag is.
    while ((next = take(incomingQueue)) != null)
    {
      LongRunningService.queueStringMessage(new String(next));
    }
    // The flag is tested before each take, so no element is removed while sending is disabled and
    // nothing is lost.
    while (sendEnabled && (next = take(outgoingQueue)) != null)
    {
      // Each queued message is rebuilt as a Packet with a 0 first argument from its stored string,
      // then goes through sendMessage's uuid check.
      sendMessage(new Packet(0, new String(next)));
    }
  }

  /**
   * Returns null on an empty queue, which ends the flush loops.
   */
  private static byte[] take(LinkedList<byte[]> queue)
  {
    synchronized (queue)
    {
      return queue.poll();
    }
  }

  /**
   * Null or zero-length input is not queued but still triggers a flush.
   */
  public static void queueOutgoing(byte[] value, int count)
  {
    if (value != null && value.length > 0)
    {
      synchronized (outgoingQueue)
      {
        outgoingQueue.add(FieldParser.subBytes(value, 0, count));
      }
    }
    flushQueues();
  }

  public static short getShortCounter()
  {
    return shortCounter;
  }


  /**
   * Queues the slice FieldParser.subBytes gives for 0 and count, then flushes it straight to the
   * service.
   */
  public static void queueIncoming(byte[] value, int count)
  {
    if (value != null && value.length > 0)
    {
      synchronized (incomingQueue)
      {
        incomingQueue.add(FieldParser.subBytes(value, 0, count));
      }
    }
    flushQueues();
  }

  /**
   * Returns the moment the Calendar was created, not the current time, since a Calendar instance
   * does not advance; only reset or a null clock refreshes it.
   */
  public static long getTimeMillis()
  {
    if (clock == null)
    {
      clock = Calendar.getInstance();
    }

    return clock.getTimeInMillis();
  }

  /** Hands a packet for the remote side to the bridge, as sendMessage does. */
  public static void enqueue(Packet message)
  {
    sendMessage(message);
  }

  public static boolean isActive()
  {
    return isRunning();
  }

  public static boolean isConnected()
  {
    return isRunning();
  }

  public static boolean isLoggedIn()
  {
    return isRunning();
  }

  /**
   * Returns the short flag widened to an int.
   */
  public static int getMode()
  {
    return getShortFlag();
  }

  public static FixReading getCurrentFrame()
  {
    return currentFrame;
  }

  public static short getShortFlag()
  {
    return shortFlag;
  }

  /**
   * Reports the running field, not the send flag.
   */
  public static boolean isFinished()
  {
    return running;
  }

  /**
   * Reports the send flag; the other status checks delegate here.
   */
  public static boolean isRunning()
  {
    return sendEnabled;
  }

  /**
   * This method broadcasts a request to cancel the current UDP request.
   */
  public static void cancelUdpRequest()
  {
    sendBroadcastCode(LifeRingFiles.MessageCode.codeValue(LifeRingFiles.MessageCode.MSG_CANCEL_UDP_REQUEST));
  }

  /**
   * Like the cancel request, this is dropped silently when the application instance or the intent
   * is unavailable.
   */
  public static void retryPtt()
  {
    sendBroadcastCode(LifeRingFiles.MessageCode.codeValue(LifeRingFiles.MessageCode.MSG_RETRY_PTT_REQUEST));
  }

  /**
   * Broadcasts the start action with no extras, under the same null checks as the other
   * broadcasts.
   */
  public static void startService()
  {
    Intent bcIntent = LifeRingMain.createAgisReceiverIntent();

    if (LifeRingApplication.get() != null &&
        bcIntent != null)
    {
      bcIntent.setAction("com.lornevex.android.private.ACTION_ECS_SERVICE_START");
      LifeRingApplication.get().sendBroadcast(bcIntent);
    }
  }


}
