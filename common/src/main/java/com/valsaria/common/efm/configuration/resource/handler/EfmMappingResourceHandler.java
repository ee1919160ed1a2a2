/*
 * Gives mapping resources their own handler type and inherits all CSV file handling unchanged; the
 * constructor only passes its arguments up.
 */
package com.valsaria.common.efm.configuration.resource.handler;

import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

public abstract class EfmMappingResourceHandler<R> extends EfmCsvConfigFileResourceHandler<R> {
    protected EfmMappingResourceHandler(GatewayContext gatewayContext, ResourceTypeMeta<R> meta) {
        super(gatewayContext, meta);
    }
}
