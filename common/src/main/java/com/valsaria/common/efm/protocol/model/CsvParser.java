/*
 * Converts between a line-based CSV layout and a single-line "parsable" string. In that string,
 * tables are joined by "##", a table name is followed by "=", and the table's rows are joined by
 * "|". fromCsv reads CSV into that form and parsableToReadable reverses it. toCsv writes the
 * reversed text to a stream.
 */
package com.valsaria.common.efm.protocol.model;

import com.valsaria.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvParser {

    private static Logger logger = LoggerFactory.getLogger(CsvParser.class.getName());


    // Formats for converting between original CSV format and a parseable string
    public static final String TABLE_SEPARATOR = "##";
    public static final String NAME_TABLE_SEPARATOR = "=";
    public static final String TABLE_ROW_SEPARATOR = "|";
    public static final String VAR_SEPARATOR = ",";

    /**
     * Regex form of the row separator, because replaceAll treats a bare "|" as alternation and not
     * as a literal pipe.
     */
    public static final String TABLE_ROW_SEPARATOR_ESCAPED = "\\|";

    /**
     * Encodes with the platform default charset, then flushes but does not close the stream, so
     * closing stays with the caller.
     */
    public static void toCsv(String parsable, OutputStream outputStream) throws IOException {
        logger.debug("Parseable String: {}", parsable);

        outputStream.write(parsableToReadable(parsable).getBytes());
        outputStream.flush();
    }

    /**
     * Turns every table, name and row marker into a platform line separator, so "meters=a,b|c,d"
     * becomes the table name and its two rows on separate lines.
     */
    public static String parsableToReadable(String parsableString) {
        String lineSeparator = System.getProperty("line.separator");
        parsableString = parsableString.replaceAll(TABLE_SEPARATOR, lineSeparator);
        parsableString = parsableString.replaceAll(NAME_TABLE_SEPARATOR, lineSeparator);
        parsableString = parsableString.replaceAll(TABLE_ROW_SEPARATOR_ESCAPED, lineSeparator);
        // Runs after the three substitutions so that the pattern, built from the line separator
        // and a "+", acts on the separators they inserted.
        parsableString = parsableString.replaceAll(StringUtils.join(new String[]{lineSeparator, "+"}), lineSeparator);

        StringBuilder sb = new StringBuilder(parsableString);
        // Always ends with '\n', whatever the platform line separator is.
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Uses a three-state counter: 0 means nothing written yet, 1 means a table name was just
     * written, and 2 means at least one row follows it. Blank lines and lines starting with "#"
     * are skipped. For example, the lines "meters,", "a,b", "c,d" and "alarms" yield
     * "meters=a,b|c,d##alarms=".
     */
    public static String fromCsv(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();

        // Reads with the platform default charset, matching the getBytes call in toCsv.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        int run = 0;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // String.split drops trailing empty fields, so "meters," and "meters,,," both give one
            // element and are read as table names.
            String[] splitLine = line.split(VAR_SEPARATOR);
            if (splitLine.length == 1) {
                // table name
                if (line.endsWith(VAR_SEPARATOR)) {
                    // Strips every comma, so the trailing separators of a name line do not end up
                    // in the table name.
                    line = line.replaceAll(VAR_SEPARATOR, "");
                }
                // Only the first table is written without a leading "##".
                if (run == 0) {
                    sb.append(line).append("=");
                    run = 1;
                } else {
                    sb.append(TABLE_SEPARATOR).append(line).append("=");
                    run = 1;
                }
            } else {
                // variable
                if (run == 1) {
                    // The first row after a name follows the "=" directly; later rows are prefixed
                    // with "|".
                    sb.append(line);
                    run = 2;
                } else {
                    sb.append(TABLE_ROW_SEPARATOR).append(line);
                }
            }
        }

        logger.debug("CSV String: {}", sb);
        return sb.toString();
    }
}
