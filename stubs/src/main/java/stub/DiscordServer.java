// Discord stand-in (stubs/): REST API and gateway on loopback, with one guild, for the real JDA.
// Console lines send a member's slash commands and button clicks to the bot; replies are printed.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

@SuppressWarnings("unchecked")
public class DiscordServer extends WebSocketServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] ACTIVITIES = {"playing", "streaming", "listening to", "watching", "", "competing in"};
    private final AtomicLong ids = new AtomicLong(1000);
    public final String guildId = id(), channelId = id(), apiUrl, gatewayUrl;
    private final Map<String, Map<String, Object>> roles = new LinkedHashMap<>(), members = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> commands = new ConcurrentHashMap<>();
    private final Map<String, String[]> interactions = new ConcurrentHashMap<>();
    private final Map<String, String> buttons = new ConcurrentHashMap<>();
    private final List<String> lines = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final HttpServer rest;
    private final Map<String, Object> bot;
    private volatile WebSocket session;

    /** Port 0 picks a free one. */
    public DiscordServer(int restPort, int gatewayPort) throws Exception {
        super(new InetSocketAddress("127.0.0.1", gatewayPort));
        setDaemon(true);
        role("@everyone", guildId, "0");
        role("Admin", id(), "8");
        role("Member", id(), "0");
        bot = member("wldc", null);
        member("alice", "Admin");
        member("bob", "Member");
        member("carol", null);
        start();
        started.await();
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.start();
        apiUrl = "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/";
        gatewayUrl = "ws://127.0.0.1:" + getPort();
        System.out.println("api-url: " + apiUrl + "\ngateway-url: " + gatewayUrl + "\nguild " + guildId + "\n" + roles + "\n" + members);
    }

    private String id() {
        return String.valueOf(ids.incrementAndGet());
    }

    private void role(String name, String id, String permissions) {
        roles.put(name, obj("id", id, "name", name, "color", 0, "position", roles.size(), "permissions", permissions));
    }

    private Map<String, Object> member(String name, String role) {
        Map<String, Object> member = obj("user", obj("id", id(), "username", name, "global_name", name),
                "roles", role == null ? List.of() : List.of(roles.get(role).get("id")));
        members.put(name, member);
        return member;
    }

    private static Object userId(Map<String, Object> member) {
        return ((Map<String, Object>) member.get("user")).get("id");
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static List<Map<String, Object>> list(Object value) {
        return value == null ? List.of() : (List<Map<String, Object>>) value;
    }

    private void print(String line) {
        System.out.println(line);
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    /** Takes a line printed since the last console line that contains the text; waits up to 15 s. */
    public String await(String text) throws InterruptedException {
        synchronized (lines) {
            for (long end = System.currentTimeMillis() + 15000; end > System.currentTimeMillis(); lines.wait(1000)) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        lines.remove(line);
                        return line;
                    }
                }
            }
            return null;
        }
    }

    public String run(String line) throws InterruptedException {
        console(line);
        return await("-> ");
    }

    // REST: login, command registration and interaction callbacks.
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Object answer = null;
        int status = 404;
        // Any path under users, not only users/@me, returns the bot's user, and no Authorization
        // header is checked, where Discord answers 401 to a bad token.
        if (path[3].equals("users")) {
            answer = bot.get("user");
        } else if (path.length == 8 && path[6].equals(guildId)) {
            answer = JSON.readValue(exchange.getRequestBody(), List.class);
            commands.clear();
            for (Map<String, Object> command : list(answer)) {
                command.put("id", id());
                commands.put((String) command.get("name"), command);
                print("registered /" + command.get("name") + ": " + String.join(" ", list(command.get("options")).stream().map(o -> (String) o.get("name")).toList()));
            }
        } else if (path[3].equals("interactions") && interactions.containsKey(path[4])) {
            callback(interactions.remove(path[4]), JSON.readValue(exchange.getRequestBody(), Map.class));
            status = 204;
        }
        // Every other route, such as follow-up messages or edits of the original response, gets an
        // empty 404 here, where Discord serves them.
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(answer != null ? 200 : status, answer != null ? body.length : -1);
        exchange.getResponseBody().write(answer != null ? body : new byte[0]);
        exchange.close();
    }

    private void callback(String[] interaction, Map<String, Object> body) {
        Map<String, Object> data = (Map<String, Object>) body.get("data");
        boolean edit = (int) body.get("type") == 7;
        // An edit replaces the message's buttons.
        String message = edit ? interaction[1] : id();
        buttons.values().removeIf(message::equals);
        StringBuilder text = new StringBuilder((String) data.getOrDefault("content", ""));
        for (Map<String, Object> embed : list(data.get("embeds"))) {
            text.append(String.format("[%s] %s #%06x", embed.get("title"), embed.get("description"), embed.getOrDefault("color", 0)));
        }
        for (Map<String, Object> row : list(data.get("components"))) {
            for (Map<String, Object> button : list(row.get("components"))) {
                buttons.put((String) button.get("custom_id"), message);
                text.append(" [button ").append(button.get("custom_id")).append(" \"").append(button.get("label")).append("\"]");
            }
        }
        String kind = edit ? "edited" : ((int) data.getOrDefault("flags", 0) & 64) != 0 ? "ephemeral" : "public";
        print("-> " + interaction[0] + " (" + kind + "): " + text);
    }

    // Gateway: HELLO on connect, READY and GUILD_CREATE on IDENTIFY, and an ACK for each heartbeat.
    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        send(socket, 10, null, obj("heartbeat_interval", 41250));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            Map<String, Object> message = JSON.readValue(text, Map.class);
            // Only HEARTBEAT and IDENTIFY are handled; any other opcode, RESUME among them, gets
            // no answer, unlike Discord.
            if ((int) message.get("op") == 1) {
                send(socket, 11, null, null);
            } else if ((int) message.get("op") == 2) {
                // IDENTIFY succeeds whatever its token; Discord closes the connection with code
                // 4004 when authentication fails.
                Map<String, Object> presence = (Map<String, Object>) ((Map<String, Object>) message.get("d")).get("presence");
                for (Map<String, Object> activity : list(presence.get("activities"))) {
                    print("bot status: " + ACTIVITIES[(int) activity.get("type")] + " " + activity.get("name"));
                }
                send(socket, 0, "READY", obj("v", 10, "user", bot.get("user"), "session_id", id(), "application", obj("id", userId(bot)),
                        "guilds", List.of(obj("id", guildId, "unavailable", true)), "private_channels", List.of()));
                send(socket, 0, "GUILD_CREATE", obj("id", guildId, "name", "Stand-in guild", "owner_id", userId(members.get("alice")),
                        "member_count", members.size(), "afk_timeout", 300, "roles", roles.values(), "members", members.values(),
                        "channels", List.of(obj("id", channelId, "type", 0, "name", "general", "position", 0, "permission_overwrites", List.of())),
                        "threads", List.of(), "guild_scheduled_events", List.of(), "emojis", List.of(), "voice_states", List.of()));
                session = socket;
            }
        } catch (IOException e) {
            onError(socket, e);
        }
    }

    private void send(WebSocket socket, int op, String event, Object data) {
        try {
            // The sequence number comes from the same counter as the IDs, so it skips values,
            // where Discord's rises by one with each dispatch in a session.
            socket.send(JSON.writeValueAsString(obj("op", op, "d", data, "t", event, "s", event == null ? null : ids.incrementAndGet())));
        } catch (IOException e) {
            onError(socket, e);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        print("bot disconnected");
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    /** "MEMBER /COMMAND SUBCOMMAND [VALUE]" or "MEMBER click BUTTON-ID". */
    public void console(String line) {
        synchronized (lines) {
            lines.clear();
        }
        String[] words = line.trim().split("\\s+");
        Map<String, Object> member = members.get(words[0]);
        if (member == null || words.length < 3) {
            print("members: " + members.keySet() + "; lines: MEMBER /COMMAND SUBCOMMAND [VALUE], MEMBER click BUTTON-ID");
        } else if (words[1].equals("click")) {
            click(words, member);
        } else {
            slash(words, member);
        }
    }

    private void slash(String[] words, Map<String, Object> member) {
        Map<String, Object> command = commands.getOrDefault(words[1].substring(1), Map.of());
        Map<String, Object> subcommand = list(command.get("options")).stream().filter(o -> o.get("name").equals(words[2])).findFirst().orElse(null);
        if (subcommand == null) {
            print(words[1] + " " + words[2] + " is not registered");
            return;
        }
        // A USER or ROLE option names a member or a role; it is sent as the ID, and resolved.
        List<Map<String, Object>> options = new ArrayList<>();
        Map<String, Object> users = new HashMap<>(), resolvedRoles = new HashMap<>();
        // At most one option value is sent, taken from the fourth word, whereas Discord sends
        // every option the member filled in.
        for (Map<String, Object> option : list(subcommand.get("options")).subList(0, Math.min(words.length - 3, 1))) {
            int type = (int) option.get("type");
            Map<String, Object> named = type == 6 ? members.get(words[3]) : type == 8 ? roles.get(words[3]) : null;
            if (named == null && type != 3) {
                print("no member or role " + words[3]);
                return;
            }
            Object value = named == null ? words[3] : type == 6 ? userId(named) : named.get("id");
            if (named != null) {
                (type == 6 ? users : resolvedRoles).put((String) value, type == 6 ? named.get("user") : named);
            }
            options.add(obj("name", option.get("name"), "type", type, "value", value));
        }
        interact(words[0], member, 2, obj("id", command.get("id"), "name", command.get("name"), "type", 1,
                "options", List.of(obj("name", words[2], "type", 1, "options", options)), "resolved", obj("users", users, "roles", resolvedRoles)), null);
    }

    private void click(String[] words, Map<String, Object> member) {
        String messageId = buttons.get(words[2]);
        if (messageId == null) {
            print("no message has the button " + words[2]);
            return;
        }
        interact(words[0], member, 3, obj("custom_id", words[2], "component_type", 2), obj("id", messageId, "type", 0,
                "channel_id", channelId, "author", bot.get("user"), "mentions", List.of(), "mention_roles", List.of()));
    }

    private void interact(String name, Map<String, Object> member, int type, Map<String, Object> data, Map<String, Object> message) {
        String id = id();
        interactions.put(id, new String[] {name, message == null ? null : (String) message.get("id")});
        // The member goes out as stored, without the permissions field that Discord adds to an
        // interaction's member.
        Map<String, Object> interaction = obj("id", id, "application_id", userId(bot), "type", type, "token", "token-" + id,
                "channel_id", channelId, "channel", obj("id", channelId, "type", 0), "guild", obj("id", guildId), "guild_id", guildId,
                "member", member, "context", 0, "authorizing_integration_owners", obj(), "version", 1, "data", data, "message", message);
        if (session == null || !session.isOpen()) {
            print("the bot is not logged in");
        } else {
            send(session, 0, "INTERACTION_CREATE", interaction);
        }
    }

    /** Usage: DiscordServer REST-PORT GATEWAY-PORT; then console lines on standard input. */
    public static void main(String[] args) throws Exception {
        DiscordServer discord = new DiscordServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            discord.console(line);
        }
        System.exit(0);
    }
}
