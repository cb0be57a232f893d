package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import uk.vallaren.connect.type.CommandType;

/**
 * One command to the device, framed for the write characteristic. The message is
 * [length 2][type 1][device id 5][application index 1][identifier 2][payload][CRC 2], where length
 * counts every byte after itself, all big endian; it goes out in frames of at most 20 bytes.
 */
public abstract class CommandBatch {
  public static final int FRAME_SIZE = 20;

  private final CommandType commandType;
  private final List<byte[]> frames;

  protected CommandBatch(CommandType commandType, long deviceId, short index, short identifier, byte[] payload) {
    this.commandType = commandType;
    this.frames = split(encode(commandType, deviceId, index, identifier, payload));
  }

  public static byte[] encode(CommandType type, long deviceId, short index, short identifier, byte[] payload) {
    ByteBuffer buf = ByteBuffer.allocate(13 + payload.length);
    buf.putShort((short) (11 + payload.length));
    buf.put((byte) type.ordinal());
    for (int i = 4; i >= 0; i--) {
      buf.put((byte) (deviceId >>> (8 * i)));
    }
    buf.put((byte) index);
    buf.putShort(identifier);
    buf.put(payload);
    buf.putShort((short) crc16(buf.array(), 0, buf.position()));
    return buf.array();
  }

  /** CRC-16/CCITT-FALSE. */
  public static int crc16(byte[] data, int offset, int length) {
    int crc = 0xFFFF;
    for (int i = offset; i < offset + length; i++) {
      crc ^= (data[i] & 0xff) << 8;
      for (int b = 0; b < 8; b++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return crc & 0xFFFF;
  }

  private static List<byte[]> split(byte[] message) {
    List<byte[]> result = new ArrayList<byte[]>();
    for (int i = 0; i < message.length; i += FRAME_SIZE) {
      byte[] frame = new byte[Math.min(FRAME_SIZE, message.length - i)];
      System.arraycopy(message, i, frame, 0, frame.length);
      result.add(frame);
    }
    return result;
  }

  public List<byte[]> getFrames() {
    return frames;
  }

  public CommandType getCommandType() {
    return commandType;
  }

  /** The user message these frames carry; 0 for commands. */
  public short getMessageId() {
    return 0;
  }
}
