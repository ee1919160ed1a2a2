/*
 * Helpers that move Sparkplug metric values into an EngineTagProvider and classify tag paths.
 * initTag configures a tag and then calls updateTag to set its value. Both refuse info metrics
 * that are not custom info metrics, returning null after a warning. Failures end in a log entry
 * and a null result rather than an exception, except in configureTag, which lets them propagate.
 * The path check recognises node info, node control and device info folders purely by token count
 * and position.
 */
package com.valsaria.mqtt.engine.gateway.util;

import com.valsaria.mqtt.engine.gateway.EnginePathGenerator;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.valsaria.mqtt.engine.gateway.model.EngineTagProvider;
import com.valsaria.mqtt.engine.gateway.model.EngineTagValue;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineTagUtils {
    private static Logger logger = LoggerFactory.getLogger(EngineTagUtils.class.getName());

    public static <A> EngineTagValue updateTag(EngineTagProvider<A> provider, EngineTagContext<A> context) {
        String name = context.getMetricName();
        if (name != null && EnginePathGenerator.isInfoMetric(name) && !EnginePathGenerator.isCustomInfoMetric(name)) {
            logger.warn("Cannot update info metric {}", name);
            return null;
        } else {
            try {
                logger.debug("Updating tag value: {}", context);
                return provider.updateValue(context);
            } catch (Exception e) {
                Object value = context.getValue();
                // The exception is the extra last argument, so SLF4J logs its stack trace beside
                // the four placeholders.
                logger.debug("Error updating metric tag for: {} with value {} of type {}: {}",
                        new Object[]{name, value, value != null ? value.getClass().getName() : "null", e.getMessage(), e});
                return null;
            }
        }
    }

    public static <A> void configureTag(EngineTagProvider<A> provider, EngineTagContext<A> context) throws Exception {
        // The final flag is false only for info metrics, so it separates them from ordinary metric
        // tags.
        EngineTagValue tagValue = new EngineTagValue(context.getEnginePathPrefix(), context.getDataType(), new BasicQualifiedValue(context.getValue(), context.getQuality(), context.getTimestamp()), !context.isInfoMetric());
        logger.trace("Configuring tag: {} with value: {}", context, tagValue);
        provider.configureTag(context, tagValue);
    }

    public static <A> EngineTagValue initTag(EngineTagProvider<A> provider, EngineTagContext<A> context) {
        String name = context.getMetricName();
        if (name != null && EnginePathGenerator.isInfoMetric(name) && !EnginePathGenerator.isCustomInfoMetric(name)) {
            logger.warn("Cannot initialize info metric {}", name);
            return null;
        } else {
            try {
                // A configuration failure is only logged; the update below is still tried, and its
                // result decides what is returned.
                configureTag(provider, context);
            } catch (Exception e) {
                logger.error("Error configuring device metric tag for: " + context.getMetricName(), e);
            }
            return updateTag(provider, context);
        }
    }

    /**
     * Null or empty paths are never control or info tags.
     */
    public static boolean isControlOrInfoTag(String fullTagPath) {
        if (fullTagPath == null || fullTagPath.isEmpty()) {
            return false;
        }
        String[] pathTokens = fullTagPath.split("/");
        return isControlOrInfoTag(pathTokens);
    }

    public static boolean isControlOrInfoTag(String[] fullTagPathTokens) {
        // Since && binds tighter than ||, the two shapes are tested separately: "g/n/d/Device
        // Info/x/y" matches as six tokens with "Device Info" fourth from zero, and "g/n/Node
        // Control/x" does not because it has only four tokens.
        return fullTagPathTokens != null && (fullTagPathTokens.length == 6 && "Device Info".equals(fullTagPathTokens[4])
                || fullTagPathTokens.length == 5
                && ("Node Info".equals(fullTagPathTokens[3]) || "Node Control".equals(fullTagPathTokens[3])));
    }
}
