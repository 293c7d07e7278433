package com.elverel.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a connection's SSL material in temporary files while the connection lives: a connection property whose
 * value is PEM text is written to a file readable by its owner only, and the property then names that file, as
 * drivers expect for sslcert, sslkey and sslrootcert. Closing deletes the files.
 */
public class SSLTempStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLTempStore.class);
    private static final String PEM_BEGIN = "-----BEGIN";

    private final List<Path> files = new ArrayList<>();

    public SSLTempStore(Properties properties, Map<String, String> attr) throws IOException {
        try {
            for (String name : properties.stringPropertyNames()) {
                String value = properties.getProperty(name);
                if (value.trim().startsWith(PEM_BEGIN)) {
                    Path file = Files.createTempFile("ssl-", ".pem",
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                    files.add(file);
                    Files.write(file, value.getBytes(StandardCharsets.UTF_8));
                    properties.setProperty(name, file.toString());
                    LOGGER.info("Wrote the PEM value of property {} to a temporary file.", name);
                }
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public void close() throws IOException {
        for (Path file : files) {
            Files.deleteIfExists(file);
        }
        files.clear();
    }
}
