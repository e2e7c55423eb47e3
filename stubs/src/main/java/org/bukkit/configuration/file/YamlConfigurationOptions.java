// Bukkit API stand-in (stubs/): only what wldc and bStats call.
package org.bukkit.configuration.file;

/** header: comment lines atop the saved file; copyDefaults: save writes the defaults that are not set. */
public final class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
