/*
 * Reacts to changes of the general transmission record by restarting the MQTT client agents around
 * a settings refresh. Adds and updates both go through onRecordUpdate, which stops agents, copies
 * the enabled flag into the shared TransmissionSettings, resolves the audit profile by ID, and
 * then starts agents again; a delete only stops agents. Every callback holds clientLock, so these
 * sequences never interleave within one listener.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionGeneralRecord;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.audit.AuditProfileRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IRecordListener;
import com.inductiveautomation.ignition.gateway.web.models.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTGeneralRecordListener implements IRecordListener<TransmissionGeneralRecord> {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(MTGeneralRecordListener.class.getName());
	private TransmissionSettings settings;
	private ClientsManager clientsManager;
	/**
	 * Serializes the stop, reconfigure and start sequences; taking it again inside onRecordUpdate
	 * does not block, because Java monitors are reentrant.
	 */
	private final Object clientLock = new Object();

	public MTGeneralRecordListener(TransmissionSettings settings, ClientsManager clientsManager) {
		this.settings = settings;
		this.clientsManager = clientsManager;
	}

	@Override
	public void recordUpdated(TransmissionGeneralRecord record) {
		synchronized (clientLock) {
			logger.debug("TransmissionGeneralRecord updated");
			onRecordUpdate(record);
		}
	}

	@Override
	public void recordAdded(TransmissionGeneralRecord record) {
		synchronized (clientLock) {
			logger.debug("TransmissionGeneralRecord added");
			onRecordUpdate(record);
		}
	}

	@Override
	public void recordDeleted(KeyValue keyValue) {
		synchronized (clientLock) {
			logger.debug("TransmissionGeneralRecord deleted - shutting down");
			clientsManager.stopAgents(ActionTrigger.RECORD_DELETED);
		}
	}

	private void onRecordUpdate(TransmissionGeneralRecord record) {
		synchronized (clientLock) {
			// Agents are stopped before the enabled flag and audit profile change, so none runs
			// while the configuration is only half updated.
			clientsManager.stopAgents(ActionTrigger.RECORD_UPDATED);
			settings.setEnabled(record.getEnabled());

			// A null ID, an ID with no matching record, or any exception during lookup all leave
			// the audit profile null; catching Exception here lets startAgents below still be
			// reached.
			try {
				if (record.getAuditProfileRecordId() != null) {
					AuditProfileRecord auditProfileRecord = (AuditProfileRecord) settings.getContext()
							.getPersistenceInterface().find(AuditProfileRecord.META, record.getAuditProfileRecordId());
					if (auditProfileRecord != null) {
						logger.debug("Setting AuditProfileRecord: {}", auditProfileRecord);

						AuditProfile auditProfile = settings.getContext().getAuditManager()
								.getProfile(auditProfileRecord.getName());

						settings.setAuditProfile(auditProfile);
					} else {
						logger.debug("No AuditProfileRecord even with ID={}", record.getAuditProfileRecordId());
						settings.setAuditProfile(null);
					}
				} else {
					logger.debug("No AuditProfileRecord");
					settings.setAuditProfile(null);
				}
			} catch (Exception e) {
				logger.error("Failed to set the AuditProfileRecord", e);
				settings.setAuditProfile(null);
			}

			clientsManager.startAgents(ActionTrigger.RECORD_UPDATED);
		}

	}
}
