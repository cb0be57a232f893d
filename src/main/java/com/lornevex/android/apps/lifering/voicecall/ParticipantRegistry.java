/*
 * Holds the ids reserved with a Backend; reserveAll first releases every held id and reserves new
 * ones only if that fully succeeds.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** backend に予約済みの id 集合を解放してから新しい集合で置き換える。 */
public final class ParticipantRegistry {
    public interface Backend {
        boolean reserve(int intentId);
        void release(int intentId);
    }

    private final Backend backend;
    private final Set<Integer> ids = new LinkedHashSet<Integer>();

    public ParticipantRegistry(Backend backend) {
        if (backend == null) {
            throw new IllegalArgumentException("backend");
        }
        this.backend = backend;
    }

    public synchronized boolean releaseAll() {
        // Loops over a copy because ids shrinks inside the loop; an id whose release throws stays
        // in the set, so the result is true only when every held id was freed.
        for (Integer id : new ArrayList<Integer>(ids)) {
            try {
                backend.release(id);
                ids.remove(id);
            } catch (RuntimeException ignored) {
                // 解除できなかった id は次回以降に再試行する。
            }
        }
        return ids.isEmpty();
    }

    public synchronized boolean reserveAll(Collection<Integer> newIds) {
        if (!releaseAll()) {
            return false;
        }
        if (newIds == null || newIds.isEmpty()) {
            return false;
        }
        try {
            for (Integer id : newIds) {
                // A null or non-positive id aborts the batch and releases ids reserved earlier in
                // it; later ids are not tried.
                if (id == null || id <= 0) {
                    releaseAll();
                    return false;
                }
                // A declined id is skipped and the call can still return true, e.g. [3, 5] with 5
                // declined holds {3} and returns true.
                if (backend.reserve(id)) {
                    ids.add(id);
                }
            }
            return true;
        } catch (RuntimeException e) {
            releaseAll();
            return false;
        }
    }
}
