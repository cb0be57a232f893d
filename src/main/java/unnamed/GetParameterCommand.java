package unnamed;

import uk.vallaren.connect.type.CommandType;

/**
 * Reads one device parameter.
 */
public class GetParameterCommand extends CommandBatch {
  public GetParameterCommand(long deviceId, short index, short parameter) {
    super(CommandType.R7CommandTypeGetParameter, deviceId, index, (short) 0, new byte[] { (byte) (parameter >> 8), (byte) parameter });
  }
}
