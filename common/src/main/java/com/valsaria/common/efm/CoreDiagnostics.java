/*
 * Publishes six OPC UA diagnostic variables for a device driver and keeps them current: connection
 * state, device name, host, connected flag, port and a refresh-configuration switch.
 * initDiagnosticsTags must run first, because it builds and registers the nodes that onConnect,
 * onDisconnect and start write to, and it installs a write filter on the refresh node. start runs
 * a two-second timer that refreshes the state and connected tags. Writing true to the refresh tag
 * calls refreshMeterConfiguration and starts a second timer that copies
 * meterConfigurationInProgress into the tag until the refresh ends, and stop cancels both timers.
 */
package com.valsaria.common.efm;

import com.valsaria.common.efm.device.connection.ConnectionListener;
import com.valsaria.common.efm.device.connection.DisconnectCause;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilterContext;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CoreDiagnostics extends AbstractDiagnostics implements ConnectionListener {

	private static Logger logger = LoggerFactory.getLogger(CoreDiagnostics.class.getName());

	private static final String CONNECTION_STATE_TAG = "Connection State";
	private static final String DEVICE_NAME_TAG = "Device Name";
	private static final String HOST_NAME_TAG = "Hostname";
	private static final String IS_CONNECTED_TAG = "Is Connected";
	private static final String PORT_TAG = "Port";
	private static final String REFRESH_CONFIG_TAG = "Refresh Configuration";

	/**
	 * Supplies every tag value, plus the node context, node manager, device context and
	 * diagnostics folder that the tags are built with and registered in.
	 */
	private final EfmDeviceDriver efmDriver;
	
	/**
	 * Follows connect and disconnect events only; the Is Connected tag reads getConnectionStatus()
	 * instead.
	 */
	private boolean connected;
	private Timer timer;
	/**
	 * Kept so that re-initialisation and stop can cancel the previous filter's timer thread.
	 */
	private RefreshConfigInterceptFilter refreshConfigInterceptFilter;
	
	private UaVariableNode uaVarNodeConnectionState;
	private UaVariableNode uaVarNodeDeviceName;
	private UaVariableNode uaVarNodeHostName;
	private UaVariableNode uaVarNodeIsConnected;
	private UaVariableNode uaVarNodePort;
	private UaVariableNode uaVarNodeRefreshConfig;
	
	public CoreDiagnostics(String type, EfmDeviceDriver efmDriver) {
		super(type);
		this.efmDriver = efmDriver;
	}

    @Override
    public void onConnect() throws Exception {
        // Rewrites all six tags with GOOD quality, which clears a BAD marking left by a trial
        // expiry.
        setDiagnosticsTagsStatus(StatusCode.GOOD);
        connected = true;
    }

    @Override
    public void onDisconnect(DisconnectCause disconnectCause) {
    	// Written before the branch, so for every cause the tag reads false with GOOD quality.
    	uaVarNodeIsConnected.setValue(new DataValue(new Variant(false), StatusCode.GOOD, DateTime.now()));
        
        if (disconnectCause == DisconnectCause.TRIAL_EXPIRED) {
            logger.debug("Disconnected - Setting diagnostic Tags to Quality {}", StatusCode.BAD);
            // Every tag is rewritten with BAD quality, and Is Connected then takes
            // getConnectionStatus() in place of the false written above.
            setDiagnosticsTagsStatus(StatusCode.BAD);
        } else {
            logger.debug("Disconnected - because {}", disconnectCause);
        }
        connected = false;
    }
	
	/**
	 * Supplies the Is Connected value at initialisation, on status changes and on every monitor
	 * tick.
	 */
	protected abstract boolean getConnectionStatus();
    protected abstract void refreshMeterConfiguration();
	/**
	 * Feeds the Refresh Configuration tag's value, and the refresh timer also reads it to decide
	 * when to stop polling.
	 */
	protected abstract boolean meterConfigurationInProgress();

    public void start() {
		// Writes with GOOD quality whatever the earlier status, so after a BAD marking these two
		// tags return to GOOD on the next tick while the other four stay BAD.
		TimerTask diagTagsMonitor = new TimerTask() {
			@Override
			public void run() {
				uaVarNodeConnectionState.setValue(new DataValue(new Variant(efmDriver.getStatus()), StatusCode.GOOD, DateTime.now()));
				uaVarNodeIsConnected.setValue(new DataValue(new Variant(getConnectionStatus()), StatusCode.GOOD, DateTime.now()));
			}
		};

		timer = new Timer(efmDriver.getDeviceContext().getName()+"-DiagTagsMonitorTimer");
        final long DIAG_TAGS_REFRESH_INTERVAL = 2000L;
        // The first run is after 2 s and then every 2 s, on a thread named after the device.
        timer.scheduleAtFixedRate(diagTagsMonitor, DIAG_TAGS_REFRESH_INTERVAL, DIAG_TAGS_REFRESH_INTERVAL);
	}

	public void stop() {
		// Throws NullPointerException if start was never called, because timer is only assigned
		// there.
		timer.cancel();
		if (refreshConfigInterceptFilter != null) {
			refreshConfigInterceptFilter.cancelTimer();
		}
	}

    public boolean isConnected() {
        return connected;
    }

	/**
	 * Each tag is built the same way: node id and browse name come from the device context and the
	 * tag text, access is read/write, and an initial value with GOOD quality is set before the
	 * node is registered.
	 */
	protected void initDiagnosticsTags() {
		logger.debug("Initializing Core Diagnostic Tags");

		uaVarNodeConnectionState = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(CONNECTION_STATE_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(CONNECTION_STATE_TAG))
				.setDisplayName(new LocalizedText(CONNECTION_STATE_TAG))
				.setDataType(OpcUaDataType.String.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		uaVarNodeConnectionState.setValue(new DataValue(new Variant(efmDriver.getStatus()), StatusCode.GOOD, DateTime.now()));
		
		uaVarNodeDeviceName = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(DEVICE_NAME_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(DEVICE_NAME_TAG))
				.setDisplayName(new LocalizedText(DEVICE_NAME_TAG))
				.setDataType(OpcUaDataType.String.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		uaVarNodeDeviceName.setValue(new DataValue(new Variant(efmDriver.getDeviceContext().getName()), StatusCode.GOOD, DateTime.now()));
		
		uaVarNodeHostName = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(HOST_NAME_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(HOST_NAME_TAG))
				.setDisplayName(new LocalizedText(HOST_NAME_TAG))
				.setDataType(OpcUaDataType.String.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		uaVarNodeHostName.setValue(new DataValue(new Variant(efmDriver.getDeviceSettings().getHost()), StatusCode.GOOD, DateTime.now()));
		
		uaVarNodeIsConnected = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(IS_CONNECTED_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(IS_CONNECTED_TAG))
				.setDisplayName(new LocalizedText(IS_CONNECTED_TAG))
				.setDataType(OpcUaDataType.Boolean.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		uaVarNodeIsConnected.setValue(new DataValue(new Variant(getConnectionStatus()), StatusCode.GOOD, DateTime.now()));
		
		uaVarNodePort = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(PORT_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(PORT_TAG))
				.setDisplayName(new LocalizedText(PORT_TAG))
				.setDataType(OpcUaDataType.Int16.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		// The node's data type is Int16.
		uaVarNodePort.setValue(new DataValue(new Variant(efmDriver.getDeviceSettings().getPort()), StatusCode.GOOD, DateTime.now()));
		
		uaVarNodeRefreshConfig = UaVariableNode.build(efmDriver.getNodeContext(), b -> b
				.setNodeId(efmDriver.getDeviceContext().nodeId(REFRESH_CONFIG_TAG))
				.setBrowseName(efmDriver.getDeviceContext().qualifiedName(REFRESH_CONFIG_TAG))
				.setDisplayName(new LocalizedText(REFRESH_CONFIG_TAG))
				.setDataType(OpcUaDataType.Boolean.getNodeId())
				.setTypeDefinition(NodeIds.BaseDataVariableType)
				.setAccessLevel(AccessLevel.READ_WRITE)
				.setUserAccessLevel(AccessLevel.READ_WRITE)
				.build());
		uaVarNodeRefreshConfig.setValue(new DataValue(new Variant(meterConfigurationInProgress()), StatusCode.GOOD, DateTime.now()));
		
		// Cancels the old filter's timer before replacing the filter, so repeated initialisation
		// does not leave its timer thread running.
		if (refreshConfigInterceptFilter != null) {
			refreshConfigInterceptFilter.cancelTimer();
		}
		refreshConfigInterceptFilter = new RefreshConfigInterceptFilter(uaVarNodeRefreshConfig);
        // Added to the node's filter chain, so writes to this tag pass through writeAttribute.
        uaVarNodeRefreshConfig.getFilterChain().addLast(refreshConfigInterceptFilter);
        
		efmDriver.getNodeManager().addNode(uaVarNodeConnectionState);
		efmDriver.getNodeManager().addNode(uaVarNodeDeviceName);
		efmDriver.getNodeManager().addNode(uaVarNodeHostName);
		efmDriver.getNodeManager().addNode(uaVarNodeIsConnected);
		efmDriver.getNodeManager().addNode(uaVarNodePort);
		efmDriver.getNodeManager().addNode(uaVarNodeRefreshConfig);
		
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodeConnectionState);
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodeDeviceName);
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodeHostName);
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodeIsConnected);
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodePort);
		efmDriver.getDiagnosticsFolder().addOrganizes(uaVarNodeRefreshConfig);
    }
    
    /**
     * Refreshes every tag from its live source and stamps each with the given quality and the
     * current time.
     */
    private void setDiagnosticsTagsStatus(StatusCode statusCode) {
        uaVarNodeConnectionState.setValue(new DataValue(new Variant(efmDriver.getStatus()), statusCode, DateTime.now()));
        uaVarNodeDeviceName.setValue(new DataValue(new Variant(efmDriver.getDeviceContext().getName()), statusCode, DateTime.now()));
        uaVarNodeHostName.setValue(new DataValue(new Variant(efmDriver.getDeviceSettings().getHost()), statusCode, DateTime.now()));
        uaVarNodeIsConnected.setValue(new DataValue(new Variant(getConnectionStatus()), statusCode, DateTime.now()));
        uaVarNodePort.setValue(new DataValue(new Variant(efmDriver.getDeviceSettings().getPort()), statusCode, DateTime.now()));
        uaVarNodeRefreshConfig.setValue(new DataValue(new Variant(meterConfigurationInProgress()), statusCode, DateTime.now()));
    }
    
	/**
	 * Intercepts writes to the Refresh Configuration tag and turns a write of true into a
	 * configuration refresh plus a timer task that tracks its progress.
	 */
	private class RefreshConfigInterceptFilter implements AttributeFilter {

		private final UaVariableNode uaVarNodeRefreshConfig;
        
        /**
         * Set to null by cancelTimer; writeAttribute creates a new one when needed, because a
         * cancelled Timer cannot schedule again.
         */
        private Timer timer;
        /**
         * The progress task currently scheduled, or null when none is running.
         */
        private TimerTask timerTask;
        
		private RefreshConfigInterceptFilter(UaVariableNode uaVarNodeRefreshConfig) {
			this.uaVarNodeRefreshConfig = uaVarNodeRefreshConfig;
            
            // One timer thread per filter, created when the tags are built and again on the next refresh after stop.
            timer = new Timer(efmDriver.getDeviceContext().getName()+"-RefreshMeterConfigTimer");
		}

		private void cancelTimer() {
			if (timer != null) {
				// Discards any scheduled progress task and ends the timer thread.
				timer.cancel();
				timer = null;
			}
			timerTask = null;
		}

        @Override
		public void writeAttribute(AttributeFilterContext attributeFilterContext,
				AttributeId attributeId, Object value) throws UaException {
			// Only Value writes that carry a Boolean act here; other attributes and value types go
			// straight to the forwarding write below.
			if (attributeId == AttributeId.Value) {
				DataValue dataValue = (DataValue) value;
				if(dataValue.getValue().getValue() instanceof Boolean) {
					if((boolean) dataValue.getValue().getValue() == true) {
						
						// Runs synchronously inside the client's write, before the progress task
						// is scheduled.
						refreshMeterConfiguration();

                        // Keep the tag in sync until the configuration refresh has finished
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                uaVarNodeRefreshConfig.setValue(new DataValue(new Variant(meterConfigurationInProgress()), StatusCode.GOOD, DateTime.now()));
                                // Once the refresh has finished, the tag has just been set to
                                // false and the task cancels itself, leaving the timer idle.
                                if(!meterConfigurationInProgress() && timerTask != null) {
                                	timerTask.cancel();
                                    timerTask = null;
                                }
                            }
                        };

                        final long REFRESH_CONFIG_TIMER_REFRESH_INTERVAL = 2000L;
                        if (timer == null) {
                            timer = new Timer(efmDriver.getDeviceContext().getName()+"-RefreshMeterConfigTimer");
                        }
                        // The first check is after 2 s and then every 2 s; a refresh lasting 5 s,
                        // for example, is seen as finished on the third run at 6 s.
                        timer.scheduleAtFixedRate(timerTask, REFRESH_CONFIG_TIMER_REFRESH_INTERVAL, REFRESH_CONFIG_TIMER_REFRESH_INTERVAL);
					} else {
						logger.trace("'Refresh Configuration' has gone false");
                        // Writing false stops the progress tracking, but this branch does not stop
                        // the refresh that is already running.
                        if(timerTask != null) {
                            timerTask.cancel();
                            timerTask = null;
                        }
					}
				}
			}				
			
			// The write is always forwarded, so the written value is stored on the node; a true
			// stays until the progress task overwrites it.
			attributeFilterContext.writeAttribute(attributeId, value);
		}
	}
}
