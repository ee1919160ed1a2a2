/*
 * Callbacks for observers of an ingest service: statistics changes, connection status changes,
 * optionally for one edge node, a pending disconnect, and a query whether agent startup is still
 * running.
 */
package com.valsaria.ingest.sparkplug;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;

public interface IngestInfoListener {

	public void ingestInfoChanged(IngestInfo ingestInfo);
	
	public void ingestConnectionStatusChanged(IngestService ingestService, IngestInfo ingestInfo, ConnectionEvent event);

	void ingestConnectionStatusChanged(IngestService ingestService, IngestInfo ingestInfo, ConnectionEvent event, EdgeNodeDescriptor edgeNodeDescriptor);

	public boolean isAgentStartupInProgress();

	void disconnectPending(IngestService ingestService);
}
