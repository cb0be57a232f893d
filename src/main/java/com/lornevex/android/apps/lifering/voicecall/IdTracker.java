/*
 * Keeps a set of positive integer ids and reports, on each update, which ids appeared and which
 * disappeared since the previous update. update replaces the whole set with the filtered input and
 * returns a Delta whose two lists are sorted and unmodifiable. drain and snapshot return the held
 * ids sorted, and drain also empties the set. Every public tracker method synchronizes on the
 * instance, so the diff and the replacement in update happen as one step.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IdTracker {
    private final Set<Integer> ids = new HashSet<>();

    /**
     * Example: ids {1,2} and input [2,3,null,-4] give nextIds {2,3}, added [3] and removed [1],
     * and ids becomes {2,3}.
     */
    public synchronized Delta update(Collection<Integer> nextValues) {
        Set<Integer> nextIds = toPositiveSet(nextValues);
        List<Integer> added = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        for (Integer value : nextIds) {
            if (!ids.contains(value)) {
                added.add(value);
            }
        }
        for (Integer value : ids) {
            if (!nextIds.contains(value)) {
                removed.add(value);
            }
        }
        // The set is replaced only after both loops, because removed must be computed against the
        // old contents.
        ids.clear();
        ids.addAll(nextIds);
        return new Delta(added, removed);
    }

    public synchronized List<Integer> drain() {
        List<Integer> snapshot = toSortedList(ids);
        ids.clear();
        return snapshot;
    }

    public synchronized boolean contains(int id) {
        return ids.contains(id);
    }

    public synchronized List<Integer> snapshot() {
        return toSortedList(ids);
    }

    /**
     * A null collection yields an empty set, so update(null) reports every held id as removed.
     */
    private static Set<Integer> toPositiveSet(Collection<Integer> values) {
        Set<Integer> result = new HashSet<>();
        if (values == null) {
            return result;
        }
        for (Integer value : values) {
            if (value != null && value > 0) {
                result.add(value);
            }
        }
        return result;
    }

    private static List<Integer> toSortedList(Collection<Integer> values) {
        List<Integer> result = new ArrayList<>();
        if (values != null) {
            result.addAll(values);
        }
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    public static final class Delta {
        private final List<Integer> added;
        private final List<Integer> removed;

        /**
         * Both lists pass through toSortedList, so callers get sorted, unmodifiable copies.
         */
        Delta(List<Integer> added, List<Integer> removed) {
            this.added = toSortedList(added);
            this.removed = toSortedList(removed);
        }

        public List<Integer> getAdded() {
            return added;
        }

        public List<Integer> getRemoved() {
            return removed;
        }
    }
}
