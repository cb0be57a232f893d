/*
 * Decides which audio route the backend should hold for a group call or push-to-talk, with every
 * state change made under the object's lock. Setters record a flag and then defer, stop the
 * recorded route through stopBackend, or start a group route through tryCall and start. start asks
 * the backend for a route id, makes it active and enables transmitting. The PTT start methods only
 * change local fields; releasing PTT stops the recorded route and then tries to go back to the
 * group call. Local fields are cleared whether or not backend calls throw, so a backend exception
 * leaves the controller in a stopped state.
 */
package com.lornevex.android.apps.lifering.voicecall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VoiceCallController {
    public interface Backend {
        int getGroupCallId(List<Integer> groupIds);
        int getDirectPttId(String uid);
        int getChannelPttId();
        void setActiveId(int id);
        void setTransmitting(boolean enabled);
        void releaseId(int id);
    }

    /**
     * READY means a route is in place. DEFERRED means the ids were stored, but a suspension or
     * held PTT postpones starting. FAILED means no route could be started.
     */
    public enum StartResult { FAILED, DEFERRED, READY }
    public enum ChangeResult { NONE, FAILED, READY }
    public enum ActiveMode { NONE, VOICE_CALL, CHANNEL_PTT, DIRECT_PTT }

    private enum RouteKind { CALL, CHANNEL_PTT, DIRECT_PTT }

    private final Backend backend;
    private List<Integer> groupIds = Collections.emptyList();
    private boolean callActive;
    private boolean suspended;
    /**
     * True from a start*Ptt call until releasePtt or suspension. While it is true, group id
     * changes, call-active changes and stopCall leave the backend alone.
     */
    private boolean pttHeld;
    private boolean directPtt;
    /**
     * True once a route id has been made active or a PTT start was recorded; every stop, clear and
     * reset path sets it back to false.
     */
    private boolean started;
    /** Route id currently handed to the backend; released when the route stops. */
    private int activeAudioId;
    /**
     * Volatile because getMode reads it without taking the lock.
     */
    private volatile ActiveMode mode = ActiveMode.NONE;
    /**
     * True only while the backend has been told to transmit, so stopBackend sends
     * setTransmitting(false) only in that case.
     */
    private boolean backendEnabled;

    public VoiceCallController(Backend backend) {
        if (backend == null) {
            throw new IllegalArgumentException("backend");
        }
        this.backend = backend;
    }

    public synchronized StartResult setGroupIds(List<Integer> newGroupIds) {
        // Example: [7, null, 3, 7, -2] normalizes to [3, 7]. An empty result stops any existing
        // group call and reports FAILED.
        List<Integer> normalized = normalizeIds(newGroupIds);
        if (normalized.isEmpty()) {
            if (!groupIds.isEmpty()) {
                stop();
            }
            return StartResult.FAILED;
        }
        // Compared after normalization, so the same ids in another order or with duplicates do not
        // count as a change.
        boolean changed = !normalized.equals(groupIds);
        groupIds = normalized;
        if (suspended || pttHeld) {
            return StartResult.DEFERRED;
        }
        // An unchanged group with a route already started is reported READY without a restart.
        // Otherwise tryCall tears down the current route and requests a new group id.
        if (!changed && started && (callActive
                || mode == ActiveMode.VOICE_CALL && backendEnabled)) {
            return StartResult.READY;
        }
        return tryCall() ? StartResult.READY : StartResult.FAILED;
    }

    public synchronized ChangeResult setCallActive(boolean active) {
        if (callActive == active) {
            return ChangeResult.NONE;
        }
        callActive = active;
        if (pttHeld || groupIds.isEmpty()) {
            return ChangeResult.NONE;
        }
        // When the call becomes active, any started route is stopped and nothing new is started.
        // When it becomes inactive and not suspended, the group route is started again.
        if (active) {
            if (mode == ActiveMode.VOICE_CALL || started) {
                stopBackend();
            }
            return ChangeResult.NONE;
        }
        if (suspended) {
            return ChangeResult.NONE;
        }
        return tryCall() ? ChangeResult.READY : ChangeResult.FAILED;
    }

    public synchronized ChangeResult setSuspended(boolean shouldSuspend) {
        if (suspended == shouldSuspend) {
            return ChangeResult.NONE;
        }
        suspended = shouldSuspend;
        if (shouldSuspend) {
            // Suspending drops a held PTT as a release would, but unlike releasePtt it does not
            // restart the group call.
            pttHeld = false;
            boolean wasDirect = directPtt;
            directPtt = false;
            if (backendEnabled || started) {
                // Direct PTT state without a started route is dropped locally without backend
                // calls, matching releasePtt.
                if (wasDirect && activeAudioId <= 0) {
                    clearState();
                } else {
                    stopBackend();
                }
            }
            return ChangeResult.NONE;
        }
        if (groupIds.isEmpty()) {
            return ChangeResult.FAILED;
        }
        return tryCall() ? ChangeResult.READY : ChangeResult.FAILED;
    }

    public synchronized void startChannelPtt(boolean transmitting) {
        // Only records PTT locally. No backend call is made, and any existing route id stays in
        // activeAudioId.
        if (pttHeld || suspended) return;
        pttHeld = true;
        directPtt = false;
        started = true;
        // Without transmitting, mode stays NONE even though the PTT counts as started.
        mode = transmitting ? ActiveMode.CHANNEL_PTT : ActiveMode.NONE;
        backendEnabled = transmitting;
    }

    public synchronized void startDirectPtt(String uid, boolean transmitting) {
        // A null or blank uid is ignored, and the current state is left untouched.
        if (uid == null) uid = "";
        uid = uid.trim();
        if (uid.isEmpty() || pttHeld || suspended) return;
        pttHeld = true;
        directPtt = true;
        started = true;
        mode = transmitting ? ActiveMode.DIRECT_PTT : ActiveMode.NONE;
        backendEnabled = transmitting;
    }

    public synchronized ChangeResult releasePtt() {
        if (!pttHeld) {
            return ChangeResult.NONE;
        }
        pttHeld = false;
        boolean wasDirect = directPtt;
        directPtt = false;
        // A direct PTT with no recorded route id is cleared locally. Otherwise the recorded route
        // is stopped and released, including a group route left running under PTT.
        if (wasDirect && activeAudioId <= 0) {
            clearState();
        } else {
            stopBackend();
        }
        if (suspended || groupIds.isEmpty()) {
            return ChangeResult.NONE;
        }
        // After direct PTT, any earlier route has already been stopped and local state cleared.
        // Passing wasDirect as preservePtt makes start skip stopBackend as well.
        return start(RouteKind.CALL, "", wasDirect)
            ? ChangeResult.READY : ChangeResult.FAILED;
    }

    public synchronized void stop() {
        stopCall(false);
    }

    public synchronized void reset() {
        // Stops the backend only if something may be running, then clears every field, including
        // the group ids and all flags.
        if (backendEnabled || started || mode != ActiveMode.NONE) stopBackend();
        groupIds = Collections.emptyList();
        callActive = false;
        suspended = false;
        pttHeld = false;
        started = false;
        activeAudioId = 0;
        mode = ActiveMode.NONE;
        backendEnabled = false;
        directPtt = false;
    }

    public synchronized void stopCall(boolean resetCallActive) {
        // When nothing is recorded, only the call-active flag may change, and no backend calls are
        // made.
        if (groupIds.isEmpty() && !pttHeld && !backendEnabled && !started
                && mode == ActiveMode.NONE) {
            if (resetCallActive) callActive = false;
            return;
        }
        groupIds = Collections.emptyList();
        if (resetCallActive) callActive = false;
        // While PTT is held the route stays up and only the group ids are dropped, so the later
        // releasePtt finds no ids and does not restart a group call.
        if (pttHeld) return;
        directPtt = false;
        stopBackend();
    }

    public synchronized boolean isGroupMember(int mumbleSession) {
        // Session values of zero or below never match.
        return mumbleSession > 0 && groupIds.contains(Integer.valueOf(mumbleSession));
    }

    public ActiveMode getMode() {
        return mode;
    }

    private boolean tryCall() {
        // Short-circuits so that start, which first stops the current route, runs only when there
        // are ids and no suspension.
        return !groupIds.isEmpty() && !suspended && start(RouteKind.CALL, "", false);
    }

    private boolean start(RouteKind kind, String uid, boolean preservePtt) {
        if (!preservePtt) {
            stopBackend();
        }
        int audioId = 0;
        try {
            audioId = resolveBackendId(kind, uid);
            // A non-positive id means the backend gave no route. Local state is cleared, and
            // nothing is released.
            if (audioId <= 0) {
                resetBackend(audioId, false);
                return false;
            }
            backend.setActiveId(audioId);
            activeAudioId = audioId;
            started = true;
            // While the call is active, the group route is selected but transmitting is not
            // enabled, and start still reports success.
            if (kind == RouteKind.CALL && callActive) {
                return true;
            }
            backend.setTransmitting(true);
            backendEnabled = true;
            mode = modeFor(kind);
            // modeFor gives a non-NONE mode for each route kind, so this reports true once
            // transmitting is enabled.
            return mode != ActiveMode.NONE;
        } catch (RuntimeException error) {
            // The exception may come from setActiveId or setTransmitting, so transmitting is
            // turned off just in case. The id is released if one was obtained.
            resetBackend(audioId, true);
            return false;
        }
    }

    private static ActiveMode modeFor(RouteKind kind) {
        switch (kind) {
            case CALL:
                return ActiveMode.VOICE_CALL;
            case CHANNEL_PTT:
                return ActiveMode.CHANNEL_PTT;
            case DIRECT_PTT:
                return ActiveMode.DIRECT_PTT;
            default:
                return ActiveMode.NONE;
        }
    }

    private int resolveBackendId(RouteKind kind, String uid) {
        switch (kind) {
            case CALL:
                return groupIds.isEmpty() ? 0 : backend.getGroupCallId(groupIds);
            case CHANNEL_PTT:
                return backend.getChannelPttId();
            case DIRECT_PTT:
                return uid.isEmpty() ? 0 : backend.getDirectPttId(uid);
            default:
                return 0;
        }
    }

    private void stopBackend() {
        if (backendEnabled) {
            try {
                backend.setTransmitting(false);
            } catch (RuntimeException ignored) {
            }
        }
        // Local state is cleared before the backend calls below, so each ignored backend exception
        // still leaves no route recorded.
        int currentId = activeAudioId;
        backendEnabled = false;
        mode = ActiveMode.NONE;
        started = false;
        activeAudioId = 0;
        if (currentId > 0) {
            try {
                // The active id is reset to 0 before the old id is released.
                backend.setActiveId(0);
            } catch (RuntimeException ignored) {
                // The route is already disabled in local state.
            }
            try {
                backend.releaseId(currentId);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Clears the route fields without any backend call; used for a direct PTT that never got a
     * backend id.
     */
    private void clearState() {
        backendEnabled = false;
        mode = ActiveMode.NONE;
        started = false;
        activeAudioId = 0;
    }

    private void resetBackend(int audioId, boolean transmitting) {
        if (transmitting) {
            try {
                backend.setTransmitting(false);
            } catch (RuntimeException ignored) {
            }
        }
        if (audioId > 0) {
            try {
                backend.releaseId(audioId);
            } catch (RuntimeException ignored) {
            }
        }
        activeAudioId = 0;
        started = false;
        backendEnabled = false;
        mode = ActiveMode.NONE;
    }

    private static List<Integer> normalizeIds(List<Integer> ids) {
        // Builds a sorted, unmodifiable list of distinct positive ids; null input gives an empty
        // list.
        List<Integer> out = new ArrayList<Integer>();
        if (ids != null) {
            for (Integer id : ids) {
                if (id != null && id.intValue() > 0 && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        Collections.sort(out);
        return Collections.unmodifiableList(out);
    }
}
