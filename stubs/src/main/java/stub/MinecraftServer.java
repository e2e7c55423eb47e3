// Bukkit server stand-in (stubs/): it loads plugins/*.jar, runs one server thread for scheduler
// tasks and console lines, and keeps the whitelist and the online players in memory.
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads each plug-in jar's main class from its plugin.yml, then enables all plug-ins on the single
 * server thread. Console lines, run calls and runTask work all pass through that same thread, so
 * plug-in code never runs concurrently with itself. Console words join and quit change the online
 * map that getOnlinePlayers copies, and setWhitelisted on a Profile fills the whitelist map, keyed
 * by lower-case name.
 */
public class MinecraftServer implements Server, BukkitScheduler, PluginManager {
    public final Logger log = Logger.getLogger("Server");
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Server thread"));
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, OfflinePlayer> whitelist = new ConcurrentSkipListMap<>();
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Loads the plug-ins in dir/plugins, and one whose plugin.yml is on the classpath, then enables them. */
    public MinecraftServer(File dir) throws Exception {
        Bukkit.setServer(this);
        File folder = new File(dir, "plugins");
        File[] jars = folder.listFiles((d, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), folder);
        }
        if (getClass().getClassLoader().getResource("plugin.yml") != null) {
            load(getClass().getClassLoader(), folder);
        }
        run(() -> plugins.values().forEach(plugin -> setEnabled(plugin, true)));
    }

    private void load(ClassLoader loader, File folder) throws Exception {
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        plugin.init(description, new File(folder, description.getName()));
        plugins.put(description.getName(), plugin);
    }

    /** An exception while enabling is logged, and the plug-in is disabled. */
    private void setEnabled(JavaPlugin plugin, boolean enabled) {
        String name = plugin.getDescription().getName();
        if (plugin.isEnabled() != enabled) {
            log.info((enabled ? "Enabling " : "Disabling ") + name);
            try {
                plugin.setEnabled(enabled);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + name, e);
                setEnabled(plugin, false);
            }
        }
    }

    public void run(Runnable task) throws InterruptedException {
        try {
            thread.submit(task).get();
        } catch (ExecutionException e) {
            log.log(Level.SEVERE, "Error on the server thread", e.getCause());
        }
    }

    /** One console line: whitelist, join NAME, quit NAME, stop, or a plug-in command. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "whitelist" -> System.out.println("Whitelisted players: "
                    + String.join(", ", whitelist.values().stream().map(OfflinePlayer::getName).toList()));
            case "join" -> online.put(words[1].toLowerCase(), new Profile(words[1]));
            case "quit" -> online.remove(words[1].toLowerCase());
            case "stop" -> {
                plugins.values().forEach(plugin -> setEnabled(plugin, false));
                thread.shutdown();
            }
            default -> dispatchCommand(console, line.trim());
        }
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        for (JavaPlugin plugin : plugins.values()) {
            Command command = plugin.getCommand(words[0]);
            if (command != null && plugin.isEnabled()) {
                return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
        return false;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        thread.execute(task);
        // Gives null where the Bukkit scheduler returns a BukkitTask handle for the queued task,
        // so a caller that cancels or inspects the result gets a NullPointerException in this
        // stub.
        return null;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        return Set.copyOf(whitelist.values());
    }

    /** Names match whatever their case, as the plug-in expects. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return whitelist.getOrDefault(name.toLowerCase(), new Profile(name));
    }

    private final class Profile implements Player {
        private final String name;

        Profile(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setWhitelisted(boolean value) {
            if (value) {
                whitelist.putIfAbsent(name.toLowerCase(), this);
            } else {
                whitelist.remove(name.toLowerCase());
            }
        }
    }

    /** Usage: MinecraftServer [server folder]; then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        MinecraftServer server = new MinecraftServer(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !server.thread.isShutdown() && (line = in.readLine()) != null; ) {
            String command = line;
            if (!command.isBlank()) {
                server.run(() -> server.console(command));
            }
        }
        System.exit(0);
    }
}
