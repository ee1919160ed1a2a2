package com.valsaria.mqtt.distributor.client;

import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.vision.api.client.AbstractClientModuleHook;

public class DistributorClientHook extends AbstractClientModuleHook {
    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        // Registers the functions under system.valsaria.distributor in client scripting; the
        // base hook is initialized first.
        manager.addScriptModule("system.valsaria.distributor", new ClientScriptModule(), new PropertiesFileDocProvider());
    }
}
