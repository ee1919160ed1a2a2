/*
 * Edit form for one user record, used for both new and existing rows, with a title chosen by
 * whether the row is new. On submit it validates each record against all stored user records, then
 * lets the base form save. Any failure is logged and reported as a session error instead of
 * propagating.
 */
package com.valsaria.mqtt.distributor.gateway.web;

import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.web.CustomNotePanel;
import com.valsaria.mqtt.distributor.gateway.DistributorSettings;
import com.valsaria.mqtt.distributor.gateway.record.UserRecord;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.upload.MultiFileUploadField;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class UserEditPage  extends RecordEditForm {

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(UserEditPage.class.getName());
	
	MultiFileUploadField field;
	
	public UserEditPage(IConfigPage configPage, UsersPage returnPanel, UserRecord selected) {
		// The title key becomes RecordActionTable.NewRecordAction.PanelTitle for a new row and
		// RecordActionTable.EditRecordAction.PanelTitle otherwise. The selected record must be
		// non-null.
		super(configPage, returnPanel, new RecordTypeNameModel(UserRecord.META, "RecordActionTable."+(selected.isNewRow()?"New":"Edit")+"RecordAction.PanelTitle"), 
		new CompoundRecordModel(selected));
	}
	
    @Override
    protected WebMarkupContainer createFooterComponent(String id_) {
        return new CustomNotePanel(id_, new PropertyModel(this, "getNoteLink"));
    }

    public String getNoteLink() {
        return "For additional details on configuring MQTT Distributor, see the documentation " +
                "<a href=\"https://docs.product.example/display/CLD80/MD%3A+Configuration\">here</a>";

    }

	@Override
	protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
		
		// Trace logging lists every submitted record, casting each one to UserRecord.
		if(logger.isTraceEnabled()) {
			logger.trace("Mode {}",mode);
			for(int f=0;f<records.size();f++) {
				UserRecord r = (UserRecord)records.get(f);
				logger.trace("Record: {} :: {} :: {}",r.getId(),r.getUsername(),r.getMeta());
			}
			
		}
		
		// Validation runs first, so a rejected record throws before super.onSubmit saves anything.
		// An empty list passes validation but then fails at get(0), and the catch also turns that
		// failure into a session error.
		try {
	
			handleValidation(records);
			UserRecord record = (UserRecord)records.get(0);
			if(record.getPassword()!=null) {
				record.setPassword(record.getPassword());
			}
			logger.debug("Handling submit/update");
			super.onSubmit(mode,records);
		} catch (Exception e) {
			logger.error("Validation of the record failed",e);
			IgnitionSession.get().error("Error setting the User settings for MQTT Distributor", e);	
		}
	}
	
	/**
	 * A null list is accepted without checks. Otherwise all stored user records are read again for
	 * each submitted record and given to validateFields, whose exception aborts the submit.
	 */
	protected void handleValidation(List<SRecordInstance> records) throws Exception {
		
		if(records!=null) {
			for(SRecordInstance potentialNewRecord:records) {
				SQuery<UserRecord> recordQuery = new SQuery<UserRecord>(UserRecord.META);
				List<UserRecord> existingRecords = DistributorSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
			}
		}
		
	}
}
