package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for Bukkit's JavaPlugin: the host gives it its data folder; its configuration is
 * config.yml of that folder.
 */
public abstract class JavaPlugin {

    private File dataFolder;
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /** Set by the host before it enables the plug-in. */
    public final void setDataFolder(File dataFolder) {
        this.dataFolder = dataFolder;
    }
}
