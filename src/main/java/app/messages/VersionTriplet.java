/*
 * Groups major, minor and patch numbers as package-private ints.
 */
package app.messages;

public class VersionTriplet {
    int major;
    int minor;
    int patch;
}
