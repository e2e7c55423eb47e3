/*
 * Handles Discord slash-command and button interactions for the "whitelist" command and applies
 * them to the server whitelist and to the admin and role lists in the plugin config.
 * onSlashCommandInteraction first gates player operations on config admins or whitelisted roles,
 * and admin or role management on Discord's Administrator permission. It then dispatches to one
 * handler per subcommand. Handlers that touch the Bukkit whitelist move onto the server main
 * thread through the scheduler and reply from there, while config-only handlers reply directly.
 * The check handler posts a button whose id encodes the action and player name;
 * onButtonInteraction parses that id, toggles the player and rewrites the same message through
 * updateCheckEmbed.
 */
package xyz.privalia.wldc.discord;

import java.awt.Color;
import java.util.List;
import java.util.logging.Logger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class CommandHandler extends ListenerAdapter {
    /**
     * Same FileConfiguration object the plugin holds, so set() calls below change it in memory and
     * later permission checks in this class see them at once.
     */
    private final FileConfiguration config;
    private final Logger logger;

    public CommandHandler(FileConfiguration config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Interactions for any other command name return without a reply.
        if (!event.getName().equals("whitelist")) return;

        String subcommand = event.getSubcommandName();
        // Null when the command arrives without a subcommand.
        if(subcommand == null) {
            event.reply("Invalid command usage.").setEphemeral(true).queue();
            return;
        }
        Member member = event.getMember();

        // getMember() is null outside a guild, for example in direct messages, and every
        // permission check below needs a member.
        if (member == null) {
            event.reply("This command can only be used in a server.").setEphemeral(true).queue();
            return;
        }

        // Check permissions based on the subcommand
        switch (subcommand) {
            case "add":
            case "remove":
            case "list":
                if (!hasWhitelistPermission(member)) {
                    event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
                    return;
                }
                break;
            case "addadmin":
            case "removeadmin":
            case "listadmins":
            case "setgroup":
                // Admin and role management require Discord's Administrator permission; being in
                // the config admins list is not enough.
                if (!member.hasPermission(Permission.ADMINISTRATOR)) {
                    event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
                    return;
                }
                break;
        }

        switch (subcommand) {
            case "add" -> handleAddWhitelist(event);
            case "remove" -> handleRemoveWhitelist(event);
            case "list" -> handleListWhitelist(event);
            case "addadmin" -> handleAddAdmin(event);
            case "removeadmin" -> handleRemoveAdmin(event);
            case "listadmins" -> handleListAdmins(event);
            case "setgroup" -> handleSetGroup(event);
            case "check" -> handleCheckWhitelist(event);
            // Only reached by names that passed the first switch unlisted.
            default -> event.reply("Unknown subcommand.").setEphemeral(true).queue();
        }
    }

    /**
     * True when the member's user id is in the config list "admins" or any of their role ids is in
     * "whitelisted-groups"; both lists are read afresh on each call. Example: with admins empty
     * and whitelisted-groups ["42"], a member holding role 42 passes, while a member with
     * Administrator but no listed role fails.
     */
    private boolean hasWhitelistPermission(Member member) {
        // Check if user is an admin
        List<String> admins = config.getStringList("admins");
        if (admins.contains(member.getId())) {
            return true;
        }

        // Check if user has any whitelisted group
        List<String> whitelistedGroups = config.getStringList("whitelisted-groups");
        return member.getRoles().stream().anyMatch(role -> whitelistedGroups.contains(role.getId()));
    }

    private void handleAddWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        String player = playerOption.getAsString();
        // The option is declared required at registration, yet null and empty values are still
        // rejected here before any server work is scheduled.
        if(player.isEmpty()) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }

        // Whitelist reads and writes run on the server main thread under the plugin registered as
        // "wldc"; the reply is queued from inside that task, so it goes out only once the task
        // runs.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            // The match is by name with case ignored, so adding "steve" is refused when "Steve" is
            // already listed.
            if (Bukkit.getServer().getWhitelistedPlayers().stream()
                    .anyMatch(p -> p.getName().equalsIgnoreCase(player))) {
                event.replyEmbeds(EmbedUtils.createErrorEmbed(config.getString("messages.whitelist.already-whitelisted").replace("{player}", player)))
                        .setEphemeral(true).queue();
                return;
            }

            // Resolves the player from the name exactly as typed, not from an existing whitelist
            // entry.
            Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(true);
            // Success replies are visible to the whole channel; error and usage replies are
            // ephemeral.
            event.replyEmbeds(EmbedUtils.createSuccessEmbed(config.getString("messages.whitelist.add-success").replace("{player}", player)))
                    .queue();
            logger.info(
                    "Player '" + player +
                            "' added to whitelist by Discord user '" + event.getUser().getGlobalName() +
                            "' (ID: " + event.getUser().getId() + ")."
            );
        });
    }

    private void handleRemoveWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        String player = playerOption.getAsString();
        if (player.isEmpty()) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }

        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            // Refused when no whitelisted name matches with case ignored; the removal below then
            // resolves the typed name, as add does.
            if (Bukkit.getServer().getWhitelistedPlayers().stream()
                    .noneMatch(p -> p.getName().equalsIgnoreCase(player))) {
                event.replyEmbeds(EmbedUtils.createErrorEmbed(config.getString("messages.whitelist.not-whitelisted").replace("{player}", player)))
                        .setEphemeral(true).queue();
                return;
            }

            Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(false);
            event.replyEmbeds(EmbedUtils.createSuccessEmbed(config.getString("messages.whitelist.remove-success").replace("{player}", player)))
                    .queue();
            logger.info(
                    "Player '" + player +
                            "' removed from whitelist by Discord user '" + event.getUser().getGlobalName() +
                            "' (ID: " + event.getUser().getId() + ")."
            );
        });
    }

    private void handleListWhitelist(SlashCommandInteractionEvent event) {
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            StringBuilder response = new StringBuilder();
            // Builds one "- name" line per entry; an empty whitelist gives an empty description.
            Bukkit.getServer().getWhitelistedPlayers().forEach(player ->
                    response.append("- ").append(player.getName()).append("\n"));
            event.replyEmbeds(EmbedUtils.createInfoEmbed("Whitelisted Players", response.toString())).queue();
        });
    }

    private void handleAddAdmin(SlashCommandInteractionEvent event) {
        OptionMapping userOption = event.getOption("user");
        if(userOption == null) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        // The config keeps user ids as strings so they compare directly with Member.getId() in
        // hasWhitelistPermission.
        String userId = userOption.getAsUser().getId();
        if (userId.isEmpty()) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        // The list is changed locally and then written back with config.set, which is what makes
        // the change visible to later reads.
        List<String> admins = config.getStringList("admins");

        if (admins.contains(userId)) {
            // {user} is replaced by "<@id>", Discord's mention syntax, so the user is shown as a
            // mention.
            event.replyEmbeds(EmbedUtils.createErrorEmbed(config.getString("messages.admin.already-admin").replace("{user}", "<@" + userId + ">")))
                    .setEphemeral(true).queue();
            return;
        }

        admins.add(userId);
        config.set("admins", admins);
        event.replyEmbeds(EmbedUtils.createSuccessEmbed(config.getString("messages.admin.add-success").replace("{user}", "<@" + userId + ">")))
                .queue();
        logger.info(
                "Discord user '" + userOption.getAsUser().getGlobalName() + "(ID: " + userId +
                        ")' added to admins by Discord user '" + event.getUser().getGlobalName() +
                        "' (ID: " + event.getUser().getId() + ")."
        );
    }

    private void handleRemoveAdmin(SlashCommandInteractionEvent event) {
        OptionMapping userOption = event.getOption("user");
        if(userOption == null) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        String userId = userOption.getAsUser().getId();
        if (userId.isEmpty()) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        List<String> admins = config.getStringList("admins");

        if (!admins.contains(userId)) {
            event.replyEmbeds(EmbedUtils.createErrorEmbed(config.getString("messages.admin.not-admin").replace("{user}", "<@" + userId + ">")))
                    .setEphemeral(true).queue();
            return;
        }

        // List.remove(Object) deletes only the first matching id; the contains check above ensures
        // that one exists.
        admins.remove(userId);
        config.set("admins", admins);
        event.replyEmbeds(EmbedUtils.createSuccessEmbed(config.getString("messages.admin.remove-success").replace("{user}", "<@" + userId + ">")))
                .queue();
        logger.info(
                "Discord user '" + userOption.getAsUser().getGlobalName() + "(ID: " + userId +
                        ")' removed from admins by Discord user '" + event.getUser().getGlobalName() +
                        "' (ID: " + event.getUser().getId() + ")."
        );
    }

    /**
     * Reads only the config, so unlike the whitelist handlers it replies directly without the
     * scheduler; each stored id is wrapped as a mention.
     */
    private void handleListAdmins(SlashCommandInteractionEvent event) {
        StringBuilder response = new StringBuilder();
        config.getStringList("admins").forEach(adminId ->
                response.append("- <@").append(adminId).append(">\n"));
        event.replyEmbeds(EmbedUtils.createInfoEmbed("Admin Users", response.toString())).queue();
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Button ids have the form whitelist:<action>:<player>, as built in handleCheckWhitelist,
        // so "whitelist:add:Steve" splits into whitelist, add and Steve. Ids with another prefix
        // or part count are ignored without a reply.
        String[] buttonIdParts = event.getComponentId().split(":");
        if (buttonIdParts.length == 3 && buttonIdParts[0].equals("whitelist")) {
            String action = buttonIdParts[1];
            String player = buttonIdParts[2];

            // Verify user has permission to use the button
            Member member = event.getMember();
            // The click is checked again because anyone who can see the message can press the
            // button; the rule is the same one used for add, remove and list.
            if (member == null || !hasWhitelistPermission(member)) {
                event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
                return;
            }

            switch (action) {
                // Unlike the slash add and remove, no current-state check is made here; the state
                // is set, then the original message is edited so its button offers the opposite
                // action.
                case "add" -> Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
                    Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(true);
                    updateCheckEmbed(event, player, true);
                    logger.info(
                            "Player '" + player +
                                    "' added to whitelist via button by Discord user '" + event.getUser().getGlobalName() +
                                    "' (ID: " + event.getUser().getId() + ")."
                    );
                });
                case "remove" -> Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
                    Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(false);
                    updateCheckEmbed(event, player, false);
                    logger.info(
                            "Player '" + player +
                                    "' removed from whitelist via button by Discord user '" + event.getUser().getGlobalName() +
                                    "' (ID: " + event.getUser().getId() + ")."
                    );
                });
            }
        }
    }

    /**
     * Shows the player's status as a green or red embed with one button for the opposite action,
     * which starts the flow handled in onButtonInteraction.
     */
    private void handleCheckWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        String player = playerOption.getAsString();
        if (player.isEmpty()) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }

        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            // Uses the same case-insensitive name match as add and remove.
            boolean isWhitelisted = Bukkit.getServer().getWhitelistedPlayers().stream()
                    .anyMatch(p -> p.getName().equalsIgnoreCase(player));

            EmbedBuilder embed = new EmbedBuilder()
                    .setColor(isWhitelisted ? Color.GREEN : Color.RED)
                    .setAuthor(player, null, "https://mc-heads.net/avatar/" + player)
                    .setTitle("Whitelist Status")
                    .setDescription(player + " is " + (isWhitelisted ? "whitelisted" : "not whitelisted"));

            // The custom id carries both the action and the player name, so the click handler
            // needs no stored state.
            Button button = isWhitelisted
                    ? Button.danger("whitelist:remove:" + player, "Remove from Whitelist")
                    : Button.success("whitelist:add:" + player, "Add to Whitelist");

            event.replyEmbeds(embed.build()).addActionRow(button).queue();
        });
    }

    /**
     * Rebuilds the same embed and button as handleCheckWhitelist for the new state.
     * editMessageEmbeds answers the button interaction by changing the message in place, and
     * setActionRow replaces the old button rather than adding a second one.
     */
    private void updateCheckEmbed(ButtonInteractionEvent event, String player, boolean isWhitelisted) {
        EmbedBuilder embed = new EmbedBuilder()
                .setColor(isWhitelisted ? Color.GREEN : Color.RED)
                .setAuthor(player, null, "https://mc-heads.net/avatar/" + player)
                .setTitle("Whitelist Status")
                .setDescription(player + " is " + (isWhitelisted ? "whitelisted" : "not whitelisted"));

        Button button = isWhitelisted
                ? Button.danger("whitelist:remove:" + player, "Remove from Whitelist")
                : Button.success("whitelist:add:" + player, "Add to Whitelist");

        event.editMessageEmbeds(embed.build())
                .setActionRow(button)
                .queue();
    }

    /**
     * Adds the chosen role's id to whitelisted-groups, the list hasWhitelistPermission reads, and
     * refuses an id that is already present.
     */
    private void handleSetGroup(SlashCommandInteractionEvent event) {
        OptionMapping roleOption = event.getOption("role");
        if (roleOption == null) {
            event.reply("Please select a role.").setEphemeral(true).queue();
            return;
        }
        Role role = roleOption.getAsRole();
        String roleId = role.getId();

        List<String> whitelistedGroups = config.getStringList("whitelisted-groups");
        if (!whitelistedGroups.contains(roleId)) {
            whitelistedGroups.add(roleId);
            config.set("whitelisted-groups", whitelistedGroups);
            // Unlike the other handlers, this one uses fixed text rather than a config message.
            event.replyEmbeds(EmbedUtils.createSuccessEmbed("Added role " + role.getAsMention() + " to whitelisted groups.")).queue();
        } else {
            event.replyEmbeds(EmbedUtils.createErrorEmbed("This role is already a whitelisted group.")).setEphemeral(true).queue();
        }
    }
}
