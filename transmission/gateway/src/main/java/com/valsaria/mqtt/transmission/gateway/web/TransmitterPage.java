/*
 * Builds the gateway's edit form for one transmitter record and ties each field's enabled state to
 * the fields it depends on. The base form calls newEditorComponent once per field, and the method
 * keeps the inner form components in instance fields. The Ajax change handlers read those fields
 * later, enable, disable or reset the related ones, and re-render the whole form. On submit, a
 * Group ID/Edge Node ID pair already used by another stored transmitter is rejected, and either
 * the Sparkplug IDs or the HCP fields are cleared, depending on PublishBed. Before the commit, a
 * combined Sparkplug ID string is derived and the record is checked against the other enabled
 * Sparkplug B transmitters that the monitor tracks.
 */
package com.valsaria.mqtt.transmission.gateway.web;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.common.gateway.record.AgentRecord;
import com.valsaria.mqtt.common.gateway.record.util.PersistentRecordUtils;
import com.valsaria.mqtt.common.gateway.record.util.WicketUtils;
import com.valsaria.mqtt.transmission.gateway.MTTransmitterRecordMonitor;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerRecord;
import com.valsaria.mqtt.transmission.gateway.record.TransmissionServerSetRecord;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.record.TransmitterRecord;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.gateway.localdb.persistence.FormMeta;
import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceSession;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditForm;
import com.inductiveautomation.ignition.gateway.web.components.RecordEditMode;
import com.inductiveautomation.ignition.gateway.web.components.editors.AbstractFormComponentEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.EnumEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordChangeEditor;
import com.inductiveautomation.ignition.gateway.web.components.editors.PasswordEditor;
import com.inductiveautomation.ignition.gateway.web.models.CompoundRecordModel;
import com.inductiveautomation.ignition.gateway.web.models.RecordTypeNameModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;

public class TransmitterPage extends RecordEditForm {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(TransmitterPage.class.getName());

	/**
	 * Each reference stays null until newEditorComponent has built the editor for its field. The
	 * change handlers use most of them without null checks, so the fields a handler touches must
	 * already be on the form when a change event fires.
	 */
	private CheckBox publishBed;
	private TextField<?> hcpId;
	private TextField<?> echoRequestTimeout;
	private TextField<?> groupField;
	private TextField<?> edgeNodeField;
	private TextField<?> deviceField;
	private CheckBox aliasedTags;
	private CheckBox convertUdts;
	private CheckBox deviceLevelUdtsAsDevices;
	private CheckBox publishUdtDefinitions;
	private CheckBox optimizeUdts;
	private CheckBox blockCommands;
    private CheckBox validateSecurityContext;
	private EnumEditor securityContextHashingAlgorithm;
	private PasswordChangeEditor securityContextHashingPasswordChangeEditor;
	private PasswordEditor securityContextHashingPasswordEditor;

	private static final String NOT_ACCEPTING_MSG = "Can't accept this transmitter record - ";

	public TransmitterPage(
		IConfigPage configPage,
		TransmittersPage returnPanel,
		final TransmitterRecord record
	) {
		// The title key depends on whether the record is new. A new row gives
		// "RecordActionTable.NewRecordAction.PanelTitle" and an existing one the Edit variant,
		// both looked up against TransmissionServerRecord's meta.
		super(
			configPage,
			returnPanel,
			new RecordTypeNameModel(TransmissionServerRecord.META, "RecordActionTable." + (record.isNewRow() ? "New" : "Edit") + "RecordAction.PanelTitle"),
			new CompoundRecordModel(record));
		// A markup id is needed so the Ajax handlers can add this whole form to a request target
		// and have it re-rendered in the browser.
		setOutputMarkupId(true);
	}

	/**
	 * The default editor is built first, then matched by its field against the TransmitterRecord
	 * constants. Only the final else branch, which covers ServerSet, AliasedTags, DeviceId, HcpId,
	 * EchoRequestTimeout and every unmatched field, passes the component through
	 * WicketUtils.processEditorComponent. The earlier branches return their editor without that
	 * step.
	 */
	@Override
	protected Component newEditorComponent(String id, final FormMeta formMeta, final RecordEditMode mode, final SRecordInstance record) {
		// This gateway-wide flag is read on every call and decides whether the BED-related fields
		// may start out enabled.
		boolean bedEnabled = TransmissionSettings.getInstance().isBedEnabled();
		logger.trace("BED enabled? {}", bedEnabled);

		logger.debug("New Editor Component: {} :: {}", id, formMeta);
		// Captured so the anonymous behaviors can re-render the form, because inside them this
		// refers to the behavior.
		final Component parent = this;
		Component comp = super.newEditorComponent(id, formMeta, mode, record);
		if (formMeta.getField().equals(TransmitterRecord.PublishBed)) {
			// The default editor is taken to be an AbstractFormComponentEditor around a CheckBox,
			// and the inner checkbox is what the handlers read and toggle.
			publishBed = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			publishBed.setOutputMarkupId(true);

			// When the flag is off, the checkbox keeps whatever enabled state the default editor
			// gave it.
			if(bedEnabled) {
				publishBed.setEnabled(true); // This setting is dictated only by the gateway settings
			}

			publishBed.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					// The change behavior has already pushed the new value into the model, so this
					// reads the box's new state. A null model object would fail when it is
					// unboxed.
					Boolean isPublishBed = publishBed.getModel().getObject();
					// Publishing BED turns the Sparkplug ID path off and the HCP path on, and
					// forces aliased tags off. Unticking does the reverse and drops the pending
					// HCP input.
					if (isPublishBed.booleanValue()) {
						groupField.setEnabled(false);
						edgeNodeField.setEnabled(false);
						deviceField.setEnabled(false);
						aliasedTags.setModelObject(false);
						aliasedTags.setEnabled(false);
						hcpId.setEnabled(true);
						echoRequestTimeout.setEnabled(true);

						// clearInput discards the raw browser input so the disabled fields
						// re-render from their models and not from stale typed text.
						groupField.clearInput();
						edgeNodeField.clearInput();
						deviceField.clearInput();
					} else {
						groupField.setEnabled(true);
						edgeNodeField.setEnabled(true);
						deviceField.setEnabled(true);
						// This uses the ConvertUdts value held in the record instance, not the
						// live checkbox.
						aliasedTags.setEnabled(((TransmitterRecord) record).getConvertUdts());
						hcpId.setEnabled(false);
						echoRequestTimeout.setEnabled(false);

						hcpId.clearInput();
						echoRequestTimeout.clearInput();
					}
					// The whole form is re-rendered so every changed enabled state reaches the
					// browser in one response.
					target.add(new Component[] { parent });
				}
			} });

		} else if (formMeta.getField().equals(TransmitterRecord.GroupId)) {
			groupField = (TextField<?>) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			groupField.setOutputMarkupId(true);

			// The Group ID is locked only when the gateway allows BED and the record publishes it.
			// In that case no change handler is attached, so group edits cannot cascade.
			if(bedEnabled && ((TransmitterRecord) record).getPublishBed()) {
				groupField.setEnabled(false);
			} else {
				groupField.setEnabled(true);
				groupField.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
					private static final long serialVersionUID = 1L;

					protected void onUpdate(AjaxRequestTarget target) {
						// A non-empty group enables Edge Node, and Device is enabled only if Edge
						// Node also has text. For example, group "G1" with an empty edge node
						// enables the edge node field and leaves the device field as it was.
						boolean enableOthers =
								groupField.getValue() != null &&
										!groupField.getValue().isEmpty();
						if (enableOthers) {
							edgeNodeField.setEnabled(true);
							if (edgeNodeField.getValue() != null &&
									!edgeNodeField.getValue().isEmpty()) {
								deviceField.setEnabled(true);
							}
						} else {
							// Emptying the group clears both the model value and the raw input of
							// Edge Node and Device, so no lower-level id survives without a group.
							edgeNodeField.getDefaultModel().setObject(null);
							edgeNodeField.clearInput();
							edgeNodeField.setEnabled(false);

							deviceField.getDefaultModel().setObject(null);
							deviceField.clearInput();
							deviceField.setEnabled(false);
						}
						target.add(new Component[] { parent });
					}
				} });
			}

		} else if (formMeta.getField().equals(TransmitterRecord.EdgeNodeId)) {
			edgeNodeField = (TextField<?>) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			edgeNodeField.setOutputMarkupId(true);
			if(bedEnabled && ((TransmitterRecord) record).getPublishBed()) {
				edgeNodeField.setEnabled(false);
			} else {
				// The starting state comes from the Group ID stored in the record, not from any
				// unsaved input.
				final String groupId = ((TransmitterRecord) record).getGroupId();
				edgeNodeField.setEnabled(groupId != null && !groupId.isEmpty());
				edgeNodeField.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
					private static final long serialVersionUID = 1L;

					protected void onUpdate(AjaxRequestTarget target) {
						// An empty edge node disables Device and clears its raw input. The Device
						// model value is not reset here.
						boolean enableOthers =
								edgeNodeField.getValue() != null &&
										!edgeNodeField.getValue().isEmpty();
						if (enableOthers) {
							deviceField.setEnabled(true);
						} else {
							deviceField.setEnabled(false);
							deviceField.clearInput();
						}
						target.add(new Component[] { parent });
					}
				} });
			}

		} else if(formMeta.getField().equals(TransmitterRecord.ConvertUdts)) {
			convertUdts = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			convertUdts.setOutputMarkupId(true);
			convertUdts.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					// parseBoolean counts only the string "true", in any case, as true. Every
					// other value, including null, counts as false.
					boolean isConvertUdts = Boolean.parseBoolean(convertUdts.getValue());

					// Each target checkbox is null-checked because it is only set if its field has
					// already been built on this form.
					if(null != aliasedTags) {
						// With conversion on, aliased tags can be edited only when the record is
						// not publishing BED. With conversion off, aliased tags and device-level
						// UDTs as devices are both forced to false.
						if(isConvertUdts) {
							aliasedTags.setEnabled(!((TransmitterRecord) record).getPublishBed());
						} else {
							deviceLevelUdtsAsDevices.setModelObject(false);
							aliasedTags.setModelObject(false);
							aliasedTags.setEnabled(false);
						}
					}

					if(null != deviceLevelUdtsAsDevices) {
						deviceLevelUdtsAsDevices.setEnabled(isConvertUdts);
					}

					// UDT definitions and UDT optimization are offered only when UDTs are not
					// converted. For example, ticking ConvertUdts disables both.
					if(null != publishUdtDefinitions) {
						publishUdtDefinitions.setEnabled(!isConvertUdts);
					}

					if(null != optimizeUdts) {
						optimizeUdts.setEnabled(!isConvertUdts);
					}
					target.add(new Component[] { parent });
				}
			} });

		} else if(formMeta.getField().equals(TransmitterRecord.DeviceLevelUdtsAsDevices)) {
			deviceLevelUdtsAsDevices = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			deviceLevelUdtsAsDevices.setOutputMarkupId(true);
			// This handler only re-renders the form. The box's enabled state is set below and
			// afterwards changed only by the ConvertUdts handler.
			deviceLevelUdtsAsDevices.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					target.add(new Component[] { parent });
				}
			} });

			// The starting state mirrors the stored ConvertUdts value: the box is enabled only
			// when UDTs are converted.
			deviceLevelUdtsAsDevices.setEnabled(((AgentRecord) record).getConvertUdts());

		} else if(formMeta.getField().equals(TransmitterRecord.PublishUdtDefinitions)) {
			publishUdtDefinitions = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			publishUdtDefinitions.setOutputMarkupId(true);
			publishUdtDefinitions.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					target.add(new Component[] { parent });
				}
			} });

			// This is the inverse of the device-level rule: the box is enabled only when UDTs are
			// not converted.
			publishUdtDefinitions.setEnabled(!((AgentRecord) record).getConvertUdts());

		} else if(formMeta.getField().equals(TransmitterRecord.OptimizeUdts)) {
			optimizeUdts = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			optimizeUdts.setOutputMarkupId(true);
			optimizeUdts.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					target.add(new Component[] { parent });
				}
			} });

			optimizeUdts.setEnabled(!((AgentRecord) record).getConvertUdts());
		}

		else if(formMeta.getField().equals(TransmitterRecord.BlockCommands)) {
			blockCommands = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
			blockCommands.setOutputMarkupId(true);
			// BlockCommands and ValidateSecurityContext share one handler, because each box's
			// state decides what the other and the hashing fields may do.
			blockCommands.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
				private static final long serialVersionUID = 1L;

				protected void onUpdate(AjaxRequestTarget target) {
					handleCommandFields(target, parent);
				}
			} });
		}

        else if(formMeta.getField().equals(TransmitterRecord.ValidateSecurityContext)) {
            validateSecurityContext = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
            validateSecurityContext.setOutputMarkupId(true);
            validateSecurityContext.add(new Behavior[] { new AjaxFormComponentUpdatingBehavior("change") {
                private static final long serialVersionUID = 1L;

                protected void onUpdate(AjaxRequestTarget target) {
                    handleCommandFields(target, parent);
                }
            } });

            // The starting state follows the stored record: blocked commands leave nothing to
            // validate, so the box starts disabled.
            if(((TransmitterRecord) record).getBlockCommands()) {
            	logger.debug("Setting validateSecurityContext to disabled");
            	validateSecurityContext.setEnabled(false);
			} else {
				logger.debug("Setting validateSecurityContext to enabled");
            	validateSecurityContext.setEnabled(true);
			}
        }

        else if(formMeta.getField().equals(TransmitterRecord.SecurityContextHashingAlgorithm)) {
            // Here the whole EnumEditor is kept and toggled, not an inner form component.
            securityContextHashingAlgorithm = (EnumEditor) comp;
            securityContextHashingAlgorithm.setOutputMarkupId(true);

			// The algorithm can be edited only when commands are not blocked and validation is on.
			// For example, block false with validate true enables it, and every other combination
			// disables it.
			if(((TransmitterRecord) record).getBlockCommands() || !((TransmitterRecord) record).getValidateSecurityContext()) {
				securityContextHashingAlgorithm.setEnabled(false);
			} else {
				securityContextHashingAlgorithm.setEnabled(true);
			}
        }

        else if(formMeta.getField().equals(TransmitterRecord.SecurityContextHashingPassword)) {
        	// The base form may supply either a change editor or a plain password editor for this
        	// field. Only the matching reference is set and the other stays null, which is why
        	// handleCommandFields checks both for null.
        	if (PasswordChangeEditor.class.isAssignableFrom(comp.getClass())) {
				securityContextHashingPasswordChangeEditor = (PasswordChangeEditor) comp;
				securityContextHashingPasswordChangeEditor.setOutputMarkupId(true);

				if (((TransmitterRecord) record).getBlockCommands() || !((TransmitterRecord) record).getValidateSecurityContext()) {
					securityContextHashingPasswordChangeEditor.setEnabled(false);
				} else {
					securityContextHashingPasswordChangeEditor.setEnabled(true);
				}
			} else if (PasswordEditor.class.isAssignableFrom(comp.getClass())) {
        		securityContextHashingPasswordEditor = (PasswordEditor) comp;
				securityContextHashingPasswordEditor.setOutputMarkupId(true);

				if (((TransmitterRecord) record).getBlockCommands() || !((TransmitterRecord) record).getValidateSecurityContext()) {
					securityContextHashingPasswordEditor.setEnabled(false);
				} else {
					securityContextHashingPasswordEditor.setEnabled(true);
				}
			}
        } else {
			// Only when adding does the record get a server set: the id of the first record the
			// query returns. An empty or null result leaves the set id unchanged, and edit mode
			// never touches it.
			if (formMeta.getField().equals(TransmitterRecord.ServerSet) && RecordEditMode.ADD.equals(mode)) {
				final SQuery<TransmissionServerSetRecord> setQuery = new SQuery(TransmissionServerSetRecord.META);
				List<TransmissionServerSetRecord> setRecords = TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(setQuery);
				if (setRecords != null && !setRecords.isEmpty() && setRecords.get(0) != null) {
					logger.debug("Setting Set ID to {}", setRecords.get(0).getId());
					((TransmitterRecord) record).setSetId(setRecords.get(0).getId());
				}
			} else if (formMeta.getField().equals(TransmitterRecord.AliasedTags)) {
				aliasedTags = (CheckBox) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
				final TransmitterRecord transmitterRecord = (TransmitterRecord) record;
				// Aliased tags start out editable only when the record converts UDTs and does not
				// publish BED. The gateway BED flag is not consulted here.
				aliasedTags.setEnabled(transmitterRecord.getConvertUdts() && !transmitterRecord.getPublishBed());

			} else if (formMeta.getField().equals(TransmitterRecord.DeviceId)) {
				deviceField = (TextField<?>) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
				// Device follows the same BED lock as group and edge node. Otherwise it is enabled
				// only when the stored edge node id is non-empty.
				if (bedEnabled && ((TransmitterRecord) record).getPublishBed()) {
					deviceField.setEnabled(false);
				} else {
					final String edgeNodeId = ((AgentRecord) record).getEdgeNodeId();
					deviceField.setEnabled(edgeNodeId != null && !edgeNodeId.isEmpty());
				}
			} else if (formMeta.getField().equals(TransmitterRecord.HcpId)) {
				hcpId = (TextField<?>) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
				// The HCP ID and echo timeout are the mirror image of the Sparkplug IDs: they are
				// enabled only when the gateway allows BED and the record publishes it.
				hcpId.setEnabled(bedEnabled && ((TransmitterRecord) record).getPublishBed());
			} else if (formMeta.getField().equals(TransmitterRecord.EchoRequestTimeout)) {
				echoRequestTimeout = (TextField<?>) ((AbstractFormComponentEditor<?>) comp).getFormComponent();
				echoRequestTimeout.setOutputMarkupId(true);
				echoRequestTimeout.setEnabled(bedEnabled && ((TransmitterRecord) record).getPublishBed());
			}
			WicketUtils.processEditorComponent(parent, comp);
		}

		return comp;
	}

	/**
	 * Validation runs before the ids are cleared and the base save is called, all inside one try.
	 * An exception from either validation or saving is logged and shown as a session error, so a
	 * rejected record is never handed to the base save.
	 */
	@Override
	protected void onSubmit(final RecordEditMode recordEditMode, final List<SRecordInstance> records) {
		try {
			handleValidation(records);

			/** Ensure that either the Sparkplug IDs or HCP ID get added to the record, never both **/
			TransmitterRecord record = (TransmitterRecord) records.get(0);
			// Only the first record in the list is adjusted. A null PublishBed leaves both groups
			// of ids as they are. Otherwise, false also resets the echo timeout to -1.
			if (null != record) {
				if (null != record.getPublishBed()) {
					if (record.getPublishBed()) {
						record.setGroupId(null);
						record.setEdgeNodeId(null);
						record.setDeviceId(null);
					} else {
						record.setHcpId(null);
						record.setEchoRequestTimeout(-1);
					}
				}
			}
			logger.debug("Handling submit/update");

			super.onSubmit(recordEditMode, records);
		} catch (Exception e) {
			logger.error("Validation of the record failed", e);
			IgnitionSession.get().error("Error setting the Transmitter settings for MQTT Transmission", e);
		}
	}

	/* Validates in a custom manner based on the validations required to add transmitter records */
	protected void handleValidation(final List<SRecordInstance> records) throws Exception {
		// A null list passes. Each record first goes through the shared field validation against
		// all stored transmitters. Then, if it has both a group and an edge node id, it is checked
		// for a pair that collides with another stored row.
		if(null != records) {
			for(final SRecordInstance potentialNewRecord : records) {
				logger.trace("Potential new record: {}", ((TransmitterRecord)potentialNewRecord).getName());
				// The full transmitter table is queried again for each record in the list.
				final SQuery<TransmitterRecord> recordQuery = new SQuery(TransmitterRecord.META);
				final List<TransmitterRecord> existingRecords = TransmissionSettings.getInstance().getContext().getPersistenceInterface().query(recordQuery);
				PersistentRecordUtils.validateFields(potentialNewRecord, existingRecords);
				if (null != existingRecords &&
						((TransmitterRecord)potentialNewRecord).getGroupId() != null &&
						!((TransmitterRecord)potentialNewRecord).getGroupId().isEmpty() &&
						((TransmitterRecord)potentialNewRecord).getEdgeNodeId() != null &&
						!((TransmitterRecord)potentialNewRecord).getEdgeNodeId().isEmpty()) {
					for (TransmitterRecord existingRecord : existingRecords) {
						// Comparing by id lets an edited record pass against its own stored row.
						if(existingRecord.getId().equals(((TransmitterRecord)potentialNewRecord).getId())) {
							logger.trace("Not validating a record against itself for colliding Edge Node Descriptor: {}", existingRecord.getId());
							continue;
						}
						if (existingRecord.getGroupId() != null &&
								!existingRecord.getGroupId().isEmpty() &&
								existingRecord.getEdgeNodeId() != null &&
								!existingRecord.getEdgeNodeId().isEmpty()) {
							// For example, a new G1/E1 against a stored G1/E1 throws
							// INVALID_ARGUMENT, while G1/E2 passes. Device ids play no part, and
							// stored rows missing either id are never compared.
							if(((TransmitterRecord)potentialNewRecord).getGroupId().equals(existingRecord.getGroupId()) &&
								((TransmitterRecord)potentialNewRecord).getEdgeNodeId().equals(existingRecord.getEdgeNodeId())) {
								final String errorMessage = "The Sparkplug Group ID and Edge Node ID are already in use by another Transmitter. Unable to create a Transmitter";
								final CirrusException ce = new CirrusException(CirrusErrorCode.INVALID_ARGUMENT, errorMessage);
								throw ce;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The most specific chain of non-null ids is joined with "/". G1, E1, D1 gives "G1/E1/D1", G1
	 * and E1 give "G1/E1", and G1 with a null edge node gives "G1" even if a device is set. No
	 * group gives "". Only null is tested, so an empty id is joined like any other.
	 */
	protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
		TransmitterRecord record = (TransmitterRecord) records.get(0);
		if (record.getGroupId() != null && record.getEdgeNodeId() != null && record.getDeviceId() != null) {
			record.setCalculatedSparkplugIds(StringUtils.join(new String[] { record.getGroupId(), "/", record.getEdgeNodeId(), "/", record.getDeviceId() }));//$NON-NLS-2$
		} else {
			if (record.getGroupId() != null && record.getEdgeNodeId() != null) {
				record.setCalculatedSparkplugIds(StringUtils.join(new String[] { record.getGroupId(), "/", record.getEdgeNodeId() }));//$NON-NLS-2$
			} else {
				if (record.getGroupId() != null) {
					record.setCalculatedSparkplugIds(record.getGroupId());
				} else {
					record.setCalculatedSparkplugIds("");
				}
			}
		}

		beforeCommit(record);
	}

	/**
	 * Any exception from these checks propagates out of onBeforeCommit. The history store check in
	 * validateTransmitterRecord ignores null and 0, so it gives the same result whether it runs
	 * before or after cleanHistoryStoreId.
	 */
	private void beforeCommit(TransmitterRecord record) throws Exception {
		validateTransmitterRecord(record);
		cleanHistoryStoreId(record);
		validateCommandConfig(record);
	}

	/**
	 * Disabled records skip every cross-check. An enabled one is compared with each other
	 * Sparkplug B record the monitor holds, and its own entry is skipped by id.
	 */
	private void validateTransmitterRecord(TransmitterRecord record) throws Exception {
		if (!record.isEnabled()) {
			return;
		}
		MTTransmitterRecordMonitor transmitterRecordMonitor = MTTransmitterRecordMonitor.getInstance();
		for (Long recordId : transmitterRecordMonitor.getRecords().get(TransmitterType.SPARKPLUG_B).keySet()) {
			if (!recordId.equals(record.getId())) {
				validateTransmitterRecord(record, transmitterRecordMonitor.getRecords().get(TransmitterType.SPARKPLUG_B).get(recordId));
			}
		}
	}

	private void validateTransmitterRecord(TransmitterRecord record, MTTransmitterRecordMonitor.MqttTransmissionRecord mqttTransmissionRecord) throws Exception {
		// Disabled transmitters are ignored, so a store or tag set may be shared with one that is
		// switched off.
		if (!mqttTransmissionRecord.isEnabled()) {
			return;
		}
		// A missing history store id or one of 0 is not checked for sharing. Any other id may be
		// used by only one enabled transmitter.
		if (record.getHistoryStoreId() != null && !record.getHistoryStoreId().equals(Long.valueOf(0L)) && record
				.getHistoryStoreId().equals(mqttTransmissionRecord.getHistoryStoreId())) {
			throw new Exception(StringUtils.join(new Object[] { "Can't accept this transmitter record - ",
					mqttTransmissionRecord, " already uses the same history 'store and forward' instance: ",
					record.getHistoryStore().getName() }));
		}
		// This runs after the store check, so a shared store is reported before a matching
		// configuration.
		if (isMatchingTransmitterRecord(record, mqttTransmissionRecord)) {
			throw new Exception(StringUtils.join(new Object[] { "Can't accept this transmitter record - ",
					"matching entry already exists: ", mqttTransmissionRecord }));
		}
	}

	private boolean isMatchingTransmitterRecord(TransmitterRecord record, MTTransmitterRecordMonitor.MqttTransmissionRecord mqttTransmissionRecord) {
		// A match needs the same tag provider and the same server set. Without both, the records
		// can never match.
		if (record.getTagProvider().equals(mqttTransmissionRecord.getTagProvider()) && record.getSetId().equals(mqttTransmissionRecord.getServerSetId())) {
			// The list is copied so that removeAll and retainAll work on a copy and not on what
			// getTagPaths returned.
			List<TagPath> lTmp = new ArrayList();
			record.getTagPaths().forEach(p -> lTmp.add(p));
			// When neither record has a group id, the two tag path lists must be the same size and
			// every path of this record must appear in the other. For example, [a, b] against [b,
			// a] matches, but [a, b] against [a, c] does not.
			if (record.getGroupId() == null && mqttTransmissionRecord.getGroupId() == null) {
				if (record.getTagPaths().size() == mqttTransmissionRecord.getTagPaths().size()) {
					lTmp.removeAll(mqttTransmissionRecord.getTagPaths());
					return lTmp.isEmpty();
				}
				return false;
			}
			// Otherwise at least one common path is needed: [a, b] against [b, c] leaves [b], and
			// the ids then decide.
			lTmp.retainAll(mqttTransmissionRecord.getTagPaths());
			if (lTmp.isEmpty()) {
				return false;
			}
			return isMatchingGroupAndEdgeNodeIDs(record, mqttTransmissionRecord);
		}
		return false;
	}

	/**
	 * Returns true only when both group ids and both edge node ids are non-null and equal. Device
	 * ids are not compared.
	 */
	private boolean isMatchingGroupAndEdgeNodeIDs(TransmitterRecord record, MTTransmitterRecordMonitor.MqttTransmissionRecord mqttTransmissionRecord) {
		return (mqttTransmissionRecord.getGroupId() != null && record.getGroupId() != null && mqttTransmissionRecord
				.getGroupId().equals(record.getGroupId()) && mqttTransmissionRecord.getEdgeNodeId() != null && record
				.getEdgeNodeId() != null && mqttTransmissionRecord
				.getEdgeNodeId().equals(record.getEdgeNodeId()));
	}

	private void cleanHistoryStoreId(TransmitterRecord record) {
		logger.trace("Before Commit: TransmitterRecord ID: {}", record.getId());
		logger.trace("                           History Store ID: {}", record.getHistoryStoreId());

		// A null id becomes 0, so the stored record never holds null. 0 is the same value the
		// sharing check skips.
		if(null == record.getHistoryStoreId() || record.getHistoryStoreId().equals(0L)) {
			logger.trace("Setting History Store ID to 0L");
			record.setHistoryStoreId(0L);
		}
	}

	/**
	 * The password must be non-blank after trimming only when validation is on. BlockCommands is
	 * not consulted here.
	 */
	private void validateCommandConfig(TransmitterRecord record) throws Exception {
		if(record.getValidateSecurityContext()) {
			if(record.getSecurityContextHashingPassword() == null || record.getSecurityContextHashingPassword().trim().isEmpty()) {
				throw new Exception("The Security Context Hashing Password can not be blank if Validate Security Context is enabled");
			}
		}
	}

	/**
	 * Reads both checkbox models to set the hashing fields. blockCommands, validateSecurityContext
	 * and securityContextHashingAlgorithm are used without null checks, so all three must be
	 * built. Only the password editors are null-checked, because just one of them exists.
	 */
	private void handleCommandFields(AjaxRequestTarget target, final Component parent) {
		Boolean isBlockCommands = blockCommands.getModel().getObject();
		if (isBlockCommands) {
			logger.debug("Disabling secure write fields");
			// Setting the model to false makes sure a form saved with commands blocked does not
			// keep validation on, so the password requirement in validateCommandConfig no longer
			// applies.
			validateSecurityContext.getModel().setObject(false);
			validateSecurityContext.setEnabled(false);
			securityContextHashingAlgorithm.setEnabled(false);
			if (null != securityContextHashingPasswordChangeEditor) {
				securityContextHashingPasswordChangeEditor.setEnabled(false);
			}
			if (null != securityContextHashingPasswordEditor) {
				securityContextHashingPasswordEditor.setEnabled(false);
			}
		} else {
			// Once commands are unblocked, the validation box is always editable, and the hashing
			// fields follow its current value.
			Boolean isIncludeSecurityContext = validateSecurityContext.getModel().getObject();
			validateSecurityContext.setEnabled(true);
			if (isIncludeSecurityContext) {
				logger.debug("Enabling secure write fields");
				securityContextHashingAlgorithm.setEnabled(true);
				if (null != securityContextHashingPasswordChangeEditor) {
					securityContextHashingPasswordChangeEditor.setEnabled(true);
				}
				if (null != securityContextHashingPasswordEditor) {
					securityContextHashingPasswordEditor.setEnabled(true);
				}
			} else {
				logger.debug("Disabling security write fields");
				validateSecurityContext.getModel().setObject(false);
				securityContextHashingAlgorithm.setEnabled(false);
				if (null != securityContextHashingPasswordChangeEditor) {
					securityContextHashingPasswordChangeEditor.setEnabled(false);
				}
				if (null != securityContextHashingPasswordEditor) {
					securityContextHashingPasswordEditor.setEnabled(false);
				}
			}
		}

		target.add(new Component[] { parent });
	}
}
