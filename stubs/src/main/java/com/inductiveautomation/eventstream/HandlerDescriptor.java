// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.eventstream;

/**
 * Identifies a kind of event stream handler: its id, display name and description.
 */
public class HandlerDescriptor {

    private final String id;
    private final String name;
    private final String description;

    public HandlerDescriptor(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
