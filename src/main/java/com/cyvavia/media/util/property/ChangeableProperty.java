/*
 * Hooks around a value change: beforeChange can veto it, and afterChange runs after the value is
 * stored.
 */
package com.cyvavia.media.util.property;

public interface ChangeableProperty<T> {

	void afterChange( final Property<? extends T> property, final T oldValue, final T newValue );

	boolean beforeChange( final Property<? extends T> property, final T oldValue, final T newValue );

}
