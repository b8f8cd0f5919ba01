/*
 * Keeps a per-player vote count in votes.yml and turns each vote into rewards, chat messages, a
 * webhook post and an optional website sync. Votes come from a Votifier event hooked by reflection
 * or from `/votemango addvote`, and both paths end in recordVote on the main thread. onEnable must
 * run first, because it sets the vote store, the webhook and the cached settings that every later
 * call reads. The `/vote` and `/votetop` commands read the same config and store to list voting
 * sites and rank players.
 */
package net.solvevo.vote;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public class VoteMangoPlugin extends JavaPlugin {
    // Minecraft player names, optionally carrying a Bedrock-bridge prefix such as '.' or '*'.
    private static final Pattern PLAYER_NAME = Pattern.compile("[.*]?\\w{1,16}");

    private VoteWebhook webhook;
    private File votesFile;
    /**
     * In-memory copy of votes.yml with entries players.<lowercased name>.name/.votes/.last,
     * written back to disk after every recorded vote.
     */
    private YamlConfiguration votes;
    private String apiBase;
    private String apiKey;
    /**
     * Read once by loadSettings, so a change takes effect only after `/votemango reload`.
     */
    private boolean syncToWebsite;
    private boolean debug;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the reads in loadSettings find
        // the expected keys on first start.
        saveDefaultConfig();
        webhook = new VoteWebhook(this);
        votesFile = new File(getDataFolder(), "votes.yml");
        votes = YamlConfiguration.loadConfiguration(votesFile);
        // Settings must be loaded before the hook is registered, because a vote handled right
        // after registration reads syncToWebsite and the API fields.
        loadSettings();
        hookVotifier();
        getLogger().info("VoteMango enabled.");
    }

    private void loadSettings() {
        // Rereads config.yml from disk, which is how the reload subcommand picks up edits before
        // the fields below are cached again.
        reloadConfig();
        // Strips any run of trailing slashes, so a base ending in "//" loses both and later
        // appending "/api/public/vote" yields a single slash.
        this.apiBase = getConfig().getString("api-base", "").replaceAll("/+$", "");
        this.apiKey = getConfig().getString("api-key", "");
        this.syncToWebsite = getConfig().getBoolean("sync-to-website", true);
        this.debug = getConfig().getBoolean("debug", false);
    }

    boolean isDebug() { return debug; }

    // Votifier is accessed reflectively so the plugin also runs without it installed.
    @SuppressWarnings("unchecked")
    private void hookVotifier() {
        try {
            // Throws ClassNotFoundException when Votifier is absent, which skips the registration
            // and falls through to the manual-command notice.
            Class<? extends Event> eventClass =
                (Class<? extends Event>) Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
            // The empty listener is only the handle that registerEvent needs, and the executor
            // below does all the work.
            Listener listener = new Listener() {};
            EventExecutor executor = (ignored, event) -> {
                try {
                    // Reads the vote through getVote, getUsername and getServiceName by name, so
                    // no compile-time Votifier dependency is needed.
                    Object vote = event.getClass().getMethod("getVote").invoke(event);
                    String user = String.valueOf(vote.getClass().getMethod("getUsername").invoke(vote));
                    String service = String.valueOf(vote.getClass().getMethod("getServiceName").invoke(vote));
                    if (!PLAYER_NAME.matcher(user).matches()) {
                        getLogger().warning("Ignoring Votifier vote with invalid username: " + user);
                        return;
                    }
                    // Rejects a service name containing any whitespace or control character; an
                    // empty service name still passes.
                    if (service.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
                        getLogger().warning("Ignoring Votifier vote with invalid service name: " + service);
                        return;
                    }
                    // Defers recordVote to the main server thread, so file writes, config reads
                    // and command dispatch happen there.
                    Bukkit.getScheduler().runTask(this, () -> recordVote(user, service));
                } catch (Exception e) {
                    // Any reflection failure, including a null vote, drops the vote after logging
                    // it.
                    getLogger().warning("Could not read Votifier vote: " + e.getMessage());
                }
            };
            Bukkit.getPluginManager().registerEvent(eventClass, listener, EventPriority.NORMAL, executor, this);
            getLogger().info("Hooked into Votifier.");
        } catch (ClassNotFoundException e) {
            getLogger().info("Votifier not found — use /votemango addvote <player> [site] to record votes.");
        }
    }

    int getVotes(String player) {
        // The lowercased key makes lookups case-insensitive, and a player who never voted gets 0.
        return votes.getInt("players." + player.toLowerCase() + ".votes", 0);
    }

    void recordVote(String player, String site) {
        // "Steve" and "steve" share one counter, while .name keeps the casing from the latest
        // vote.
        String key = "players." + player.toLowerCase();
        int total = votes.getInt(key + ".votes", 0) + 1;
        votes.set(key + ".name", player);
        votes.set(key + ".votes", total);
        votes.set(key + ".last", VoteWebhook.timestamp());
        // A failed save is only logged; the in-memory count has already advanced and rewards still
        // run.
        try { votes.save(votesFile); } catch (Exception e) {
            getLogger().warning("Could not save votes.yml: " + e.getMessage());
        }

        // Copied into a new list because the site and milestone rewards are appended to it below.
        List<String> commands = new ArrayList<>(getConfig().getStringList("rewards"));
        for (int i = 1; i <= 4; i++) {
            String siteName = getConfig().getString("sites." + i + ".name", "");
            // Empty slot names are skipped so a blank slot can't match, and every slot whose name
            // equals the site ignoring case adds its rewards.
            if (siteName != null && !siteName.isEmpty() && siteName.equalsIgnoreCase(site)) {
                commands.addAll(getConfig().getStringList("sites." + i + ".rewards"));
            }
        }
        // Keyed by the exact new total, so milestone-rewards.5 runs only on a player's fifth vote.
        commands.addAll(getConfig().getStringList("milestone-rewards." + total));
        runCommands(commands, player, site, total);

        // The thanks message goes only to a player online under that exact name, while the
        // broadcast below reaches everyone.
        Player online = Bukkit.getPlayerExact(player);
        String thanks = getConfig().getString("thanks-message", "");
        if (online != null && thanks != null && !thanks.isEmpty()) {
            online.sendMessage(color(thanks.replace("%player%", player)
                    .replace("%votes%", String.valueOf(total)).replace("%site%", site)));
        }

        String broadcast = getConfig().getString("broadcast", "");
        if (broadcast != null && !broadcast.isEmpty()) {
            Bukkit.broadcastMessage(color(broadcast.replace("%player%", player)
                    .replace("%site%", site).replace("%votes%", String.valueOf(total))));
        }

        // The webhook is on unless config sets webhook.enabled to false.
        if (getConfig().getBoolean("webhook.enabled", true)) {
            webhook.send(getConfig().getString("webhook.url", ""), "🗳️ New vote",
                    "**" + player + "** voted for SolveVo.", 0xFAA61A,
                    "Player", player, "Site", site, "Total votes", String.valueOf(total),
                    "Timestamp (UTC)", VoteWebhook.timestamp());
        }
        if (syncToWebsite) {
            syncVote(player, site);
        }
    }

    private void runCommands(List<String> commands, String player, String site, int total) {
        // Each command runs as the console after placeholder replacement; "/give %player% diamond
        // 1" for Steve becomes "give Steve diamond 1".
        for (String cmd : commands) {
            // Blank and null entries in the reward lists are skipped.
            if (cmd == null || cmd.trim().isEmpty()) continue;
            String run = cmd.replace("%player%", player).replace("{player}", player)
                    .replace("%votes%", String.valueOf(total)).replace("%site%", site);
            if (run.startsWith("/")) run = run.substring(1);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), run);
        }
    }

    private void syncVote(String player, String site) {
        // Skip when no website is configured or the key is still the default placeholder.
        if (apiBase.isEmpty() || apiKey == null || apiKey.isEmpty() || apiKey.startsWith("PUT-")) return;
        String body = "{\"username\":\"" + VoteWebhook.escape(player) +
                "\",\"site\":\"" + VoteWebhook.escape(site) + "\"}";
        // The HTTP call runs off the main thread so network delays can't stall the server; only
        // the body string and fields are captured.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(apiBase + "/api/public/vote").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("x-api-key", apiKey);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status code completes the request; a code of 300 or more and any
                // exception are logged only in debug mode, and there is no retry.
                int code = conn.getResponseCode();
                if (code >= 300 && debug) getLogger().warning("Vote sync HTTP " + code);
                conn.disconnect();
            } catch (Exception e) {
                if (debug) getLogger().warning("Vote sync failed: " + e.getMessage());
            }
        });
    }

    private List<String[]> leaderboard(int limit) {
        List<String[]> rows = new ArrayList<>();
        if (votes.getConfigurationSection("players") != null) {
            // Reads only the direct children of players, one per lowercased name, falling back to
            // the key when .name is missing.
            for (Map.Entry<String, Object> entry : votes.getConfigurationSection("players").getValues(false).entrySet()) {
                String key = entry.getKey();
                rows.add(new String[] { votes.getString("players." + key + ".name", key),
                        String.valueOf(votes.getInt("players." + key + ".votes", 0)) });
            }
        }
        // Sorts on the vote count parsed back from its string, highest first; List.sort is stable,
        // so tied players keep map iteration order.
        rows.sort(Comparator.<String[]>comparingInt(r -> Integer.parseInt(r[1])).reversed());
        // Returns at most limit rows, for example 10 for `/votetop`, as a view of the sorted list.
        return rows.size() > limit ? rows.subList(0, limit) : rows;
    }

    /**
     * Turns '&' color codes such as "&6" into the server's formatting codes.
     */
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase();
        if (name.equals("vote")) {
            sender.sendMessage(color("&6&lSolveVo &fVoting links &7— vote every 24h for rewards"));
            // Only site slots 1 to 4 with a non-empty url are listed.
            for (int i = 1; i <= 4; i++) {
                String siteName = getConfig().getString("sites." + i + ".name", "Voting #" + i);
                String url = getConfig().getString("sites." + i + ".url", "");
                if (url != null && !url.isEmpty()) {
                    sender.sendMessage(color(" &e" + i + ". &f" + siteName + " &7» &b" + url));
                }
            }
            // Only players see their own count; the console gets just the links.
            if (sender instanceof Player p) {
                sender.sendMessage(color("&7Your votes: &e" + getVotes(p.getName()) + " &7· leaderboard: &e/votetop"));
            }
            return true;
        }
        if (name.equals("votetop")) {
            List<String[]> rows = leaderboard(10);
            sender.sendMessage(color("&6&lSolveVo &fTop voters"));
            if (rows.isEmpty()) sender.sendMessage(color("&7No votes yet — be the first! &e/vote"));
            int rank = 1;
            for (String[] row : rows) {
                sender.sendMessage(color(" &e#" + (rank++) + " &f" + row[0] + " &7— &e" + row[1] + " &7vote(s)"));
            }
            return true;
        }

        // With no arguments the status view runs, and unknown subcommands fall to the same default
        // branch.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        switch (sub) {
            case "addvote" -> {
                if (args.length < 2) { sender.sendMessage(color("&c/votemango addvote <player> [site]")); return true; }
                // Manual votes without a site are recorded under "Manual" and go through the full
                // reward, webhook and sync path.
                String site = args.length > 2 ? args[2] : "Manual";
                recordVote(args[1], site);
                sender.sendMessage(color("&6[VoteMango] &fVote recorded for &e" + args[1]));
                return true;
            }
            case "reload" -> { loadSettings(); sender.sendMessage(color("&6[VoteMango] &fConfig reloaded.")); return true; }
            case "testhook" -> {
                webhook.send(getConfig().getString("webhook.url", ""), "✅ Webhook test",
                        "VoteMango webhook is working.", 0x43B581, "Timestamp (UTC)", VoteWebhook.timestamp());
                sender.sendMessage(color("&6[VoteMango] &fTest webhook sent.")); return true;
            }
            default -> {
                sender.sendMessage(color("&6[VoteMango] &fWebsite: &e" + (apiBase.isEmpty() ? "unset" : apiBase)));
                // Uses the same test as syncVote's skip condition, so "true" means votes will be
                // synced when syncing is enabled.
                sender.sendMessage(color("&7Key set: &f" + (apiKey != null && !apiKey.isEmpty() && !apiKey.startsWith("PUT-"))));
                // Only checks that the URL starts with "http"; it doesn't contact the webhook.
                sender.sendMessage(color("&7Webhook set: &f" + getConfig().getString("webhook.url", "").startsWith("http")));
                sender.sendMessage(color("&7Commands: &f/vote &7· &f/votetop &7· &f/votemango addvote <player>"));
            }
        }
        return true;
    }
}
