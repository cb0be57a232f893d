package unnamed;

import java.util.LinkedList;

/**
 * Frames waiting to be written, first in first out. current is the frame last taken and
 * sending says whether a write is under way.
 */
public class FrameQueue extends LinkedList<QueuedFrame> {
  public QueuedFrame current;
  public boolean sending;

  @Override
  public QueuedFrame poll() {
    current = super.poll();
    if (current == null) {
      sending = false;
    }
    return current;
  }
}
