// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.model;

/**
 * The gateway's web application, through which web pages reach the gateway.
 */
public interface IgnitionWebApp {

    GatewayContext getContext();
}
