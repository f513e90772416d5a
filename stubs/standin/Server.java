package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server, the plug-in's host: it enables the plug-in that plugin.yml
 * names with its data folder <server folder>/plugins/<name>, then takes console lines:
 * join NAME, quit NAME, chat NAME TEXT (TEXT with / is a command), perm NAME PERMISSION and op NAME
 * (kept for that name, online or not), stop; any other line is a command of the console. It prints the join, quit and chat lines,
 * what is sent to each sender ([NAME] ...) and what is logged ([LEVEL] ...).
 * With a languages folder it also starts LangServer and sends the plug-in's HTTP requests there.
 */
public class Server {

    private static final Logger ROOT = Logger.getLogger("");
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Online> players = new HashMap<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final Set<String> ops = new HashSet<>(Set.of("CONSOLE"));
    private final Sender console = new Sender("CONSOLE");
    private final LangServer langServer;
    private final JavaPlugin plugin;

    @SuppressWarnings("unchecked")
    public Server(File folder, File languages, PrintStream out) throws Exception {
        this.out = out;
        for (Handler handler : ROOT.getHandlers()) {
            ROOT.removeHandler(handler);
        }
        ROOT.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                out.println("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record) + (thrown == null ? "" : ": " + thrown));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        langServer = languages == null ? null : new LangServer(languages);
        if (langServer != null) {
            // Unlike a real server, which leaves a plug-in's HTTP alone, this sends every
            // plain-HTTP connection of the JVM through LangServer as its proxy, whatever host the
            // plug-in names. stop() clears these properties again.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(langServer.port()));
        }
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            Command command = new Command(entry.getKey());
            commands.put(entry.getKey(), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            for (Object alias : aliases instanceof List ? (List<Object>) aliases : Arrays.asList(aliases)) {
                if (alias != null) {
                    commands.put(alias.toString(), command);
                }
            }
        }
        Bukkit.setPluginManager(pluginManager);
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.setDataFolder(new File(folder, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    /** Carries out one console line but stop. */
    public void line(String line) {
        String[] words = line.trim().split(" +", 3);
        String action = words[0];
        if (!Set.of("join", "quit", "perm", "op", "chat").contains(action)) {
            command(console, line.trim());
            return;
        }
        if (words.length < (action.equals("perm") || action.equals("chat") ? 3 : 2)) {
            out.println("Usage: join NAME, quit NAME, perm NAME PERMISSION, op NAME, chat NAME TEXT");
            return;
        }
        if (action.equals("perm")) {
            permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
            return;
        }
        if (action.equals("op")) {
            ops.add(words[1]);
            return;
        }
        Online player = players.get(words[1]);
        if (action.equals("join") == (player != null)) {
            out.println(words[1] + (player != null ? " is online already" : " is not online"));
            return;
        }
        try {
            if (action.equals("join")) {
                player = new Online(words[1]);
                players.put(player.getName(), player);
                PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
                pluginManager.callEvent(event);
                show(event.getJoinMessage());
            } else if (action.equals("quit")) {
                PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
                pluginManager.callEvent(event);
                players.remove(player.getName());
                show(event.getQuitMessage());
            } else if (words[2].startsWith("/")) {
                command(player, words[2].substring(1));
            } else {
                // Bukkit fires this event off the main thread for player chat; here it runs on the
                // thread that called line(), before the line is printed.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, words[2]);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    out.println(String.format(event.getFormat(), player.getName(), event.getMessage()));
                }
            }
        } catch (RuntimeException ex) {
            ROOT.log(Level.SEVERE, "Could not carry out: " + line, ex);
        }
    }

    public boolean isOp(String name) {
        return ops.contains(name);
    }

    public void stop() {
        plugin.onDisable();
        if (langServer != null) {
            langServer.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void command(Sender sender, String text) {
        String[] words = text.split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            // Unlike Bukkit, nothing here checks a permission that plugin.yml gives the command,
            // and no usage is sent when onCommand returns false. The result is ignored, so only
            // the plug-in's own checks decide what a sender may do.
            plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            ROOT.log(Level.SEVERE, "Exception executing command '" + text + "'", ex);
        }
    }

    private void show(String message) {
        if (message != null) {
            out.println(message);
        }
    }

    /** The console (an op) or a player; a permission not given to the name follows op, as Bukkit's default. */
    private class Sender implements CommandSender {

        private final String name;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOp() {
            return ops.contains(name);
        }

        @Override
        public void setOp(boolean op) {
            if (op) {
                ops.add(name);
            } else {
                ops.remove(name);
            }
        }

        @Override
        public boolean isPermissionSet(String permission) {
            return permissions.getOrDefault(name, Set.of()).contains(permission);
        }

        @Override
        public boolean hasPermission(String permission) {
            return isPermissionSet(permission) || isOp();
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }
    }

    private final class Online extends Sender implements Player {

        Online(String name) {
            super(name);
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File(args.length > 0 ? args[0] : "target/server"), args.length > 1 ? new File(args[1]) : null, out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                server.line(line);
            }
        }
        server.stop();
    }
}
