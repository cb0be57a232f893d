package unnamed;

import uk.vallaren.connect.type.CommandType;

/**
 * Deletes a received message from the device.
 */
public class DeleteMessageCommand extends CommandBatch {
  public DeleteMessageCommand(long deviceId, short index, short messageId) {
    super(CommandType.R7CommandTypeDeleteMessage, deviceId, index, messageId, new byte[0]);
  }
}
