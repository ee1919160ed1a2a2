// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.util;

import java.io.File;

/**
 * File helpers of the gateway.
 */
public class GatewayUtils {

    /**
     * Deletes the file at the path relative to the folder; true when it is gone.
     */
    public static boolean removeFile(File folder, String path) {
        File file = new File(folder, path);
        return file.delete() || !file.exists();
    }

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void clearDirectory(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clearDirectory(file);
                }
                file.delete();
            }
        }
    }
}
