package com.valsaria.mqtt.transmission.gateway;

import com.valsaria.common.gateway.MetricManager;
import com.valsaria.common.mqtt.client.CirrusClient;
import com.valsaria.mqtt.common.gateway.agent.AgentAccessor;
import com.valsaria.mqtt.common.gateway.agent.AgentTagCallback;
import com.valsaria.mqtt.common.gateway.agent.AgentTagManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import org.eclipse.tahu.message.model.EdgeNodeDescriptor;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugDescriptor;

/**
 * What transmission clients need from the module to be built outside a gateway: an agent tag
 * manager that keeps no info tags, and an agent accessor that records the metric writes handed to
 * it.
 */
public final class TestAgents {

    private TestAgents() {
    }

    /** Installs a tag manager without a tag provider; undo with {@link #uninstall()}. */
    public static void install() {
        // The nulls leave the manager without a tag provider. The overrides below do nothing, so
        // building an edge node or client creates and updates no tags.
        TransmissionSettings.getInstance().setAgentTagManager(new AgentTagManager(null, null, null, null, "Info", "Control", "Transmitters") {
            @Override
            public void onEdgeNodeAdded(String agentName, EdgeNodeDescriptor edgeNodeDescriptor, AgentTagCallback agentTagCallback,
                    Integer multiClientIndex, String infoTagPrefix, String clientTagPrefix) {
            }

            @Override
            public void handleCustomTags(String clientTagPrefix, AgentTagCallback agentTagCallback, CirrusClient cirrusClient, String primaryHostId, Integer multiClientIndex) {
            }

            @Override
            public void updateDynamicTags(String clientTagPrefix, CirrusClient cirrusClient) {
            }
        });
    }

    public static void uninstall() {
        TransmissionSettings.getInstance().setAgentTagManager(null);
    }

    /**
     * An accessor whose handle...Writes calls are added to calls as "method arg1 arg2 ... [metric
     * names]" (the audit profile left out); getLastBdSeq answers lastBdSeq, getMetricManager an
     * empty manager, everything else null.
     */
    public static AgentAccessor accessor(Queue<String> calls, long lastBdSeq) {
        // A dynamic proxy answers every AgentAccessor method, so the test needs no implementation
        // that tracks interface changes.
        return (AgentAccessor) Proxy.newProxyInstance(TestAgents.class.getClassLoader(), new Class<?>[] {AgentAccessor.class}, (proxy, method, args) -> {
            // Only the handle methods are recorded; getters are answered but leave no entry.
            if (method.getName().startsWith("handle")) {
                // skip(1) drops the first argument. A list argument is shown as its metric names,
                // so a write of metrics a and b ends in "[a, b]".
                calls.add(method.getName() + " " + String.join(" ", Arrays.stream(args).skip(1)
                        .map(arg -> arg instanceof List<?> metrics ? metrics.stream().map(m -> ((Metric) m).getName()).toList() : arg)
                        .map(String::valueOf).toList()));
            }
            return switch (method.getName()) {
                case "getLastBdSeq" -> lastBdSeq;
                // The manager holds no metrics, and all of its descriptor and alias lookups answer
                // null.
                case "getMetricManager" -> new MetricManager(List.of(), null) {
                    public EdgeNodeDescriptor getEdgeNodeDescriptor() { return null; }
                    public SparkplugDescriptor getSparkplugDescriptor() { return null; }
                    public String getDeviceId() { return null; }
                    public String getMetricName(Long metricAlias) { return null; }
                };
                default -> null;
            };
        });
    }
}
