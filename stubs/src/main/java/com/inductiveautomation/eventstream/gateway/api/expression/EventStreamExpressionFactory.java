// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.gateway.api.expression;

/**
 * Builds the expressions of an event stream; handed to handlers at startup.
 */
public interface EventStreamExpressionFactory {
}
