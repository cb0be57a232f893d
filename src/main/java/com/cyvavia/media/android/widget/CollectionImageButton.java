/*
 * Image button that cycles endlessly through a collection. Each click takes the next element, and
 * when the iterator runs out a fresh one is started from the collection. setCollection must come
 * before any click, because setNextObject reads the iterator.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.Collection;
import java.util.Iterator;

class CollectionImageButton extends ImageButton {

	public static interface OnObjectChangeListener {
		
		public void onObjectChanged(CollectionImageButton collectionImageButton, Object object);
		
	}
	
	private Collection collection = null;
	private Iterator iterator = null;
	private Object object = null;
	private OnObjectChangeListener onObjectChangeListener = null;
	
	public CollectionImageButton(Context context) {
		super(context);
	}

	public CollectionImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Collection getCollection() {
		return collection;
	}

	public Iterator getIterator() {
		return this.iterator;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public boolean performClick() {
		// Advancing before super.performClick lets click listeners read the new object.
		setNextObject();
		final boolean b = super.performClick();
		if (!b) {
			// Without an OnClickListener, super.performClick returns false and plays no sound, so
			// the click sound is played here.
			playSoundEffect(0);
		}
		return b;
	}

	public void setCollection(Collection collection) {
		this.iterator = collection.iterator();
		setCollection(collection, iterator);
	}

	public void setCollection(Collection collection, Iterator iterator) {
		this.collection = collection;
		this.iterator = iterator;
		setNextObject();
	}

	public void setNextObject() {
		if (iterator.hasNext()) {
			this.object = iterator.next();
		} else {
			// On wrap-around, an empty collection leaves the previous object, or null, in place.
			this.iterator = collection.iterator();
			if (iterator.hasNext()) {
				this.object = iterator.next();
			}
		}
		refreshDrawableState();
		// Called on every advance, even when the object is the same, as with a one-element
		// collection.
		if (onObjectChangeListener != null) {
			onObjectChangeListener.onObjectChanged(this, object);
		}
	}
	
	public void setOnObjectChangeListener(OnObjectChangeListener onObjectChangeListener) {
		this.onObjectChangeListener = onObjectChangeListener;
	}
	
}
