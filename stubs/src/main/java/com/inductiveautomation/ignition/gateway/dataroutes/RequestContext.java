// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.dataroutes;

import java.util.Map;

/**
 * One request to a route: its query parameters and its body.
 */
public class RequestContext {

    private final Map<String, String> parameters;
    private final String body;

    public RequestContext(Map<String, String> parameters, String body) {
        this.parameters = parameters;
        this.body = body;
    }

    /** The query parameter of this name, or null when the request has none. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The request body as text. */
    public String readBody() {
        return body;
    }
}
