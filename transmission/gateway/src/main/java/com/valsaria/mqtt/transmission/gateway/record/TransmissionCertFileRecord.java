/*
 * Stores a named certificate or key file as a gateway persistent row and exposes it to scripts as
 * a map of Id, Name, FileContents and Description. createConfig and updateConfig apply the given
 * map through updateProps, which saves the row. They then send an ADD or UPDATE notification and
 * return the map from readConfig. readConfig hides file contents that look like private key
 * material. Name is both mandatory and required unique.
 */
package com.valsaria.mqtt.transmission.gateway.record;

import com.valsaria.common.gateway.persistence.utils.PersistenceUtils;
import com.valsaria.common.gateway.persistence.utils.RecordOperation;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.ScriptableRecord;
import com.valsaria.mqtt.common.gateway.record.util.ManditoryFieldsRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.inductiveautomation.ignition.gateway.localdb.persistence.EncodedStringField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.IdentityField;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistentRecord;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.StringField;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SFieldMeta;

public class TransmissionCertFileRecord extends PersistentRecord implements ManditoryFieldsRecord, ScriptableRecord {
  private static final long serialVersionUID = 1L;
  private static Logger logger = LoggerFactory.getLogger(TransmissionCertFileRecord.class.getName());

  /**
   * Declared before the fields because each field registers with META during static
   * initialization.
   */
  public static final RecordMeta<TransmissionCertFileRecord> META = new RecordMeta<>(TransmissionCertFileRecord.class, "TransmissionCertFileRecord");
  @Override
  public RecordMeta<TransmissionCertFileRecord> getRecordMeta() {
    return META;
  }

  public static final IdentityField Id = new IdentityField(META);
  /**
   * FileUpload and FileName are not part of the scripting map; they are reached only through their
   * accessors.
   */
  public static final StringField FileUpload = new StringField(META, "FileUpload");
  /**
   * Length limit Integer.MAX_VALUE lets whole file bodies fit in the column.
   */
  public static final StringField FileContents = new StringField(META, "FileContents", Integer.MAX_VALUE);
  public static final EncodedStringField EncodedFileContents = new EncodedStringField(META, "EncodedFileContents", Integer.MAX_VALUE);
  /**
   * Also returned by getManditoryFields and getRequiredUniqueFields, so a row without a distinct
   * name is reported by both checks.
   */
  public static final StringField Name = new StringField(META, "Name", PersistentRecordUtils.DESC_FLAGS).setUnique(true);
  public static final StringField FileName = new StringField(META, "FileName", PersistentRecordUtils.DESC_FLAGS);
  public static final StringField Description = new StringField(META, "Description", PersistentRecordUtils.DESC_FLAGS);

  @Override
  public List<SFieldMeta> getManditoryFields() {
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

  @Override
  public Map<String, Object> createConfig(String type, Map<String, Object> props) throws Exception {
    try {
     TransmissionCertFileRecord record = (TransmissionCertFileRecord) TransmissionSettings.getInstance().getContext()
                     .getPersistenceInterface().createNew(META);
      updateProps(record, props);
      PersistenceUtils.notify(record, RecordOperation.ADD, TransmissionSettings.getInstance().getContext());
      return readConfig(record);
    } catch (Exception e) {
      logger.error("Failed to configure via Python scripting for {} with props {}", type, props, e);
      throw e;
    }
  }

  @Override
  public Map<String, Object> readConfig() throws Exception {
    return readConfig(this);
  }

  /**
   * Returns only four keys, the same set updateProps accepts, so a read map can be passed back to
   * updateConfig.
   */
  public Map<String, Object> readConfig(TransmissionCertFileRecord record) throws Exception {
    Map<String, Object> config = new HashMap<>();
    config.put("Id", record.getId());
    config.put("Name", record.getName());
    String fileContents = record.getFileContents();
    // private key material is never handed back to scripts
    if (fileContents != null && fileContents.contains("PRIVATE")) {
      config.put("FileContents", "******");
    } else {
      config.put("FileContents", fileContents);
    }
    config.put("Description", record.getDescription());
    return config;
  }

  @Override
  public Map<String, Object> updateConfig(ScriptableRecord scriptableRecord, Map<String, Object> props) throws Exception {
    try {
      TransmissionCertFileRecord record = (TransmissionCertFileRecord) scriptableRecord;
      updateProps(record, props);
      PersistenceUtils.notify(record, RecordOperation.UPDATE, TransmissionSettings.getInstance().getContext());
      return readConfig(record);
    } catch (Exception e) {
      logger.error("Failed to configure via Python scripting for {} with props {}",
              scriptableRecord, props, e);
      throw e;
    }
  }

  /**
   * Accepts only Id, Name, FileContents and Description; any other key throws CirrusException
   * before save. Any FileContents string, including the mask readConfig may return, is stored as
   * given. Setters already applied stay on the in-memory record when a later entry fails.
   */
  private void updateProps(TransmissionCertFileRecord record, Map<String,Object> props) throws Exception {
    for (Map.Entry<String, Object> entry : props.entrySet()) {
      logger.trace("Handling entry: {}", entry);
      if ("Id".equals(entry.getKey())) {
        record.setId(RecordUtils.toLong(entry.getValue()));
      } else if ("Name".equals(entry.getKey())) {
        record.setName((String) entry.getValue());
      } else if ("FileContents".equals(entry.getKey())) {
        record.setFileContents((String) entry.getValue());
      } else if ("Description".equals(entry.getKey())) {
        record.setDescription((String) entry.getValue());
      } else {
        // On a newly created record this logs the name only if a Name entry was handled earlier in
        // the loop; otherwise it logs null.
        logger.error("Invalid configuration key of '{}' for {}", entry.getKey(), record.getName());
        throw new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, "Invalid configuration key");
      }
    }
    logger.info("Saving Record: {}", record);
    // Saves only after every entry has been applied.
    PersistenceUtils.save(record, TransmissionSettings.getInstance().getContext());
  }

  public Long getId() { return getLong(Id); }
  public void setId(Long id) { setLong(Id, id); }

  @Override
  public RecordMeta<TransmissionCertFileRecord> getMeta() {
    return META;
  }

  public String getFileUpload() {
    return getString(FileUpload);
  }

  public void setFileUpload(String fileUpload) {
    setString(FileUpload, fileUpload);
  }

  /**
   * Reads the plain FileContents column, the one updateProps writes and readConfig checks.
   */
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
