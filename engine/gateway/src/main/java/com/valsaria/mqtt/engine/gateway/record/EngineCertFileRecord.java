/*
 * Stores one named certificate file (its text contents, a name that must be unique, an optional
 * description and fields for the upload and file name) as an Ignition persistent record that
 * scripting can also create, read and update through string-keyed maps. The static block sets up
 * the settings form: an upload editor is shown, while the contents and file name are hidden.
 * Scripted create and update both call updateProps, which applies the map to setters and saves,
 * followed by an ADD or UPDATE notification. The scripted map carries Id, Name, FileContents and
 * Description only; FileUpload and FileName are reached only through their accessors.
 */
package com.valsaria.mqtt.engine.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.util.RecordUtils;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.Category;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;
import com.inductiveautomation.ignition.gateway.web.components.editors.FileUploadEditorSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

/**
 * <p>
 * <code>EngineCertFileRecord</code> is the Engine Server Side Certificate Files
 * options
 * </p>
 */
public class EngineCertFileRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(EngineCertFileRecord.class.getName());

	// Persistent Interface Fields
	public static final RecordMeta<EngineCertFileRecord> META = 
			new RecordMeta<EngineCertFileRecord>(EngineCertFileRecord.class, "EngineCertFileRecord");
	public RecordMeta<EngineCertFileRecord> getRecordMeta() {
		return META;
	}
		
	public static final IdentityField Id = new IdentityField(META);
	public static final StringField	FileUpload = new StringField(META, "FileUpload");
	/**
	 * Length is set to Integer.MAX_VALUE so the full certificate text fits in one column.
	 */
	public static final StringField FileContents  = new StringField(META, "FileContents", Integer.MAX_VALUE);
	/**
	 * Marked unique at the field level and also returned by getRequiredUniqueFields, so both
	 * places treat Name as unique.
	 */
	public static final StringField Name = new StringField(META, "Name",PersistentRecordUtils.DESC_FLAGS).setUnique(true);
	public static final StringField FileName      = new StringField(META, "FileName",PersistentRecordUtils.DESC_FLAGS);
	public static final StringField	Description  = new StringField(META, "Description",PersistentRecordUtils.DESC_FLAGS);

	/**
	 * The form shows FileUpload, Name and Description; FileContents and FileName stay out of the
	 * form and are hidden below.
	 */
	public static final Category Main = new Category("EngineCertFileRecord.Category.Main", 1001).include(
			PersistentRecordUtils.buildCategoryFields(FileUpload,Name,Description));


	static {
		
		// Uses the shared upload editor and turns off HTML escaping when the FileUpload value is
		// displayed.
		FileUpload.getFormMeta().setEditorSource(FileUploadEditorSource.getSharedInstance());
		FileUpload.getFormMeta().setEscapeHTMLOnDisplay(false);

		FileContents.getFormMeta().setVisible(false);

		Name.getFormMeta().setShowDefault(false);
		
		FileName.getFormMeta().setVisible(false);
		FileName.getFormMeta().setShowDefault(false);
		
		Description.getFormMeta().setShowDefault(false); 
	}

	@Override
	public List<SFieldMeta> getManditoryFields() {
		// Name is the only field that must be set; contents and description may be empty.
		return Arrays.asList(Name);
	}

	@Override
	public List<SFieldMeta> getRequiredUniqueFields() {
		return List.of(Name);
	}
	
	@Override
	public List<Pair<SFieldMeta, SFieldMeta>> getRequiredFilteredUniqueFields() {
		return Collections.emptyList();
	}

	/**
	 * Unlike updateConfig, a failure here is logged and then rethrown, so a scripted create with a
	 * bad key or failed save surfaces to the caller.
	 */
	@Override
	public Map<String, Object> createConfig(String propsType, Map<String, Object> props) throws Exception {
		
		try {
			EngineCertFileRecord record = EngineSettings.getInstance().getContext().getPersistenceInterface().createNew(META);
			updateProps(record, props);
			
			PersistenceUtils.notify(record, RecordOperation.ADD, EngineSettings.getInstance().getContext());
		}
		catch(Exception e) {
			
			logger.error("Failed to configure via Python scripting for {} with props {}",
					new Object[] {
							propsType,
							props,
							e
					}
			);
			throw e;
		}
		return null;
	}

	@Override
	public Map<String, Object> readConfig() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Id", getId());
		map.put("Name", getName());
		// The full certificate text goes into the map, so readConfig output can be fed back to
		// updateProps to copy or restore a record.
		map.put("FileContents", getFileContents());
		map.put("Description", getDescription());
		
		return map;
	}

	/**
	 * A failure here, including a failed cast of the record, is only logged; the caller gets null
	 * either way and cannot tell success from failure.
	 */
	@Override
	public Map<String, Object> updateConfig(ScriptableRecord record, Map<String, Object> props) throws Exception {
		
		try {	
			EngineCertFileRecord beanRecord = (EngineCertFileRecord) record;
			updateProps(beanRecord, props);

			PersistenceUtils.notify(beanRecord, RecordOperation.UPDATE, EngineSettings.getInstance().getContext());
		}
		catch(Exception e) {
			
			logger.error("Failed to configure via Python scripting for {} with props {}",
					new Object[] {
							record,
							props,
							e
					}
			);
		}
		return null;
	}

	/**
	 * Only Id, Name, FileContents and Description are accepted; a FileUpload or FileName key
	 * counts as invalid and aborts before saving.
	 */
	private void updateProps(EngineCertFileRecord record, Map<String, Object> props) throws Exception {

		for(Map.Entry<String, Object> entry : props.entrySet()) {
			
			logger.trace("Handling entry: {}", entry);

			if("Id".equals(entry.getKey())) {
				
				// The id goes through RecordUtils.toLong, so a numeric value need not arrive as a
				// Long.
				record.setId(RecordUtils.toLong(entry.getValue()));
				continue;
			}
			else if("Name".equals(entry.getKey())) {
				
				// Name, FileContents and Description are cast directly, so each value must be a
				// String or null.
				record.setName((String) entry.getValue());
				continue;
			}
			else if("FileContents".equals(entry.getKey())) {
				
				record.setFileContents((String) entry.getValue());
				continue;
			}
			else if("Description".equals(entry.getKey())) {
				
				record.setDescription((String) entry.getValue());
				continue;
			}
			else {
				
				logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
				// Throwing stops before the save, so nothing is stored, though earlier entries
				// remain set on the in-memory record.
				throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
			}
		}

		logger.info("Saving Record: {}", record);
		// Saving happens here for both create and update; the caller's notification runs only if
		// this returns normally.
		PersistenceUtils.save(record, EngineSettings.getInstance().getContext());
	}
	
	public Long getId() {
		return getLong(Id);
	}
	
	public void setId(Long id) {
		setLong(Id, id);
	}

	@Override
	public RecordMeta<EngineCertFileRecord> getMeta() {
		return META;
	}
		
	public String getFileUpload() {
		return getString(FileUpload);
	}
	
	public void setFileUpload(String fileUpload) {
		setString(FileUpload, fileUpload);
	}
	
	public String getFileContents() {
		return getString(FileContents);
	}
	
	public void setFileContents(String fileContents) {
		setString(FileContents, fileContents);
	}

	public String getName() {
		return getString(Name);
	}
	
	public void setName(String name) {
		setString(Name, name);
	}
	
	public String getFileName() {
		return getString(FileName);
	}
	
	public void setFileName(String fileName) {
		setString(FileName, fileName);
		}
	
	public String getDescription() {
		return getString(Description);
	}
	
	public void setDescription(String description) {
		setString(Description, description);
	}
}
