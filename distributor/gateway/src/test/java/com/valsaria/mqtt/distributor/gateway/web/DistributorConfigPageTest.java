/*
 * Drives the distributor's settings tab through WicketTester on StandinWebApplication, with pages
 * stored in serialized form between requests, so anything a page keeps must serialize. The hook is
 * started on a stored general record with a free port. Saving the form with a new port must
 * persist that port and move the broker there. An Ajax change of the TCP toggle must then render
 * the port input disabled. Form fields are found by their visible label, not by component path.
 */
package com.valsaria.mqtt.distributor.gateway.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.mqtt.distributor.gateway.DistributorGwHook;
import com.valsaria.mqtt.distributor.gateway.record.DistributorGeneralRecord;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.wicket.IPageManagerProvider;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.page.PageManager;
import org.apache.wicket.pageStore.InMemoryPageStore;
import org.apache.wicket.pageStore.RequestPageStore;
import org.apache.wicket.pageStore.SerializingPageStore;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.TagTester;
import org.apache.wicket.util.tester.WicketTester;
import org.apache.wicket.util.visit.IVisit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinConfigPage;
import standin.StandinGateway;
import standin.StandinWebApplication;

/**
 * The distributor's settings pages as the host shows them: the config page of the stand-in gateway,
 * with the pages serialized between requests.
 */
class DistributorConfigPageTest {

	private static final String MODULE_ID = "com.valsaria.mqtt.distributor.gateway";
	/**
	 * The Wicket path of the settings form within the config page; editor() searches under it.
	 */
	private static final String FORM = "panel:tabs:panel:form";

	@TempDir
	File data;

	@Test
	void generalSaveMovesTheBrokerAndTcpToggleDisablesThePort() throws Exception {
		// Two free ports, each probed and released: the old one for the stored record, the new one
		// for the save.
		int oldPort = freePort();
		int newPort = freePort();
		StandinGateway gateway = new StandinGateway(data);
		DistributorGwHook hook = new DistributorGwHook();
		gateway.installModule(MODULE_ID, "MQTT Distributor", Version.parse("1.0.0"), hook);
		// a stored general record with a port of the test's own and no other listener
		DistributorGeneralRecord stored = gateway.getPersistenceInterface().createNew(DistributorGeneralRecord.META);
		stored.setId(0L);
		stored.setPort(oldPort);
		stored.setEnableWebsocket(false);
		stored.setWebsocketPort(8090);
		stored.setEnableTLS(false);
		stored.setSecurePort(8883);
		stored.setSecureWebsocketPort(9443);
		gateway.getPersistenceInterface().save(stored);
		hook.setup(gateway);
		hook.startup(gateway.getLicenseState(MODULE_ID));
		try {
			StandinWebApplication application = new StandinWebApplication(gateway);
			// The page manager sends each page through the application's serializer into an
			// in-memory store of ten pages, so a page that can't be serialized shows up on the
			// next request.
			WicketTester tester = new WicketTester(application) {
				@Override
				protected IPageManagerProvider newTestPageManagerProvider() {
					return () -> new PageManager(new RequestPageStore(new SerializingPageStore(new InMemoryPageStore(application.getName(), 10),
							application.getFrameworkSettings().getSerializer())));
				}
			};
			// a page that did not serialize is not found again
			application.getPageSettings().setRecreateBookmarkablePagesAfterExpiry(false);
			// Opens the config page at the distributor category's settings tab, whose form sits at
			// FORM.
			tester.startPage(StandinConfigPage.class, new PageParameters().add("category", "mqttdistributor").add("tab", "settings"));
			// Confirms that the broker listens on the stored port before the form changes it.
			connect(oldPort);

			FormTester form = tester.newFormTester(FORM);
			// The value is set on the component that the Port label points at, as a decimal
			// string.
			form.setValue(editor(tester, "Port"), Integer.toString(newPort));
			form.submit();
			tester.assertNoErrorMessage();
			// Record 0 is the general record, and its stored port must now be the new one.
			assertEquals(newPort, ((DistributorGeneralRecord) gateway.getPersistenceInterface().find(DistributorGeneralRecord.META, 0L)).getPort());
			connect(newPort);
			// The old port no longer accepts connects, so the broker moved to the new port rather
			// than gaining a second listener.
			assertThrows(MqttException.class, () -> connect(oldPort));

			// the TCP toggle disables the port field in the form it sends back
			String port = editor(tester, "Port").getInputName();
			// The toggle is set on a fresh form tester and its change event is sent as Ajax; the
			// port input's name was read beforehand so the Ajax response can be searched by it.
			tester.newFormTester(FORM).setValue(editor(tester, "EnableTCP"), "false");
			tester.executeAjaxEvent(editor(tester, "EnableTCP"), "change");
			// The response markup must carry disabled="disabled" on the input with that name.
			assertEquals("disabled", TagTester.createTagByAttribute(tester.getLastResponseAsString(), "name", port).getAttribute("disabled"));
		} finally {
			hook.shutdown();
			gateway.shutdown();
		}
	}

	/** The form component of the field of that name on the rendered form. */
	private static FormComponent<?> editor(WicketTester tester, String field) {
		// Walks the Label children of the form, stops at the first one with id name whose text
		// equals field, and returns the form component of the editor beside it; the result is null
		// when none matches.
		return ((MarkupContainer) tester.getComponentFromLastRenderedPage(FORM)).visitChildren(Label.class,
				(Label label, IVisit<FormComponent<?>> visit) -> {
					if (label.getId().equals("name") && label.getDefaultModelObjectAsString().equals(field)) {
						visit.stop(((AbstractFormComponentEditor<?>) label.getParent().get("editor")).getFormComponent());
					}
				});
	}

	private static int freePort() throws Exception {
		// Binding port 0 on loopback yields a free port, and closing the socket releases it at
		// once.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Connects as the default user and disconnects again. */
	private static void connect(int port) throws MqttException {
		// Throws MqttException when nothing accepts the connect, which the old-port assertion
		// relies on.
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, "config-page-test", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName("admin");
		options.setPassword("changeme".toCharArray());
		try {
			client.connect(options);
			client.disconnect();
		} finally {
			client.close();
		}
	}
}
