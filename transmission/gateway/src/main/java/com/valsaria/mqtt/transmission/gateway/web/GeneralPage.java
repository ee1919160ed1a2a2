/*
 * Shows a settings form for the single general record stored under id 0, as its own menu entry,
 * with a footer note that links to the configuration documentation.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionGeneralRecord;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.PropertyModel;

import simpleorm.dataset.SRecordInstance;

public class GeneralPage extends RecordEditForm {
    
    private static final long serialVersionUID = 1L;

    public static final String[] PATH = { "general", "General" };
    
    public GeneralPage(IConfigPage configPage) {
        // The record with id 0 is loaded from the persistence interface when the page is
        // constructed. The panel argument is null, so the form belongs to no record table. The
        // array holds whatever find returns for that id.
        super(configPage, null, new LenientResourceModel("MQTTTransmission.nav.settings.general.panelTitle"),
            new SRecordInstance[] { ((IgnitionWebApp) Application.get()).getContext().getPersistenceInterface()
                .find(TransmissionGeneralRecord.META, Long.valueOf(0)) });
    }
    
    @Override
    public String[] getMenuPath() {
        return GeneralPage.PATH;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // The menu location is the id and label pair taken from PATH.
        return Pair.of(GeneralPage.PATH[0], GeneralPage.PATH[1]);
    }
    
    /**
     * Footer with a link to the configuration documentation.
     */
    @Override
    protected WebMarkupContainer createFooterComponent(String id) {
        // The note text is read from getNoteLink on this page through a property model, which
        // resolves it by reflection, so the method has to stay public.
        return new CustomNotePanel(id, new PropertyModel(this, "getNoteLink"));
    }

    /**
     * Returns HTML text that contains an anchor, not plain text.
     */
    public String getNoteLink() {
        return "For additional details on configuring MQTT Transmission, see the documentation <a href=\"https://docs.vendor.example/display/CLD80/MT%3A+Configuration\">here</a>";
    }
}
