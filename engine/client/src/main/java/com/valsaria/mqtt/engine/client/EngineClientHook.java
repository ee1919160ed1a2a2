package com.valsaria.mqtt.engine.client;

import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;
import com.inductiveautomation.vision.api.client.AbstractClientModuleHook;

public class EngineClientHook extends AbstractClientModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        // Scripts reach these functions under system.valsaria.engine, so renaming this path
        // breaks existing client scripts.
        manager.addScriptModule("system.valsaria.engine",
                new ClientScriptModule(),
                new PropertiesFileDocProvider()
        );
    }

}
