/*
 * Wraps one packet in a transport envelope and turns it into bytes for sending. The constructor
 * picks a text or binary transport by the encoding's ordinal. When the queue option is on, it also
 * adds the packet to the transport's queue. encode serialises either that queue or the single
 * packet, optionally encrypts the result, and puts the transport header with length and checksum
 * in front. getText builds the text form, and toBytes chooses between the two by transport type.
 */
package app.protocol.message;

import app.protocol.transport.BinaryMessage;
import app.protocol.transport.MessageBase;
import app.protocol.transport.TextMessage;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.BriarTekComm;

import java.util.concurrent.LinkedBlockingQueue;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OutgoingMessage
{
    static {
        String theTag = AppConstants.appTag;
    }

    // Application instance, used for the configuration, the cipher and the sync mode.
    public LifeRingApplication app = LifeRingApplication.getInstance();

    protected MessageBase transport;
    protected Packet message;

    // The transport argument is an ordinal of MessageEncoding. The simple encoding and unmatched
    // values set nothing, so transport and message stay null.
    public OutgoingMessage(int transport, String network, boolean cipher, String recip, int port,
                           Packet packet) {
        if (transport == MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE.ordinal()) {
            this.message = packet;
            this.transport = new TextMessage(network, app.getConfig().getLocalUser().getName(),
                    message.sequence, cipher,recip, port);
            this.transport.setMessage(packet);
            // With queueing off, the transport has no queue from this constructor, so encode takes
            // its single-packet path using message.
            if (!app.getConfig().isQueueEnabled()) {
                return;
            }
            // The queue is created only when the transport has none yet; the packet is then
            // appended to it.
            if (this.transport.getMessages() == null) {
                this.transport.setMessages(new LinkedBlockingQueue<Packet>());
            }
            this.transport.getMessages().add(packet);
        } else if (transport == MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE.ordinal()) {
            this.message = packet;
            this.transport = new BinaryMessage(network, app.getConfig().getLocalUser().getName(),
                    message.sequence, cipher,recip, port, packet);
            if (!app.getConfig().isQueueEnabled()) {
                return;
            }
            if (this.transport.getMessages() == null) {
                this.transport.setMessages(new LinkedBlockingQueue<Packet>());
            }
            this.transport.getMessages().add(packet);
        } else if (transport == MessageProtocol.MessageEncoding.AGIS_SIMPLE_MESSAGE.ordinal()) {
        }
    }

    public byte[] encode() {
        byte[] data = new byte[0];
        byte[] result = new byte[0];
        if (this.transport.getMessages() == null) {
            // Single packet: header bytes followed by payload bytes, encrypted when the transport
            // asks for a cipher.
            data = ByteCodec.concatBytes(message.toBytes(), message.payload.toBytes());
            if (this.transport.isCipher()) {
                data = app.getCipher().encryptBytes(data);
            }
            // Length and checksum are taken after encryption, so they describe the exact bytes
            // that follow the transport header.
            this.transport.setLength(data.length);
            int checksum = ByteCodec.checksum(data);
            result = ((BinaryMessage) this.transport).encode(checksum);
            result = ByteCodec.concatBytes(result, data);
        } else {
            // Queued packets are joined in queue order, header then payload for each. Entries that
            // are not Packets are skipped, and an empty queue without a cipher yields only the
            // transport header.
            Object[] messages = this.transport.getMessages().toArray();
            for (Object o : messages) {
                if (!(o instanceof Packet)) {
                    continue;
                }
                Packet m = (Packet) o;
                result = ByteCodec.concatBytes(data, m.toBytes());
                result = ByteCodec.concatBytes(result, m.getPayload().toBytes());
                data = result;
            }
            if (this.transport.isCipher()) {
                data = app.getCipher().encryptBytes(data);
            }
            this.transport.setLength(data.length);
            int checksum = ByteCodec.checksum(data);
            result = ((BinaryMessage) this.transport).encode(checksum);
            result = ByteCodec.concatBytes(result, data);
        }
        return result;
    }

    public MessageBase getTransport() {
        return transport;
    }

    public String getText() {
        String result = "";
        String content = "";
        // Returns an empty string unless this is a text transport that holds a packet.
        if (this.transport != null
                && this.transport.getType() == MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE
                && message != null) {
            if (this.transport.isCipher()) {
                // When encrypting, the transport length is set to the encrypted text's length; the
                // plain path leaves the length unchanged.
                content = app.getCipher().encryptString(message.toFieldString());
                this.transport.setLength(content.length());
            } else {
                content = message.toFieldString();
            }
            // In sync mode 2 the content is wrapped in the fixed send prefix and suffix instead of
            // following the transport's description line.
            if (app.getSyncMode() == 2) {
                result = BriarTekComm.txtSendPrefix;
            } else {
                result = ((TextMessage) this.transport).describe()+"\n";
            }
            result += content;
            if (app.getSyncMode() == 2) {
                result += BriarTekComm.txtSendSuffix;
            }
        }
        return result;
    }

    public byte[] toBytes() {
        // Text bytes use the platform default charset and binary goes through encode. Any other
        // type falls back to the text form, which is empty for a non-text transport.
        if (this.transport.getType() == MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE) {
            return getText().getBytes();
        } else
        if (this.transport.getType() == MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE) {
            return encode();
        }
        return getText().getBytes();
    }

}
