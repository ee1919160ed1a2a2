/*
 * Checks that when the Publish Files Folder tag of the EFM managed provider changes, an
 * EfmDeviceDriver replaces its scheduled CFX file transfer with a new one aimed at the new folder
 * and stops the old one. The test writes the tag, builds a driver over a StandinGateway, attaches
 * a CfxFileTransferSetter and schedules a transfer. It then writes the tag again and polls until
 * the driver hands back a different transfer that is running. TestDriver supplies a DeviceContext
 * that answers only with a name and the gateway, so the driver is built without an OPC UA server.
 */
package com.valsaria.common.efm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.common.efm.device.EfmDeviceSettings;
import com.valsaria.common.efm.device.cfx.EfmDeviceCfxConfig;
import com.valsaria.common.flowcal.cfx.file.transfer.CfxFileTransfer;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.opcua.server.api.DeviceContext;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProviderConfiguration;

import java.io.File;
import java.util.List;

import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

class EfmDeviceDriverTest {

	@Test
	void aNewPublishFolderMovesTheScheduledTransfer(@TempDir File dataFolder) throws Exception {
		StandinGateway gateway = new StandinGateway(dataFolder);
		File firstFolder = new File(dataFolder, "publish1");
		File secondFolder = new File(dataFolder, "publish2");
		firstFolder.mkdirs();
		secondFolder.mkdirs();
		// The provider is named EFM, the same name handed to the CfxFileTransferSetter below, so
		// the folder tag written here is in the provider that setter is given.
		ManagedTagProvider provider = gateway.getTagManager().getOrCreateManagedProvider(providerConfiguration());
		// Written before the driver is built, so the folder is already set when the transfer is
		// first scheduled.
		provider.updateValue("Files/Publish Files Folder", firstFolder.getPath(), QualityCode.Good);

		EfmDeviceDriver driver = new TestDriver(gateway);
		// The inner class is created through the driver instance with driver.new, and the same
		// driver is also passed as the first argument.
		driver.setCfxFileTransferSetter(driver.new CfxFileTransferSetter(driver, "cfx", "Files", "EFM"));
		driver.getCfxFileTransferSetter().setCfxFileTransfer(true);
		// The meter id list given here is checked later on the replacement transfer, so it must
		// carry over when the folder changes.
		driver.scheduleCfxFileTransfer(new EfmDeviceCfxConfig(true, "Brand", "Model", "1.0", "0 0 0 1 1 ? 2099", null, null), List.of("1"));
		CfxFileTransfer first = driver.getCfxFileTransfer();
		assertTrue(first.isRunning());

		provider.updateValue("Files/Publish Files Folder", secondFolder.getPath(), QualityCode.Good);
		// The replacement may not be ready when updateValue returns, so the test polls every 50 ms
		// for up to 5 s until the driver returns a running transfer other than first. On timeout
		// the assertions below fail instead of the test hanging.
		long deadline = System.currentTimeMillis() + 5000;
		while (!(driver.getCfxFileTransfer() != first && driver.getCfxFileTransfer().isRunning()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		CfxFileTransfer second = driver.getCfxFileTransfer();
		try {
			assertEquals(secondFolder.getPath(), second.getDestinationFolder());
			assertTrue(second.isRunning(), "the transfer to the new folder is scheduled");
			assertFalse(first.isRunning(), "the transfer to the old folder is stopped");
			assertEquals(List.of("1"), second.getMeterIds());
		} finally {
			first.stop();
			second.stop();
			gateway.shutdown();
		}
	}

	private static ManagedTagProviderConfiguration providerConfiguration() {
		ManagedTagProviderConfiguration configuration = new ManagedTagProviderConfiguration();
		configuration.setName("EFM");
		return configuration;
	}

	/**
	 * Only getName and getGatewayContext return real values; the server and node methods return
	 * null, and the callbacks below return null, false or nothing.
	 */
	private static class TestDriver extends EfmDeviceDriver {
		TestDriver(GatewayContext gateway) {
			super(new DeviceContext() {
				public String getName() {
					return "EfmDriverTestDevice";
				}

				public GatewayContext getGatewayContext() {
					return gateway;
				}

				public OpcUaServer getServer() {
					return null;
				}

				public NodeId getRootNodeId() {
					return null;
				}

				public NodeId nodeId(String name) {
					return null;
				}

				public QualifiedName qualifiedName(String name) {
					return null;
				}
			}, new EfmDeviceSettings("localhost", 0, "test"));
		}

		/** No OPC UA server here, so no node factory either. */
		@Override
		protected NodeFactory createNodeFactory() {
			return null;
		}

		@Override
		public String getStatus() {
			return null;
		}

		@Override
		public boolean onCfxFileTransfer(String meterId, String cfxFilePath) {
			return false;
		}

		@Override
		public void onCfxFileTransferComplete(boolean cutoff) {
		}

		@Override
		public void onDataItemsCreated(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsModified(List<DataItem> dataItems) {
		}

		@Override
		public void onDataItemsDeleted(List<DataItem> dataItems) {
		}

		@Override
		public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
		}
	}
}
