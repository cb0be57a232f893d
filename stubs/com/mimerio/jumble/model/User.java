/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

public class User implements IUser {

    private final int session;
    private int userId = -1;
    private String name;
    private Channel channel;
    private TalkState talkState = TalkState.PASSIVE;
    private boolean muted;
    private boolean deafened;
    private boolean suppressed;
    private boolean selfMuted;
    private boolean selfDeafened;
    private byte[] texture;
    private byte[] textureHash;
    private boolean transmissionEnded = true;

    public User(int session, String name) {
        this.session = session;
        this.name = name;
    }

    @Override
    public int getSession() { return session; }

    @Override
    public int getUserId() { return userId; }

    public void setUserId(int userId) { this.userId = userId; }

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public Channel getChannel() { return channel; }

    public void setChannel(Channel channel) {
        if (this.channel != null) this.channel.getUsers().remove(this);
        this.channel = channel;
        if (channel != null) channel.getUsers().add(this);
    }

    @Override
    public TalkState getTalkState() { return talkState; }

    public void setTalkState(TalkState talkState) { this.talkState = talkState; }

    /** True once the user's last voice transmission ended with its terminator packet. */
    public boolean isTransmissionEnded() { return transmissionEnded; }

    public void setTransmissionEnded(boolean ended) { this.transmissionEnded = ended; }

    @Override
    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }

    @Override
    public boolean isDeafened() { return deafened; }
    public void setDeafened(boolean deafened) { this.deafened = deafened; }

    @Override
    public boolean isSuppressed() { return suppressed; }
    public void setSuppressed(boolean suppressed) { this.suppressed = suppressed; }

    @Override
    public boolean isSelfMuted() { return selfMuted; }
    public void setSelfMuted(boolean selfMuted) { this.selfMuted = selfMuted; }

    @Override
    public boolean isSelfDeafened() { return selfDeafened; }
    public void setSelfDeafened(boolean selfDeafened) { this.selfDeafened = selfDeafened; }

    @Override
    public byte[] getTexture() { return texture; }
    public void setTexture(byte[] texture) { this.texture = texture; }

    @Override
    public byte[] getTextureHash() { return textureHash; }
    public void setTextureHash(byte[] textureHash) { this.textureHash = textureHash; }
}
