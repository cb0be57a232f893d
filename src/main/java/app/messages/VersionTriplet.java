/*
 * The payload of a DIS source frame: the site, application and entity numbers, as package-private ints.
 */
package app.messages;

public class VersionTriplet {
    int site;
    int application;
    int entity;
}
