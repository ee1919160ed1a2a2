// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer;

import com.inductiveautomation.ignition.designer.model.AbstractDesignerModuleHook;
import com.inductiveautomation.ignition.designer.model.DesignerContext;
import com.inductiveautomation.ignition.designer.model.DesignerModuleHook;

/**
 * The Event Stream module's designer hook, holding its designer-side manager.
 */
public class EventStreamDesignerHook extends AbstractDesignerModuleHook {

    private static final String MODULE_ID = "com.inductiveautomation.eventstream";

    private final EventStreamManager eventStreamManager = new EventStreamManager();

    /** The Event Stream designer hook installed in this designer, or null when the module is absent. */
    public static EventStreamDesignerHook get(DesignerContext context) {
        DesignerModuleHook hook = context.getModule(MODULE_ID);
        return hook instanceof EventStreamDesignerHook ? (EventStreamDesignerHook) hook : null;
    }

    public EventStreamManager getEventStreamManager() {
        return eventStreamManager;
    }
}
