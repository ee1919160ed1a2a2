package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.ingest.sparkplug.IngestService;
import com.valsaria.mqtt.common.gateway.resource.PersistentResource;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;

/**
 * General context of Injector, including a handle to the ingest service and
 *  our config resource
 *
 * @param <R> resource to inject
 */
public class InjectorContext<R extends PersistentResource>  {
  /**
   * Kept together with its resource so a caller can reach both through one handle. Both are set
   * only in the constructor and never change afterwards.
   */
  private IngestService service;
  private DecodedResource<R> decodedResource;

  public InjectorContext(DecodedResource<R> decodedResource, IngestService service) {
    this.service = service;
    this.decodedResource = decodedResource;
  }

  /**
   * @return the service
   */
  public IngestService getService() {
    return service;
  }

  /**
   * @return the decodedResource
   */
  public DecodedResource<R> getDecodedResource() {
    return decodedResource;
  }
}
