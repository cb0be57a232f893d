/*
 * Pairs a string key with a FileTransferMessage session and an enabled flag, all fixed at
 * construction and read through getters.
 */
package app.messages;

import app.protocol.message.FileTransferMessage;

public class SessionEntry {
    private String key;
    private FileTransferMessage session;
    private Boolean enabled;

    /**
     * Leaves key and session null and sets enabled to false.
     */
    public SessionEntry() {
        enabled = false;
    }

    public SessionEntry(String key, FileTransferMessage session, Boolean enabled) {
        this.key = key;
        this.session = session;
        this.enabled = enabled;
    }

    public FileTransferMessage getSession() {
        return(session);
    }

    public Boolean getEnabled() {
        return(enabled);
    }

    public String getKey() {
        return(key);
    }

    public FileTransferMessage getMessage() {
        return(session);
    }

    public String getSessionId() {
        return(key);
    }

    /** Entries for transfers to the server are made enabled. */
    public boolean isServerTransfer() {
        return(enabled != null && enabled);
    }
}
