// Stand-in for Paper's YAML configuration: a YAML file read with SnakeYAML, with dotted paths into its sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    public FileConfiguration(File file) {
        if (!file.exists()) return;
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) { Map<String, Object> values = new Yaml().load(in); if (values != null) root.putAll(values); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public String getString(String path, String def) { Object value = root; for (String key : path.split("\\.")) value = value instanceof Map<?, ?> section ? section.get(key) : null; return value == null ? def : value.toString(); }
    /**
     * A plain value on the path makes this cast throw ClassCastException, where Bukkit replaces it
     * with a new section.
     */
    @SuppressWarnings("unchecked") public void set(String path, Object value) { Map<String, Object> section = root; String[] keys = path.split("\\."); for (int i = 0; i < keys.length - 1; i++) section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>()); section.put(keys[keys.length - 1], value); }
}
