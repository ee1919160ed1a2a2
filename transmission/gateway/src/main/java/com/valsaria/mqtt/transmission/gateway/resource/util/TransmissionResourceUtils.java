package com.valsaria.mqtt.transmission.gateway.resource.util;

import com.valsaria.mqtt.common.gateway.resource.handler.DefaultNamedResourceHandler;
import com.valsaria.mqtt.common.gateway.resource.util.ResourceUtils;
import com.valsaria.mqtt.edge.history.model.HistoryFlushType;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;
import com.valsaria.mqtt.transmission.gateway.model.TransmitterType;
import com.valsaria.mqtt.transmission.gateway.resource.ITransmitterResource;
import com.valsaria.mqtt.transmission.gateway.resource.TransmitterMetricConvertResource;
import com.valsaria.mqtt.transmission.gateway.resource.handler.TransmitterMetricConvertResourceHandler;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ValidationErrors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks and helpers shared by the Transmission resource handlers, the RPC handler and the hook's
 * routes.
 */
public class TransmissionResourceUtils {

	private static final Logger logger = LoggerFactory.getLogger(TransmissionResourceUtils.class.getName());

	public static final String KEY_GROUP_ID = "groupId";
	public static final String KEY_EDGE_NODE_ID = "edgeNodeId";

	private TransmissionResourceUtils() {
	}

	/**
	 * Reports an error when another Transmitter resource of the same type, under another name, uses
	 * the same Group ID and Edge Node ID. A resource without both IDs is not checked.
	 */
	public static Optional<ValidationErrors> validateUniqueEdgeNodeDescriptor(String name, ITransmitterResource resource, TransmitterType transmitterType) {
		ValidationErrors.Builder builder = new ValidationErrors.Builder();
		// With a null resource, or a missing or empty Group ID or Edge Node ID, no check runs and
		// the result is empty.
		if (resource != null && !isEmpty(resource.groupId()) && !isEmpty(resource.edgeNodeId())) {
			for (DecodedResource<? extends ITransmitterResource> existing : getTransmitterResources(transmitterType)) {
				// The stored copy of the same resource is skipped, so saving it again is no collision
				if (existing.name().equals(name)) {
					continue;
				}
				// The match is exact and case-sensitive. Null IDs on a stored resource never
				// match, because equals is called on the non-empty new values.
				if (resource.groupId().equals(existing.config().groupId()) && resource.edgeNodeId().equals(existing.config().edgeNodeId())) {
					logger.debug("Edge Node Descriptor {}/{} of '{}' is already used by '{}'", resource.groupId(), resource.edgeNodeId(), name, existing.name());
					builder.addFieldMessage(KEY_EDGE_NODE_ID, "The Sparkplug Group ID and Edge Node ID are already in use by another Transmitter. Unable to create a Transmitter");
					// At most one message is reported, however many resources collide.
					break;
				}
			}
		}
		// Empty when nothing collided.
		return builder.buildIfNotEmpty();
	}

	/**
	 * NONE without a history store, IN_ORDER when in-order history is set, ASYNC otherwise.
	 */
	public static HistoryFlushType getHistoryFlushType(ITransmitterResource resource) {
		// Without a history store the result is NONE, whatever inOrderHistory holds.
		if (isEmpty(resource.historyStore())) {
			return HistoryFlushType.NONE;
		}
		// A null inOrderHistory counts as false and gives ASYNC.
		return Boolean.TRUE.equals(resource.inOrderHistory()) ? HistoryFlushType.IN_ORDER : HistoryFlushType.ASYNC;
	}

	/**
	 * After the metric convert resource 'name' was given orderIndex, moves the other conversions of
	 * the same transmitter that collide with it one index down, cascading until the indexes are
	 * distinct again. For example 1, 2, 3 with a new 2 become 1, new 2, 3 (old 2), 4 (old 3).
	 */
	public static void shiftMetricConvertIndexOrder(String name, String transmitter, int orderIndex) throws Exception {
		TransmitterMetricConvertResourceHandler handler = TransmissionSettings.getInstance().getMetricConvertResourceHandler();
		// Excludes the moved resource itself and conversions with no transmitter. The list is
		// copied so it can be sorted.
		List<DecodedResource<TransmitterMetricConvertResource>> others = new ArrayList<>(ResourceUtils.getFilteredResources(
				res -> !res.name().equals(name) && res.config().transmitter() != null && res.config().transmitter().equals(transmitter),
				handler));
		others.sort(Comparator.comparingInt(res -> res.config().orderIndex()));

		int nextIndex = orderIndex;
		for (DecodedResource<TransmitterMetricConvertResource> other : others) {
			int otherIndex = other.config().orderIndex();
			// Conversions below the new index keep their place.
			if (otherIndex < nextIndex) {
				continue;
			}
			if (otherIndex > nextIndex) {
				// A gap ends the cascade
				break;
			}
			// Example: orderIndex 2 with others at 2, 3 and 5 gives 2→3 and 3→4. Then 5 > 4 stops
			// the loop, so 5 is untouched.
			nextIndex++;
			logger.debug("Shifting metric convert '{}' of Transmitter '{}' from index {} to {}", other.name(), transmitter, otherIndex, nextIndex);
			// Waits for each save before the next one. A failure ends the cascade, and shifts
			// already saved are not undone here.
			handler.modify(other.name(), ResourceUtils.updateField(other.config(), TransmitterMetricConvertResource.KEY_ORDER_INDEX, nextIndex)).get();
		}
	}

	private static List<? extends DecodedResource<? extends ITransmitterResource>> getTransmitterResources(TransmitterType transmitterType) {
		TransmissionSettings settings = TransmissionSettings.getInstance();
		DefaultNamedResourceHandler<? extends ITransmitterResource> handler = null;
		// Only SPARKPLUG_B and UNS are looked up. Any other type yields an empty list, so no
		// collision is ever reported for it.
		if (TransmitterType.SPARKPLUG_B == transmitterType) {
			handler = settings.getTransmitterResourceHandler();
		} else if (TransmitterType.UNS == transmitterType) {
			handler = settings.getUnsTransmitterResourceHandler();
		}
		return handler != null ? handler.getResources() : List.of();
	}

	/**
	 * Whitespace-only strings count as non-empty.
	 */
	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
