package com.cyvavia.media.util.collection;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Attributes
 * <p> Represents a hash map of Java Object values
 * </p><br/>
 */
public class Attributes<K>
	extends AbstractMap<K,Object>
{

	/**
	 * Backed by ConcurrentHashMap, so null keys and values throw NullPointerException.
	 */
	protected final Map<K,Object> map;
	
	
	{
		this.map = new ConcurrentHashMap<K,Object> ();
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractMap#entrySet()
	 */
	@Override
	public Set<Entry<K, Object>> entrySet ()
	{
		return this.map.entrySet();
	}


	/**
	 * Returns null when the key is absent. A stored value of another type throws
	 * ClassCastException.
	 */
	public <T> T getAttribute (final K key, final Class<T> clazz)
	{
		return clazz.cast(this.map.get(key));
	}


	/**
	 * @return the map
	 */
	public Map<K, Object> getMap ()
	{
		// This is the live backing map, so changes through it show here too.
		return this.map;
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public Object put (final K key, final Object value)
	{
		return this.map.put(key, value);
	}

	
	public void putAttribute (final K key, final Object value)
	{
		this.map.put(key, value);
	}


}
