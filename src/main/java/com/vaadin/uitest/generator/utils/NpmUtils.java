package com.vaadin.uitest.generator.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;

/**
 * Adds what the generated specs need to the project's package.json.
 */
public class NpmUtils {

    /**
     * Sets the key in the section of package.json (created when missing), unless the key is
     * already there. Says whether the file changed.
     */
    public static boolean addPackageProperty(String projectDir, String section, String key, String value)
            throws IOException {
        File file = new File(projectDir, "package.json");
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode json = file.exists() ? (ObjectNode) mapper.readTree(file) : mapper.createObjectNode();
        if (json.path(section).has(key)) {
            return false;
        }
        (json.has(section) ? (ObjectNode) json.get(section) : json.putObject(section)).put(key, value);
        mapper.writerWithDefaultPrettyPrinter().writeValue(file, json);
        return true;
    }
}
