// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.components.actions;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;

/**
 * A link that makes a new record of a kind and opens the panel editing it.
 */
public abstract class NewRecordAction<R extends PersistentRecord> extends Link<Void> {

    private static final long serialVersionUID = 1L;

    private final IConfigPage configPage;
    private final RecordMeta<R> meta;

    public NewRecordAction(String id, IConfigPage configPage, ConfigPanel parent, RecordMeta<R> meta) {
        super(id);
        setBody(Model.of("Create new..."));
        this.configPage = configPage;
        this.meta = meta;
    }

    public IConfigPage getConfigPage() {
        return configPage;
    }

    /** The panel editing the new record. */
    protected abstract ConfigPanel newRecordEditPanel(R newRecord);

    /** Sets up the new record before it is edited. */
    protected void setupNewRecord(R newRecord) {
    }

    @Override
    public void onClick() {
        R newRecord = ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface().createNew(meta);
        setupNewRecord(newRecord);
        configPage.setConfigPanel(newRecordEditPanel(newRecord));
    }
}
