/*
 * Keeps a collection of listeners and calls each one on a change. Every add, remove, clear and
 * notify locks on the collection itself. The default HashSet ignores a listener added twice (add
 * returns false) and calls listeners in no set order.
 */
package com.cyvavia.media.util.property;

import java.util.Collection;
import java.util.HashSet;

public class PropertyListenerHelper<T> implements ObservableProperty<T> {

	protected final Collection<PropertyListener<? super T>> listeners;

	public PropertyListenerHelper() {
		this( new HashSet<PropertyListener<? super T>>() );
	}

	public PropertyListenerHelper( final Collection<PropertyListener<? super T>> listeners ) {
		this.listeners = listeners;
	}

	@Override
	public boolean addListener( final PropertyListener<? super T> listener ) {
		synchronized( listeners ) {
			return listeners.add( listener );
		}
	}

	public void clearListeners() {
		synchronized( listeners ) {
			listeners.clear();
		}
	}

	/**
	 * The lock is held while listeners run, so a listener that adds or removes listeners during
	 * changed() alters the set mid-iteration and gets a ConcurrentModificationException.
	 */
	protected void notifyListeners( final Property<T> property, final T oldValue, final T newValue ) {
		synchronized( listeners ) {
			for( PropertyListener<? super T> listener : listeners ) {
				listener.changed( property, oldValue, newValue );
			}
		}
	}

	@Override
	public boolean removeListener( final PropertyListener<? super T> listener ) {
		synchronized( listeners ) {
			return listeners.remove( listener );
		}
	}

}
