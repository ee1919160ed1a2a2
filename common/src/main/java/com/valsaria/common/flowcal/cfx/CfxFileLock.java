package com.valsaria.common.flowcal.cfx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out one shared monitor object per key, so callers can synchronize on a CFX file.
 */
public class CfxFileLock {

    private static Logger logger = LoggerFactory.getLogger(CfxFileLock.class.getName());

    private CfxFileLock() {}

    private static Map<String, Object> cfxFileLockMap = new ConcurrentHashMap<>();

    /**
     * The check and the put are one step through ConcurrentHashMap.computeIfAbsent, so two threads
     * at the same time get the same monitor.
     */
    public static Object get(String key) {

        return cfxFileLockMap.computeIfAbsent(key, k -> {
            logger.debug("Adding CFX lock for the {} file", k);
            return new Object();
        });
    }

    /**
     * A thread still holding the old object keeps using it, while the next get creates a new one.
     */
    public static void delete(String key) {

        if (cfxFileLockMap.containsKey(key)) {
            logger.debug("Removing CFX lock for the {} file", key);
            cfxFileLockMap.remove(key);
        }
    }
}
