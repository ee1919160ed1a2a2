// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common.tags.model.event;

import com.inductiveautomation.ignition.common.tags.model.SecurityContext;

/**
 * Told of changes of subscribed tags.
 */
public interface TagChangeListener {

    void tagChanged(TagChangeEvent event) throws InvalidListenerException;

    /** The context the listener reads tags with. */
    default SecurityContext getSecurityContext() {
        return SecurityContext.systemContext();
    }
}
