/*
 * Keeps at most one ClassModel per class in a shared concurrent map keyed by the class's canonical
 * name. Each operation rejects local and anonymous classes, whose canonical name is null. Each
 * also returns a stored value only when it is an instance of the requested class, and null
 * otherwise.
 */
package com.cyvavia.media.util.observable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassModelManager 
{
	protected static final Map<String,ClassModel> map = new ConcurrentHashMap<String,ClassModel>();
	
	public static <V extends ClassModel> V addModel(Class<V> classModelClazz, ClassModel instanceofClassModel)
			
	{
		String className = classModelClazz.getCanonicalName();

		if (className == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ClassModels");
		}

		// put replaces any earlier entry for the name and returns it, so the result is the
		// displaced model, or null for a first add because isInstance(null) is false.
		ClassModel returnValue = map.put(className, instanceofClassModel);

		if (classModelClazz.isInstance(returnValue)) {
			return (V)returnValue;
		}
		else {
			return null;
		}
	}

	public static <V extends ClassModel> V getModel(Class<V> classModelClazz)
	{
		String className = classModelClazz.getCanonicalName();

		if (className == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ClassModels");
		}

		ClassModel returnValue = map.get(className);

		if (classModelClazz.isInstance(returnValue)) {
			return (V)returnValue;
		}
		else {
			return null;
		}
	}

	public static <V extends ClassModel> V removeModel(Class<V> classModelClazz)
	{
		String className = classModelClazz.getCanonicalName();

		if (className == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ClassModels");
		}

		ClassModel returnValue = map.remove(className);

		if (classModelClazz.isInstance(returnValue)) {
			return (V)returnValue;
		}
		else {
			return null;
		}
	}

	public static <V extends ClassModel> boolean removeModel(Class<V> classModelClazz, ClassModel instanceofClassModel)
	{
		String className = classModelClazz.getCanonicalName();

		if (className == null) {
			throw new IllegalArgumentException("Local and anonymous classes can not be ClassModels");
		}

		// Removes the entry only if the name currently maps to an instance equal to this one;
		// otherwise it throws instead of returning false, so true is the only value ever returned.
		boolean removed = map.remove(className, instanceofClassModel);

		if (!removed)
		{
			throw new IllegalArgumentException(
					"ClassModel was not previously added: " + instanceofClassModel.getClass().getCanonicalName());
		}
		else
		{
			return removed;
		}
	}
}
