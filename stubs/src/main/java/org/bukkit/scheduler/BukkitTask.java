// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {
}
