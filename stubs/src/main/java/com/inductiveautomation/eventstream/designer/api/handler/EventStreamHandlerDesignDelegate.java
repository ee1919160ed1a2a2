// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer.api.handler;

import com.inductiveautomation.eventstream.designer.api.EventStreamContext;

/**
 * Supplies the designer editor for handlers of one type.
 */
public interface EventStreamHandlerDesignDelegate {

    /** The handler type, equal to the one the gateway side registers. */
    String getType();

    HandlerEditor getEditor(EventStreamContext ctx);
}
