/*
 * Answers ingest-service connection events by pushing Sparkplug BIRTH messages that the
 * InjectorManager builds, and pushes DEATH messages when a disconnect is pending. Subclasses
 * supply the manager and the list of injector contexts for a server set. The set name taken from
 * the service's server-set pair selects both the push policy and the agents whose births or deaths
 * are gathered. The sendAllProps flag is passed straight through to birth generation.
 */
package com.valsaria.mqtt.common.gateway.agent;

import com.valsaria.ingest.sparkplug.ConnectionEvent;
import com.valsaria.ingest.sparkplug.IngestInfo;
import com.valsaria.ingest.sparkplug.IngestInfoListener;
import com.valsaria.ingest.sparkplug.IngestService;
import com.valsaria.mqtt.common.model.PushPolicy;

import java.util.Collection;
import java.util.List;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InjectorInfoListener implements IngestInfoListener {

    /**
     * This is the last argument of getAgentBirths in both status handlers. Nothing here assigns
     * it, so it stays false unless a subclass sets it.
     */
    protected boolean sendAllProps;

    private static Logger logger = LoggerFactory.getLogger(InjectorInfoListener.class.getName());

    public abstract InjectorManager getInjectorManager();

    /**
     * The push-policy checks in ingestConnectionStatusChanged loop over this list. An empty list
     * passes both checks, so births are pushed.
     */
    public abstract List<InjectorContext<?>> getEndpointInjectorContextList(String setName);

    @Override
    public void ingestConnectionStatusChanged(IngestService ingestService, IngestInfo ingestInfo, ConnectionEvent connectionEvent) {
        logger.info("'{}' - Ingest connection status changed to: '{}'", ingestService.getName(), ingestInfo.getConnectedStatusMessage());
        // Births are pushed only when the service is enabled, the info reports it connected and
        // the event asks for births. Any other combination only logs the three flags.
        if (ingestService.isEnabled() && ingestInfo.isConnected() && connectionEvent.isPushBirths()) {
            PushPolicy pushPolicy = getInjectorManager().getPushPolicy(ingestService.getServerSetPair().setName());
            List<InjectorContext<?>> injectorContextList = getEndpointInjectorContextList(ingestService.getServerSetPair().setName());

            // The loop returns at the first context that matches a rule. Under PUSH_TO_ANY, one
            // connected context is enough to skip the push. Under PUSH_TO_ALL, one disconnected
            // context is enough. If getPushPolicy returned null because no agent has this set
            // name, neither rule fires and births are pushed.
            for (InjectorContext<?> injectorContext : injectorContextList) {
                if (pushPolicy == PushPolicy.PUSH_TO_ANY && injectorContext.getService().isConnected()) {
                    logger.debug("Not publishing BIRTH sequences on reconnect for PUSH_TO_ANY as other Injest Services are connected");
                    return;
                }
                if (pushPolicy == PushPolicy.PUSH_TO_ALL && !injectorContext.getService().isConnected()) {
                    logger.debug("Not publishing BIRTH sequences on reconnect for PUSH_TO_ALL as other Injest Services are still not connected");
                    return;
                }
            }
            // The false argument is forceScan. When the license, running, enabled or redundancy
            // check fails, the manager returns an empty collection rather than null, so the loop
            // below then pushes nothing.
            Collection<Message> births = getInjectorManager().getAgentBirths(ingestService.getServerSetPair().setName(),
                    ActionTrigger.CONNECTION_ESTABLISHED,
                    connectionEvent.getEventTime(),
                    connectionEvent.getHistoryFlushType(),
                    false,
                    sendAllProps);
            logger.debug("Found {} BIRTHS to push for {} with getHistoryFlushType={}", births == null ? "0" : births.size(), ingestService.getName(), connectionEvent.getHistoryFlushType());
            for (Message birth : births) {
                logger.info("'{}' - Pushing birth on topic: {}", ingestService.getName(), birth.getTopic());
                ingestService.push(birth.getTopic(), birth.getPayload());
            }
        } else {
            logger.info("Not pushing BIRTHs for {} with isEnabled={}, isConnected={}, and isPushBirths={}", ingestService.getName(), ingestService.isEnabled(), ingestInfo.isConnected(), connectionEvent.isPushBirths());
        }
    }

    public void ingestConnectionStatusChanged(IngestService ingestService, IngestInfo ingestInfo, ConnectionEvent connectionEvent, EdgeNodeDescriptor edgeNodeDescriptor) {
        logger.info("'{}' - Ingest connection status changed to: '{}' for {}", ingestService.getName(), ingestInfo.getConnectedStatusMessage(), edgeNodeDescriptor);
        if (ingestService.isEnabled() && ingestInfo.isConnected() && connectionEvent.isPushBirths()) {
            Collection<Message> birthPairs = getInjectorManager().getAgentBirths(ingestService.getServerSetPair().setName(),
                    ActionTrigger.CONNECTION_ESTABLISHED,
                    connectionEvent.getEventTime(),
                    connectionEvent.getHistoryFlushType(),
                    false,
                    sendAllProps);
            logger.debug("Found {} BIRTHS to push for {} with HistoryFlushType={}", birthPairs == null ? "0" : birthPairs.size(), ingestService.getName(), connectionEvent.getHistoryFlushType());
            for (Message birthPair : birthPairs) {
                // Messages are compared by the edge node descriptor of their topic. Births for
                // other nodes in the set are built and then dropped.
                if (birthPair.getTopic().getEdgeNodeDescriptor().equals(edgeNodeDescriptor)) {
                    logger.info("'{}' - Pushing birth on topic: {}", ingestService.getName(), birthPair.getTopic());
                    ingestService.push(birthPair.getTopic(), birthPair.getPayload());
                }
            }
        }

    }

    @Override
    public void disconnectPending(IngestService ingestService) {
        logger.debug("'{}' - Fetching DEATH messages..", ingestService.getName());
        // Deaths are fetched for the service's own set. As with births, an unlicensed, stopped,
        // disabled or inactive manager returns an empty collection, so nothing is pushed.
        Collection<Message> deaths = getInjectorManager().getAgentDeaths(ingestService.getServerSetPair().setName());
        for (Message death : deaths) {
            logger.debug("'{}' - Pushing death on topic {} and payload={}", ingestService.getName(), death.getTopic(), death.getPayload().toString());
            ingestService.push(death.getTopic(), death.getPayload());
        }
    }

}
