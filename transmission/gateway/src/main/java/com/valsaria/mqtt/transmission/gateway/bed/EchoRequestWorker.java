/*
 * A one-shot watchdog that sleeps for the timeout, then disconnects the transmission client from
 * its MQTT server. An interrupt during the sleep ends it without disconnecting.
 */
package com.valsaria.mqtt.transmission.gateway.bed;

import com.valsaria.mqtt.transmission.gateway.TransmissionClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchoRequestWorker implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(EchoRequestWorker.class.getName());
	
	private final TransmissionClient transmissionClient; 
    private final int echoRequestTimeout; 
	
	public EchoRequestWorker(TransmissionClient transmissionClient, int echoRequestTimeout) {
		this.transmissionClient = transmissionClient;
		this.echoRequestTimeout = echoRequestTimeout;
	}
	
	@Override
	public void run() {
		try {
			logger.trace("Echo Timer Reset - waiting up to {} seconds for ECHO request before timeout.", echoRequestTimeout);
			// Seconds are converted to milliseconds, so 30 sleeps 30,000 ms.
			Thread.sleep(echoRequestTimeout * 1000);		
			if (transmissionClient != null) {
				logger.warn("Disconnecting from MQTT Server due to ECHO request timeout of {} seconds.", echoRequestTimeout);
				transmissionClient.disconnectFromTargetServer(false);
			}
		} catch (Exception e) {
			// Reached when the sleep is interrupted by a reset or shutdown.
			logger.trace("Echo timeout cancelled");
		}
	}
}
