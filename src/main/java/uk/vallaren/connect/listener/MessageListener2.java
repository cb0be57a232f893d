package uk.vallaren.connect.listener;

import uk.vallaren.connect.type.MessageStatus;

/**
 * Message traffic of the device. The boolean results say whether the device is to be told.
 */
public interface MessageListener2 {
    void onAlert(short alert);

    boolean onMessageStatus(short messageId, MessageStatus status);

    boolean onIncomingMessage(short messageId, byte[] payload);

    void onNoMessages();

    void onMessageProgress(short messageId, int index, int count);

    void onMessageSent(short messageId);
}
