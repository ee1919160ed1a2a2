package com.valsaria.mqtt.transmission.client;

import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.vision.api.client.AbstractClientModuleHook;

public class TransmissionClientHook extends AbstractClientModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        // Registers the functions under the system.valsaria.transmission namespace, after the
        // superclass setup, with documentation hints read from a properties file.
        manager.addScriptModule("system.valsaria.transmission", new ClientScriptModule(),
                new PropertiesFileDocProvider());
    }
}
