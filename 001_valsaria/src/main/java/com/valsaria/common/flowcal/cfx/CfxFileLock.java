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
     * The check and the put are separate steps, so two threads at the same time can each insert an
     * object and get different monitors; ConcurrentHashMap.computeIfAbsent would make them one
     * step.
     */
    public static Object get(String key) {

        if (!cfxFileLockMap.containsKey(key)) {
            logger.debug("Adding CFX lock for the {} file", key);
            cfxFileLockMap.put(key, new Object());
        }
        return cfxFileLockMap.get(key);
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
