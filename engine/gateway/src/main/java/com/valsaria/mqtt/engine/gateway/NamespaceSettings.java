/*
 * A process-wide map from namespace name to enabled flag, created on the first getInstance call.
 * isEnabled returns false for an absent name, because the map returns null and unboxing it throws
 * an exception that is caught. A name explicitly stored with a null value also reads as false.
 */
package com.valsaria.mqtt.engine.gateway;

import java.util.HashMap;
import java.util.Map;

public class NamespaceSettings {

    private static NamespaceSettings instance = null;

    private final Map<String, Boolean> namespaceSettings;

    private NamespaceSettings() {
        this.namespaceSettings = new HashMap<>();
    }

    public static NamespaceSettings getInstance() {
        if (instance == null) {
            instance = new NamespaceSettings();
        }
        return instance;
    }

    public void put(String namespaceName, Boolean enabled) {
        this.namespaceSettings.put(namespaceName, enabled);
    }

    public boolean isEnabled(String namespaceName) {
        try {
            return this.namespaceSettings.get(namespaceName);
        } catch (Exception e) {
            // By default, disabled unless the namespace setting is present
            return false;
        }
    }

    public void clear() { this.namespaceSettings.clear(); }
}
