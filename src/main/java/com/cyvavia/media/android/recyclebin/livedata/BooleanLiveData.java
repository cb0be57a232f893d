package com.cyvavia.media.android.recyclebin.livedata;

/*
 *
 *	{@link UpdateableLiveData}
 */
public class BooleanLiveData<V> extends UpdateableLiveData<V> {

    /**
     * Instantiates a new Boolean live data.
     *
     * @param initialValue the initial value
     */
    public BooleanLiveData(V initialValue) {
        // Uses setValue, not postValue, so this constructor must run on the main thread.
        setValue(initialValue);
    }
}
