package com.lornevex.android.widget;

import android.graphics.drawable.Drawable;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;

/**
 * Shared symbol state: the one loaded SymbolCatalog, the font table and the
 * icons the application assigns from its design files. Being a SymbolCatalog
 * kind, it shares the catalog's static caches, flags and parsers.
 */
public class SymbolIcons extends SymbolCatalog
{
	// The catalog every loader fills.
	public static SymbolCatalog catalog;
	
	// Affiliation codes, in the order of the tree roots.
	public static final String CODE_UNKNOWN = "UNK";
	public static final String CODE_FRIEND = "FRD";
	public static final String CODE_HOSTILE = "HST";
	public static final String CODE_AFRIEND = "AFD";
	public static final String CODE_SUSPECT = "SUS";
	public static final String CODE_JOKER = "JKR";
	public static final String CODE_FAKER = "FKR";
	public static final String CODE_NEUTRAL = "NEU";
	public static final String CODE_PENDING = "PND";
	
	// Icons assigned from the design files.
	public static Drawable meIcon, unknownIcon, blinkIcon, transmitOnlyIcon, pausedIcon;
	public static Drawable groundFriendIcon, groundHostileIcon;
	public static Drawable insetFriendIcon, insetHostileIcon, insetUnknownIcon;
	public static Drawable airFriendIcon, airHostileIcon, airUnknownIcon;
	public static Drawable fixFriendIcon, fixHostileIcon, fixUnknownIcon;
	public static Drawable seaFriendIcon, seaHostileIcon, seaUnknownIcon;
	public static Drawable medevacIcon, spotIcon, uxoIcon, defaultReportIcon;
	public static Drawable objectIcon, objectRedIcon, objectGreenIcon, objectBlueIcon, objectClearIcon;
	public static Drawable personIcon, personRedIcon, personGreenIcon, personBlueIcon;
	public static Drawable locationIcon, locationRedIcon, locationGreenIcon, locationBlueIcon;
	public static Drawable eventIcon, eventRedIcon, eventGreenIcon, eventBlueIcon;
	public static Drawable placeIcon, defaultIcon, defaultMarker;
	
	/**
	 * The shared catalog, made empty on first use the same way the loaders do.
	 */
	static SymbolCatalog shared()
	{
		if (catalog==null) catalog = new SymbolCatalog();
		return catalog;
	}
	
	/**
	 * Static lookups on the shared catalog.
	 */
	public static class SymbolTable
	{
		public static ArrayList<SymbolEntry> getEntries()
		{
			return shared().getEntries();
		}
		
		public static SymbolEntry findMatch(String[] parts)
		{
			return shared().findMatch(parts);
		}
		
		public static SymbolEntry findMatch(String[] parts, boolean matchSourceInfo)
		{
			return shared().findMatchOrFallback(parts, matchSourceInfo);
		}
		
		public static int symbolIndexOf(AppConstants.AffiliationType affiliation, AppConstants.TrackType dimension,
			String category, AppConstants.StrengthLevel strength)
		{
			return shared().indexOfEntry(affiliation, dimension, category, strength);
		}
		
		public static char strengthCode(AppConstants.StrengthLevel strength, boolean useAlpha)
		{
			return shared().strengthCode(strength, useAlpha);
		}
		
		public static AppConstants.StrengthLevel parseStrength(String val)
		{
			return shared().parseStrength(val);
		}
		
		public static AppConstants.TrackType parseTrackType(String val)
		{
			return SymbolCatalog.parseTrackType(val);
		}
		
		// The affiliation character of a symbol code.
		public static char codeForUnit(AppConstants.AffiliationType affiliation)
		{
			return shared().affiliationCode(affiliation);
		}
		
		// The dimension character of a symbol code.
		public static char codeForTrackType(AppConstants.TrackType trackType)
		{
			return shared().trackTypeCode(trackType);
		}
	}
}
