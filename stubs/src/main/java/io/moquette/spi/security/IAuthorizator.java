// Stand-in for the old embedded broker API: a thin adapter handing on to the served moquette-broker.
package io.moquette.spi.security;

/**
 * Decides whether a user and client may publish to (write) or subscribe to (read) a topic.
 */
public interface IAuthorizator {

    boolean canWrite(String topic, String user, String client);

    boolean canRead(String topic, String user, String client);
}
