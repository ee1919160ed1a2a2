/*
 * Shows custom namespace records in a table with actions to create, edit and delete them. Creating
 * and editing both open a CustomNamespaceEditPage with the same panel title key, and a new record
 * is given a starting name first. A delete goes ahead even when the base class vetoes it over
 * dependent records. Those records are then removed by namespace id through EngineRecordUtils.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.CustomNamespaceRecord;
import com.valsaria.mqtt.engine.gateway.util.EngineRecordUtils;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomNamespacesPage extends RecordActionTable<CustomNamespaceRecord> {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(CustomNamespacesPage.class.getName());
	
	public CustomNamespacesPage(IConfigPage configPage, String id) {
		super(configPage, id);
	}
	
	public CustomNamespacesPage(IConfigPage configPage) {
		super(configPage);
	}
	
	@Override
	protected RecordMeta<CustomNamespaceRecord> getRecordMeta() {
		return CustomNamespaceRecord.META;
	}
	
	@Override
	protected boolean isTitleVisible() { 
  		return false; 
  	}
	
	@Override
	protected WebMarkupContainer newRecordAction(String id) {
		// The action builds the record from CustomNamespaceRecord.META, and setupNewRecord gives
		// it a placeholder name so the edit form does not open with an empty one.
		return new NewRecordAction<CustomNamespaceRecord>(id, this.configPage, this, CustomNamespaceRecord.META) {

			private static final long serialVersionUID = 1L;

			@Override
			protected ConfigPanel newRecordEditPanel(CustomNamespaceRecord newRecord) {
				return new CustomNamespaceEditPage(getConfigPage(), CustomNamespacesPage.this, 
						newRecord, "MQTTEngine.nav.settings.custom.tab.panelTitle");
			}
			
			@Override
			protected void setupNewRecord(CustomNamespaceRecord record) {
				// Personalize the new record so there is a reasonable starting point
				record.setString(CustomNamespaceRecord.Name, "New Custom Namespace");
			}
		};
	}
	
	@Override
	protected WebMarkupContainer newEditRecordAction(String id, CustomNamespaceRecord customNamespaceRecord) {
		// A record whose id is -1 gets null here instead of an edit action.
		if (customNamespaceRecord.getId() == -1) {
			return null;
		}
		return new EditRecordAction<CustomNamespaceRecord>(id, configPage, this, customNamespaceRecord) {
			private static final long serialVersionUID = 1L;
			
			protected ConfigPanel createPanel(CustomNamespaceRecord customNamespaceRecord) {
				return new CustomNamespaceEditPage(this.getConfigPage(), 
						CustomNamespacesPage.this, customNamespaceRecord, "MQTTEngine.nav.settings.custom.tab.panelTitle");
			};
		};
	}
	
	@Override
	protected void canDelete(CustomNamespaceRecord customNamespaceRecord) throws ConfirmedTaskVetoException {
		// A veto raised by the base check is caught and logged at debug level, so this method
		// never throws and deletes are never blocked here. Records that depend on the namespace
		// are handled by doDeleteRelatedRecords.
		try {
			super.canDelete(customNamespaceRecord);
		} catch (ConfirmedTaskVetoException cte) {
			// Dependent records don't block the delete
			logger.debug("Ignoring Exception on dependent records", cte.getMessage());
		}
	}
	
	
	@Override
	public void doDeleteRelatedRecords(PersistenceSession session, CustomNamespaceRecord customNamespaceRecord) {
		// Related records are deleted by this namespace's id through the session that is passed
		// in, next to the deletion of the namespace record itself.
		logger.debug("Deleting related records of {}", customNamespaceRecord.getName());
		// Delete all records related to this namespace
		EngineRecordUtils.deleteCustomNamespaceRelatedRecords(session, customNamespaceRecord.getId());
	}
}
