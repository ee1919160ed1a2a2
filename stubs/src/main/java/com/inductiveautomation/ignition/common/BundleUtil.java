// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import com.inductiveautomation.ignition.common.model.Version;

/**
 * Resource bundles registered by name; a key "name.entry" resolves to the entry of bundle "name".
 */
public class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /**
     * The text of a bundle key, or the given text itself when no registered bundle holds it.
     */
    public static String i18n(String key) {
        String text = INSTANCE.getString(key);
        return text == null ? key : text;
    }

    /**
     * Registers the properties file found at path + ".properties" through the given class loader.
     */
    public void addBundle(String name, ClassLoader loader, String path) {
        bundles.put(name, load(loader.getResourceAsStream(path + ".properties"), path));
    }

    /**
     * Registers the properties file found at path + ".properties" beside the given class.
     */
    public void addBundle(String name, Class<?> owner, String path) {
        bundles.put(name, load(owner.getResourceAsStream(path + ".properties"), path));
    }

    public void removeBundle(String name) {
        bundles.remove(name);
    }

    /**
     * The text of a "name.entry" key, or null when no registered bundle holds it. A key whose
     * first part names no bundle (such as a record's "RecordName.Noun") is looked up whole in
     * every bundle.
     */
    public String getString(String key) {
        int dot = key.indexOf('.');
        Properties bundle = dot < 0 ? null : bundles.get(key.substring(0, dot));
        if (bundle == null) {
            return bundles.values().stream().map(b -> b.getProperty(key)).filter(v -> v != null).findFirst().orElse(null);
        }
        return bundle.getProperty(key.substring(dot + 1));
    }

    /** Whether getString finds a text for the key. */
    public boolean isKeyPresent(String key) {
        return getString(key) != null;
    }

    private static Properties load(InputStream in, String path) {
        if (in == null) {
            throw new MissingResourceException("No bundle found at " + path, path, "");
        }
        Properties properties = new Properties();
        try (in) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private volatile Version platformVersion;

    /** The version of the gateway platform, or null when not known. */
    public Version getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(Version platformVersion) {
        this.platformVersion = platformVersion;
    }
}
