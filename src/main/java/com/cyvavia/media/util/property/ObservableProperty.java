/*
 * Registration of change listeners; both methods return a success flag.
 */
package com.cyvavia.media.util.property;

public interface ObservableProperty<T> {

	boolean addListener( final PropertyListener<? super T> listener );

	boolean removeListener( final PropertyListener<? super T> listener );

}
