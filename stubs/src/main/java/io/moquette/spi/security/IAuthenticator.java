// Stand-in for the old embedded broker API: a thin adapter handing on to the served moquette-broker.
package io.moquette.spi.security;

/**
 * Checks the username and password a client connects with.
 */
public interface IAuthenticator {

    boolean checkValid(String username, byte[] password);
}
