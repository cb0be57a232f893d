package com.cyvavia.media.util.observable;

/**
 * The <code>ClassModel</code> class represents a <i>singleton model</i>; to
 * prevent contention of a single object within the context of multiple
 * <i>Observable</i> objects, there will be a single instance of the
 * <i>Class</i> <i>instanceof ClassModel</i>
 * 
 * <em>NOTE: it is a programmer error to have more than one instance of the same <i>ClassModel</i>!</em>.
 */
public abstract class ClassModel {
	
	

}
