package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: a command sender that is online in the game.
 */
public interface Player extends CommandSender {
}
