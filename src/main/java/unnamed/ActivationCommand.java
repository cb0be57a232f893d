package unnamed;

import uk.vallaren.connect.type.CommandType;

/**
 * Asks the device for the activation of this application; the nonce ties the answer to it.
 */
public class ActivationCommand extends CommandBatch {
  public ActivationCommand(long deviceId, short index, short nonce) {
    super(CommandType.R7CommandTypeInternal, deviceId, index, nonce, new byte[0]);
  }
}
