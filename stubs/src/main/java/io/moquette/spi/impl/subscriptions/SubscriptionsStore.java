// Stand-in for the old embedded broker API: a thin adapter handing on to the served moquette-broker.
package io.moquette.spi.impl.subscriptions;

import io.moquette.broker.subscriptions.Topic;

/**
 * The broker's topic matching.
 */
public class SubscriptionsStore {

    /**
     * True when msgTopic matches subscriptionTopic, which may hold the + and # wildcards.
     */
    public static boolean matchTopics(String msgTopic, String subscriptionTopic) {
        return new Topic(msgTopic).match(new Topic(subscriptionTopic));
    }
}
