// Stand-in for the old embedded broker API: a thin adapter handing on to the served moquette-broker.
package io.moquette.server;

/**
 * Told by the {@link Server} how many clients are connected whenever a client connects or goes.
 */
public interface NotificationCallback {

    void clientCount(int count);
}
