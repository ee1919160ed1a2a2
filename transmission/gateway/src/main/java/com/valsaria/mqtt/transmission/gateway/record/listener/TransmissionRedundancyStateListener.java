/*
 * Ties the agent lifecycle to the gateway's redundancy role. The active flag in
 * TransmissionSettings is set from the initial activity level at construction and updated on every
 * transition. Agents start on becoming active and stop on becoming inactive, but only when
 * transmission is enabled; the flag is updated either way. The lock keeps the two transitions from
 * interleaving.
 */
package com.valsaria.mqtt.transmission.gateway.record.listener;

import com.valsaria.mqtt.common.gateway.agent.ActionTrigger;
import com.valsaria.mqtt.transmission.gateway.ClientsManager;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.gateway.redundancy.types.ActivityLevel;
import com.inductiveautomation.ignition.gateway.redundancy.types.RedundancyState;
import com.inductiveautomation.ignition.gateway.redundancy.util.ActiveInactiveFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmissionRedundancyStateListener extends ActiveInactiveFilter {
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(TransmissionRedundancyStateListener.class.getName());
	private TransmissionSettings settings;
	private final Object lock = new Object();

	public TransmissionRedundancyStateListener(ActivityLevel level, TransmissionSettings settings,
			ClientsManager clientsManager) {
		super(level);
		this.settings = settings;
		// Only ActivityLevel.Active counts as active; any other starting level leaves the flag
		// false.
		this.settings.setActive(level.equals(ActivityLevel.Active));
	}

	@Override
	public void transitionToActive(RedundancyState state) {
		synchronized (lock) {
			logger.info("Transition to Active State: {}", state);
			// The flag is set before the enabled check, so it reflects the new role even when
			// transmission is disabled and no agents are started.
			this.settings.setActive(true);
			if (this.settings.isEnabled()) {
				logger.info("Transmission is enabled, starting up Transmitters");
				this.settings.getClientsManager().startAgents(ActionTrigger.REDUNDANCY_TRANSITION_ACTIVE);
			}
		}
	}

	@Override
	public void transitionToInactive(RedundancyState state) {
		synchronized (lock) {
			logger.info("Transition to Inactive State: {}", state);
			this.settings.setActive(false);
			if (this.settings.isEnabled()) {
				logger.info("Transmission is enabled, shutting down Transmitters");
				this.settings.getClientsManager().stopAgents(ActionTrigger.REDUNDANCY_TRANSITION_INACTIVE);
			}
		}
	}
}
