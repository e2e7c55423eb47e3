/*
 * Runs the plugin's lifecycle. On enable it registers a bStats chart that reports the
 * online-player count, writes the default config if it is absent, and builds a DiscordBot from
 * that config. It then starts the bot on its own thread. The /wldc reload command stops the old
 * bot, reloads the config from disk and repeats the bot setup. onDisable stops whichever bot is
 * current.
 */
package xyz.privalia.wldc;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.privalia.wldc.discord.DiscordBot;
import xyz.privalia.wldc.util.Metrics;

public final class Wldc extends JavaPlugin {
    /**
     * Replaced on every reload; it stays null if the DiscordBot constructor throws during
     * onEnable, which is why onDisable and the reload path check it.
     */
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        // Initialize bStats
        int pluginId = 26217;
        Metrics metrics = new Metrics(this, pluginId);
        // The supplier runs each time bStats collects chart data, so it reports the online count
        // at that moment rather than at enable time.
        metrics.addCustomChart(new Metrics.MultiLineChart("player_counts", () -> {
            Map<String, Integer> valueMap = new HashMap<>();
            valueMap.put("online_players", getServer().getOnlinePlayers().size());
            return valueMap;
        }));
        getLogger().info("bstats registered.");
        // Save default config if it doesn't exist
        saveDefaultConfig();

        // Create the Discord bot and start it in a separate thread
        discordBot = new DiscordBot(getConfig(), getLogger());
        getLogger().info("[wldc] WLDC bot started | Made by examplemaker");
        // start() blocks until JDA is ready, so it runs on its own thread and neither enable nor
        // reload waits on Discord.
        new Thread(discordBot::start, "DiscordBot-Thread").start();
        getCommand("wldc").setExecutor(this);
    }

    @Override
    public void onDisable() {
        if (discordBot != null) {
            discordBot.stop();
        }
    }

    /**
     * Returns true for everything except a foreign command name, so Bukkit never falls back to
     * printing the plugin.yml usage for /wldc.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("wldc")) {
            return false;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("wldc.reload")) {
                sender.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }

            // Stop the existing Discord bot
            if (discordBot != null) {
                // Shutting down the old JDA client before building the new one means only the new
                // bot's listener answers interactions afterwards.
                discordBot.stop();
            }

            // Reload the configuration
            reloadConfig();

            // Start a new Discord bot with the reloaded configuration
            discordBot = new DiscordBot(getConfig(), getLogger());
            new Thread(discordBot::start, "DiscordBot-Thread").start();

            // Sent right after the new thread starts and before the bot has connected, so it
            // confirms the config reload, not a working Discord link.
            sender.sendMessage("§aWLDC configuration reloaded successfully!");
            return true;
        }

        sender.sendMessage("§cUsage: /wldc reload");
        return true;
    }
}
