/*
 * Map of keys to strings, backed by a ConcurrentHashMap, that stores every typed value in its
 * string form and parses it back on read. Each typed getter returns null when the key is absent.
 * Each OrDefault getter first turns its default into a string, so present and absent values go
 * through one parse path. Each typed put returns the previous value parsed into the new value's
 * type, or null if there was none. Byte arrays are stored as Base64 text.
 */
package com.cyvavia.media.util.collection;

import java.util.Base64;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * KeyValuePair
 * <p> Represents a hash map of string values
 * </p><br/>
 */
public class KeyValuePair<K>
	extends AbstractMap<K,String>
{

	/**
	 * Basic Base64 alphabet with no line breaks, shared by every instance; the byte array methods
	 * encode with it, so the bytes {1, 2, 3} are stored as AQID.
	 */
	protected final static Base64.Encoder encoder = Base64.getEncoder();
	
	protected final static Base64.Decoder decoder = Base64.getDecoder();
	
	protected final Map<K,String> map;
	
	
	{
		// ConcurrentHashMap rejects null keys and values with NullPointerException, so every get
		// and put here fails on a null key, and putString fails on a null value.
		this.map = new ConcurrentHashMap<K,String> ();
	}


	/* (non-Javadoc)
	 * @see java.util.AbstractMap#entrySet()
	 */
	@Override
	public Set<Entry<K, String>> entrySet ()
	{
		// AbstractMap builds its inherited get, containsKey, remove and size on this set, so those
		// read and change the same backing map as the typed methods.
		return this.map.entrySet();
	}
	
	public Boolean getBoolean (final K key)
	{
		Boolean bln = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			// Only a case-insensitive true or false parses; any other stored text, such as yes,
			// throws BooleanFormatException instead of reading as false.
			bln = this.parseBoolean(str);
		}
		return bln;
	}
	
	
	public boolean getBooleanOrDefault (final K key, final boolean defaultValue)
	{
		final String defaultStr = Boolean.toString(defaultValue);
		// With the key absent, a default of true becomes the string true and is parsed back, so
		// the result is the default itself.
		final String str = this.map.getOrDefault(key, defaultStr);
		return this.parseBoolean(str);
	}
	

	public Byte getByte (final K key)
	{
		Byte bt = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			bt = Byte.parseByte(str);
		}
		return bt;
	}

	
	public byte[] getByteArray (final K key)
	{
		byte[] bytes = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			// Stored text that is not valid Base64 makes decode throw IllegalArgumentException.
			bytes = decoder.decode(str);
		}
		return bytes;
	}
	
	public byte[] getByteArrayOrDefault (final K key, final byte[] defaultValue)
	{
		// The default is encoded even when the key is present, and a null default throws before
		// the map is read.
		final String defaultStr = encoder.encodeToString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return decoder.decode(str);
	}
	
	
	public byte getByteOrDefault (final K key, final byte defaultValue)
	{
		final String defaultStr = Byte.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Byte.parseByte(str);
	}
	

	public Character getCharacter (final K key)
	{
		Character c = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			c = this.parseChar(str);
		}
		return c;
	}
	
	
	public char getCharOrDefault (final K key, final char defaultValue)
	{
		final String defaultStr = Character.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		// Character.toString of a char always has length one, so an absent key returns the
		// default; a present entry must be exactly one char.
		return this.parseChar(str);
	}
	

	public Double getDouble (final K key)
	{
		Double dbl = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			dbl = Double.parseDouble(str);
		}
		return dbl;
	}

	
	public double getDoubleOrDefault (final K key, final double defaultValue)
	{
		final String defaultStr = Double.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Double.parseDouble(str);
	}
	

	public Float getFloat (final K key)
	{
		Float flt = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			flt = Float.parseFloat(str);
		}
		return flt;
	}

	
	public float getFloatOrDefault (final K key, final float defaultValue)
	{
		final String defaultStr = Float.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Float.parseFloat(str);
	}
	

	public Integer getInteger (final K key)
	{
		Integer integer = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			// Parse failures surface as NumberFormatException; a stored 3.0 fails here though
			// getDouble reads it, since each getter parses only the form its own put writes.
			integer = Integer.parseInt(str);
		}
		return integer;
	}
	
	
	public int getIntOrDefault (final K key, final int defaultValue)
	{
		final String defaultStr = Integer.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Integer.parseInt(str);
	}
	

	public Long getLong (final K key)
	{
		Long lng = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			lng = Long.parseLong(str);
		}
		return lng;
	}

	
	public long getLongOrDefault (final K key, final long defaultValue)
	{
		final String defaultStr = Long.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Long.parseLong(str);
	}
	

	/**
	 * @return the map
	 */
	public Map<K, String> getMap ()
	{
		return this.map;
	}


	public Short getShort (final K key)
	{
		Short sh = null;
		final String str = this.map.get(key);
		if (null != str)
		{
			sh = Short.parseShort(str);
		}
		return sh;
	}

	
	public short getShortOrDefault (final K key, final short defaultValue)
	{
		final String defaultStr = Short.toString(defaultValue);
		final String str = this.map.getOrDefault(key, defaultStr);
		return Short.parseShort(str);
	}
	

	public String getString (final K key)
	{
		return this.map.get(key);
	}

	
	public String getStringOrDefault (final K key, final String defaultValue)
	{
		return this.map.getOrDefault(key, defaultValue);
	}
	

	protected Boolean parseBoolean (final String value)
	{
		if (value.equalsIgnoreCase(Boolean.TRUE.toString()) || 
				value.equalsIgnoreCase(Boolean.FALSE.toString()))
		{
			return Boolean.parseBoolean(value);
		}
		else
		{
			throw new BooleanFormatException("String is not true or false");
		}
	}
	
	
	protected Character parseChar (final String str)
	{
		// Lengths of zero and of two or more both throw CharacterFormatException.
		if (1 == str.length())
		{
			return str.charAt(0);
		}
		else
		{
			throw new CharacterFormatException("String length is greater than one");
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public String put (final K key, final String value)
	{
		// Stores the string as given, with no check that it fits any typed getter.
		return this.map.put(key, value);
	}

	public Boolean putBoolean (final K key, final boolean value)
	{
		Boolean bln = null;
		final String str = Boolean.toString(value);
		// The new string is stored before the old one is parsed, so if the old text is not true or
		// false the exception is thrown after the map already holds the new value.
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			bln = this.parseBoolean(temp);
		}
		return bln;
	}
	

	public Byte putByte (final K key, final byte value)
	{
		Byte bt = null;
		final String str = Byte.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			bt = Byte.parseByte(temp);
		}
		return bt;
	}

	
	public byte[] putByteArray (final K key, final byte[] value)
	{
		byte[] bytes = null;
		final String str = encoder.encodeToString(value);
		final String previous = this.map.put(key, str);
		if (null != previous)
		{
			bytes = decoder.decode(previous);
		}
		return bytes;
	}
	
	
	public Character putChar (final K key, final char value)
	{
		Character c = null;
		final String str = Character.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			c = this.parseChar(temp);
		}
		return c;
	}
	

	public Double putDouble (final K key, final double value)
	{
		Double dbl = null;
		final String str = Double.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			dbl = Double.parseDouble(temp);
		}
		return dbl;
	}
	
	
	public Float putFloat (final K key, final float value)
	{
		Float flt = null;
		final String str = Float.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			flt = Float.parseFloat(temp);
		}
		return flt;		
	}


	public Integer putInt (final K key, final int value)
	{
		Integer integer = null;
		final String str = Integer.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			integer = Integer.parseInt(temp);
		}
		return integer;
	}

	
	public Long putLong (final K key, final long value)
	{
		Long lng = null;
		final String str = Long.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			lng = Long.parseLong(temp);
		}
		return lng;		
	}
	

	public Short putShort (final K key, final short value)
	{
		Short sh = null;
		final String str = Short.toString(value);
		final String temp = this.map.put(key, str);
		if (null != temp)
		{
			sh = Short.parseShort(temp);
		}
		return sh;		
	}
	
	
	public String putString (final K key, final String value)
	{
		// Same as put; unlike the typed puts it returns the previous string without parsing it.
		return this.map.put(key, value);
	}
	

}
