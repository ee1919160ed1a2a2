// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer.api;

/**
 * The designer-side context of the event stream being edited.
 */
public interface EventStreamContext {
}
