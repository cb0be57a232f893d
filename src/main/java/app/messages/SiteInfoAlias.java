package app.messages;

/**
 * The name a site or user profile is shown by (the profile's text fields implement it).
 */
public interface SiteInfoAlias {

    String getName();
}
