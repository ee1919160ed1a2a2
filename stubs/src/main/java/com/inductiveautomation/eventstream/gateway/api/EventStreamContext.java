// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway.api;

/**
 * What an event stream hands to its handlers: the stream's path.
 */
public interface EventStreamContext {

    String path();
}
