/*
 * Lists server records in the framework's record table, with actions to create or edit a record.
 * Both actions open ServerSettingEditPage with this table as the panel to return to.
 * File-reference columns whose stored id is 0 are shown empty, and a calculated status column
 * reports each record's connection state from the live broker definitions. The footer reads the
 * general settings record and summarises whether outbound node and device tag writes are blocked.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.common.mqtt.client.model.BrokerDefinition;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.record.EngineGeneralRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.valsaria.mqtt.engine.gateway.record.ServerConnectionStatus;
import com.google.common.collect.Lists;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.components.RecordActionTable;
import com.inductiveautomation.ignition.gateway.web.components.actions.EditRecordAction;
import com.inductiveautomation.ignition.gateway.web.components.actions.NewRecordAction;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.eclipse.tahu.mqtt.MqttServerName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SQuery;

public class ServerSettingsPage extends RecordActionTable<EngineServerRecord> {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(ServerSettingsPage.class.getName());

    public ServerSettingsPage(IConfigPage configPage, String id) {
        super(configPage, id);
    }

    public ServerSettingsPage(IConfigPage configPage) {
        super(configPage);
    }


    /**
     * The record meta defines the table's columns and the records it lists.
     */
    protected RecordMeta<EngineServerRecord> getRecordMeta() {
        return EngineServerRecord.META;
    }


    public String[] getMenuPath() {
        return MainPanel.PATH;
    }

    public Pair<String, String> getMenuLocation() {
        // Uses the first two elements of MainPanel.PATH as the menu category and item.
        return Pair.of(MainPanel.PATH[0], MainPanel.PATH[1]);
    }


    protected boolean isTitleVisible() {
        return false;
    }

    protected WebMarkupContainer newRecordAction(String id) {
        return (WebMarkupContainer) new NewRecordAction<EngineServerRecord>(id, this.configPage,
            this, EngineServerRecord.META) {
            private static final long serialVersionUID = 1L;

            protected ConfigPanel newRecordEditPanel(EngineServerRecord newRecord) {
                return new ServerSettingEditPage(getConfigPage(), ServerSettingsPage.this, newRecord);
            }


            // New records get this default name before the edit panel opens.
            protected void setupNewRecord(EngineServerRecord record) {
                record.setString(EngineServerRecord.Name, "New Mqtt Server");
            }
        };
    }

    protected WebMarkupContainer newEditRecordAction(String id, EngineServerRecord record) {
        if (record.getId() == -1L) {
            // The record with id -1 gets no edit action
            return null;
        }
        return (WebMarkupContainer) new EditRecordAction<EngineServerRecord>(id, this.configPage,
                this, record) {
            private static final long serialVersionUID = 1L;

            protected ConfigPanel createPanel(EngineServerRecord record) {
                return new ServerSettingEditPage(getConfigPage(), ServerSettingsPage.this, record);
            }
        };
    }

    protected String getFieldValue(EngineServerRecord record, FormMeta formMeta) {
        SFieldMeta field = formMeta.getField();

        logger.trace("Getting field value for formMeta: {}", formMeta.getFieldNameKey());
        // Example: a record whose CaCertFileId is 0 shows an empty CaCertFile cell instead of the
        // base class's formatted value.
        if ((field.equals(EngineServerRecord.CaCertFile) && record.getCaCertFileId().equals(0L)) ||
                (field.equals(EngineServerRecord.ClientCertFile) && record.getClientCertFileId().equals(0L)) ||
                (field.equals(EngineServerRecord.ClientPrivateKeyFile) && record.getClientPrivateKeyFileId().equals(0L))) {
            logger.trace("Returning null for CaCertFile, ClientCertFile, or ClientPrivateKeyFile");
            return null;
        }

        return super.getFieldValue(record, formMeta);
    }

    /**
     * Adds exactly one calculated column, the connection status.
     */
    protected List<RecordActionTable.ICalculatedField<EngineServerRecord>> getCalculatedFields() {
        List<RecordActionTable.ICalculatedField<EngineServerRecord>> fields = Lists.newArrayList();
        fields.add(new StatusField());
        return fields;
    }


    private static class StatusField
            implements RecordActionTable.ICalculatedField<EngineServerRecord> {
        private static final long serialVersionUID = 1L;

        public String getHeaderKey() {
            return "MQTTEngine.records.RecordsStatusField.Header";
        }

        /**
         * The enabled flag is checked first, so a disabled record shows DISABLED even if a broker
         * client is connected.
         */
        public Object getFieldvalue(EngineServerRecord record) {
            if (!record.isMqttServerConnectionEnabled()) {
                return ServerConnectionStatus.DISABLED;
            }

            // The broker definition is looked up by the record's name used as the server name.
            BrokerDefinition broker =
                    EngineSettings.getInstance().getEngineServersSettings()
                            .getBrokerDefinition(new MqttServerName(record.getName()));

            if (broker == null) {
                logger.warn("No server definition found for MQTT Server record {}", record.getName());
                return ServerConnectionStatus.NOT_CONNECTED;
            } else {
                // broker != null
                return (broker.getMqttClient() != null && broker.getMqttClient().isConnected() ?
                        ServerConnectionStatus.CONNECTED : ServerConnectionStatus.NOT_CONNECTED);
            }
        }
    }


    @Override
    protected Component createFooter(String id) {
        return new CustomNotePanel(id, (IModel) new PropertyModel(this, "getNoteLink"));
    }


    /**
     * Builds an HTML note with line breaks from the two blocking flags. Example: node commands
     * blocked and device commands not blocked gives a node BLOCKED line and a device NOT BLOCKED
     * line.
     */
    public String getNoteLink() {
        StringBuilder sb = new StringBuilder();
        SQuery<EngineGeneralRecord>query = new SQuery<>(EngineGeneralRecord.META);
        List<EngineGeneralRecord> records = EngineSettings.getInstance().getContext().getPersistenceInterface()
            .query(query);

        // Expects at least one general settings record; only the first is read.
        if (records.get(0).getBlockNodeCommands() && records.get(0).getBlockCommands()) {
            sb.append("Outbound node and device tag writes are BLOCKED (see Advanced Settings tab)");
        } else if (records.get(0).getBlockNodeCommands()) {
            sb.append("Outbound node tag writes are BLOCKED (see Advanced Settings tab)");
            sb.append("<br>Outbound device tag writes are NOT BLOCKED (see Advanced Settings tab)");
        } else if (records.get(0).getBlockCommands()) {
            sb.append("Outbound node tag writes are NOT BLOCKED (see Advanced Settings tab)");
            sb.append("<br>Outbound device tag writes are BLOCKED (see Advanced Settings tab)");
        } else {
            sb.append("Outbound node and device tag writes are NOT BLOCKED (see Advanced Settings tab)");
        }
        sb.append("<br>For additional details on configuring MQTT Engine, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/ME%3A+Configuration\">here</a>");
        return sb.toString();
    }
}
