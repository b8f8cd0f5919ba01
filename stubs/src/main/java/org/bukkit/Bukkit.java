/*
 * Stand-in for the Bukkit server, which no registry serves here. It loads one plugin by its
 * plugin.yml, enables it and runs console lines until the input ends: a plugin command (as the
 * console), "join <player>", "as <player> <command line>", "votifier <player> <service>" (fired off
 * the main thread, as Votifier does); any other line is printed as a command that the server runs.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

public final class Bukkit {
    // The one main thread runs console lines and runTask; the pool runs asynchronous tasks.
    private static final ExecutorService MAIN = Executors.newSingleThreadExecutor();
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();
    private static final List<Future<?>> PENDING = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Event>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, Player> PLAYERS = new HashMap<>();
    private static final CommandSender CONSOLE = message -> print("", message);
    private static JavaPlugin plugin;
    private static Map<String, Object> commands;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }), new File("plugins"));
        console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Creates the main class that plugin.yml names, with the data folder <plugins>/<name>/, and enables it. */
    @SuppressWarnings("unchecked")
    public static void load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = (Map<String, Object>) description.get("commands");
        LISTENERS.clear();
        PLAYERS.clear();
        String name = (String) description.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        submit(MAIN, plugin::onEnable);
    }

    /** Runs each line on the main thread, then waits for every task still pending. */
    public static void console(BufferedReader in) throws Exception {
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            String command = line;
            submit(MAIN, () -> {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> PLAYERS.put(words[1], new Player() {
                        @Override public String getName() { return words[1]; }
                        @Override public void sendMessage(String message) { print("[" + words[1] + "] ", message); }
                    });
                    case "as" -> dispatchCommand(PLAYERS.get(words[1]), words[2]);
                    case "votifier" -> submit(ASYNC, () -> {
                        Event event = new VotifierEvent(new Vote(words[1], words[2]));
                        LISTENERS.forEach(listener -> listener.accept(event));
                    });
                    default -> dispatchCommand(CONSOLE, command);
                }
            });
        }
        // A task is queued before the task that queues it ends, so an empty list means all is done.
        while (!PENDING.isEmpty()) PENDING.remove(0).get();
    }

    private static void submit(ExecutorService executor, Runnable task) {
        PENDING.add(executor.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }));
    }

    // The console shows text without colour codes.
    private static void print(String prefix, String message) {
        System.out.println(prefix + message.replaceAll("\u00a7.", ""));
    }

    public static Server getScheduler() { return new Server(); }

    public static Server getPluginManager() { return new Server(); }

    /**
     * Case-sensitive here, unlike Bukkit's getPlayerExact, which ignores case.
     */
    public static Player getPlayerExact(String name) { return PLAYERS.get(name); }

    public static void broadcastMessage(String message) {
        CONSOLE.sendMessage(message);
        PLAYERS.values().forEach(player -> player.sendMessage(message));
    }

    public static CommandSender getConsoleSender() { return CONSOLE; }

    /** A command that plugin.yml names goes to the plugin; any other is one the server runs itself. */
    public static void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        if (!commands.containsKey(words[0].toLowerCase())) print("Server runs: ", commandLine);
        else plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The scheduler and the plugin manager in one: the plugin calls no more of them. */
    public static final class Server {
        /**
         * The owner is ignored and nothing is returned, where Bukkit returns a BukkitTask.
         */
        public void runTask(JavaPlugin owner, Runnable task) { submit(MAIN, task); }

        public void runTaskAsynchronously(JavaPlugin owner, Runnable task) { submit(ASYNC, task); }

        public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                EventExecutor executor, JavaPlugin owner) {
            // Priority and owner are ignored; listeners run in registration order, where Bukkit
            // orders them by priority.
            LISTENERS.add(event -> { if (type.isInstance(event)) executor.execute(listener, event); });
        }
    }
}
