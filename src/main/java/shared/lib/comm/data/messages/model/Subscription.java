package shared.lib.comm.data.messages.model;

/**
 * One channel subscription: the channel's id and whether it is switched on.
 */
public class Subscription {

    private final int channelId;
    private final boolean enabled;

    public Subscription(int channelId, boolean enabled) {
        this.channelId = channelId;
        this.enabled = enabled;
    }

    public int getChannelId() {
        return channelId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
