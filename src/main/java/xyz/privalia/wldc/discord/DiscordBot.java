/*
 * Builds and owns one JDA client configured from the plugin config. The constructor reads the
 * token, guild id, activity and optional REST and gateway URLs, then calls build(), which starts
 * the connection at once. start() must run afterwards; it blocks until JDA is ready, registers the
 * guild's whitelist command and attaches a CommandHandler that shares the same config and logger.
 * stop() shuts the client down.
 */
package xyz.privalia.wldc.discord;

import java.util.Objects;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordBot {
    private final JDA jda;
    /**
     * May be null when discord.guild-id is unset; registerCommands then registers nothing, though
     * the listener is still attached.
     */
    private final String guildId;
    private final FileConfiguration config;
    private final Logger logger;

    public DiscordBot(FileConfiguration config, Logger logger) {
        this.config = config;
        this.guildId = config.getString("discord.guild-id");
        this.logger = logger;
        // A missing token makes requireNonNull throw, so the constructor fails before any client
        // is built.
        JDABuilder builder = JDABuilder.createDefault(
                Objects.requireNonNull(config.getString("discord.token"))
        );

        // Get status settings from config
        String statusType = config.getString("discord.status.type", "PLAYING");
        String statusText = config.getString("discord.status.text", "Minecraft");

        // Set bot activity based on config
        try {
            // valueOf needs the exact enum constant name: "WATCHING" works, while "watching"
            // throws and the catch falls back to playing with the same text.
            Activity.ActivityType type = Activity.ActivityType.valueOf(statusType);
            builder.setActivity(Activity.of(type, statusText));
        } catch (IllegalArgumentException e) {
            // Default to playing if invalid type is specified
            builder.setActivity(Activity.playing(statusText));
        }

        // Optional: another Discord service, such as the stand-in in stubs/.
        String apiUrl = config.getString("discord.api-url");
        if (apiUrl != null) {
            builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
        }
        String gatewayUrl = config.getString("discord.gateway-url");
        if (gatewayUrl != null) {
            // Overriding getGateway makes the websocket connect to the configured URL instead of
            // the one JDA would otherwise use.
            builder.setSessionController(new ConcurrentSessionController() {
                @Override
                public String getGateway() {
                    return gatewayUrl;
                }
            });
        }

        // build() returns before the client is ready; the connection continues in the background
        // until start() waits for it.
        this.jda = builder.build();
    }

    public void start() {
        try {
            // Guild lookup and command registration need the ready cache, which is why this wait
            // comes first. If the thread is interrupted, the flag is restored and neither the
            // commands nor the listener are set up.
            jda.awaitReady();
            registerCommands();
            setupEventHandlers();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void registerCommands() {
        Guild guild = guildId == null ? null : jda.getGuildById(guildId);
        if (guild == null) {
            return;
        }

        // updateCommands replaces the guild's whole command set with this list. MANAGE_SERVER only
        // sets the default visibility, and CommandHandler still applies its own checks. The
        // subcommand and option names here must match the strings CommandHandler reads.
        guild.updateCommands()
                .addCommands(
                        Commands.slash("whitelist", "Manage server whitelist")
                                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER))
                                .addSubcommands(
                                        new SubcommandData("add", "Add a player to the whitelist")
                                                .addOption(OptionType.STRING, "player", "The player to whitelist", true),
                                        new SubcommandData("remove", "Remove a player from the whitelist")
                                                .addOption(OptionType.STRING, "player", "The player to remove from whitelist", true),
                                        new SubcommandData("list", "List all whitelisted players"),
                                        new SubcommandData("addadmin", "Add a Discord user as an admin")
                                                .addOption(OptionType.USER, "user", "The user to add as admin", true),
                                        new SubcommandData("removeadmin", "Remove a Discord user from admins")
                                                .addOption(OptionType.USER, "user", "The user to remove from admins", true),
                                        new SubcommandData("listadmins", "List all admin users"),
                                        new SubcommandData("setgroup", "Set a Discord role as a whitelisted group")
                                                .addOption(OptionType.ROLE, "role", "The role to add as a whitelisted group", true),
                                              new SubcommandData("check", "Check if a player is whitelisted")
                                                      .addOption(OptionType.STRING, "player", "The player to check whitelist status", true)
                                )
                )
                .queue();
    }

    private void setupEventHandlers() {
        // The listener is added only after ready, so interactions that arrive earlier reach no
        // handler here.
        jda.addEventListener(new CommandHandler(config, logger));
    }

    public void stop() {
        if (jda != null) {
            // shutdown() begins closing the connection and returns without waiting for it to
            // finish.
            jda.shutdown();
        }
    }
}
