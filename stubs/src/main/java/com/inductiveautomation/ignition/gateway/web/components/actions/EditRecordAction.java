// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.actions;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;

/**
 * A link that opens the panel editing a stored record.
 */
public abstract class EditRecordAction<R extends PersistentRecord> extends Link<Void> {

    private static final long serialVersionUID = 1L;

    private final IConfigPage configPage;
    private final R record;

    public EditRecordAction(String id, IConfigPage configPage, ConfigPanel parent, R record) {
        super(id);
        setBody(Model.of("edit"));
        this.configPage = configPage;
        this.record = record;
    }

    public IConfigPage getConfigPage() {
        return configPage;
    }

    /** The panel editing the record. */
    protected abstract ConfigPanel createPanel(R selected);

    @Override
    public void onClick() {
        configPage.setConfigPanel(createPanel(record));
    }
}
