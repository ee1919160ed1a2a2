/*
 * Restarts the injector whenever the general settings record changes. Both an add and an update
 * stop the injector, copy the record's enabled flag into the module settings, and start it again.
 * A delete only stops it. Each call to the manager passes an ActionTrigger that names the cause.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.record.GeneralRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectorGeneralRecordListener<T extends GeneralRecord> implements IRecordListener<T> {

    private static Logger logger = LoggerFactory.getLogger(InjectorGeneralRecordListener.class.getName());

    private InjectorModuleSettings settings;
    private InjectorManager manager;

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public InjectorGeneralRecordListener(InjectorModuleSettings settings, InjectorManager manager) {

        this.settings = settings;
        this.manager = manager;
    }

    // ------------------------------------------------------------------------
    // IRecordListener Interface
    // ------------------------------------------------------------------------

    @Override
    public void recordUpdated(T record) {

        logger.debug("InjectorGeneralRecordListener - GeneralRecord updated");
        onRecordUpdate(record);
    }

    @Override
    public void recordAdded(T record) {

        logger.debug("InjectorGeneralRecordListener - GeneralRecord added");
        onRecordUpdate(record);
    }

    /**
     * A delete neither changes the enabled flag nor calls startInjector.
     */
    public void recordDeleted(KeyValue keyValue)  {

        logger.debug("InjectorGeneralRecordListener - GeneralRecord {} deleted", keyValue.getAsLong());
        manager.stopInjector(ActionTrigger.RECORD_DELETED);
    }

    /**
     * The injector is stopped before the flag changes, and startInjector is called afterwards
     * whatever the new flag value is.
     */
    private void onRecordUpdate(T record) {

        manager.stopInjector(ActionTrigger.RECORD_UPDATED);
        settings.setEnabled(record.getEnabled());
        manager.startInjector(ActionTrigger.RECORD_UPDATED);
    }
}
