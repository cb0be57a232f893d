/*
 * Base for observable values that bundles the get, set, change-hook and listener interfaces. Its
 * beforeChange accepts every change and its afterChange does nothing, so subclasses override them
 * to veto or react. Listener bookkeeping goes to one PropertyListenerHelper per instance.
 * IntegerProperty's setter shows the expected order: beforeChange, store the value, afterChange,
 * then notifyListeners.
 */
package com.cyvavia.media.util.property;

public abstract class Property<T> implements GettableValue<T>, SettableValue<T>, ChangeableProperty<T>, ObservableProperty<T> {

	protected final PropertyListenerHelper<T> listenerHelper = new PropertyListenerHelper<T>();

	@Override
	public boolean addListener( final PropertyListener<? super T> listener ) {
		return listenerHelper.addListener( listener );
	}

	@Override
	public void afterChange( final Property<? extends T> property, final T oldValue, final T newValue ) {
	}

	@Override
	public boolean beforeChange( final Property<? extends T> property, final T oldValue, final T newValue ) {
		return true;
	}

	public void clearListeners() {
		listenerHelper.clearListeners();
	}

	protected void notifyListeners( final Property<T> property, final T oldValue, final T newValue ) {
		listenerHelper.notifyListeners( property, oldValue, newValue );
	}

	@Override
	public boolean removeListener( final PropertyListener<? super T> listener ) {
		return listenerHelper.removeListener( listener );
	}

}
