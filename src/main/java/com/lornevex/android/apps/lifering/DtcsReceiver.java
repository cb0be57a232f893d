/*
 * Maps broadcasts from the ECS service onto ServiceBridge: running and closing switch sending on
 * or off, DTCS message bytes join the incoming queue and AGIS message bytes the outgoing one.
 * Error and unrecognised actions change nothing.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.fields.ServiceBridge;

// Receives intents about the state of ECS

public class DtcsReceiver extends BroadcastReceiver {

    // Used by logger
    private static final String logTag = AppConstants.appTag;
    private static final String simpleName = DtcsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(logTag, String.format("%s - Received some kind of intent", simpleName));

        // The action may be null; comparing from the constant side returns false instead of
        // throwing.
        String action = intent.getAction();

        if ("com.lornevex.android.private.ACTION_ECS_SERVICE_ERROR".equals(action)) {
            return;
        }

        if ("com.lornevex.android.private.ACTION_ECS_SERVICE_RUNNING".equals(action)) {
            ServiceBridge.setSendEnabled(true);
            return;
        }

        if ("com.lornevex.android.private.ACTION_ECS_SERVICE_CLOSING".equals(action)) {
            ServiceBridge.setSendEnabled(false);
            return;
        }

        if ("com.lornevex.android.private.ACTION_ECS_DTCS_MESSAGE".equals(action)) {
            byte[] recdBytes = intent.getByteArrayExtra("extra.message.bytes");
            // A broadcast without the byte extra is dropped rather than queued.
            if (recdBytes != null) {
                ServiceBridge.queueIncoming(recdBytes, recdBytes.length);
            }
            return;
        }

        if ("com.lornevex.android.private.ACTION_ECS_AGIS_MESSAGE".equals(action)) {
            byte[] recdBytes = intent.getByteArrayExtra("extra.message.bytes");
            if (recdBytes != null) {
                ServiceBridge.queueOutgoing(recdBytes, recdBytes.length);
            }
        }

    }
}
