package org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for mcstats Metrics, the plug-in statistics service: it sends nothing.
 */
public class Metrics {

    public Metrics(JavaPlugin plugin) throws IOException {
    }

    /** Would start sending statistics; the stand-in has nowhere to send them. */
    public boolean start() {
        return true;
    }
}
