/*
 * Holds one boolean that callers set, clear and read; it starts false and has no locking.
 */
package com.lornevex.android.apps.lifering.voicecall;

/**
 * Plain, unsynchronized mutable boolean flag.
 */
public final class BooleanFlag {

    private boolean value;

    public void clear() {
        value = false;
    }

    public void set() {
        value = true;
    }

    public boolean isSet() {
        return value;
    }
}
