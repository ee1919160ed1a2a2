/*
 * Checks MQTT logins against a username-to-UserRecord map built by the list constructor.
 */
package com.valsaria.mqtt.distributor.gateway.impl;

import com.valsaria.mqtt.distributor.gateway.record.UserRecord;

import io.moquette.spi.security.IAuthenticator;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CirrusAuthenticator implements IAuthenticator {

	private static Logger logger = LogManager.getLogger(CirrusAuthenticator.class.getName());

	/**
	 * Static, so each list constructor replaces the map for all instances; the no-argument
	 * constructor leaves it as is, which is null if none was ever built.
	 */
	private static Map<String, UserRecord> records;

	public CirrusAuthenticator() {
	};

	public CirrusAuthenticator(List<UserRecord> recordsList) {

		records = new Hashtable<String, UserRecord>();

		if (recordsList != null) {
			for (UserRecord record : recordsList) {
				logger.debug("Adding record: " + record.getUsername());
				// A later record with the same username replaces the earlier one; Hashtable
				// rejects a null username with a NullPointerException.
				records.put(record.getUsername(), record);
			}
		}
	}

	/**
	 * Grants only a known user whose stored and supplied passwords are both null, or whose stored
	 * password equals the supplied bytes decoded with the platform default charset.
	 */
	public boolean checkValid(String username, byte[] password) {

		UserRecord record = records.get(username);
		if (record != null) {
			if (record.getPassword() == null && password == null)
				return true;
			else if (record.getPassword() == null && password != null)
				return false;
			else if (record.getPassword() != null && password == null)
				return false;
			else {
				if (record.getPassword().equals(new String(password)))
					return true;
			}
		}
		return false;
	}
}
