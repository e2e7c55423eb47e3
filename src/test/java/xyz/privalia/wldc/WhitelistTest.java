package xyz.privalia.wldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stub.DiscordServer;
import stub.MinecraftServer;

/** The plug-in enabled by the server stand-in, its bot logged in to the Discord stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WhitelistTest {
    static final String NO_PERMISSION = " (ephemeral): You don't have permission to use this command.";
    static DiscordServer discord;
    static MinecraftServer server;
    static File config;
    static String status, registered;

    record Sender(boolean op, List<String> messages) implements CommandSender {
        public void sendMessage(String message) {
            messages.add(message);
        }

        public boolean hasPermission(String name) {
            return op;
        }
    }

    @BeforeAll
    static void enable(@TempDir File dir) throws Exception {
        // Ports 0 let free ports be picked, so the URLs and guild id exist only after construction
        // and are written into the config from here.
        discord = new DiscordServer(0, 0);
        config = new File(dir, "plugins/wldc/config.yml");
        // The Map.of values are merged into the bundled config by setConfig; dotted keys become
        // nested sections.
        setConfig(Map.of("discord.token", "token", "discord.guild-id", discord.guildId, "discord.api-url", discord.apiUrl,
                "discord.gateway-url", discord.gatewayUrl, "discord.status.type", "WATCHING"));
        server = new MinecraftServer(dir);
        status = discord.await("bot status");
        registered = discord.await("registered");
        // Admin commands in every test are run as alice, which rests on this single addadmin.
        discord.run("alice /whitelist addadmin alice");
    }

    static void setConfig(Map<String, Object> values) throws Exception {
        // Starts from the saved file when there is one, else from the bundled resource, so
        // successive calls build on each other.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.exists() ? config
                : new File(WhitelistTest.class.getResource("/config.yml").toURI()));
        values.forEach(yaml::set);
        yaml.save(config);
    }

    static boolean whitelisted(String name) {
        return Bukkit.getServer().getWhitelistedPlayers().stream().anyMatch(player -> player.getName().equals(name));
    }

    @Test
    void enableSetsStatusAndRegistersWhitelist() {
        assertEquals("bot status: watching Minecraft", status);
        // The words after the colon are the registered subcommand names, in the order the plug-in
        // sent them.
        assertEquals("registered /whitelist: add remove list addadmin removeadmin listadmins setgroup check", registered);
    }

    @Test
    void add() throws Exception {
        assertEquals("-> alice (public): [Success] Steve has been added to the whitelist. #00ff00", discord.run("alice /whitelist add Steve"));
        assertTrue(whitelisted("Steve"));
        // The lower-case name is refused as already whitelisted, and refusals come back red and
        // ephemeral.
        assertEquals("-> alice (ephemeral): [Error] steve is already whitelisted. #ff0000", discord.run("alice /whitelist add steve"));
    }

    @Test
    void remove() throws Exception {
        discord.run("alice /whitelist add Alex");
        assertEquals("-> alice (public): [Success] Alex has been removed from the whitelist. #00ff00", discord.run("alice /whitelist remove Alex"));
        assertFalse(whitelisted("Alex"));
        assertEquals("-> alice (ephemeral): [Error] Nobody is not whitelisted. #ff0000", discord.run("alice /whitelist remove Nobody"));
    }

    @Test
    void list() throws Exception {
        discord.run("alice /whitelist add Notch");
        // (?s) lets the match cross line breaks; each entry is "- name" on its own line.
        assertTrue(discord.run("alice /whitelist list").matches("(?s)-> alice \\(public\\): \\[Whitelisted Players] .*- Notch\n.*"));
    }

    @Test
    void memberNeitherAdminNorInAGroupIsRefused() throws Exception {
        // carol holds no role and is not admin, so even reading the list is refused.
        assertEquals("-> carol" + NO_PERMISSION, discord.run("carol /whitelist list"));
        assertEquals("-> carol" + NO_PERMISSION, discord.run("carol /whitelist addadmin carol"));
    }

    @Test
    void addAdminListAdminsRemoveAdmin() throws Exception {
        assertTrue(discord.run("alice /whitelist addadmin bob").matches("-> alice \\(public\\): \\[Success] <@\\d+> is now an admin\\. .*"));
        assertTrue(discord.run("alice /whitelist listadmins").matches("(?s).*\\[Admin Users] - <@\\d+>\n- <@\\d+>\n.*"));
        // bob can add here only because he was just made admin.
        assertTrue(discord.run("bob /whitelist add Dinnerbone").contains("(public)"));
        assertTrue(discord.run("alice /whitelist removeadmin bob").contains("(public): [Success] <@"));
        assertEquals("-> bob" + NO_PERMISSION, discord.run("bob /whitelist add Grumm"));
    }

    @Test
    void setGroupLetsItsMembersAdd() throws Exception {
        assertTrue(discord.run("alice /whitelist setgroup Member").matches("-> alice \\(public\\): \\[Success] Added role <@&\\d+> .*"));
        assertTrue(discord.run("bob /whitelist add Jeb").contains("(public)"));
        assertTrue(whitelisted("Jeb"));
    }

    @Test
    void checkAndItsButton() throws Exception {
        assertEquals("-> carol (public): [Whitelist Status] Herobrine is not whitelisted #ff0000 [button whitelist:add:Herobrine \"Add to Whitelist\"]",
                discord.run("carol /whitelist check Herobrine"));
        // carol may check but not click: her click gets a new ephemeral refusal, not an edit.
        assertEquals("-> carol" + NO_PERMISSION, discord.run("carol click whitelist:add:Herobrine"));
        assertEquals("-> alice (edited): [Whitelist Status] Herobrine is whitelisted #00ff00 [button whitelist:remove:Herobrine \"Remove from Whitelist\"]",
                discord.run("alice click whitelist:add:Herobrine"));
        assertTrue(whitelisted("Herobrine"));
        assertTrue(discord.run("alice click whitelist:remove:Herobrine").contains("Herobrine is not whitelisted"));
        assertFalse(whitelisted("Herobrine"));
    }

    @Test
    void reloadReplacesTheBotWithOneFromTheReloadedConfig() throws Exception {
        // Lower case is written on purpose: after reload the status reads "playing", so only the
        // upper-case value gave "watching".
        setConfig(Map.of("discord.status.type", "watching"));
        Sender console = new Sender(true, new ArrayList<>());
        server.dispatchCommand(console, "wldc reload");
        assertEquals(List.of("§aWLDC configuration reloaded successfully!"), console.messages());
        // Reload closes the old bot, then the new one sends its status and registers /whitelist
        // again; alice's addadmin proves the new bot answers.
        assertNotNull(discord.await("bot disconnected"));
        assertEquals("bot status: playing Minecraft", discord.await("bot status"));
        assertNotNull(discord.await("registered /whitelist"));
        assertTrue(discord.run("alice /whitelist addadmin alice").contains("(public)"));
    }

    @Test
    void reloadNeedsPermissionAndOtherArgumentsGetUsage() {
        Sender player = new Sender(false, new ArrayList<>());
        server.dispatchCommand(player, "wldc reload");
        server.dispatchCommand(player, "wldc foo");
        // § followed by a or c are Minecraft color codes; the permission check comes first, and
        // any argument other than reload gets the usage line.
        assertEquals(List.of("§cYou don't have permission to use this command.", "§cUsage: /wldc reload"), player.messages());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void disableShutsTheBotDown() throws Exception {
        // Stopping the server disables the plug-in, which is expected to close the gateway socket.
        server.run(() -> server.console("stop"));
        assertNotNull(discord.await("bot disconnected"));
    }
}
