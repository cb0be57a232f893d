/*
 * Combines badge counts into one total that ignores negatives and caps at Integer.MAX_VALUE, and
 * formats a count for display.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

public final class BadgeCounts
{
    public static final BadgeCounter NO_COUNT = new BadgeCounter()
    {
        @Override
        public int getCount()
        {
            return 0;
        }
    };

    /// Sums the non-negative counts, capped at Integer.MAX_VALUE.
    public static int total(int first, int second, BadgeCounter extra)
    {
        // A null counter is treated as NO_COUNT, adding 0.
        BadgeCounter counter = extra == null ? NO_COUNT : extra;
        long sum = (long) Math.max(0, first) + Math.max(0, second) + Math.max(0, counter.getCount());
        return sum > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }

    public static String format(int count)
    {
        // Zero or less shows nothing, 1 to 99 show as digits, and anything larger shows 99+, so
        // 100 becomes 99+.
        if (count <= 0) {
            return "";
        }
        return count > 99 ? "99+" : String.valueOf(count);
    }

    public interface BadgeCounter
    {
        int getCount();
    }
}
