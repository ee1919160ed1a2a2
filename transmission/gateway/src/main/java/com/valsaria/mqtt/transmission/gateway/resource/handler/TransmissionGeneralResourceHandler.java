package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultSingletonResourceHandler;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.resource.TransmissionGeneralResource;
import com.inductiveautomation.ignition.gateway.audit.AuditProfile;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.lang.reflect.RecordComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the general Transmission settings by restarting all agents around each change, so
 * agents never run with half-applied settings. Changes are ignored until the hook reports that
 * startup is complete, since the hook applies the settings itself during startup.
 */
public class TransmissionGeneralResourceHandler extends DefaultSingletonResourceHandler<TransmissionGeneralResource> {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionGeneralResourceHandler.class.getName());

	private final TransmissionSettings settings;
	private final ClientsManager clientsManager;
	private final GatewayContext context;
	/**
	 * Volatile because the hook sets this flag while resource updates read it on another thread
	 * without holding clientLock.
	 */
	private volatile boolean transmissionStartupComplete = false;

	/**
	 * Serializes updates so one stop/start cycle finishes before the next begins.
	 */
	private final Object clientLock = new Object();

	public TransmissionGeneralResourceHandler(TransmissionSettings settings, ClientsManager clientsManager, GatewayContext context,
			ResourceTypeMeta<TransmissionGeneralResource> meta) {
		super(context, meta, new TransmissionGeneralResource.TransmissionGeneralResourceValidator());
		this.settings = settings;
		this.clientsManager = clientsManager;
		this.context = context;
	}

	public void setTransmissionStartupComplete(boolean transmissionStartupComplete) {
		this.transmissionStartupComplete = transmissionStartupComplete;
	}

	/**
	 * Agents are stopped before the enabled flag, audit profile and redundancy delay change and
	 * restarted only after, so the restart picks up the new values.
	 */
	@Override
	protected void onResourceUpdated(TransmissionGeneralResource resource) {
		// An update arriving before startup is dropped, not deferred. Nothing replays it when the
		// flag later becomes true.
		if (!transmissionStartupComplete) {
			logger.debug("TransmissionGeneralResource updated before startup completed - not applying it now");
			return;
		}
		synchronized (clientLock) {
			logger.debug("TransmissionGeneralResource updated");
			clientsManager.stopAgents(ActionTrigger.RECORD_UPDATED);
			settings.setEnabled(resource.enableTransmission());

			// Any failure looking up the audit profile leaves it null rather than aborting, so
			// agents are still restarted below.
			try {
				if (resource.auditProfile() != null) {
					AuditProfile auditProfile = context.getAuditManager().getProfile(resource.auditProfile());
					// A name with no matching profile ends up as null, the same as no name at all.
					if (auditProfile != null) {
						logger.debug("Setting AuditProfile: {}", auditProfile);
					} else {
						logger.debug("No AuditProfile with Name={}", resource.auditProfile());
					}
					settings.setAuditProfile(auditProfile);
				} else {
					logger.debug("No AuditProfile");
					settings.setAuditProfile(null);
				}
			} catch (Exception e) {
				logger.error("Failed to set the AuditProfile", e);
				settings.setAuditProfile(null);
			}
			// This reads the profile back from settings, so clients also get null after a lookup
			// failure.
			clientsManager.updateAuditProfile(settings.getAuditProfile());

			settings.setRedundancyTransitionActiveDelay(resource.redundancyTransitionActiveDelay());

			// The agents restart only after all three settings are written.
			clientsManager.startAgents(ActionTrigger.RECORD_UPDATED);
		}
	}

	@Override
	public TransmissionGeneralResource getDefaultResource() throws Exception {
		return TransmissionGeneralResource.getDefaultConfig();
	}

	@Override
	public RecordComponent[] getRecordComponents() {
		return TransmissionGeneralResource.class.getRecordComponents();
	}
}
