package unnamed;

import uk.vallaren.connect.type.CommandActionRequestType;
import uk.vallaren.connect.type.CommandType;

/**
 * Asks the device to carry out one action.
 */
public class ActionRequestCommand extends CommandBatch {
  public ActionRequestCommand(long deviceId, short index, CommandActionRequestType requestType) {
    super(CommandType.R7CommandTypeActionRequest, deviceId, index, (short) 0, new byte[] { (byte) requestType.ordinal() });
  }
}
