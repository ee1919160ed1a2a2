// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream.designer.api.handler;

import com.inductiveautomation.eventstream.designer.api.EventStreamContext;
import com.google.gson.JsonObject;

import javax.swing.JPanel;

/**
 * The designer panel that edits one handler's JSON config.
 */
public abstract class HandlerEditor extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Fills the editor from the handler's saved config. */
    public abstract void initialize(EventStreamContext ctx, JsonObject initialConfig);

    /** The config as edited. */
    public abstract JsonObject getConfig();
}
