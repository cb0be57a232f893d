package com.lornevex.android.apps.filetransfer.service;

/**
 * Keeps file names safe in the space-separated AGIS command lines: '%', space, tab, CR and LF
 * become %XX (two upper-case hex digits), and decode turns every %XX back into its character.
 */
public final class FileNameCodec
{
	private FileNameCodec()
	{
	}

	public static String encode( String name )
	{
		if( name == null )
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder( name.length() );
		
		for( int i = 0; i < name.length(); i++ )
		{
			char c = name.charAt( i );
			
			if( c == '%' || c == ' ' || c == '\t' || c == '\r' || c == '\n' )
			{
				sb.append( String.format( "%%%02X", (int) c ) );
			}
			else
			{
				sb.append( c );
			}
		}
		
		return sb.toString();
	}

	public static String decode( String name )
	{
		if( name == null )
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder( name.length() );
		
		for( int i = 0; i < name.length(); i++ )
		{
			char c = name.charAt( i );
			
			// A '%' without two hex digits after it is kept as it is.
			if( c == '%' && i + 2 < name.length() && isHex( name.charAt( i + 1 ) ) && isHex( name.charAt( i + 2 ) ) )
			{
				sb.append( (char) Integer.parseInt( name.substring( i + 1, i + 3 ), 16 ) );
				i += 2;
			}
			else
			{
				sb.append( c );
			}
		}
		
		return sb.toString();
	}

	private static boolean isHex( char c )
	{
		return Character.digit( c, 16 ) >= 0;
	}
}
