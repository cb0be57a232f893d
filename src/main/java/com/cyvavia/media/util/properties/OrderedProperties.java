/*
 * A Properties table that also records its keys in a LinkedHashSet, so keys(), propertyNames() and
 * elements() list entries in first-insertion order rather than hash order. put, remove and clear
 * update the set and the table together. Putting an existing key again replaces its value but
 * keeps its original position.
 */
package com.cyvavia.media.util.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;

public class OrderedProperties extends Properties {

	private final LinkedHashSet<Object> keys = new LinkedHashSet<>();

	public synchronized void clear() {
		keys.clear();
		super.clear();
	}

	public synchronized Enumeration<Object> elements() {
		ArrayList<Object> values = new ArrayList<>();
		for ( Object key : keys ) {
			values.add( super.get( key ) );
		}
		return Collections.enumeration( values );
	}

	public Enumeration<Object> keys() {
		return Collections.enumeration( keys );
	}

	public Enumeration<?> propertyNames() {
		return Collections.enumeration( keys );
	}

	public synchronized Object put( Object key, Object value ) {
		keys.add( key );
		return super.put( key, value );
	}

	public synchronized Object remove( Object key ) {
		keys.remove( key );
		return super.remove( key );
	}

}
