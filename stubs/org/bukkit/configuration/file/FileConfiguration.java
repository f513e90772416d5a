package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for Bukkit's FileConfiguration (with the parts of its configuration sections that the
 * plug-in calls): a YAML file read and written with snakeyaml, its values under dotted paths
 * into nested sections.
 */
public abstract class FileConfiguration {

    private final Map<String, Object> values;
    private final String path;

    protected FileConfiguration() {
        this(new LinkedHashMap<>(), "");
    }

    private FileConfiguration(Map<String, Object> values, String path) {
        this.values = values;
        this.path = path;
    }

    /** Replaces what was loaded before with the file's contents. */
    public void load(String file) throws IOException, InvalidConfigurationException {
        Object data;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(file + ": " + e.getMessage());
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException(file + ": the top level is not a map");
        }
        values.clear();
        if (data != null) {
            values.putAll(section((Map<?, ?>) data));
        }
    }

    public void save(String file) throws IOException {
        File target = new File(file);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    /** Sets the value at the path, creating the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = values;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    /** The keys of this section, in file order; the plug-in asks for the top level only. */
    public Set<String> getKeys(boolean deep) {
        if (deep) {
            throw new UnsupportedOperationException("deep keys");
        }
        return new LinkedHashSet<>(values.keySet());
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    /** The section at the path; "" is this section itself. */
    @SuppressWarnings("unchecked")
    public FileConfiguration getConfigurationSection(String path) {
        if (path.isEmpty()) {
            return this;
        }
        Object value = get(path);
        return value instanceof Map ? new FileConfiguration((Map<String, Object>) value, createPath(this, path)) { } : null;
    }

    /** The full path of a key in the section. */
    public static String createPath(FileConfiguration section, String key) {
        return section.path.isEmpty() ? key : section.path + "." + key;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /** A loaded map with its keys as text, as Bukkit reads them. */
    private static Map<String, Object> section(Map<?, ?> data) {
        Map<String, Object> section = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            section.put(String.valueOf(entry.getKey()), value instanceof Map ? section((Map<?, ?>) value) : value);
        }
        return section;
    }
}
