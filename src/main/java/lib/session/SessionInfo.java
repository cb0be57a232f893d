package lib.session;

/**
 * The identity of the application's connection session, as getConnectionIdentity hands it out.
 * The application keeps one for its lifetime; no member of it is read yet.
 */
public class SessionInfo {
}
