package com.valsaria.mqtt.transmission.designer;

import com.valsaria.mqtt.transmission.client.ClientScriptModule;
import com.valsaria.mqtt.transmission.eventstream.handler.designer.EventStreamHandlerDesignRegistry;
import com.inductiveautomation.ignition.common.licensing.LicenseState;
import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.ignition.designer.model.AbstractDesignerModuleHook;
import com.inductiveautomation.ignition.designer.model.DesignerContext;
import com.inductiveautomation.ignition.designer.model.DesignerModuleHook;

/**
 * 
 * Designer Hook
 *
 */
public class TransmissionDesignerHook extends AbstractDesignerModuleHook implements DesignerModuleHook {
	
	/**
	 * Created in startup and handed to both the Event Stream registry and the script manager, so
	 * both share one instance; initializeScriptManager relies on startup having set it.
	 */
	private ClientScriptModule clientScriptModule;

	@Override
	public void startup(DesignerContext context, LicenseState activationState) throws Exception {
		super.startup(context, activationState);
		
		//initialize the scripting interface
		clientScriptModule = new ClientScriptModule();
		
		// if event stream module then register the event stream design time hooks
		if (context.getModule("com.inductiveautomation.eventstream") != null) {
			// Registration happens only when the Event Stream module is present, so its designer
			// classes are touched only when it is loaded.
			EventStreamHandlerDesignRegistry.getInstance(context).register(
					clientScriptModule);
		}
	
	}		
	
	@Override
	public void initializeScriptManager(ScriptManager manager) {
		// Exposed to scripts as system.valsaria.transmission; renaming this path breaks existing
		// scripts that call it.
		super.initializeScriptManager(manager);
		
		//instantiate the interface in the scripting context
		manager.addScriptModule("system.valsaria.transmission", 
		                         clientScriptModule, 
		                         new PropertiesFileDocProvider());
	}
}
