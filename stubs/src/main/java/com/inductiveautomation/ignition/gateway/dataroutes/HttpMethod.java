// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.dataroutes;

/**
 * The HTTP methods a route answers.
 */
public enum HttpMethod {
    GET,
    POST
}
