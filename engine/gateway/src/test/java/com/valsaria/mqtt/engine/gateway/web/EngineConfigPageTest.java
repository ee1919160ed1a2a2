/*
 * Drives the engine module's server settings through its Wicket edit form in a full request cycle.
 * The module is installed and set up on a gateway over a temporary folder, its server record is
 * switched off, a CA certificate record is stored, and only then is the module started. A
 * WicketTester whose page store serializes each page opens the config page, switches to the second
 * tab, opens the first server's edit action, picks the certificate by id and submits. The saved
 * server record must then hold that certificate and no client certificate, and must keep its
 * password.
 */
package com.valsaria.mqtt.engine.gateway.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valsaria.mqtt.engine.gateway.EngineGwHook;
import com.valsaria.mqtt.engine.gateway.record.EngineCertFileRecord;
import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;

import java.io.File;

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
import org.apache.wicket.util.tester.WicketTester;
import org.apache.wicket.util.visit.IVisit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;
import standin.StandinConfigPage;
import standin.StandinGateway;
import standin.StandinWebApplication;

/**
 * The engine's settings pages as the host shows them: the config page of the stand-in gateway,
 * with the pages serialized between requests.
 */
class EngineConfigPageTest {

	/**
	 * The id under which the hook is installed, and whose license state startup receives.
	 */
	private static final String MODULE_ID = "com.valsaria.mqtt.engine.gateway";
	/** Where the Servers tab shows its Settings tab's panel. */
	private static final String SERVERS = "panel:tabs:panel:tabs:panel";

	/**
	 * JUnit gives each test a fresh folder for the gateway's data.
	 */
	@TempDir
	File data;

	@Test
	void serverEditPagePicksTheCaCertificateOfTheStoredOnes() throws Exception {
		StandinGateway gateway = new StandinGateway(data);
		PersistenceInterface persistence = gateway.getPersistenceInterface();
		EngineGwHook hook = new EngineGwHook();
		gateway.installModule(MODULE_ID, "MQTT Engine", Version.parse("1.0.0"), hook);
		// Setup runs before the record edits below, which read the server record back from
		// persistence and save a certificate ahead of startup.
		hook.setup(gateway);
		// no broker to connect to here
		persistence.query(new SQuery<>(EngineServerRecord.META)).get(0).setMqttServerConnectionEnabled(false);
		// The certificate record exists before startup, so its id is valid when the form's choice
		// is submitted.
		EngineCertFileRecord cert = persistence.createNew(EngineCertFileRecord.META);
		cert.setName("Plant CA");
		cert.setFileName("ca.pem");
		cert.setFileContents("-----BEGIN CERTIFICATE-----");
		persistence.save(cert);
		// Startup follows setup and the record changes. The finally block shuts the hook and then
		// the gateway down, even when an assertion fails.
		hook.startup(gateway.getLicenseState(MODULE_ID));
		try {
			StandinWebApplication application = new StandinWebApplication(gateway);
			// The test page manager is replaced by one whose store serializes each page with the
			// application's serializer and keeps at most 10 in memory. A page holding something
			// that cannot be serialized therefore fails as it would when served.
			WicketTester tester = new WicketTester(application) {
				@Override
				protected IPageManagerProvider newTestPageManagerProvider() {
					return () -> new PageManager(new RequestPageStore(new SerializingPageStore(new InMemoryPageStore(application.getName(), 10),
							application.getFrameworkSettings().getSerializer())));
				}
			};
			// a page that did not serialize is not found again
			application.getPageSettings().setRecreateBookmarkablePagesAfterExpiry(false);
			// The category and tab parameters open the engine's settings section.
			tester.startPage(StandinConfigPage.class, new PageParameters().add("category", "mqttengine").add("tab", "settings"));
			// Tab index 1 is the second tab; the panel it shows is the one the SERVERS path
			// reaches.
			tester.clickLink("panel:tabs:tabs-container:tabs:1:link");
			// Row 0's summary is its name, URL and username joined by " | ".
			tester.assertLabel(SERVERS + ":records:0:summary", "Chariot SCADA | tcp://localhost:1883 | admin");
			// Action 1 of the first row opens that record's edit form in the same panel.
			tester.clickLink(SERVERS + ":records:0:actions:1");

			FormTester form = tester.newFormTester(SERVERS + ":form");
			// The field takes the certificate record's id as text; editor finds the field's
			// component by its label.
			form.setValue(editor(tester, "CaCertFile"), cert.getId().toString());
			form.submit();
			tester.assertNoErrorMessage();
			EngineServerRecord saved = persistence.query(new SQuery<>(EngineServerRecord.META)).get(0);
			assertEquals(cert.getId(), saved.getCaCertFileId());
			// No client certificate was chosen, and that field reads 0.
			assertEquals(0L, saved.getClientCertFileId());
			// the password box was left empty: the stored password stays
			assertEquals("changeme", saved.getPassword());
		} finally {
			hook.shutdown();
			gateway.shutdown();
		}
	}

	/** The form component of the field of that name on the rendered edit form. */
	private static FormComponent<?> editor(WicketTester tester, String field) {
		// Visits the form's Label children and stops at the first whose id is "name" and whose
		// text equals the field. That label's sibling "editor" supplies the form component, which
		// visitChildren returns; if no label matches, the visit ends with null.
		return ((MarkupContainer) tester.getComponentFromLastRenderedPage(SERVERS + ":form")).visitChildren(Label.class,
				(Label label, IVisit<FormComponent<?>> visit) -> {
					if (label.getId().equals("name") && label.getDefaultModelObjectAsString().equals(field)) {
						visit.stop(((AbstractFormComponentEditor<?>) label.getParent().get("editor")).getFormComponent());
					}
				});
	}
}
