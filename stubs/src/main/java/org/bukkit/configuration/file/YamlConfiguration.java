// Stand-in for Bukkit's YamlConfiguration, on SnakeYAML; it also serves as its own section.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

@SuppressWarnings("unchecked")
public class YamlConfiguration {
    private final Map<String, Object> root;

    private YamlConfiguration(Map<String, Object> root) { this.root = root; }

    /** A missing file reads as an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        Object root = null;
        // Other read errors pass silently and bad YAML throws, where Bukkit logs both.
        try (InputStream in = new FileInputStream(file)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            // Nothing stored yet.
        }
        return new YamlConfiguration(root == null ? new LinkedHashMap<>() : (Map<String, Object>) textKeys(root));
    }

    // YAML reads "1:" as a number, while paths are text.
    private static Object textKeys(Object node) {
        if (!(node instanceof Map<?, ?> map)) return node;
        Map<String, Object> section = new LinkedHashMap<>();
        map.forEach((key, value) -> section.put(String.valueOf(key), textKeys(value)));
        return section;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
        return node;
    }

    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            // A non-map value on the path throws here; Bukkit replaces it with a new section.
            node = (Map<String, Object>) node.computeIfAbsent(parts[i], part -> new LinkedHashMap<>());
        }
        // A null value is stored, where Bukkit removes the key.
        node.put(parts[parts.length - 1], value);
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public String getString(String path, String def) { return Objects.toString(get(path), def); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> values ? values.stream().map(String::valueOf).toList() : List.of();
    }

    public YamlConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map ? new YamlConfiguration((Map<String, Object>) get(path)) : null;
    }

    /** Only the section's own keys (deep = false) are served. */
    public Map<String, Object> getValues(boolean deep) { return root; }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dump(root));
    }
}
