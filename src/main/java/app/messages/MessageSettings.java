package app.messages;

/**
 * The message settings the application makes once at start and hands out through
 * getMessageSettings; no member of them is read yet.
 */
public class MessageSettings {
}
