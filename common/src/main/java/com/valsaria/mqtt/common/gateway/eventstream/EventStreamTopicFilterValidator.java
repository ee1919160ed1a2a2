package com.valsaria.mqtt.common.gateway.eventstream;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.MessageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamTopicFilterValidator {
    private static Logger logger = LoggerFactory.getLogger(EventStreamTopicFilterValidator.class.getName());

    /**
     * Returns the trimmed entries of a comma-separated list of topic filters that are not valid Sparkplug topic
     * filters, or null if the list has no entries.
     */
    public static Set<String> validateTopicFilters(String topicFiltersCsvString) {
        // String.split drops trailing empty strings, so "a,," gives one entry; an empty input
        // still gives one empty entry, which is then reported invalid.
        String[] topicFilters = topicFiltersCsvString.split(",");

        // Only reached when the input is made solely of commas, such as ",,".
        if (topicFilters.length == 0) {
            return null;
        }

        Set<String> invalidTopicFilters = new HashSet<>();

        for (String topicFilter : topicFilters) {
            if (!isValidTopicFilter(topicFilter)) {
                // Entries are validated and reported trimmed, so " a" and "a" count as the same
                // invalid filter.
                invalidTopicFilters.add(topicFilter.trim());
            }
        }

        return invalidTopicFilters;
    }

    /**
     * Returns the trimmed entries that appear more than once, each reported once, in the order
     * their second occurrence was met; empty entries count too.
     */
    public static Set<String> findDuplicates(String topicFiltersCsvString) {
        // Split the input string by commas into individual topic filters
        String[] topicFilters = topicFiltersCsvString.split(",");

        // Tracks the topic filters seen so far
        Set<String> seen = new HashSet<>();
        // Set to keep track of duplicates in the order they were
        // encountered (preserving order)
        Set<String> duplicates = new LinkedHashSet<>();

        for (String topicFilter : topicFilters) {
            // Trim each topic filter to remove any extra whitespace
            String trimmedTopicFilter = topicFilter.trim();

            // Try adding to the 'seen' set
            if (!seen.add(trimmedTopicFilter)) {
                // If already present, it's a duplicate
                duplicates.add(trimmedTopicFilter);
            }
        }

        return duplicates; // Return the set of duplicate topic filters, preserving order
    }

    /**
     * Accepts "spBv1.0/#" or a filter of four or five levels whose third level is a message type
     * or "+", and whose fourth level is "#" when there are exactly four; null or blank returns
     * false.
     */
    public static boolean isValidTopicFilter(String topicFilter) {
        String errorMessage = "Invalid topic filter";

        if (topicFilter == null) {
            return false;
        }

        // Trim the topic filter to remove any leading or trailing whitespace
        topicFilter = topicFilter.trim();

        if (topicFilter.isEmpty()) {
            logger.debug(errorMessage + ". Submitted topic filter is an emptty string.");
            return false;
        }

        // Topic filter cannot end with the '/' character
        if (topicFilter.endsWith("/")) {
            logger.debug(errorMessage + ". Topic filter can't end with the '/' character");
            return false;
        }

        String sparkplugTopicPrefix = "spBv1.0"; // Static prefix for Sparkplug topics
        String multiLevelWildcard = "#"; // Wildcard for multi-level matching
        String separator = "/";

        // Split the topic filter into levels (segments) using the '/' character as a delimiter
        String[] splitTopic = topicFilter.split(separator);

        // A string with no '/' still yields one element, so index 0 is always present here.
        if (!sparkplugTopicPrefix.equals(splitTopic[0])) {
            logger.debug("{}: {}. Topic filter should start with {}", errorMessage, topicFilter, sparkplugTopicPrefix);
            return false;
        }

        // A lone "spBv1.0" lands here with length 1.
        if (splitTopic.length < 2) {
            logger.debug("{}: {}", errorMessage, topicFilter);
            return false;
        } else if (splitTopic.length == 2) {
            // Valid filters containing only two elements like - spBv1.0/#
            if (multiLevelWildcard.equals(splitTopic[1])) {
                return true;
            }

            logger.debug("{}: {}", errorMessage, topicFilter);
            return false;
        } else if (splitTopic.length >= 4 && splitTopic.length <= 5) {
            // Validate the message_type defined for this filter (third element of the split topic)
            try {
                MessageType.parseMessageType(splitTopic[2]);
            } catch (SparkplugParsingException e) {
                // This third element should be a single-level wildcard character if it's not a
                // valid MessageType
                if (!"+".equals(splitTopic[2])) {
                    logger.debug("{}: {}. Invalid message type: {}.", errorMessage, topicFilter, splitTopic[2]);
                    return false;
                }
            }

            // With four elements the last one must be the multi-level wildcard, e.g. "spBv1.0/+/NBIRTH/#"
            if (splitTopic.length == 4) {
                if (!multiLevelWildcard.equals(splitTopic[3])){
                    logger.debug("{}: {}", errorMessage, topicFilter);
                    return false;
                }
                return true;
            }
            // Five levels are accepted without checking the second, fourth or fifth levels, for
            // example "spBv1.0/G1/DDATA/E1/D1".
            return true;
        } else {
            // Invalid splitTopic array length; return false
            logger.debug("{}: {}", errorMessage, topicFilter);
            return false;
        }
    }
}
