// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
}
