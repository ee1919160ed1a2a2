// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components;

import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

/**
 * A titled panel the config page shows; it always has the id "panel", the id tabs give their
 * panels too.
 */
public abstract class ConfigPanel extends Panel {

    private static final long serialVersionUID = 1L;

    public ConfigPanel(String titleKey) {
        this(new LenientResourceModel(titleKey));
    }

    public ConfigPanel(IModel<String> title) {
        this("panel", title);
    }

    public ConfigPanel(String id, IModel<String> title) {
        super(id);
        add(new Label("title", title));
    }

    /** Whether the panel shows its title. */
    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        get("title").setVisible(isTitleVisible());
    }

    /** The menu path of the panel; null for a panel with no menu entry of its own. */
    public String[] getMenuPath() {
        return null;
    }

    /** The menu entry of the panel, its key and display name; null for a panel with no menu entry of its own. */
    public Pair<String, String> getMenuLocation() {
        return null;
    }
}
