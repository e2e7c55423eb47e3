// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    Set<OfflinePlayer> getWhitelistedPlayers();

    OfflinePlayer getOfflinePlayer(String name);
}
