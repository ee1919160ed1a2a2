// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web;

import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebSession;
import org.apache.wicket.request.Request;

/**
 * A user's session with the gateway's web pages.
 */
public class IgnitionSession extends WebSession {

    private static final long serialVersionUID = 1L;

    public IgnitionSession(Request request) {
        super(request);
    }

    public static IgnitionSession get() {
        return (IgnitionSession) Session.get();
    }

    /**
     * Shows the message with the error's own message as an error feedback message.
     */
    public void error(String message, Throwable error) {
        error(message + ": " + error.getMessage());
    }
}
