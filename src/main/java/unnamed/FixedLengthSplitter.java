package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * Cuts text into pieces of a fixed size. Only fixed() creates instances, always with the defaults
 * from the one-argument constructor.
 */
public final class FixedLengthSplitter {

  private final SplitStrategy strategy;
  private final boolean omitEmptyMatches;
  private final CharMatcher trimmer;
  private final int limit;

  private FixedLengthSplitter(SplitStrategy strategy) {
    this(strategy, /* omitEmptyMatches= */ false, CharMatcher.none(), Integer.MAX_VALUE);
  }

  private FixedLengthSplitter(
      SplitStrategy strategy, boolean omitEmptyMatches, CharMatcher trimmer, int limit) {
    this.strategy = strategy;
    this.omitEmptyMatches = omitEmptyMatches;
    this.trimmer = trimmer;
    this.limit = limit;
  }

  /**
   * Returns a splitter that cuts a sequence into pieces of {@code length} characters; the last
   * piece holds whatever is left and may be shorter.
   *
   * @param length - The size of each piece
   */
  public static FixedLengthSplitter fixed(final int length) {
    // Zero and negative lengths are rejected when the splitter is built, not when it is used.
    Preconditions.checkArgument(length > 0, "The length may not be less than 1");

    return new FixedLengthSplitter(
        new SplitStrategy() {
          @Override
          public Iterator<String> iterate(FixedLengthSplitter splitter, CharSequence toSplit) {
            return createIterator(splitter, toSplit);
          }

          public SegmentIterator createIterator(FixedLengthSplitter splitter, CharSequence toSplit) {
            return new SegmentIterator(splitter, toSplit) {
              @Override public int findSeparatorEnd(int separatorPosition) {
                // Return -1 for the final segment, or the position after the length of the current
                // segment for all others
                int separatorEnd = separatorPosition + length;
                // Using ">=" makes a piece that ends exactly at the end of the text the final one.
                // With ">", an exact multiple such as "abcdef" split by 3 would be followed by an
                // extra empty piece. Example: fixed(3) on "abcdefgh" yields "abc", "def", "gh".
                return separatorEnd >= sequence.length() ? -1 : separatorEnd;
              }

              @Override public int findSeparatorStart(int separatorPosition) {
                // Pieces are not separated by any characters
                return separatorPosition;
              }
            };
          }
        });
  }

  /**
   * The result is lazy and can be iterated again; each iterator() starts over from the beginning.
   * A null sequence is rejected here. An empty sequence yields one empty piece.
   */
  public Iterable<String> split(final CharSequence sequence) {
    Preconditions.checkNotNull(sequence);
    return new Iterable<String>() {
      @Override public Iterator<String> iterator() {
        return splitIterator(sequence);
      }

      @Override public String toString() {
        Joiner joiner = Joiner.on(", ");
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        joiner.appendTo(builder, this);
        return builder.append(']').toString();
      }
    };
  }

  private Iterator<String> splitIterator(CharSequence toSplit) {
    return strategy.iterate(this, toSplit);
  }

  interface SplitStrategy {

    Iterator<String> iterate(FixedLengthSplitter splitter, CharSequence toSplit);
  }

  abstract static class SegmentIterator extends AbstractIterator<String> {

    final CharSequence sequence;
    final CharMatcher trimmer;
    final boolean omitEmptyMatches;

    /**
     * offset is where the next piece begins; -1 means no pieces remain.
     */
    int offset = 0;
    int remainingLimit;

    protected SegmentIterator(FixedLengthSplitter splitter, CharSequence toSplit) {
      this.trimmer = splitter.trimmer;
      this.omitEmptyMatches = splitter.omitEmptyMatches;
      this.remainingLimit = splitter.limit;
      this.sequence = toSplit;
    }

    abstract int findSeparatorEnd(int position);

    abstract int findSeparatorStart(int position);

    @Override protected String computeNext() {
      return computeNextSegment();
    }

    protected String computeNextSegment() {
      // nextStart records where this piece begins. It is moved forward only when an empty piece is
      // skipped.
      int nextStart = offset;
      while (offset != -1) {
        int start = nextStart;
        int end;

        int separatorEnd = findSeparatorEnd(offset);

        if (separatorEnd == -1) {
          end = sequence.length();
          offset = -1;
        } else {
          findSeparatorStart(separatorEnd);
          end = separatorEnd;

          offset = separatorEnd;
        }
        if (offset == nextStart) {
          // This occurs when some pattern has an empty match, even if it doesn't match empty
          // strings.
          offset++;
          if (offset >= sequence.length()) {
            offset = -1;
          }
          continue;
        }

        while (start < end && trimmer.matches(sequence.charAt(start))) {
          start++;
        }
        while (end > start && trimmer.matches(sequence.charAt(end - 1))) {
          end--;
        }

        if (omitEmptyMatches && start == end) {
          // Don't include the (unused) separator in next split string.
          nextStart = offset;
          continue;
        }

        if (remainingLimit == 1) {
          // The limit has been reached, return the rest of the sequence.
          end = sequence.length();
          offset = -1;
          // End has moved to the end of the sequence, so trim trailing characters again.
          while (end > start && trimmer.matches(sequence.charAt(end - 1))) {
            end--;
          }
        } else {
          remainingLimit--;
        }

        return sequence.subSequence(start, end).toString();
      }
      return endOfData();
    }
  }
}
