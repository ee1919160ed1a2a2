/*
 * Keeps EngineServersSettings in step with stored server records: an added record is registered
 * with the current license state, a deleted record's id is removed, and an updated record is
 * removed and then added again. An update whose delete-certificate flag is set first clears that
 * server's certificate directory under the gateway's user lib directory. It then blanks the
 * certificate fields and saves the record before the setting is replaced.
 */
package com.valsaria.mqtt.engine.gateway;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.gateway.LicenseStateAccessor;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.util.GatewayUtils;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MEServersRecordListener implements IRecordListener<EngineServerRecord> {

    private static Logger logger = LoggerFactory.getLogger(MEServersRecordListener.class.getName());

    private EngineServersSettings engineServersSettings;
    private LicenseStateAccessor licenseStateAccessor;

    public MEServersRecordListener(EngineServersSettings engineServersSettings, LicenseStateAccessor licenseStateAccessor) {
        this.engineServersSettings = engineServersSettings;
        this.licenseStateAccessor = licenseStateAccessor;
    }

    @Override
    public void recordUpdated(EngineServerRecord engineServerRecord) {
        logger.info("recordUpdated(): {} :: {}", engineServerRecord.getUrl(), engineServerRecord.getId());

        if (engineServerRecord.getDeleteCertFile()) {
            deleteCertificates(engineServerRecord);

            // Reset the record
            engineServerRecord.setDeleteCertFile(false);
            engineServerRecord.setCertFileUpload("");
            engineServerRecord.setCertFileList("");
            // The flag is cleared before this save, so if the save leads back into recordUpdated
            // the certificate branch is skipped and the directory is not cleared twice.
            PersistenceUtils.saveAndNotify(engineServerRecord, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
        }

        // Update this server for this client
        engineServersSettings.removeSetting(engineServerRecord.getId(), true, false);
        // The update is a remove followed by an add under the same record id, so the setting
        // always reflects the record's latest field values.
        engineServersSettings.addSetting(engineServerRecord, licenseStateAccessor.isLicenseActive());
    }

    @Override
    public void recordAdded(EngineServerRecord engineServerRecord) {
        logger.info("recordAdded(): {} :: {}", engineServerRecord.getUrl(), engineServerRecord.getId());
        engineServersSettings.addSetting(engineServerRecord, licenseStateAccessor.isLicenseActive());
    }

    @Override
    public void recordDeleted(KeyValue key) {
        // The deleted record no longer exists, so only its id from the key is available to
        // identify which setting to remove.
        Long id = key.getAsLong();
        logger.info("recordDeleted(): {}", id);

        engineServersSettings.removeSetting(id, true, true);
    }

    private void deleteCertificates(EngineServerRecord engineServerRecord) {
        logger.debug("Clearing certificate directory for {}", engineServerRecord.getName());
        // The directory is chosen by the record's name, not its id: a server named "plant1" has
        // the path "mqttengine/plant1/" resolved against the user lib directory.
        String childPath = StringUtils.join(new String[]{"mqttengine/", engineServerRecord.getName(), "/"});
        GatewayUtils.clearDirectory(new File(EngineSettings.getInstance().getContext().getSystemManager().getUserLibDir(), childPath));
    }
}
