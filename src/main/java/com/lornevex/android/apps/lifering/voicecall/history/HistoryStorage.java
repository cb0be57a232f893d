/*
 * Abstracts where a serialized call-history document lives, keyed by owner id; CallHistoryStore
 * loads and saves through it using the local number.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import java.io.IOException;

public interface HistoryStorage
{
    /// Returns the stored document for ownerId.
    String load(String ownerId) throws IOException;

    /// Stores the document for ownerId.
    void save(String ownerId, String json) throws IOException;
}
