/*
 * Implements the config create, read, update and delete operations by handing each call, with its
 * arguments unchanged, to a remote proxy of the gateway module. Exceptions from the proxy
 * propagate to the caller.
 */
package com.valsaria.mqtt.distributor.client;

import com.valsaria.mqtt.distributor.common.DistributorAbstractScriptModule;
import com.valsaria.mqtt.distributor.common.DistributorRPC;
import com.inductiveautomation.ignition.client.gateway_interface.ModuleRPCFactory;

import java.util.List;
import java.util.Map;

public class ClientScriptModule extends DistributorAbstractScriptModule {

	/**
	 * The proxy is built once, when the module is constructed; the string names the gateway module
	 * the calls are routed to.
	 */
	private final DistributorRPC rpc = ModuleRPCFactory.create("com.valsaria.mqtt.distributor.gateway", DistributorRPC.class);	
	
	@Override
	protected void createConfigImpl(String tagPath, Map<String, Object> msg) throws Exception {
		rpc.createConfig(tagPath, msg);
		
	}

	@Override
	protected List<Map<String, Object>> readConfigImpl(String tagPath) throws Exception {
		return rpc.readConfig(tagPath);
	}

	@Override
	protected void updateConfigImpl(String tagPath, Long identifier, String collisionPolicy, Map<String, Object> msg) throws Exception {
		// Identifier and collision policy are passed as given, without checks here, so null values
		// reach the RPC call.
		rpc.updateConfig(tagPath, identifier, collisionPolicy, msg);
		
	}

	@Override
	protected void deleteConfigImpl(String tagPath, Long identifier) throws Exception {
		rpc.deleteConfig(tagPath, identifier);
		
	}

}
