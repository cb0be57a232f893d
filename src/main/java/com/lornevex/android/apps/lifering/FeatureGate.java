/*
 * Decides whether the app as a whole, and each named feature, may be used, from flags and account
 * details fixed at construction. Button tags are first turned into a feature name by
 * featureForButton, and that name is checked with isFeatureAvailable. When access is refused,
 * unavailableMessage supplies the text shown. An ungated instance allows everything among the
 * supported features. A gated one requires entitlement, and only a hosted_saas deployment of kind
 * event adds rules on license, account source and the per-account feature list.
 */
package com.lornevex.android.apps.lifering;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class FeatureGate
{
	/**
	 * Names that isFeatureAvailable accepts at all. The lookup is exact and case-sensitive, so
	 * callers pass the lowercase names that featureForButton returns.
	 */
	private static final Set<String> SUPPORTED_FEATURES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"chat",
			"messaging",
			"ptt",
			"video",
			"emergency",
			"archive_view",
			"group_management")));

	private final boolean gated;
	private final boolean entitled;
	private final String hostingMode;
	private final String deploymentKind;
	private final String accountSource;
	private final boolean licensed;
	private final boolean eventAdmin;
	private final Set<String> allowedFeatures;

	public FeatureGate(boolean gated, boolean entitled, String hostingMode, String deploymentKind, String accountSource, boolean licensed, boolean eventAdmin, Iterable<String> allowedFeatures)
	{
		this.gated = gated;
		this.entitled = entitled;
		this.hostingMode = hostingMode;
		this.deploymentKind = deploymentKind;
		this.accountSource = accountSource;
		this.licensed = licensed;
		this.eventAdmin = eventAdmin;
		// Allowed names are trimmed and lowercased with Locale.ROOT, so " Video " becomes "video".
		// Null entries are dropped, and a null iterable gives an empty set.
		Set<String> normalized = new HashSet<String>();
		if (allowedFeatures != null)
		{
			for (String feature : allowedFeatures)
			{
				if (feature != null)
				{
					normalized.add(feature.trim().toLowerCase(Locale.ROOT));
				}
			}
		}
		this.allowedFeatures = Collections.unmodifiableSet(normalized);
	}

	// Maps a button tag or command onto its feature name, or null if none.
	public static String featureForButton(String buttonTag)
	{
		if (buttonTag == null)
		{
			return null;
		}
		// Tags are upper-cased and one leading BUTTON_ prefix is removed. For example,
		// "button_ptt_down" becomes "PTT_DOWN" and maps to "ptt".
		String value = buttonTag.toUpperCase(Locale.ROOT).replaceFirst("^BUTTON_", "");
		if ("MSG_CHAT".equals(value) || "SHARE_CHAT".equals(value))
		{
			return "chat";
		}
		if ("SHARE_MSG".equals(value) || "MSGLIST".equals(value) || "MSG_FREETEXT".equals(value))
		{
			return "messaging";
		}
		if ("PTT".equals(value) || "PTT_ICON".equals(value) || "PTT_DOWN".equals(value)
				|| "MUMBLE_CALL".equals(value) || "PTTCALL".equals(value))
		{
			return "ptt";
		}
		if ("DIRECT_VIDEO".equals(value) || "VIDEO_STREAM".equals(value)
				|| "VIDEO_CONFERENCE".equals(value) || "CONFERENCE".equals(value))
		{
			return "video";
		}
		if ("VIDEO_ARCHIVE".equals(value) || "ARCHIVES".equals(value))
		{
			return "archive_view";
		}
		if ("EMERGENCY".equals(value) || "COMMAND_EMERGENCY".equals(value))
		{
			return "emergency";
		}
		if ("GROUP".equals(value) || "GROUP_ADHOC".equals(value)
				|| "GROUP_ADMIN".equals(value) || "GROUP_INVITE".equals(value)
				|| "GROUP_MY_GROUPS".equals(value))
		{
			return "group_management";
		}
		return null;
	}

	public static String unavailableMessage(String feature)
	{
		String label = "This feature";
		if ("chat".equals(feature))
		{
			label = "Chat";
		}
		else if ("messaging".equals(feature))
		{
			label = "Messaging";
		}
		else if ("ptt".equals(feature))
		{
			label = "Push-to-talk and voice calling";
		}
		else if ("video".equals(feature))
		{
			label = "Video";
		}
		else if ("emergency".equals(feature))
		{
			label = "Emergency";
		}
		else if ("archive_view".equals(feature))
		{
			label = "Archive viewing";
		}
		else if ("group_management".equals(feature))
		{
			label = "Group management";
		}
		// Unknown or null feature names fall back to the generic "This feature" label.
		return label + " is not available. Reach out to your administrator for access.";
	}

	private boolean isHostedEvent()
	{
		return "hosted_saas".equals(hostingMode) && "event".equals(deploymentKind);
	}

	private boolean isEventSource()
	{
		// A missing account source counts as event.
		return accountSource == null || "event".equals(accountSource);
	}

	public boolean isAccessible()
	{
		if (!gated)
		{
			return true;
		}
		if (!entitled)
		{
			return false;
		}
		// Example: hosted_saas/event with a null account source, licensed but not an event admin,
		// is refused. Any other hosting or deployment kind is accepted once entitled.
		if (isHostedEvent())
		{
			// Hosted events need a license plus an agis account or an event admin.
			return licensed && ("agis_account".equals(accountSource) || (isEventSource() && eventAdmin));
		}
		return true;
	}

	public boolean isFeatureAvailable(String feature)
	{
		if (!SUPPORTED_FEATURES.contains(feature))
		{
			return false;
		}
		if (!gated)
		{
			return true;
		}
		if (!entitled)
		{
			return false;
		}
		// In a hosted event, agis_account accounts get every supported feature. Other accounts
		// must come from an event source and have the feature in their allowed list. Unlike
		// isAccessible, there is no license check here.
		if (isHostedEvent() && !"agis_account".equals(accountSource))
		{
			return isEventSource() && allowedFeatures.contains(feature);
		}
		return true;
	}

	public static FeatureGate unrestrictedGate()
	{
		// With gated false, both checks pass for all supported features, whatever the other
		// arguments are.
		return new FeatureGate(false, true, "", "", "", false, false, null);
	}

	public static FeatureGate restrictedGate()
	{
		// Gated with no entitlement, so isAccessible and every feature check return false.
		return new FeatureGate(true, false, "", "", "", false, false, null);
	}
}
