package shared.lib.comm.data.messages.model;

import java.util.ArrayList;

/**
 * The user's channel subscriptions, in order.
 */
public class SubscriptionList extends ArrayList<Subscription> {
}
