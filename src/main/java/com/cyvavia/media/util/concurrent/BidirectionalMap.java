package com.cyvavia.media.util.concurrent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BidirectionalMap
 * <br/>
 * @param <K> The type of object to map to an object of the value type.
 * @param <V> The type of object to map to an object of the key type.
 * <br/>
 */
public class BidirectionalMap<K,V>
{
	/**
	 * Both maps are ConcurrentHashMaps, so null keys or values throw NullPointerException.
	 */
	Map<K,V> map;

	Map<V,K> inverseMap;
	
	
	{
		this.map = new ConcurrentHashMap<K,V>();
		this.inverseMap = new ConcurrentHashMap<V,K>();
	}


	/**
	 * @see java.util.Map#clear()
	 */
	public void clear ()
	{
		this.map.clear();
		this.inverseMap.clear();
	}


	/**
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey (final K key)
	{
		return this.map.containsKey(key);
	}


	/**
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	public boolean containsValue (final V value)
	{
		return this.inverseMap.containsKey(value);
	}


	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public K getKey (final V value)
	{
		return this.inverseMap.get(value);
	}


	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public V getValue (final K key)
	{
		return this.map.get(key);
	}


	/**
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty ()
	{
		return this.map.isEmpty();
	}


	/**
	 * @see java.util.Map#keySet()
	 */
	public Set<K> keySet ()
	{
		return this.map.keySet();
	}


	/**
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	public V put (final K key, final V value)
	{
		// The two maps are written one after the other. A concurrent reader may see the forward
		// entry before the inverse one.
		final V originalValue = this.map.put(key, value);
		if (null != originalValue)
		{
			this.inverseMap.remove(originalValue);
		}
		this.inverseMap.put(value, key);
		return originalValue;
	}


	/**
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public V remove (final K key)
	{
		final V originalValue = this.map.remove(key);
		// Only touches the inverse map when the key was present.
		if (null != originalValue)
		{
			this.inverseMap.remove(originalValue);
		}
		return originalValue;
	}


	/**
	 * @see java.util.Map#replace(java.lang.Object, java.lang.Object)
	 */
	public V replace (final K key, final V value)
	{
		// Does nothing and returns null when the key is absent. The inverse map is then left
		// unchanged.
		final V originalValue = this.map.replace(key, value);
		if (null != originalValue)
		{
			this.inverseMap.remove(originalValue);
			this.inverseMap.put(value, key);
		}
		return originalValue;
	}


	/**
	 * @see java.util.Map#size()
	 */
	public int size ()
	{
		// Counts forward entries only.
		return this.map.size();
	}

	
	public Set<V> valueSet ()
	{
		return this.inverseMap.keySet();
	}

}
