package com.valsaria.common.gateway.persistence.utils;

import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.redundancy.types.NodeRole;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that skip persistence writes and listener notifications when this gateway's
 * redundancy role is Backup, and that report failure through a boolean result instead of an
 * exception.
 */
public class PersistenceUtils {

    private static Logger logger = LoggerFactory.getLogger(PersistenceUtils.class.getName());

    //Constructor is private so this class cannot be instantiated
    private PersistenceUtils() {
    }


    /**
     * Save the record in the persistence interface, except if the Gateway is Redundant and its role is set to Backup.
     * @param persistentRecord the record to be saved into the persistence interface
     * @param gatewayContext used to retrieve the redundancy manager, which is used to retrieve if the Node is a Backup instance
     * @return true if the record has been added to the persistence interface, otherwise false
     */
    public static boolean save(PersistentRecord persistentRecord, GatewayContext gatewayContext){
        boolean ret = false;
        // Any role other than Backup writes, including a gateway that is not redundant at all.
        // Nothing is saved on a Backup node, and the result is false.
        if(gatewayContext.getRedundancyManager().getSettings().getNodeRole() != NodeRole.Backup){
            try{
                gatewayContext.getPersistenceInterface().save(persistentRecord);
                ret = true;
            }
            catch (Exception e){
              logger.error("Failed to save persistent record", e);
            }
      }
      return ret;
    }


    /**
     * Notify the List of Listeners of the persistence interface of a record being added or updated, except if the Gateway is Redundant and its role is set to Backup.
     * @param persistentRecord the record used in the notification
     * @param recordOperation indicates whether the record was added or updated
     * @param gatewayContext used to retrieve the redundancy manager, which is used to retrieve if the Node is a Backup instance
     * @return true if the record has been added to the notification, otherwise false
     */
    public static boolean notify(PersistentRecord persistentRecord, RecordOperation recordOperation, GatewayContext gatewayContext){
        boolean ret = false;
        if(gatewayContext.getRedundancyManager().getSettings().getNodeRole() != NodeRole.Backup){
            // Names the operation in the error log. It stays empty if the exception happens before
            // the switch assigns it.
            String failedOperation = "";
            try{
                // Only ADD and UPDATE are handled. A null recordOperation throws inside the try,
                // so it is logged and the method returns false.
                switch (recordOperation){
                    case ADD:
                        failedOperation = "added";
                        gatewayContext.getPersistenceInterface().notifyRecordAdded(persistentRecord);
                        ret = true;
                        break;
                    case UPDATE:
                        failedOperation = "updated";
                        gatewayContext.getPersistenceInterface().notifyRecordUpdated(persistentRecord);
                        ret = true;
                        break;
                }
            }
            catch (Exception e){
                logger.error("Failed to notify listeners on {} persistent record", failedOperation, e);
            }
        }
        return ret;
    }


    /**
     * Notify the List of Listeners of the persistence interface of a deleted record, except if the Gateway is Redundant and its role is set to Backup.
     * @param persistentRecord the record to be saved into the persistence interface
     * @param recordMeta a class descriptor bean which contains static information about the record, such as class and table name
     * @param keyValue the primary key of the record that was just deleted
     * @param gatewayContext used to retrieve the redundancy manager, which is used to retrieve if the Node is a Backup instance
     * @return true if the record has been added to the notification, otherwise false
     */
    public static <R extends PersistentRecord & ScriptableRecord> boolean saveAndNotifyDeleted(PersistentRecord persistentRecord, RecordMeta<R> recordMeta, KeyValue keyValue, GatewayContext gatewayContext){
        boolean ret = false;
        // The Backup check is repeated inside save, so on a Backup node neither the save nor the
        // delete notification happens.
        if(gatewayContext.getRedundancyManager().getSettings().getNodeRole() != NodeRole.Backup){
            try{
                // Listeners are told about the deletion only when the save succeeded. A failed
                // save returns false without notifying anyone.
                if(save(persistentRecord, gatewayContext)){
                    gatewayContext.getPersistenceInterface().notifyRecordDeleted(recordMeta, keyValue);
                    ret = true;
                }
            }
            catch (Exception e){
                logger.error("Failed to notify listeners on deleted persistent record", e);
            }
        }
        return ret;
    }


    /**
     * Save the record into the persitence interface, and notify the List of Listeners of the same persistence interface of a record update or add operation.
     * @param persistentRecord the record to be saved and used in the notification
     * @param recordOperation indicates whether the record was added or updated
     * @param gatewayContext used to retrieve the redundancy manager, which is used to retrieve if the Node is a Backup instance
     * @return true if the record has been added and the notification has been executed, otherwise false
     */
    public static boolean saveAndNotify(PersistentRecord persistentRecord, RecordOperation recordOperation, GatewayContext gatewayContext){
        boolean ret = false;
        //recordOperation is enumerated from RecordOperation enum
      logger.debug("Attempting save and notify on {} with {}",persistentRecord.getClass(),recordOperation);

        // The && short-circuits, so listeners are never notified about a record that failed to
        // save.
        if(save(persistentRecord, gatewayContext) && notify(persistentRecord, recordOperation, gatewayContext)){
            ret = true;
        }
      logger.debug("\tsave and notify on returning for {}: {}",persistentRecord.getClass(),ret);

        return ret;
    }

}
