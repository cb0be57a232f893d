/*
 * Keeps the map-service status label in two steps. updateStatus records the requested action and
 * resets the label when the URL or sign-in state changes. commitStatus later accepts a reported
 * result only if it still matches that pending action, URL and sign-in state. Both methods
 * synchronize on the same fields, so a result that arrives after the context changed is refused
 * and leaves the label as updateStatus set it.
 */
package com.lornevex.android.apps.lifering.openLayer;

public final class MapStatusTracker {
    private String statusText = "Cache only - sign in to check";
    private String serviceUrl;
    private boolean signedIn;
    private String pendingAction;
    private long checkedAt;

    public synchronized String updateStatus(
            String action,
            String nextUrl,
            boolean nextSignedIn,
            long timestampMillis) {
        // A null serviceUrl means nothing is recorded yet, so this branch runs; a null nextUrl
        // keeps it null, so the next call resets again.
        if (serviceUrl == null
                || !serviceUrl.equals(nextUrl)
                || signedIn != nextSignedIn) {
            serviceUrl = nextUrl;
            signedIn = nextSignedIn;
            statusText = nextSignedIn
                    ? "Checking map service"
                    : "Cache only - sign in to check";
            checkedAt = timestampMillis;
        } else if (nextSignedIn
                && timestampMillis - checkedAt > 6000L) {
            // Reached only with an unchanged URL and sign-in state. More than 6000 ms after the
            // last reset or commit the label degrades: checkedAt 1000 and timestamp 7001 give 6001
            // > 6000. checkedAt is not refreshed here.
            statusText = "Map status unavailable";
        }
        // The pending action is replaced on every call, so only the latest action's result can be
        // committed.
        pendingAction = action;
        return statusText;
    }

    public synchronized boolean commitStatus(
            String action,
            String completedUrl,
            boolean completedSignedIn,
            String serviceMode,
            boolean reportedSignedIn,
            boolean stillChecking,
            String status,
            long timestampMillis) {
        // The result must belong to the latest action, URL and sign-in state, and the reported
        // sign-in state must agree with them; otherwise nothing changes.
        if (pendingAction == null || !pendingAction.equals(action)
                || serviceUrl == null || !serviceUrl.equals(completedUrl)
                || signedIn != completedSignedIn
                || reportedSignedIn != completedSignedIn) {
            return false;
        }
        // The reported status is only accepted when it matches the label
        // derived from the service mode.
        String expected;
        if (!reportedSignedIn) {
            expected = "Cache only - sign in to check";
        } else if (!stillChecking && "geolens".equals(serviceMode)) {
            expected = "Streaming tiles";
        } else if (!stillChecking && "legacy".equals(serviceMode)) {
            expected = "Legacy compatibility";
        } else {
            expected = "Checking map service";
        }
        // For signed-in geolens, the two transient connection labels are accepted as reported and
        // override the derived label.
        if (reportedSignedIn && "geolens".equals(serviceMode)
                && ("Connecting map service".equals(status)
                || "Map connection retrying".equals(status))) {
            expected = status;
        }
        // Unknown modes are refused, as is any status other than the expected one. For example,
        // signed in, legacy and not checking demands exactly "Legacy compatibility".
        if ((!"cache-only".equals(serviceMode)
                && !"geolens".equals(serviceMode)
                && !"legacy".equals(serviceMode))
                || !expected.equals(status)) {
            return false;
        }
        // Clearing the pending action stops the same result from committing twice, and the new
        // checkedAt restarts the 6000 ms timeout.
        statusText = expected;
        checkedAt = timestampMillis;
        pendingAction = null;
        return true;
    }
}
