/*
 * Deprecated persisted base for named ingest service records, with two helpers. isDuplicate checks
 * a record list for another record of this kind that has the same name. remove looks up the stored
 * record with this ID through the persistence interface, deletes it, and saves it with a delete
 * notification.
 */
package com.valsaria.mqtt.common.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.mqtt.common.gateway.agent.InjectorModuleSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

@Deprecated
public abstract class IngestServiceRecord extends PersistentRecord {
    private static final long serialVersionUID = 1L;
    private static Logger logger = LoggerFactory.getLogger(IngestServiceRecord.class.getName());

    @Override
    abstract public RecordMeta<? extends IngestServiceRecord> getMeta();

    abstract public Long getId();

    abstract public String getName();

    /**
     * A match needs the same name and a different ID, so this record's own entry in the list never
     * counts; every other ingest record in the list must have a non-null name and ID.
     */
    public boolean isDuplicate(List<? extends SRecordInstance> records) {
        boolean isDuplicateRecord = false;

        for (SRecordInstance record : records) {
            if (record instanceof IngestServiceRecord &&
                    ((IngestServiceRecord)record).getName().equals(getName()) &&
                    !((IngestServiceRecord)record).getId().equals(getId())) {
                isDuplicateRecord = true;
                break;
            }
        }   

        return isDuplicateRecord;
    }

    /**
     * Re-queries all records of this record's meta type instead of deleting this instance, then
     * acts only on the first record with an equal ID; if none matches, nothing is removed.
     */
    public <R extends PersistentRecord & ScriptableRecord> void remove(InjectorModuleSettings injectorModuleSettings) {
        SQuery<? extends IngestServiceRecord> recordsQuery = new SQuery<>(getMeta());
        List<? extends IngestServiceRecord> kinesisStreamRecords = injectorModuleSettings.getContext().getPersistenceInterface().query(recordsQuery);   

        for (IngestServiceRecord kinesisStreamRecord : kinesisStreamRecords) {
            if (kinesisStreamRecord.getId().equals(getId())) {
                RecordMeta<R> meta = (RecordMeta<R>) kinesisStreamRecord.getMeta();
                // The KeyValue is built before deleteRecord runs and is passed along with the
                // record to saveAndNotifyDeleted.
                KeyValue keyValue = new KeyValue(kinesisStreamRecord);
                kinesisStreamRecord.deleteRecord();
                PersistenceUtils.saveAndNotifyDeleted(kinesisStreamRecord, meta, keyValue, injectorModuleSettings.getContext());                
                logger.debug("deleted duplicate Ingest Service record (class={}, name={}, id={})", kinesisStreamRecord.getClass().getSimpleName(), getName(), getId());   
                break;
            }
        }     
    }
}
