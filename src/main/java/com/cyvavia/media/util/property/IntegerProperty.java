/*
 * An integer property backed by a primitive int. set asks beforeChange first; only if it returns
 * true does it store the value, call afterChange and notify listeners, even when the new value
 * equals the old one.
 */
package com.cyvavia.media.util.property;

public class IntegerProperty extends Property<Integer> {

	protected int value = 0;

	public IntegerProperty() {
		this( 0 );
	}

	public IntegerProperty( final int value ) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	@Override
	public Integer getValue() {
		return get();
	}

	public void set( final int value ) {
		final int oldValue = this.value;
		if( beforeChange( this, oldValue, value ) ) {
			this.value = value;
			afterChange( this, oldValue, value );
			notifyListeners( this, oldValue, value );
		}
	}

	@Override
	public void setValue( final Integer value ) {
		set( value );
	}

}
