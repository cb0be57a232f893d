/*
 * Named version constants for this library, each a version, revision and patch triple; CURRENT is
 * what AgisMediaClientLibrary logs at startup.
 */
package com.cyvavia.media.android.aar;

import com.cyvavia.media.util.version.Version;

/**
 * Version of this Android library.
 */
public class AarVersion extends Version
{
	public static final AarVersion ZERO			= new AarVersion(0, 0, 0);
	
	public static final AarVersion VERSION_2_0_X	= new AarVersion(2, 0, 0);
	
	public static final AarVersion VERSION_3_0_X	= new AarVersion(3, 0, 1820);
	
	
	/**
	 * The same object as VERSION_3_0_X, not a copy.
	 */
	public static final AarVersion CURRENT = VERSION_3_0_X;
	
	
	
	

	public AarVersion(int version, int revision, int patch)
	{
		super(version, revision, patch);
	}
}
