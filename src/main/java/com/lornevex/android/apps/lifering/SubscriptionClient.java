package com.lornevex.android.apps.lifering;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, for each user id, the ids of the channels that user is subscribed to.
 */
public class SubscriptionClient {

    private final Map<String, Set<String>> channels = new HashMap<String, Set<String>>();

    public synchronized void subscribe(String userId, String channelId) {
        Set<String> set = channels.get(userId);
        if (set == null) {
            set = new HashSet<String>();
            channels.put(userId, set);
        }
        set.add(channelId);
    }

    public synchronized void unsubscribe(String userId, String channelId) {
        Set<String> set = channels.get(userId);
        if (set != null) {
            set.remove(channelId);
        }
    }
}
