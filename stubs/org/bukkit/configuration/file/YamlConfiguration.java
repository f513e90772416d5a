package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Stand-in for Bukkit's YamlConfiguration: the YAML file configuration of FileConfiguration.
 */
public class YamlConfiguration extends FileConfiguration {

    /** The file's configuration; empty when the file is missing or can't be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file.getPath());
        } catch (FileNotFoundException ex) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }
}
