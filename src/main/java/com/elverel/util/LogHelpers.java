/*
 * Masks secret values in connection strings and property sets so they can be logged, and writes
 * the JVM's garbage collection and heap figures to the log. Connection strings pass through two
 * regex replacements: one for secret-named pairs, then one for the password in user info.
 * Properties are copied into a new set, with values hidden by name or by content.
 */
package com.elverel.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps secrets out of the log, and logs the state of the JVM.
 */
public class LogHelpers {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelpers.class);
    private static final String HIDDEN = "********";
    /**
     * Matches a whole name, case-insensitively, that contains one of the secret words; inside a
     * URL the name cannot span '=', ';', '&' or '?'.
     */
    private static final String SECRET_NAME = "(?i)[^=;&?:/]*(?:password|pwd|secret|token|key)[^=;&?]*";
    /**
     * Example: "user=a&apiToken=t1;x=2" becomes "user=a&apiToken=********;x=2", because the value
     * ends at the next ';' or '&'.
     */
    private static final Pattern SECRET_IN_URL = Pattern.compile("(" + SECRET_NAME + "=)[^;&]*");
    private static final Pattern USER_INFO_IN_URL = Pattern.compile("(//[^/:@]*:)[^/@]*@");

    public static String getSanitizedConnectString(String connectString) {
        if (connectString == null) {
            return null;
        }
        // "$1" puts back the name and '=', so only the value is replaced.
        String sanitized = SECRET_IN_URL.matcher(connectString).replaceAll("$1" + HIDDEN);
        return USER_INFO_IN_URL.matcher(sanitized).replaceAll("$1" + HIDDEN + "@");
    }

    public static Properties getSanitizedProperties(Properties properties) {
        Properties sanitized = new Properties();
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            // matches() needs the whole name to fit, so "db.password" is hidden; any value
            // starting with "-----BEGIN" is hidden whatever its name.
            boolean secret = name.matches(SECRET_NAME) || value.startsWith("-----BEGIN");
            sanitized.setProperty(name, secret ? HIDDEN : value);
        }
        return sanitized;
    }

    public static void logGCMetrics() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Both counts are cumulative since the JVM started, not since the last call.
            LOGGER.info("GC {}: {} collections, {} ms.", gc.getName(), gc.getCollectionCount(), gc.getCollectionTime());
        }
    }

    public static void logMemoryMetrics() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // The shift turns bytes into whole MiB, rounding down: 1,610,612,736 bytes gives 1536. A
        // max of -1 (undefined) stays -1.
        LOGGER.info("Heap: used {} MiB, committed {} MiB, max {} MiB.",
                heap.getUsed() >> 20, heap.getCommitted() >> 20, heap.getMax() >> 20);
    }
}
