/*
 * Read side of a value holder, returning the current value.
 */
package com.cyvavia.media.util.property;

public interface GettableValue<T> {

	T getValue();

}
