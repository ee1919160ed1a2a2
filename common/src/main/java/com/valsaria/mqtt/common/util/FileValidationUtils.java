package com.valsaria.mqtt.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MD5 sums (lower-case hex) of data and files, used to check files and metrics arrive whole.
 */
public class FileValidationUtils {
    private static Logger logger = LoggerFactory.getLogger(FileValidationUtils.class.getName());

    public static String calculateMd5Sum(byte[] data) {
        // Null data gives null, not the sum of an empty array.
        return data != null ? DigestUtils.md5Hex(data) : null;
    }

    /**
     * The MD5 sum of the file at the path, or null if it can not be read.
     */
    public static String calculateMd5Sum(String filePath) {
        // A null path gives null without touching the file system.
        return filePath != null ? calculateMd5Sum(new File(filePath)) : null;
    }

    /**
     * The MD5 sum of the file, or null if it can not be read.
     */
    public static String calculateMd5Sum(File file) {
        // A missing or unreadable file raises an IOException and yields null; a null File throws
        // NullPointerException, which is not caught.
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            logger.error("Failed to calculate the MD5 sum of {}", file, e);
            return null;
        }
    }
}
