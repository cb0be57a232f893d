package unnamed;

import uk.vallaren.connect.type.CommandType;

/**
 * Acknowledges a message status the device reported.
 */
public class StatusUpdateCommand extends CommandBatch {
  public StatusUpdateCommand(long deviceId, short index, short messageId) {
    super(CommandType.R7CommandTypeAcknowledgeMessageStatus, deviceId, index, messageId, new byte[0]);
  }
}
