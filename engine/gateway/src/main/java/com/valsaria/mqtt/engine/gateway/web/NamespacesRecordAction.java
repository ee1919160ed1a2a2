/*
 * Adds a link action labelled "namespaces" to an engine server record; clicking it opens a
 * ServerNamespacePage built for that record under the same config page and parent panel.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class NamespacesRecordAction extends AbstractLinkAction {

	private static final long serialVersionUID = 1L;

	/**
	 * The server record handed to a new namespace page each time getPanel runs.
	 */
	private EngineServerRecord record;

	public NamespacesRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, EngineServerRecord record) {
        super(id, configPage, parentPanel);
        this.record = record;
    }

	@Override
	public ConfigPanel getPanel() {
		return new ServerNamespacePage(getConfigPage(), getParentPanel(), record);
	}

	@Override
	public IModel<String> getLabel() {
		return new Model<String>("namespaces");
	}
	
	@Override
	protected String getCssClass() {
		return "action";
	}
}
