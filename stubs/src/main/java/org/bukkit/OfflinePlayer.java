// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit;

public interface OfflinePlayer {
    String getName();

    void setWhitelisted(boolean value);
}
