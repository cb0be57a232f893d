package com.cyvavia.media.android.recyclebin.livedata;

import androidx.lifecycle.LiveData;

/*
 *
 * 	{@link androidx.lifecycle.LiveData}
 */
public class UpdateableLiveData<T> extends LiveData<T> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.lifecycle.LiveData#postValue(java.lang.Object)
	 */
	@Override
	public void postValue(T value) {
		// These overrides widen the protected LiveData setters to public.
		super.postValue(value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.lifecycle.LiveData#setValue(java.lang.Object)
	 */
	@Override
	public void setValue(T value) {
		super.setValue(value);
	}

	// To notify without having to change the underlying value
	public void update() {
		// Sets the same value again so observers are notified anew. Like setValue, this must be
		// called on the main thread.
		this.setValue(this.getValue());
	}
}
