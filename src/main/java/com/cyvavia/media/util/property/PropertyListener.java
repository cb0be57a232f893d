/*
 * Callback that receives the property and its value before and after a change.
 */
package com.cyvavia.media.util.property;

public interface PropertyListener<T> {

	void changed( final Property<? extends T> property, final T oldValue, final T newValue );

}
