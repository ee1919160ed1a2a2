/*
 * Decides whether an MQTT client may read or write a topic. setUsers turns each user's
 * comma-separated ACL string into read and write lists of topic filters. canRead and canWrite then
 * match a topic against the relevant list with SubscriptionsStore.matchTopics, granting on the
 * first match. All state is static, so every instance shares it. A null user gets full access when
 * anonymous access is allowed and none otherwise.
 */
package com.valsaria.mqtt.distributor.gateway.impl;

import com.valsaria.mqtt.distributor.gateway.record.UserRecord;

import io.moquette.spi.impl.subscriptions.SubscriptionsStore;
import io.moquette.spi.security.IAuthorizator;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CirrusAuthorizer implements IAuthorizator {
	
	private static Logger logger = LoggerFactory.getLogger(CirrusAuthorizer.class.getName());
	
	/**
	 * Maps a trimmed username to a map whose "R" and "W" keys hold that user's read and write
	 * topic filters.
	 */
	private static Map<String, Map<String, List<String>>> users = new Hashtable<String, Map<String,List<String>>>();
	/**
	 * False until setAllowAnonymous is called.
	 */
	private static boolean allowAnonymous;	
	
	/**
	 * Adds or replaces entries per username; users absent from a later list keep their old ACLs.
	 */
	public static void setUsers(List<UserRecord> recordsList) {
		if(recordsList != null) {
			for(UserRecord record : recordsList) {				
				//Split the list
				String[] aclsArray = record.getACLs().trim().split(",");						
				String username = record.getUsername().trim();
				if(aclsArray != null && aclsArray.length > 0) {					
					Map<String, List<String>> topics = new Hashtable<String, List<String>>();
					topics.put("R", new ArrayList<String>());
					topics.put("W", new ArrayList<String>());					
					for(String acl : aclsArray) {
						String aclString = acl.trim();
						int spaceIndex = aclString.indexOf(" ");
						//Handle bad ones gracefully
						if(spaceIndex > 0) {
							String access = aclString.substring(0, spaceIndex).trim();
							String topic = aclString.substring(spaceIndex+1).trim();
							logger.trace("Adding ACL access: {}, topic: {}", access, topic);
							//Invalid if either string is empty or null
							if(access==null || access.length() <= 0 || topic==null || topic.length() <= 0) {
								logger.warn("Invalid ACL for user: {} :: {}", username, acl);
								continue;
							}							
							
							// Access is matched case-sensitively and only R, W or RW add a topic;
							// anything else, such as "r a/b", passes the check above and is
							// dropped without a warning.
							if("R".equals(access) || "RW".equals(access)){
								logger.trace("Adding read subscription: {} :: {}", username, topic);
								topics.get("R").add(topic);
							}
							if("W".equals(access) || "RW".equals(access)) {
								logger.trace("Adding write subscription: {} :: {}", username, topic);
								topics.get("W").add(topic);
							}
						} else {
							logger.warn("Invalid ACL for user: {} :: {}", username, acl);
						}
					}
					//Add the user's read and write topic lists
					users.put(record.getUsername().trim(), topics);
				} else {
					logger.info("No ACLs for {}", record.getUsername());
				}
			}
		}
	}
	
	public static void setAllowAnonymous(boolean allow) {
		logger.trace("Setting allow anonymous to {}", allow);
		allowAnonymous = allow;
	}

	@Override
	public boolean canRead(String topic, String user, String client) {
		
		logger.trace("Can Read? Checking on topic: {}", topic);
		logger.trace("Can Read? Checking on client: {}", client);
		logger.trace("Can Read? Checking on user: {}", user);		
		
		logger.trace("Allow anonymous? {}", allowAnonymous);
		
		// The anonymous check runs first; a named user is always judged by its ACLs even when
		// anonymous access is on.
		if(user == null && allowAnonymous)
			return true;					
		
		//Unknown or anonymous users have no topics
		Map<String, List<String>> userTopics = user == null ? null : users.get(user);
		List<String> readTopics = userTopics == null ? null : userTopics.get("R");
		
		if(readTopics != null) {
			for(String subTopic : readTopics) {			
				// The first argument is the published topic and the second the stored filter, so a
				// filter "sensors/#" allows "sensors/a/b".
				if(SubscriptionsStore.matchTopics(topic, subTopic)) {					
					logger.trace("\tCan Read? true");
					return true;
				}
			}
		}	
		
		logger.trace("\tCan Read? false");
		return false;			
	}

	@Override
	public boolean canWrite(String topic, String user, String client) {
		
		logger.trace("Can Write? Checking on topic: {}", topic);
		logger.trace("Can Write? Checking on client: {}", client);
		logger.trace("Can Write? Checking on user: {}", user);
		
		if(user == null && allowAnonymous)
			return true;		
		
		//Unknown or anonymous users have no topics
		Map<String, List<String>> userTopics = user == null ? null : users.get(user);
		List<String> writeTopics = userTopics == null ? null : userTopics.get("W");
		
		if(writeTopics != null) {
			for(String subTopic : writeTopics) {
				// Same matching as canRead, against the write list.
				if(SubscriptionsStore.matchTopics(topic, subTopic)) {					
					logger.trace("\tCan Write? true");
					return true;
				}
			}
		}
		
		logger.trace("\tCan Write? false");
		return false;
	}
	
	

}
