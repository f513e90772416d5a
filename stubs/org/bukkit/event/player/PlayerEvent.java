package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's PlayerEvent: an event about one player; not cancelled unless the event can be.
 */
public abstract class PlayerEvent {

    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Bukkit's PlayerEvent has no isCancelled; here it is always false.
     */
    public boolean isCancelled() {
        return false;
    }
}
