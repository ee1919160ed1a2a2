// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.gateway.web.models.INamedTab;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;

/**
 * A named tab titled by a bundle key.
 */
public abstract class AbstractNamedTab extends AbstractTab implements INamedTab {

    private static final long serialVersionUID = 1L;

    private final String name;

    public AbstractNamedTab(String name, String titleKey) {
        super(new LenientResourceModel(titleKey));
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getTabName() {
        return name;
    }
}
