/*
 * Holds a parsed call-history document: a format version, the finished call records, the raw
 * in-progress records, and a flag that FileHistoryStore checks to refuse unsupported content.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.List;

final class CallHistoryDocument {
    int version=1;
    final List<CallRecord> calls=new ArrayList<CallRecord>();
    final List<CallHistoryRecord> rawCalls=new ArrayList<CallHistoryRecord>();
    boolean unsupported;
}
