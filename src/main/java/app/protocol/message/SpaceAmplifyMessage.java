/*
 * Wraps a SpaceAmplificationMessage decoded from raw bytes, exposing its status code and
 * delegating serialisation to it. getLength always reports 120 bytes, whatever the payload's size.
 */
package app.protocol.message;

import app.protocol.message.MessageProtocol.MsgType;

import app.messages.SpaceAmplificationMessage;

/**
 * Mobile Station Space Amplify Message
 */
public final class SpaceAmplifyMessage extends BaseMessage {

    private final SpaceAmplificationMessage payload;

    public SpaceAmplifyMessage(final byte [] messageBytes) {
		messageType = MsgType.MSG_SPACE_AMPLIFY;
		setEnabled(true);
        payload = SpaceAmplificationMessage.fromBytes(messageBytes);
	}

    @Override
    public int getLength() {
        return 120;
    }

    @Override
    public byte[] toBytes() {
        return payload.toBytes();
    }

    public SpaceAmplificationMessage getPayload() {
        return payload;
    }

    public int getStatusCode() {
        return payload.statusCode;
    }
}
