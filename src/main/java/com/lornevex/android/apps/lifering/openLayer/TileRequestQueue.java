/*
 * Queues tile paths in FIFO order, each tagged with the id of the tile that asked for it, and
 * remembers which ids have been registered. replaceRequests always drops an id's queued paths and
 * re-queues the new ones. updateRequests re-queues only when the id is new or still had paths
 * waiting. addRequest refuses any id already registered. Only positive ids are ever registered,
 * because both registering methods return early for ids of zero or less.
 */
package com.lornevex.android.apps.lifering.openLayer;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class TileRequestQueue {
    private final ArrayDeque<TileRequest> pendingRequests = new ArrayDeque<>();
    private final Set<Integer> activeIds = new HashSet<>();

    public void clear() {
        pendingRequests.clear();
        activeIds.clear();
    }

    /**
     * Only forgets the id; paths already queued for it stay and will still be returned by poll.
     */
    public void remove(int tileId) {
        activeIds.remove(tileId);
    }

    /**
     * A null list registers the id and clears its queued paths without adding any. Null entries in
     * the list are skipped, and the other paths keep their order at the tail.
     */
    public void replaceRequests(int tileId, List<String> paths) {
        if (tileId <= 0) {
            return;
        }
        activeIds.add(tileId);
        pendingRequests.removeIf(request -> request.tileId == tileId);
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            pendingRequests.addLast(new TileRequest(tileId, path));
        }
    }

    /**
     * Ids of zero or less are never registered, so for them this returns false only when the path
     * is null.
     */
    public boolean addRequest(int tileId, String path) {
        if (path == null || activeIds.contains(tileId)) {
            return false;
        }
        pendingRequests.addLast(new TileRequest(tileId, path));
        return true;
    }

    public void updateRequests(int tileId, List<String> paths) {
        if (tileId <= 0) {
            return;
        }
        // addedId is true only when the id was not registered before this call.
        boolean addedId = activeIds.add(tileId);
        boolean removedQueued = false;
        Iterator<TileRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tileId == tileId) {
                iterator.remove();
                removedQueued = true;
            }
        }
        // A registered id with nothing left in the queue is skipped. For example, update(5, [a])
        // queues a, and poll takes it. A second update(5, [a]) then queues nothing.
        if (!addedId && !removedQueued) {
            return;
        }
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            pendingRequests.addLast(new TileRequest(tileId, path));
        }
    }

    public boolean isEmpty() {
        return pendingRequests.isEmpty();
    }

    /**
     * Returns null when the queue is empty, so callers can poll without checking isEmpty first.
     */
    public String poll() {
        TileRequest request = pendingRequests.pollFirst();
        return request == null ? null : request.path;
    }

    private static final class TileRequest {
        final int tileId;
        final String path;

        TileRequest(int tileId, String path) {
            this.tileId = tileId;
            this.path = path;
        }
    }
}
