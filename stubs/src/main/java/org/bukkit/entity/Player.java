// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {
}
