/*
 * Keeps Ignition Boolean "Publish" tags in step with record-generator resources, and turns a
 * Publish tag that becomes true into a Sparkplug record sent through a TransmissionRecordListener.
 * Each added or updated resource becomes an MTRecord in MTRecordsMonitor's name-keyed map.
 * processMTRecord then works out the provider, folder and leaf of that record's Publish tag,
 * creates the tag or resets it to false, and subscribes the one shared PublishTagChangeListener to
 * it. When a subscribed tag turns true, the listener finds every matching MTRecord and gathers the
 * tag values under the record's folder into a record, signing it if enabled. On the executor it
 * then sends the record as an edge node or device record and resets the tag to false.
 * shutdownHandler removes the subscriptions and stops the executor.
 */
package com.valsaria.mqtt.transmission.gateway.resource.handler;

import com.valsaria.common.crypto.CryptoService;
import com.valsaria.common.crypto.HashingAlgorithm;
import com.valsaria.common.sparkplug.model.record.BasicType;
import com.valsaria.common.sparkplug.model.record.Field;
import com.valsaria.common.sparkplug.model.record.Value;
import com.valsaria.common.sparkplug.util.RecordUtils;
import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.util.SecretUtils;
import com.valsaria.mqtt.common.util.IgnitionRecordUtils;
import com.valsaria.mqtt.common.util.SparkplugUtils;
import com.valsaria.mqtt.common.util.TagUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.record.listener.TransmissionRecordListener;
import com.valsaria.mqtt.transmission.gateway.record.HashingAlgorithmRecordEnumWrapper;
import com.valsaria.mqtt.transmission.gateway.resource.RecordGeneratorResource;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.TypeUtilities;
import com.inductiveautomation.ignition.common.config.BasicBoundPropertySet;
import com.inductiveautomation.ignition.common.config.BoundPropertySet;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.AccessRightsType;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeEvent;
import com.inductiveautomation.ignition.common.tags.model.event.TagChangeListener;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ModifiedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.secrets.SecretConfig;
import com.inductiveautomation.ignition.gateway.tags.managed.ManagedTagProvider;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built once per gateway context. The map, the subscription list and the executor live on this
 * instance and are shared by the inner classes.
 */
public class RecordGeneratorResourceHandler extends DefaultNamedResourceHandler<RecordGeneratorResource> {

	private static Logger logger = LoggerFactory.getLogger(RecordGeneratorResourceHandler.class.getName());
	/**
	 * Leaf name for every record that does not override its Publish tag path, and the only leaf
	 * name the non-override match in getMatchingRecords accepts.
	 */
	private static final String PUBLISH_TAG_NAME = "Publish";
	/**
	 * Name of the String field that carries the computed signature on a signed record.
	 */
	private static final String SIGNATURE_FIELD = "signature";

	/**
	 * Paths the shared listener is subscribed to. subscribePublishTagChangeListener checks it
	 * before subscribing, and shutdownHandler walks it to unsubscribe. TagPath equality decides
	 * what counts as already present.
	 */
	private List<TagPath> subscribedPaths = new ArrayList<>();

	private final GatewayContext context;

	/**
	 * Runs the delayed initial tag setup and every send-and-reset task, so none of that work runs
	 * on the constructor or the tag-event callback thread. shutdownHandler sets it to null.
	 */
	private ScheduledThreadPoolExecutor executor;

	/**
	 * Holds the registered records; the resource callbacks, the setup task and the tag listener
	 * all go through it.
	 */
	private final MTRecordsMonitor mtRecordsMonitor;

	/**
	 * One listener instance is subscribed to every Publish tag, so every event arrives at the same
	 * object and is told apart only by its tag path.
	 */
	private final PublishTagChangeListener publishTagChangeListener;

	private TransmissionRecordListener transmissionRecordListener;

	public RecordGeneratorResourceHandler(GatewayContext context, ResourceTypeMeta<RecordGeneratorResource> meta, TransmissionSettings settings) {

		super(context,
		      meta,
		      new RecordGeneratorResource.RecordGeneratorResourceValidator());

		this.context = context;

		// The executor must exist before setupPublishTags below, which schedules on it.
		executor = ThreadUtils.getNamedSingleScheduledThreadPoolExecutor("MTR-");
		// The monitor's constructor registers every resource returned by getResources, so the map
		// already holds the existing records when construction finishes.
		mtRecordsMonitor = new MTRecordsMonitor();

		transmissionRecordListener = new TransmissionRecordListener(settings);
		// The listener receives the record listener here; it sends matched records through it
		// later.
		publishTagChangeListener = new PublishTagChangeListener(transmissionRecordListener);

		// Tag creation and subscription for the preloaded records run two seconds later on the
		// executor, not inside this constructor, after every field that work touches has been
		// assigned.
		mtRecordsMonitor.setupPublishTags();
	}

	/**
	 * Left empty: the existing resources were already registered by MTRecordsMonitor's constructor
	 * during handler construction.
	 */
	@Override
	protected void onInitialResources(List<DecodedResource<RecordGeneratorResource>> resources) {

	}

	/**
	 * Registers the resource and, if that succeeds, sets up its Publish tag. A resource equal in
	 * every compared field to any registered record is rejected and only logged. Tag setup errors
	 * are logged, not thrown, so the record stays registered even when its tag could not be
	 * prepared.
	 */
	@Override
	protected void onResourceAdded(DecodedResource<RecordGeneratorResource> decodedResource) {

		String resourceName = decodedResource.name();
		logger.debug("RecordGeneratorResource Added: {}", resourceName);

		if (mtRecordsMonitor.registerRecord(decodedResource)) {
			try {
				processMTRecord(mtRecordsMonitor.getRecord(resourceName));
			} catch (Exception e) {
				logger.error("Error processing RecordGeneratorResource (Name={})", resourceName, e);
			}
		} else {
			logger.error("Failed to register RecordGeneratorResource (Name={}) with MTRecordMonitor", resourceName);
		}
	}

	/**
	 * Removes the record from the map only. Its Publish tag and its subscription remain, but
	 * events on that tag no longer match this record.
	 */
	@Override
	protected void onResourceRemoved(DecodedResource<RecordGeneratorResource> removedResource) {

		String resourceName = removedResource.name();
		logger.debug("RecordGeneratorResource Removed: {}", resourceName);

		// status is false when nothing was registered under that name.
		boolean status = mtRecordsMonitor.unregisterRecord(resourceName);
		logger.trace("RecordGeneratorRecord (Name={}) is unregistered, status={}", resourceName, status);
	}

	/**
	 * Left empty; each changed resource is handled one at a time through onResourceUpdated.
	 */
	@Override
	protected void onResourcesUpdated(List<DecodedResource<RecordGeneratorResource>> decodedResources) {

	}

	/**
	 * Only the new configuration is used. The old entry is replaced by name in registerRecord
	 * rather than removed first.
	 */
	@Override
	protected void onResourceUpdated(ModifiedResource<RecordGeneratorResource> modifiedResource) {

		DecodedResource<RecordGeneratorResource> decodedResource = modifiedResource.newResource();
		logger.debug("RecordGeneratorResource Updated: (Name={})", decodedResource.name());

		resourceUpdated(decodedResource);
	}

	/**
	 * Stores the new settings under the same name, and put replaces the old entry. The old entry
	 * still takes part in the duplicate check, so an update that leaves every compared field
	 * unchanged returns false. That case is logged as a registration failure and the old record
	 * stays in place.
	 */
	private void resourceUpdated(DecodedResource<RecordGeneratorResource> updatedResource) {

		String resourceName = updatedResource.name();

		if (mtRecordsMonitor.registerRecord(updatedResource)) {
			try {
				processMTRecord(mtRecordsMonitor.getRecord(resourceName));
			} catch (Exception e) {
				logger.error("Error processing RecordGeneratorResource (Name={})", resourceName, e);
			}
		} else {
			logger.error("Failed to register RecordGeneratorResource (Name={}) with MTRecordMonitor", resourceName);
		}
	}

	/**
	 * The folder part either ends with '/' or is empty, so it joins straight onto the leaf. For
	 * example, provider Prov, folder Line1 and no override give [Prov], Line1/ and Publish. An
	 * existing Boolean tag is reset to false and then subscribed. A missing tag, or a same-named
	 * tag of another type, goes to creation instead, which also subscribes.
	 */
	private void processMTRecord(MTRecord record) throws Exception {

		String tagProviderName = getPublishTagProviderName(record);
		String tagFolderPath = getPathToPublishTag(record);
		String leafTagName = getPublishLeafTag(record);

		logger.trace("Processing MTRecord with [{}]{}{}", tagProviderName, tagFolderPath, leafTagName);

		if (tagExists(leafTagName, tagProviderName, tagFolderPath, DataType.Boolean)) {
			resetPublishTag(tagProviderName, tagFolderPath, leafTagName);
			subscribePublishTagChangeListener(tagProviderName, tagFolderPath, leafTagName);
		} else {
			createPublishTag(tagProviderName, tagFolderPath, leafTagName);
		}
	}

	/**
	 * Wraps failures from looking up the path or provider with the provider and folder. The
	 * creating overload logs and swallows failures from configuring the tag itself, so the
	 * subscription below still happens in that case.
	 */
	private void createPublishTag(String tagProviderName, String tagFolderPath, String leafTagName) throws Exception {

		try {
			createPublishTag(leafTagName,
			                 tagProviderName,
			                 tagFolderPath,
			                 DataType.Boolean,
			                 Boolean.FALSE);
		} catch (Exception e) {
			throw new Exception(
					"Failed to create the 'Publish' tag for tagProviderName=" + tagProviderName + " and tagFolderPath=" + tagFolderPath, e);
		}

		subscribePublishTagChangeListener(tagProviderName, tagFolderPath, leafTagName);
	}

	/**
	 * Writes false with Good quality to folder plus leaf. It is used both at setup and after each
	 * send. Failures are rethrown with the provider and folder in the message.
	 */
	private void resetPublishTag(String tagProviderName, String tagFolderPath, String leafTagName) throws Exception {

		try {
			logger.trace("Resetting the Publish tag: [{}]{}{}", tagProviderName, tagFolderPath, leafTagName);
			TagUtils.setTagValue(context,
			                     tagProviderName,
			                     StringUtils.join(new String[] { tagFolderPath, leafTagName }),
			                     new BasicQualifiedValue(false,
			                                             QualityCode.Good));
		} catch (Exception e) {
			throw new Exception(
					"Failed to reset the 'Publish' tag for tagProviderName=" + tagProviderName + " and tagFolderPath=" + tagFolderPath, e);
		}
	}

	/**
	 * A provider named "MQTT Transmission" is cast to ManagedTagProvider and configured through a
	 * full path. Every other provider gets a new Read_Write Boolean tag configuration written
	 * through TagUtils. Failures inside the try are logged and the method returns normally, so
	 * callers never see them. tagDataType is only logged, and both branches set Boolean.
	 */
	private void createPublishTag(String leafTagName, String tagProviderName, String tagFolderPath, DataType tagDataType, Object value) throws Exception {

		// Parsed provider and folder path; only the managed branch below uses it.
		TagPath tagPath = TagUtils.getTagPath(tagProviderName, tagFolderPath);

		TagProvider tagProvider = context.getTagManager().getTagProvider(tagProviderName);
		TagConfiguration tagConfig;

		try {
			if ("MQTT Transmission".equals(tagProviderName)) {

				// The full path has the provider prefix, e.g. "[MQTT Transmission]Line1" + "/" +
				// "Publish". The parsed folder path drops its trailing "/", so this join adds its
				// own "/" between folder and leaf.
				String fullTagPath = StringUtils.join(new String[] { tagPath.toStringFull(), "/", leafTagName });
				logger.trace("Creating new tag at {}", fullTagPath);

				BoundPropertySet boundPropertySet = new BasicBoundPropertySet();
				boundPropertySet.set(WellKnownTagProps.DataType, DataType.Boolean);
				// Only this branch uses the passed value; the other branch always starts at false.
				QualifiedValue qualifiedValue = new BasicQualifiedValue(value, QualityCode.Good);
				boundPropertySet.set(WellKnownTagProps.Value, qualifiedValue);

				((ManagedTagProvider) tagProvider).configureTag(fullTagPath, boundPropertySet);
			} else {

				// Provider plus folder joined directly to the leaf. This relies on a non-empty
				// folder already ending in '/', as getPathToPublishTag produces.
				tagConfig = BasicTagConfiguration.createNew(TagPathParser.parseSafe(tagProviderName,
				                                                                    StringUtils.join(new String[] { tagFolderPath, leafTagName })));

				tagConfig.set(WellKnownTagProps.DataType, DataType.Boolean);
				tagConfig.set(WellKnownTagProps.Value, new BasicQualifiedValue(false));
				// Read_Write lets the tag be set true from outside and reset to false by
				// resetPublishTag.
				tagConfig.set(WellKnownTagProps.AccessRights, AccessRightsType.Read_Write);

				TagUtils.configureTag(context,
				                      tagProviderName,
				                      tagConfig,
				                      true);
			}
		} catch (Exception e) {
			logger.error("Failed to configure publish tag for the record", e);
			return;
		}

		logger.trace("createTag() :: Created the {} tag of type {} in the {}",
		             leafTagName,
		             tagDataType,
		             tagFolderPath);
	}

	/**
	 * True only when a configuration exists at folder plus leaf, its name equals the leaf, and its
	 * data type is exactly the requested one. A same-named tag of another type counts as absent
	 * and leads processMTRecord to create the tag.
	 */
	private boolean tagExists(String tagName, String tagProviderName, String tagFolderPath, DataType tagDataType) {

		boolean ret = false;

		TagConfiguration tagConfiguration = TagUtils.getTagConfiguration(context,
		                                                                 tagProviderName,
		                                                                 TagUtils.getTagPath(tagProviderName,
		                                                                                     StringUtils.join(new String[] { tagFolderPath,
		                                                                                                                     tagName })));

		// Reference comparison is enough here because DataType values are enum constants.
		if (tagConfiguration != null && tagConfiguration.getName().equals(tagName) && tagConfiguration.getOrDefault(WellKnownTagProps.DataType) == tagDataType) {
			logger.trace("tagExists() :: The {} tag of type {} already exists in the {}",
			             tagConfiguration.getName(),
			             tagDataType,
			             tagFolderPath);
			ret = true;
		} else {
			logger.trace("tagExists() :: The {} tag of type {} doesn't exists in the {}",
			             tagName,
			             tagDataType,
			             tagFolderPath);
		}

		return ret;
	}

	/**
	 * With an override, the provider is the source of the parsed override path, Prov for
	 * [Prov]A/B/Go. Otherwise it is the record's own provider. A parse failure falls back to the
	 * record's provider.
	 */
	private String getPublishTagProviderName(MTRecord record) {
		try {
			if (record.isOverridePublishTag()) {
				return TagPathParser.parse(record.getPublishTagPath()).getSource();
			} else {
				return record.getTagProviderName();
			}
		} catch (Exception e) {
			logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
			return record.getTagProviderName();
		}
	}

	/**
	 * With an override, the partial path without its provider is cut just after its last '/', so
	 * A/B/Go gives A/B/ and a bare Go gives an empty folder. Without one, the record folder gets a
	 * trailing '/', so Line1 becomes Line1/. The listener builds event folders in the same form,
	 * which lets getMatchingRecords compare them directly.
	 */
	private String getPathToPublishTag(MTRecord record) {
		try {
			if (record.isOverridePublishTag()) {
				String partialTagPath = TagPathParser.parse(record.getPublishTagPath()).toStringPartial();
				if (partialTagPath.contains("/")) {
					return partialTagPath.substring(0, partialTagPath.lastIndexOf("/") + 1);
				} else {
					return "";
				}
			} else {
				return StringUtils.join(new String[] { record.getTagFolderPath(), "/" });
			}
		} catch (Exception e) {
			logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
			return record.getTagProviderName();
		}
	}

	/**
	 * Without an override the leaf is always Publish. With one it is the last component of the
	 * override path, Go in [Prov]A/B/Go.
	 */
	private String getPublishLeafTag(MTRecord record) {
		try {
			if (!record.isOverridePublishTag()) {
				return PUBLISH_TAG_NAME;
			} else {
				return TagPathParser.parse(record.getPublishTagPath()).getLastPathComponent();
			}
		} catch (Exception e) {
			logger.error("Failed to handle Record Override Publish Path - reverting to default path", e);
			return record.getTagProviderName();
		}
	}

	/**
	 * A path that is already subscribed is not subscribed again, so repeated adds or updates keep
	 * one subscription per path. Each path is unsubscribed later in shutdownHandler.
	 */
	private void subscribePublishTagChangeListener(String tagProviderName, String tagFolderPath, String leafTagName) {

		// Built from the same provider, folder and leaf joining used by tagExists and
		// resetPublishTag, so equal settings give equal paths for the contains check.
		TagPath tagPath = TagUtils.getTagPath(tagProviderName,
		                                      StringUtils.join(new String[] { tagFolderPath, leafTagName }));
		if (subscribedPaths.contains(tagPath)) {
			return;
		}
		logger.debug("Subscribing to change events on {}", tagPath.toStringFull());
		context.getTagManager().subscribeAsync(tagPath, publishTagChangeListener);

		subscribedPaths.add(tagPath);
	}

	/**
	 * Unsubscribes the shared listener from each recorded path one at a time. It then clears the
	 * list, so a later subscribe would add the path again, and finally shuts down the executor and
	 * drops its reference.
	 */
	public void shutdownHandler() {

		subscribedPaths.forEach(path -> {
			logger.debug("Unsubscribing 'Publish' TagChangeListener from TagPath {}", path);
			this.context.getTagManager().unsubscribeAsync(Arrays.asList(path), Arrays.asList(publishTagChangeListener));
		});

		subscribedPaths.clear();

		ThreadUtils.shutdownExecutorNow(executor);
		executor = null;
	}

	/**
	 * Fills the text fields with labels such as "Tag Provider" and leaves the optional ones null
	 * or at the resource's declared defaults. MTRecord turns such nulls into empty strings or
	 * false when it reads them.
	 */
	@Override
	public RecordGeneratorResource getDefaultResource() throws Exception {
		return new RecordGeneratorResource("Tag Provider",
		                                   "Tag Folder Path",
		                                   "Record Type",
		                                   "groupId",
		                                   "Edge Node ID",
		                                   null,
		                                   RecordGeneratorResource.DFLT_OVERRIDE_PUBLISH_TAG,
		                                   null,
		                                   null,
		                                   RecordGeneratorResource.DFLT_HASHING_ALGORITHM,
		                                   null);
	}

	/**
	 * The fields offered follow the record components declared by RecordGeneratorResource, in
	 * their declared order.
	 */
	@Override
	public RecordComponent[] getRecordComponents() {

		return RecordGeneratorResource.class.getRecordComponents();
	}

	/**
	 * Only the hashingAlgorithm field, matched ignoring case, maps to an enum value, which is
	 * looked up by the value's string form. Any other field, or a null value, is logged as an
	 * error and yields null.
	 */
	@Override
	public Object getEnumValue(String field, Object value) {

		if (value != null && "hashingAlgorithm".equalsIgnoreCase(field)) {
			return HashingAlgorithmRecordEnumWrapper.valueOf(value.toString());
		}
		logger.error("Error getting Enum value for {} with value {}", field, value);
		return null;
	}

	/**
	 * Snapshot of one resource's settings with nulls turned into empty strings or false. The path
	 * and matching code can therefore call equals and isEmpty on these strings without null
	 * checks. The three signing members are filled only when signing is enabled and stay null
	 * otherwise.
	 */
	private class MTRecord {

		private final String tagProviderName;
		private final String tagFolderPath;
		private final String recordType;
		private final String groupID;
		private final String edgeNodeID;
		private final String deviceID;
		private final boolean overridePublishTag;
		private final String publishTagPath;
		private final boolean enableSignature;
		private HashingAlgorithm algorithm;
		private String signaturePassword;
		private CryptoService cryptoService;

		private MTRecord(DecodedResource<RecordGeneratorResource> decodedResource) {

			RecordGeneratorResource resource = decodedResource.config();
			SecretConfig secretConfig = resource.signaturePassword();
			// The secret is read even when signing is off; an absent secret gives a null password.
			String plaintextPassword = SecretUtils.getSecretPlainText(context, secretConfig).orElse(null);

			this.tagProviderName = resource.tagProvider() != null ? resource.tagProvider() : "";
			this.tagFolderPath = resource.tagFolderPath() != null ? resource.tagFolderPath() : "";
			this.recordType = resource.recordType() != null ? resource.recordType() : "";
			this.groupID = resource.groupId() != null ? resource.groupId() : "";
			this.edgeNodeID = resource.edgeNodeId() != null ? resource.edgeNodeId() : "";
			this.deviceID = resource.deviceId() != null ? resource.deviceId() : "";
			this.overridePublishTag = resource.overridePublishTag() != null ? resource.overridePublishTag() : false;
			this.publishTagPath = resource.publishTagPath() != null ? resource.publishTagPath() : "";
			this.enableSignature = resource.enableSignature() != null ? resource.enableSignature() : false;

			// Algorithm, password and crypto service are set only here, so an unsigned record
			// carries null for all three and createRecord is never asked to sign with them.
			if (enableSignature) {
				this.algorithm = HashingAlgorithmRecordEnumWrapper.toHashingAlgorithm(resource.hashingAlgorithm());
				this.signaturePassword = plaintextPassword;
				this.cryptoService = CryptoService.createService(algorithm);
			}
		}

		/**
		 * Combines the enclosing handler and every settings field except the crypto service. It
		 * uses 31 as the multiplier and Boolean.hashCode's 1231 and 1237 for the flags, covering
		 * the same members equals compares.
		 */
		@Override
		public int hashCode() {

			final int prime = 31;
			int result = 1;
			result = prime * result + getEnclosingInstance().hashCode();
			result = prime * result + ((algorithm == null) ? 0 : algorithm.hashCode());
			result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
			result = prime * result + ((edgeNodeID == null) ? 0 : edgeNodeID.hashCode());
			result = prime * result + (enableSignature ? 1231 : 1237);
			result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());
			result = prime * result + (overridePublishTag ? 1231 : 1237);
			result = prime * result + ((publishTagPath == null) ? 0 : publishTagPath.hashCode());
			result = prime * result + ((recordType == null) ? 0 : recordType.hashCode());
			result = prime * result + ((signaturePassword == null) ? 0 : signaturePassword.hashCode());
			result = prime * result + ((tagFolderPath == null) ? 0 : tagFolderPath.hashCode());
			result = prime * result + ((tagProviderName == null) ? 0 : tagProviderName.hashCode());
			return result;
		}

		/**
		 * Two records are equal only if they belong to the same handler and match on every
		 * settings field, password included; the crypto service is left out. registerRecord uses
		 * this to reject a resource identical to any registered one, whatever its name.
		 */
		@Override
		public boolean equals(Object obj) {

			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MTRecord other = (MTRecord) obj;
			return Objects.equals(getEnclosingInstance(),
			                      other.getEnclosingInstance()) && Objects.equals(algorithm,
			                                                                      other.algorithm) && Objects.equals(deviceID,
			                                                                                                         other.deviceID) && Objects.equals(edgeNodeID,
			                                                                                                                                           other.edgeNodeID) && enableSignature == other.enableSignature && Objects.equals(groupID,
			                                                                                                                                                                                                                           other.groupID) && overridePublishTag == other.overridePublishTag && Objects.equals(publishTagPath,
			                                                                                                                                                                                                                                                                                                                              other.publishTagPath) && Objects.equals(recordType,
			                                                                                                                                                                                                                                                                                                                                                                  other.recordType) && Objects.equals(signaturePassword,
			                                                                                                                                                                                                                                                                                                                                                                                                      other.signaturePassword) && Objects.equals(tagFolderPath,
			                                                                                                                                                                                                                                                                                                                                                                                                                                                 other.tagFolderPath) && Objects.equals(tagProviderName,
			                                                                                                                                                                                                                                                                                                                                                                                                                                                                                        other.tagProviderName);
		}

		/**
		 * The password and crypto service are always printed as asterisks, so the trace and debug
		 * lines that log a record do not expose them.
		 */
		@Override
		public String toString() {

			return String.format(
					"MTRecord [tagProviderName=%s, tagFolderPath=%s, recordType=%s, groupID=%s, edgeNodeID=%s, deviceID=%s, overridePublishTag=%b, publishTagPath=%s, enableSignature=%b, algorithm=%s, signaturePassword=******, cryptoService=******]",
					tagProviderName,
					tagFolderPath,
					recordType,
					groupID,
					edgeNodeID,
					deviceID,
					overridePublishTag,
					publishTagPath,
					enableSignature,
					algorithm);
		}

		private String getTagProviderName() {

			return tagProviderName;
		}

		private String getTagFolderPath() {

			return tagFolderPath;
		}

		private String getRecordType() {

			return recordType;
		}

		private String getGroupID() {

			return groupID;
		}

		private String getEdgeNodeID() {

			return edgeNodeID;
		}

		private String getDeviceID() {

			return deviceID;
		}

		private boolean isOverridePublishTag() {

			return overridePublishTag;
		}

		private String getPublishTagPath() {

			return publishTagPath;
		}

		/**
		 * Lets equals and hashCode include the outer handler, so records from different handler
		 * instances never compare equal.
		 */
		private RecordGeneratorResourceHandler getEnclosingInstance() {

			return RecordGeneratorResourceHandler.this;
		}

		public boolean isEnableSignature() {

			return enableSignature;
		}

		public HashingAlgorithm getAlgorithm() {

			return algorithm;
		}

		public String getSignaturePassword() {

			return signaturePassword;
		}

		public CryptoService getCryptoService() {

			return cryptoService;
		}

	}

	/**
	 * Owns the name-to-MTRecord map used by the resource callbacks, the delayed setup task and the
	 * tag listener. Duplicates are detected by MTRecord equality across all stored values, not by
	 * name.
	 */
	private class MTRecordsMonitor {

		private final HashMap<String, MTRecord> mtRecordMap = new HashMap<>();

		private MTRecordsMonitor() {

			// Registers what getResources returns at construction. Each entry goes through the
			// same duplicate check as later additions.
			List<DecodedResource<RecordGeneratorResource>> lMTRecords = queryMTRecords();
			lMTRecords.forEach(this::registerRecord);
		}

		/**
		 * Builds an MTRecord and scans every registered value. If any equals the new one, the map
		 * is left unchanged and false is returned; otherwise the record is stored under the
		 * resource name, replacing any record already there. For example, adding B with exactly
		 * A's settings is rejected, while updating A with a new folder replaces A's entry.
		 */
		private boolean registerRecord(DecodedResource<RecordGeneratorResource> resource) {

			boolean status = true;
			MTRecord mtRecord = new MTRecord(resource);

			Collection<MTRecord> mMTRecordValues = mtRecordMap.values();

			for (MTRecord value : mMTRecordValues) {
				if (value.equals(mtRecord)) {
					status = false;
					break;
				}
			}
			if (status) {
				mtRecordMap.put(resource.name(), mtRecord);
			}
			logger.trace("registerRecord() :: resource {} is registered (status={})", mtRecord, status);
			return status;
		}

		/**
		 * True only if a record was stored under that name.
		 */
		private boolean unregisterRecord(String name) {

			return mtRecordMap.remove(name) != null;
		}

		/**
		 * Callers use it right after a successful registerRecord, so the name is present.
		 */
		private MTRecord getRecord(String name) {

			return mtRecordMap.get(name);
		}

		/**
		 * A record that does not override its Publish tag matches if the leaf is "Publish" and its
		 * provider plus its folder with "/" equals the event's provider and folder; any record
		 * matches if its override path equals "[provider]folder+leaf".
		 */
		private List<MTRecord> getMatchingRecords(String tagProviderName, String tagFolderPath, String leafTagName) {

			// Example: an event on [Prov]Line1/Publish arrives as Prov, Line1/ and Publish. It
			// matches a non-override record with provider Prov and folder Line1, and also any
			// record whose override path is exactly [Prov]Line1/Publish. Several records can match
			// one event.
			List<MTRecord> matchingRecords = new ArrayList<>();

			Collection<MTRecord> mMTRecordsValues = mtRecordMap.values();

			mMTRecordsValues.forEach(mtRecordsRecord -> {
				logger.trace("Trying to match [{}]{}{}", tagProviderName, tagFolderPath, leafTagName);
				boolean matches = !mtRecordsRecord.isOverridePublishTag() && PUBLISH_TAG_NAME.equals(leafTagName)
						&& mtRecordsRecord.getTagProviderName().equals(tagProviderName) && StringUtils.join(new String[] { mtRecordsRecord.getTagFolderPath(), "/" }).equals(
						tagFolderPath);
				// The emptiness checks keep an unset override path, stored as an empty string, or
				// an empty leaf from matching.
				boolean matchesPublishPath = mtRecordsRecord.getPublishTagPath() != null
						&& !mtRecordsRecord.getPublishTagPath().isEmpty()
						&& !leafTagName.isEmpty()
						&& mtRecordsRecord.getPublishTagPath().equals(StringUtils.join(new String[] { "[",
						                                                                              tagProviderName,
						                                                                              "]",
						                                                                              tagFolderPath,
						                                                                              leafTagName }));
				if (matches || matchesPublishPath) {
					matchingRecords.add(mtRecordsRecord);
				}
			});

			return matchingRecords;
		}

		/**
		 * Reads the handler's resources through the inherited getResources.
		 */
		private List<DecodedResource<RecordGeneratorResource>> queryMTRecords() {

			return getResources();
		}

		/**
		 * Runs once, two seconds after scheduling, over whatever records are registered at that
		 * moment. A failure on one record is logged and the remaining records are still processed.
		 */
		private void setupPublishTags() {

			executor.schedule(() -> {
				Collection<MTRecord> mMTRecordsValues = mtRecordMap.values();
				mMTRecordsValues.forEach(mtRecord -> {
					try {
						processMTRecord(mtRecord);
					} catch (Exception e) {
						logger.error("Failed to setup the 'Publish' tag in the {}", mtRecord.getTagFolderPath(), e);
					}
				});
			}, 2, TimeUnit.SECONDS);
		}
	}

	/**
	 * Subscribed to every Publish tag. It turns a change to true into one send-and-reset task per
	 * matching record.
	 */
	private class PublishTagChangeListener implements TagChangeListener {

		/**
		 * Receives each built record, as an edge node record or a device record depending on the
		 * match's device ID.
		 */
		private TransmissionRecordListener listener;

		private PublishTagChangeListener(TransmissionRecordListener listener) {

			this.listener = listener;
		}

		/**
		 * Acts only on events whose value is true; a null event, path, value or inner value, or a
		 * false value, returns early. The provider, folder and leaf are rebuilt in the form
		 * getPathToPublishTag and getPublishLeafTag produce, so they can be compared with each
		 * record's settings.
		 */
		@Override
		public void tagChanged(TagChangeEvent event) {

			logger.trace("Tag Change Event: {} in tag {}", event, event.getTagPath());

			if (event == null || event.getTagPath() == null) {
				logger.warn("This was not a Publish trigger: {}", event);
				return;
			}
			if (event.getValue() == null || event.getValue().getValue() == null) {
				return;
			}
			if (!(boolean) event.getValue().getValue()) {
				return;
			}

			Date timestamp = event.getValue().getTimestamp();
			TagPath eventTagPath = event.getTagPath();

			String tagProviderName = TagUtils.getTagProviderName(eventTagPath);

			/*
			 * Build the folder path to the Publish tag
			 */
			boolean pathIsEmpty = (eventTagPath.getParentPath().toStringPartial() == null
					|| eventTagPath.getParentPath().toStringPartial().trim().isEmpty());
			// Example: [Prov]Line1/Publish has parent Line1, giving folder Line1/. A tag at the
			// provider root has an empty parent and gives an empty folder.
			String folderPath = pathIsEmpty ? "" : StringUtils.join(new String[] { eventTagPath.getParentPath().toStringPartial(), "/" });
			String leafTagName = event.getTagPath().getItemName();

			logger.trace("Looking for matches on tag path: [{}]{}{}", tagProviderName, folderPath, leafTagName);

			// Looked up through the TransmissionSettings context and passed to createRecord for
			// each match.
			TagProvider tagProvider = TransmissionSettings.getInstance().getContext().getTagManager().getTagProvider(tagProviderName);

			List<MTRecord> matchingRecords = mtRecordsMonitor.getMatchingRecords(tagProviderName, folderPath, leafTagName);

			// Each matching record is built and sent separately, so one event can send several
			// records and schedule several resets of the same tag.
			matchingRecords.forEach(match -> {
				TagPath recordTagPath = null;
				try {
					logger.trace("Found matching record: {}", match);
					// Fields are read from the record's own provider and folder, even when an
					// override places the Publish tag elsewhere. A parse failure skips only this
					// match.
					recordTagPath = TagPathParser.parse(match.getTagProviderName(), match.getTagFolderPath());
				} catch (Exception e) {
					logger.error("Failed to create record", e);
					return;
				}

				// Built on the callback thread, before the delayed task, with the event's
				// timestamp as the record time.
				com.valsaria.common.sparkplug.model.record.Record record = createRecord(tagProvider,
				                                                                          recordTagPath,
				                                                                          match.isOverridePublishTag(),
				                                                                          leafTagName,
				                                                                          match.getRecordType(),
				                                                                          timestamp,
				                                                                          match.isEnableSignature(),
				                                                                          match.getCryptoService(),
				                                                                          match.getSignaturePassword());

				// The 500 ms delay and the single thread run the send and the reset after this
				// callback returns. A null record from createRecord is not sent. The reset runs
				// even if sending throws.
				executor.schedule(() -> {
					logger.trace("Checking for match: {}", match);
					if (record == null) {
						logger.error("Failed to create the record for {}", eventTagPath);
					} else if (match.getDeviceID().isEmpty()) {
						logger.debug("Handling Edge Node Record or type {}", record.getType());
						// An empty device ID, which MTRecord also gives for an unset one, selects
						// the edge node path.
						listener.handleEdgeNodeRecord(match.getGroupID(), match.getEdgeNodeID(), record);
					} else {
						logger.debug("Handling TransmissionDevice Record or type {}", record.getType());
						listener.handleDeviceRecord(match.getGroupID(), match.getEdgeNodeID(), match.getDeviceID(), record);
					}

					try {
						logger.trace("Resetting tag '[{}]{}{}' to false", tagProviderName, folderPath, leafTagName);
						resetPublishTag(tagProviderName, folderPath, leafTagName);
					} catch (Exception e) {
						logger.error("Failed to reset the 'Publish' tag for {}", eventTagPath, e);
					}
					logger.debug("Finished resetting 'Publish' tag for {}", eventTagPath);
				}, 500, TimeUnit.MILLISECONDS);
			});
		}

		/**
		 * Subscriptions made with this listener run under the system security context.
		 */
		@Override
		public SecurityContext getSecurityContext() {

			return SecurityContext.systemContext();
		}

		/**
		 * Collects every tag under tagPath recursively, skipping any tag named like the Publish
		 * leaf, and adds each one as a field named after the tag. Values come from the
		 * configuration when it holds one and are otherwise read from the tag. A tag with no
		 * mappable data type or no value is left out. Any failure returns null, which the send
		 * task logs instead of sending.
		 */
		private com.valsaria.common.sparkplug.model.record.Record createRecord(TagProvider tagProvider,
		                                                                         TagPath tagPath,
		                                                                         boolean isOverridePublishTag,
		                                                                         String leafTagName,
		                                                                         String recordType,
		                                                                         Date timestamp,
		                                                                         boolean signatureEnabled,
		                                                                         CryptoService cryptoService,
		                                                                         String signaturePassword) {

			try {
				logger.trace("Creating Record using path: {}", tagPath.toStringFull());
				com.valsaria.common.sparkplug.model.record.Record.RecordBuilder recordBuilder = new com.valsaria.common.sparkplug.model.record.Record.RecordBuilder(
						recordType,
						timestamp);

				List<TagConfiguration> tagConfigurations = TagUtils.getTagConfigsRecursive(TransmissionSettings.getInstance().getContext(),
				                                                                           tagPath,
				                                                                           true);

				tagConfigurations.forEach(tagConfiguration -> {
					logger.trace("Found tag configuration: {}", tagConfiguration.getName());
					// The check compares names only, so every tag called like the leaf is skipped
					// at any depth, not just the tag that fired.
					if (!tagConfiguration.getName().equals(leafTagName)) {
						BasicType tagDataType = IgnitionRecordUtils.fromIgnitionDataType((DataType) tagConfiguration.getOrDefault(WellKnownTagProps.DataType));
						QualifiedValue qualifiedValue = (QualifiedValue) tagConfiguration.getOrDefault(WellKnownTagProps.Value);

						// A configuration without a stored value is read live through TagUtils
						// from the path's provider.
						if (qualifiedValue == null) {
							logger.debug("Getting value for a non-memory tag from {} and {}", tagPath.getSource(), tagConfiguration.getPath());
							qualifiedValue = TagUtils.getTagValue(context,
							                                      tagPath.getSource(),
							                                      tagConfiguration.getPath());
						}

						if (tagDataType == null || qualifiedValue == null) {
							logger.trace("Not including tag value for {}", tagConfiguration);
						} else {
							Object ignitionValue = qualifiedValue.getValue();
							Object value;

							// A value object whose inner value is null still yields a field,
							// carrying a null value.
							if (ignitionValue == null) {
								value = null;
							} else {
								// Datasets are converted with SparkplugUtils. Other values are
								// coerced by TypeUtilities to the class the mapped BasicType
								// reports.
								value = tagConfiguration.getOrDefault(WellKnownTagProps.DataType) == DataType.DataSet
										? SparkplugUtils.convertFromIgnitionDataset((Dataset) ignitionValue)
										: TypeUtilities.coerce(ignitionValue, tagDataType.getClazz());
							}

							logger.trace(
									"createRecord() :: Creating Field builder for Tag: {}, dataType: {} and value {} with value class: {}",
									tagConfiguration.getName(),
									tagDataType,
									qualifiedValue.getValue(),
									value != null ? value.getClass().toString() : "null");
							Field.FieldBuilder fieldBuilder = new Field.FieldBuilder(tagConfiguration.getName(),
							                                                         new Value(tagDataType, value));

							recordBuilder.field(fieldBuilder.createField());
						}
					}
				});

				com.valsaria.common.sparkplug.model.record.Record record = recordBuilder.createRecord();

				// The signature is computed over the JSON form of the record built from the
				// collected fields, using the record's password, and is then attached as a String
				// field named signature. A signing failure is logged and a record is still
				// returned.
				if (signatureEnabled) {
					try {
						logger.debug("Adding digital signature to Record from path {}", tagPath.toStringFull());
						// Jackson serializes the metric form of the record; that string is the
						// exact input to computeSignature.
						String jsonMetric = new ObjectMapper().writeValueAsString(RecordUtils.recordToMetric(record));

						String digitalSignature = cryptoService.computeSignature(signaturePassword,
						                                                         jsonMetric);
						record.addField(Field.newField(SIGNATURE_FIELD, BasicType.String, digitalSignature));
					} catch (Exception e) {
						logger.error("Error creating digital signature for Record from path {}", tagPath.toStringFull(), e);
					}
				}

				return recordBuilder.createRecord();

			} catch (Exception e) {
				logger.error("Failed to create the record: ", e);
				return null;
			}
		}
	}
}
