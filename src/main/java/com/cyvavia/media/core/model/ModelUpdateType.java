package com.cyvavia.media.core.model;

/**
 * Tells observers what kind of change a notification reports.
 */
public enum ModelUpdateType
{
    ADD,                // The update was to add a new item.
    BATCH_CREATE,       // The update was to batch recreate existing data.
    CREATE,             // The update was to create a new item.
    DELETE,             // The update was to remove an existing item.
    REMOVE,             // The update was to remove an existing item.
    UPDATE;             // The update was to modify an existing item.
}
