package unnamed;

import uk.vallaren.connect.type.CommandType;

/**
 * One frame waiting for the write characteristic: its place in its batch and the user message it carries.
 */
public class QueuedFrame {
  private final byte[] data;
  private final CommandType commandType;
  private final int index;
  private final int count;
  private final short messageId;
  private boolean endOfBatch;

  public QueuedFrame(byte[] data, CommandType commandType, int index, int count, short messageId) {
    this.data = data;
    this.commandType = commandType;
    this.index = index;
    this.count = count;
    this.messageId = messageId;
  }

  public byte[] getData() {
    return data;
  }

  public CommandType getCommandType() {
    return commandType;
  }

  /** 1-based. */
  public int getIndex() {
    return index;
  }

  public int getCount() {
    return count;
  }

  public short getMessageId() {
    return messageId;
  }

  public boolean isEndOfBatch() {
    return endOfBatch;
  }

  public void setEndOfBatch(boolean endOfBatch) {
    this.endOfBatch = endOfBatch;
  }
}
