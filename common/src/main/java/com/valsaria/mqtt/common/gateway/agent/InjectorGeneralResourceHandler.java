/*
 * Reacts to an update of the singleton general resource by restarting the injector through the
 * shared InjectorManager. Agents and services are stopped, the resource's enabled flag is copied
 * into the shared InjectorModuleSettings, and the injector is started again. The start checks
 * therefore read the new flag.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.mqtt.common.gateway.resource.GeneralResource;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultSingletonResourceHandler;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.config.ResourceValidator;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InjectorGeneralResourceHandler<R extends GeneralResource> extends DefaultSingletonResourceHandler<R> {

    private static Logger logger = LoggerFactory.getLogger(InjectorGeneralResourceHandler.class.getName());

    private InjectorModuleSettings settings;

    private InjectorManager manager;

    public InjectorGeneralResourceHandler(GatewayContext context,
                                          ResourceTypeMeta<R> meta,
                                          InjectorModuleSettings settings,
                                          InjectorManager manager,
                                          ResourceValidator<R> validator) {
        super(context, meta, validator);
        this.settings = settings;
        this.manager = manager;
    }

    @Override
    protected void onResourceUpdated(R resource) {
        logger.info("General Resource Updated: {}", resource.getClass());
        onRecordUpdate(resource);
    }

    private void onRecordUpdate(R resource) {
        manager.stopInjector(ActionTrigger.RECORD_UPDATED);
        // This is set between the stop and the start because startInjector runs
        // performFullStartChecks, which reads isEnabled. A resource that is disabled here leaves
        // agents and services stopped. Re-enabling the resource starts them again.
        settings.setEnabled(resource.isEnabled());
        manager.startInjector(ActionTrigger.RECORD_UPDATED);
    }
}
