/*
 * Write side of a value holder, replacing the current value.
 */
package com.cyvavia.media.util.property;

public interface SettableValue<T> {

	void setValue( final T value );

}
