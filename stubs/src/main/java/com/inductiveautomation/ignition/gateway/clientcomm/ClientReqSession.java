// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.clientcomm;

/**
 * A client's session with the gateway.
 */
public interface ClientReqSession {
}
