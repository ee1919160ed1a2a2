/*
 * Base for device drivers that publish an OPC UA folder per device and keep a FlowCal CFX file per
 * meter, which a CfxFileTransfer then publishes on cron schedules. Subclasses build the device
 * folder with createRootUaFolder. A CfxFileTransferSetter, built from a tag folder path and
 * provider, creates the transfer once the publish-folder tag names an existing directory.
 * scheduleCfxFileTransfer must run after that, since it does nothing while the transfer is null. A
 * tag listener rebuilds and reschedules the transfer when that tag moves to another directory,
 * using the config last saved by scheduleCfxFileTransfer.
 */
package com.valsaria.common.efm;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.efm.device.cfx.EfmDeviceCfxConfig;
import com.valsaria.common.flowcal.cfx.CfxConfig;
import com.valsaria.common.flowcal.cfx.CfxFile;
import com.valsaria.common.flowcal.cfx.CfxFileLock;
import com.valsaria.common.flowcal.cfx.CfxMeterConfig;
import com.valsaria.common.flowcal.cfx.CfxMeterConfigField;
import com.valsaria.common.flowcal.cfx.CfxTerminatorField;
import com.valsaria.common.flowcal.cfx.CfxUtil;
import com.valsaria.common.flowcal.cfx.file.transfer.CfxFileTransfer;
import com.valsaria.common.flowcal.cfx.file.transfer.CfxFileTransferListener;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.util.TagUtils;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.event.InvalidListenerException;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.opcua.server.api.DeviceContext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EfmDeviceDriver extends ManagedAddressSpaceWithLifecycle implements CfxFileTransferListener {
	private static Logger logger = LoggerFactory.getLogger(EfmDeviceDriver.class.getName());

	private final DeviceContext deviceContext;
	private final EfmDeviceSettings deviceSettings;

	private UaFolderNode rootUaFolder;
	private UaFolderNode diagnosticsFolder;
	private CfxFileTransferSetter cfxFileTransferSetter;
	/**
	 * Null until setCfxFileTransfer passes all its checks; replaced by the tag listener when the
	 * publish folder changes.
	 */
	private CfxFileTransfer cfxFileTransfer;
	/**
	 * Saved by scheduleCfxFileTransfer so that a rebuilt transfer can be scheduled the same way;
	 * stays null if scheduling was never reached with a transfer present.
	 */
	private EfmDeviceCfxConfig efmDeviceCfxConfig;
	
	public EfmDeviceDriver(DeviceContext deviceContext, EfmDeviceSettings deviceSettings) {
		super(deviceContext.getServer());
		
		this.deviceContext = deviceContext;
		this.deviceSettings = deviceSettings;
	}
	
	public abstract String getStatus();
	
	public GatewayContext getGatewayContext() {
		return deviceContext.getGatewayContext();
	}

	public DeviceContext getDeviceContext() {
		return deviceContext;
	}

	public EfmDeviceSettings getDeviceSettings() {
		return deviceSettings;
	}

	/**
	 * The node id is the plain device name, while the browse and display names wrap it in
	 * brackets, so a device named Well7 shows as [Well7]. The result is kept in rootUaFolder for
	 * later lookups.
	 */
	protected void createRootUaFolder() {
		UaFolderNode rootNode =
			new UaFolderNode(
				getNodeContext(),
				getDeviceContext().nodeId(getDeviceContext().getName()),
				getDeviceContext().qualifiedName(String.format("[%s]", getDeviceContext().getName())),
				new LocalizedText(String.format("[%s]", getDeviceContext().getName()))
				);

		getNodeManager().addNode(rootNode);

		// An inverse Organizes reference to the device context's root node places this folder
		// under that root when the address space is browsed.
		rootNode.addReference(
			new Reference(
				rootNode.getNodeId(),
				NodeIds.Organizes,
				getDeviceContext().getRootNodeId().expanded(),
				Reference.Direction.INVERSE
			)
		);

		rootUaFolder = rootNode;
	}

	/**
	 * Only the field is cleared; the node added in createRootUaFolder is not removed from the node
	 * manager here.
	 */
	protected void deleteRootUaFolder() {
		rootUaFolder = null;
	}
	
	public UaFolderNode getRootUaFolder() {
		return rootUaFolder;
	}

	public UaFolderNode getDiagnosticsFolder() {
		return diagnosticsFolder;
	}

	public void setDiagnosticsFolder(UaFolderNode diagnosticsFolder) {
		this.diagnosticsFolder = diagnosticsFolder;
	}

	public CfxFileTransfer getCfxFileTransfer() {
		return cfxFileTransfer;
	}

	public CfxFileTransferSetter getCfxFileTransferSetter() {
		return cfxFileTransferSetter;
	}

	public void setCfxFileTransferSetter(CfxFileTransferSetter cfxFileTransferSetter) {
		this.cfxFileTransferSetter = cfxFileTransferSetter;
	}


	/**
	 * Picks one of four cases. If publish and cutoff are equal, only the cutoff job is scheduled,
	 * with the true flag. If publish is set and cutoff is set and different, both are scheduled,
	 * publish with false and cutoff with true. If only one of them is set, only that one is
	 * scheduled. If both are blank, nothing is scheduled and setupScheduler is not called. Any
	 * exception is logged, not thrown.
	 */
	public void scheduleCfxFileTransfer(EfmDeviceCfxConfig efmDeviceCfxConfig, List<String> meterIds) {
		logger.info("{} Scheduling CFX File Transfer", deviceContext.getName());

		if (cfxFileTransfer == null) {
			logger.info("{} CFX File Transfer is not enabled. Make sure MQTT Transmission module is installed and Auto-FilePublish is configured.", deviceContext.getName());
			return;
		}
		// Saved before any scheduling, so the listener can reschedule even if the scheduling below
		// throws.
		this.efmDeviceCfxConfig = efmDeviceCfxConfig;

		try {					
			if (efmDeviceCfxConfig.cfxPublishTimeExpression() != null && !efmDeviceCfxConfig.cfxPublishTimeExpression().trim().isEmpty()) {
				// The comparison is exact and untrimmed, so "0 0 * * *" against "0 0 * * * "
				// counts as different and schedules two jobs.
				if (efmDeviceCfxConfig.cfxPublishTimeExpression().equals(efmDeviceCfxConfig.cfxCutoffTimeExpression())){
					cfxFileTransfer.setupScheduler(meterIds);
					logger.info("{} The 'CFX Publish' and 'CFX Cutoff' expressions are identical. Scheduling 'CFX Cutoff' using the '{}' Cron expressoion", deviceContext.getName(), efmDeviceCfxConfig.cfxCutoffTimeExpression());
					cfxFileTransfer.schedule(efmDeviceCfxConfig.cfxCutoffTimeExpression(), true);
				}
				else {
					cfxFileTransfer.setupScheduler(meterIds);
					logger.info("{} Scheduling 'CFX Publish' using the '{}' Cron expressoion", deviceContext.getName(), efmDeviceCfxConfig.cfxPublishTimeExpression());
					cfxFileTransfer.schedule(efmDeviceCfxConfig.cfxPublishTimeExpression(), false);
					if (efmDeviceCfxConfig.cfxCutoffTimeExpression() != null && !efmDeviceCfxConfig.cfxCutoffTimeExpression().trim().isEmpty()) {
						logger.info("{} Scheduling 'CFX Cutoff' using the '{}' Cron expressoion", deviceContext.getName(), efmDeviceCfxConfig.cfxCutoffTimeExpression());
						cfxFileTransfer.schedule(efmDeviceCfxConfig.cfxCutoffTimeExpression(), true);
					}
					else {
						logger.warn("{} The 'CFX Cutoff' functionality is disabled in configuration.", deviceContext.getName());
					}
				}
			}
			else if (efmDeviceCfxConfig.cfxCutoffTimeExpression() != null && !efmDeviceCfxConfig.cfxCutoffTimeExpression().trim().isEmpty()) {
				cfxFileTransfer.setupScheduler(meterIds);
				logger.info("{} The 'CFX Publish' functionality is disabled in configuration. Sheduling 'CFX Cutoff' using the '{}' Cron expression.", deviceContext.getName(), efmDeviceCfxConfig.cfxCutoffTimeExpression());
				cfxFileTransfer.schedule(efmDeviceCfxConfig.cfxCutoffTimeExpression(), true);
			}
			else {
				logger.warn("{} Both 'CFX Publish' and 'CFX Cutoff' functionalitty is disabled in configuration.", deviceContext.getName());
			}
		} catch (Exception e) {
			logger.error("{} Failed to start the CFX File Transfer scheduler", deviceContext.getName(), e);
		}
	}

	/**
	 * Builds a CfxConfig from the meter number, gateway system name, device name and the flow
	 * computer fields. The file lives at the gateway data dir joined with cfxFolderPath, under a
	 * name formed from meterName. The whole read and write runs while synchronized on the object
	 * CfxFileLock returns for that path, so other code locking the same path cannot interleave
	 * with it.
	 */
	public void updateFlowcalCfxFile(EfmDeviceCfxConfig efmDeviceCfxConfig, String cfxFolderPath,
			int meterLogicalNumber, String meterName, com.valsaria.common.sparkplug.model.record.Record record) {
		CfxConfig cfxConfig = new CfxConfig(meterLogicalNumber, getGatewayContext().getSystemPropertiesManager().getSystemName());
		cfxConfig.setMeterConfigPresent(true);
		cfxConfig.setMeterConfigStart(79);
		cfxConfig.setHostTag(getDeviceContext().getName());
		cfxConfig.setFlowComputerBrand(efmDeviceCfxConfig.flowComputerBrand());
		cfxConfig.setFlowComputerModel(efmDeviceCfxConfig.flowComputerModel());
		cfxConfig.setFlowComputerSwVersion(efmDeviceCfxConfig.flowComputerSoftwareVersion());

		String meterCfxDirectory = StringUtils.join(getGatewayContext().getSystemManager().getDataDir(), File.separator, cfxFolderPath);
		String cfxFilePath = CfxUtil.formCfxFilePath(meterName, meterCfxDirectory);
		synchronized (CfxFileLock.get(cfxFilePath)) {
			CfxFile cfxFile = CfxFile.getInstance(meterName, meterCfxDirectory, cfxConfig);
			// A null instance means nothing is written for this meter.
			if (cfxFile != null) {
				CfxMeterConfig cfxMeterConfig = CfxMeterConfig.getInstance(meterLogicalNumber, record);
				cfxMeterConfig.setCfxMeterConfigField(CfxMeterConfigField.FLOW_COMPUTER_BRAND, cfxConfig);
				cfxMeterConfig.setCfxMeterConfigField(CfxMeterConfigField.FLOW_COMPUTER_MODEL, cfxConfig);
				cfxMeterConfig.setCfxMeterConfigField(CfxMeterConfigField.FLOW_COMPUTER_SOFTWARE_VERSION, cfxConfig);
	
				// The file is reread by path to decide between refreshing an existing file and
				// writing a new one.
				CfxFile existingCfxFile = CfxFile.getInstance(meterName, cfxFilePath);
				if (existingCfxFile != null) {
					// An existing file is rewritten only when it has no config, no meter-config
					// flag, or a meter config that differs; otherwise the disk is left untouched.
					if (existingCfxFile.getCfxConfig() == null
							|| !existingCfxFile.getCfxConfig().isMeterConfigPresent()
							|| !cfxMeterConfig.equals(existingCfxFile.getCfxMeterConfig())) {
						existingCfxFile.setCfxMeterConfig(cfxMeterConfig);
						existingCfxFile.toFile();
					}
				}
				else {
					// Only a newly created file gets a history start time, which is set to the
					// current time.
					cfxConfig.setHistoryStartTime(CfxUtil.unixMillisecondsToCfxTimestamp(new Date().getTime()));
					cfxFile.getCfxTerminator().setCfxTerminatorField(CfxTerminatorField.HISTORY_START_TIME, cfxConfig);
					cfxFile.setCfxMeterConfig(cfxMeterConfig);
					cfxFile.toFile();
				}
			}
		}	
	}

	/**
	 * The constructor reads the publish-folder tag once, at tagFolderPath + "/" + the
	 * PUBLISH_FILES_FOLDER metric name. A blank tagFolderPath leaves publishFolderTagPath and
	 * publishFolder null, so setCfxFileTransfer later returns without creating a transfer.
	 */
	protected class CfxFileTransferSetter {
		private final EfmDeviceDriver deviceDriver;
		private final String deviceCfxFolderPath;
		private String tagProvider;
		private String publishFolderTagPath;
		private String publishFolder;

		public CfxFileTransferSetter(EfmDeviceDriver deviceDriver, String deviceCfxFolderPath, String tagFolderPath, String tagProvider) {
			this.deviceDriver = deviceDriver;
			this.deviceCfxFolderPath = deviceCfxFolderPath;
			this.tagProvider = tagProvider;

			if (tagFolderPath == null || tagFolderPath.isBlank()) {
				return;
			}
			else {
				publishFolderTagPath = StringUtils.join(tagFolderPath, "/", FilePublishMetric.PUBLISH_FILES_FOLDER.getName());
				QualifiedValue tagValue = TagUtils.getTagValue(getGatewayContext(), tagProvider, TagPathParser.parseSafe(publishFolderTagPath));
				// A missing tag value leaves publishFolder null, and a non-String value would
				// throw on this cast.
				publishFolder = tagValue != null ? (String) tagValue.getValue() : null;
			}
		}
		
		/**
		 * Creates the transfer and stores it in the enclosing driver's cfxFileTransfer field, but
		 * only when the tag path and provider are non-blank and publishFolder is an existing
		 * directory. Only the folder check logs an error. The listener passes false so that a
		 * rebuild does not add a second subscription.
		 */
		public void setCfxFileTransfer(boolean registerListener) {
			if (deviceDriver == null) {
				return;
			}

			if (publishFolderTagPath == null || publishFolderTagPath.isBlank()) {
				return;
			}
			else if (tagProvider == null || tagProvider.isBlank()) {
				return;
			}
			else if (publishFolder == null || publishFolder.isBlank() || !Files.isDirectory(Paths.get(publishFolder))) {
				logger.error("Failed to set CFX File Transfer for the '{}' device. The 'Publish Files Folder' folder tag is not set in respective 'Files' configuration", getDeviceContext().getName());
				return;
			}

			// The transfer reads meter CFX files from the data dir joined with the device's folder
			// and publishes them into publishFolder.
			String metersCfxDirectory = StringUtils.join(getGatewayContext().getSystemManager().getDataDir(), File.separator, deviceCfxFolderPath);
			cfxFileTransfer = new CfxFileTransfer(getDeviceContext().getName(), metersCfxDirectory, publishFolder, deviceDriver);
			logger.info("CFX File Transfer {} is set", cfxFileTransfer);

			if (registerListener) {
				TagPath tPath = TagUtils.getTagPath(tagProvider, publishFolderTagPath);
				// The subscription is made on the publish-folder tag itself, so later edits to it
				// reach PublishFolderPathTagChangeListener.
				getGatewayContext().getTagManager().subscribeAsync(tPath, new PublishFolderPathTagChangeListener());
			}
		}
	}

	/**
	 * Rebuilds the file transfer when the publish-folder tag changes to a different existing
	 * directory: the old transfer is stopped and the new one scheduled as the old one was.
	 */
	private class PublishFolderPathTagChangeListener implements TagChangeListener{
		@Override
		public void tagChanged(TagChangeEvent event) throws InvalidListenerException {
			if (event == null || event.getTagPath() == null) {
				logger.warn("Invalid {} tag change event: {}", FilePublishMetric.PUBLISH_FILES_FOLDER.getName(), event);
				return;
			}

			// A null value is ignored without logging, unlike an invalid event.
			if (event.getValue() == null || event.getValue().getValue() == null) {
				return;
			}

			// Trimmed before comparison, so a value that differs only by surrounding spaces counts
			// as unchanged.
			String publishFilesFolderTagValue = ((String) event.getValue().getValue()).trim();

			// Events arriving before the first transfer exists are dropped, since there is no
			// schedule to copy.
			if (cfxFileTransferSetter == null || cfxFileTransfer == null) {
				logger.info("Can't handle the 'Publish Folder Path' tag change event, the CFX File Transfer has not been set yet.");
				return;
			}

			if (publishFilesFolderTagValue.isBlank() || !new File(publishFilesFolderTagValue).isDirectory()) {
				logger.error("Failed to handle the 'Publish Folder Path' tag change event. The 'Publish Files Folder'={} is not set or not a directory", publishFilesFolderTagValue);
				return;
			}

			// Same value as current does nothing, so repeated events do not recreate the transfer.
			// The field is updated before the rebuild because setCfxFileTransfer reads
			// publishFolder. The old transfer is stopped first, as the new one's scheduler has the
			// same device name and would otherwise be the old, still running one.
			if (!publishFilesFolderTagValue.equals(cfxFileTransferSetter.publishFolder)) {
				CfxFileTransfer oldCfxFileTransfer = cfxFileTransfer;
				cfxFileTransferSetter.publishFolder = publishFilesFolderTagValue;
				oldCfxFileTransfer.stop();
				cfxFileTransferSetter.setCfxFileTransfer(false);
				// The new transfer reuses the old one's meter ids. If no config was ever saved,
				// the new transfer is created but left unscheduled.
				if (efmDeviceCfxConfig != null) {
					scheduleCfxFileTransfer(efmDeviceCfxConfig, oldCfxFileTransfer.getMeterIds());
				}
				logger.info("Handling the 'Publish Folder Path' tag change event. CFX File Transfer {} is set", cfxFileTransfer);
			}
		}
	}

}
