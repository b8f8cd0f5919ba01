/*
 * Drives the plugin end to end on the stub Bukkit server. Each test feeds console lines through
 * server, which captures everything printed, and then checks the printed text, the YAML files
 * under the temporary plugins folder, or the HTTP requests that a local listener recorded.
 * Configuration changes go through edit, which rewrites a file on disk, so a change takes effect
 * only when the plugin is enabled again or reloads. listen must run before the lines whose
 * requests a test checks, since it enables the plugin once to create config.yml and then points
 * the webhook and website URLs at itself.
 */
package net.solvevo.vote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

class VoteMangoPluginTest {
    /**
     * JUnit gives each test a fresh directory, so every test starts with no VoteMango data folder
     * and no config.yml.
     */
    @TempDir File plugins;
    /**
     * The HTTP handler adds to this from its own threads. Each entry is "URI x-api-key body", and
     * a missing header appears as "null".
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    /** Runs console lines on the stand-in server, enabling the plugin first if asked. */
    String server(boolean enable, String... lines) throws Exception {
        // Everything the stub prints, plugin log lines included, goes to System.out, so swapping
        // it captures the whole run; the finally block restores it even if a line throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // load clears players and listeners and enables a new plugin instance; server(false)
            // keeps the one already running.
            if (enable) Bukkit.load(getClass().getClassLoader(), plugins);
            // console returns only after every pending task has finished, asynchronous webhook and
            // sync posts included, so requests is complete afterwards.
            Bukkit.console(new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    YamlConfiguration read(String file) {
        return YamlConfiguration.loadConfiguration(new File(plugins, "VoteMango/" + file));
    }

    void edit(String file, Object... pathsAndValues) throws Exception {
        YamlConfiguration yaml = read(file);
        // Arguments come in path, value pairs; an odd count throws. Each call reads the file fresh
        // and saves it whole.
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yaml.save(new File(plugins, "VoteMango/" + file));
    }

    /** Points the webhook and the website at a local listener. */
    void listen(String apiKey) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("x-api-key") + " " +
                    new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        // Enabling once creates config.yml so that the edit below has a file to change; the new
        // URLs apply from the next server(true).
        server(true);
        edit("config.yml", "webhook.url", url + "/hook", "api-base", url + "/", "api-key", apiKey);
    }

    @Test
    void enableWritesConfigAndHooksVotifier() throws Exception {
        // Checks order as well: the hook line must come directly before the enabled line.
        assertTrue(server(true).contains("Hooked into Votifier.\n[INFO] [VoteMango] VoteMango enabled."));
        assertTrue(new File(plugins, "VoteMango/config.yml").exists());
    }

    @Test
    void voteListsSitesWithUrlAndThePlayersVotes() throws Exception {
        server(true);
        // Gives site 3 a url only; the expected line " 3. Voting #3 » u" shows the label the
        // listing falls back to.
        edit("config.yml", "sites.3.url", "u");
        // Votes are keyed by lower-case name, yet "as Steve vote" must show the 4 stored here.
        edit("votes.yml", "players.steve.votes", 4);
        String out = server(true, "vote", "join Steve", "as Steve vote");
        assertTrue(out.contains("SiteB » https://example.com/vote/site-b\n 3. Voting #3 » u\n[Steve]") && out.contains("[Steve] Your votes: 4 "), out);
    }

    @Test
    void votetopShowsTheTenHighestFirst() throws Exception {
        assertTrue(server(true, "votetop").contains("No votes yet"));
        // Eleven players with 1 to 11 votes: the list must run from P11 down and end at #10 P2,
        // leaving P1 out.
        for (int i = 1; i <= 11; i++) edit("votes.yml", "players.p" + i + ".name", "P" + i, "players.p" + i + ".votes", i);
        String out = server(true, "votetop");
        assertTrue(out.contains(" #1 P11 — 11 vote(s)\n #2 P10 — 10") && out.endsWith(" #10 P2 — 2 vote(s)\n"), out);
    }

    @Test
    void addvoteRecordsRewardsAndTellsEveryone() throws Exception {
        String out = server(true, "join Steve", "votemango addvote", "votemango addvote Steve sitea");
        // The first addvote names no player, so exactly one entry, steve, must exist, with a
        // "last" time ending in Z.
        assertTrue(read("votes.yml").getValues(false).toString().matches("\\{players=\\{steve=\\{name=Steve, votes=1, last=.+Z}}}"));
        // SiteA's reward runs for "sitea", SiteB's does not.
        assertTrue(out.contains("[site]\nServer runs: give Steve diamond 1\nServer runs: give Steve emerald 1\n[Steve] Thanks for "
                + "voting on sitea, Steve! You have 1 votes.\nSteve voted on sitea (1 votes). /vote\n[Steve] Steve voted") && out.endsWith("for Steve\n"), out);
    }

    @Test
    void milestoneRunsOnItsExactTotalOnly() throws Exception {
        server(true);
        // Replaces the rewards with one command using all three placeholders and adds a milestone
        // at 2 votes.
        edit("config.yml", "rewards", List.of("/say {player} %votes% %site%"), "milestone-rewards.2", List.of("milestone"));
        String out = server(true, "votemango addvote Bob", "votemango addvote Bob", "votemango addvote Bob");
        // The expected "say Bob 2 Manual" shows the leading slash dropped and Manual as the site
        // when none is given; equal first and last index means the milestone ran once, on vote 2
        // only.
        assertTrue(out.contains("runs: say Bob 2 Manual\nServer runs: milestone\n") && out.indexOf("milestone") == out.lastIndexOf("milestone"), out);
    }

    @Test
    void reloadReadsTheEditedConfig() throws Exception {
        server(true);
        // The status line must show this api-base without its trailing slash.
        edit("config.yml", "broadcast", "Edited %player%", "api-base", "http://127.0.0.1:9/");
        // server(false) keeps the running plugin, so the edits reach it only through reload.
        String out = server(false, "votemango reload", "votemango", "votemango addvote Bob");
        assertTrue(out.contains("Config reloaded.\n[VoteMango] Website: http://127.0.0.1:9\n") && out.contains("\nEdited Bob\n"), out);
    }

    @Test
    void statusShowsForNoOrAnUnknownSubcommand() throws Exception {
        // Both the bare command and an unknown subcommand must print the status; a first index
        // below the last index proves it appeared twice.
        String out = server(true, "votemango", "votemango what"), status = "Website: unset\nKey set: false\nWebhook set: false\nCommands";
        assertTrue(out.indexOf(status) < out.lastIndexOf(status), out);
    }

    @Test
    void votifierRecordsOnlyValidVotes() throws Exception {
        // The 17-letter name and the service "Site B", which stays whole because lines split into
        // at most three words, must be rejected; Alex and the 16-letter name must be recorded.
        String out = server(true, "join Alex", "votifier Alex SiteB", "votifier Abcdefghijklmnopq SiteB", "votifier Bob Site B",
                "votifier Abcdefghijklmnop SiteA");
        assertTrue(out.contains("[Alex] Thanks") && out.contains("username: Abcdefghijklmnopq") && out.contains("service name: Site B"), out);
        assertEquals(Set.of("alex", "abcdefghijklmnop"), read("votes.yml").getConfigurationSection("players").getValues(false).keySet());
    }

    @Test
    void voteSendsWebhookAndSyncsWebsite() throws Exception {
        listen("secret");
        // The quote and backslash test escaping in both request bodies.
        server(true, "votemango addvote St\"e\\ve SiteA");
        assertTrue(requests.contains("/api/public/vote secret {\"username\":\"St\\\"e\\\\ve\",\"site\":\"SiteA\"}"), requests + "");
        // substring(11) drops "/hook null ", 5 + 1 + 4 + 1 characters, as the webhook sends no
        // x-api-key header.
        String hook = requests.stream().filter(r -> r.startsWith("/hook")).findAny().get().substring(11);
        // SnakeYAML parses the JSON body, so values compare unescaped; the timestamp only has to
        // start with "20".
        assertTrue(new Yaml().load(hook).toString().startsWith("{embeds=[{title=🗳️ New vote, description=**St\"e\\ve** voted for "
                + "SolveVo., color=16426522, fields=[{name=Player, value=St\"e\\ve}, {name=Site, value=SiteA}, {name=Total votes, "
                + "value=1}, {name=Timestamp (UTC), value=20"), hook);
        // A key that still holds the placeholder sends no sync.
        edit("config.yml", "api-key", "PUT-KEY");
        // Re-enabling reads the placeholder key: this vote adds only its webhook to the two
        // requests of the first vote, making 3.
        server(true, "votemango addvote Bob SiteA");
        assertEquals(3, requests.size());
    }

    @Test
    void testhookSendsOneTestMessage() throws Exception {
        // With the placeholder key no sync is sent, so only the test message arrives.
        listen("PUT-KEY");
        assertTrue(server(true, "votemango testhook").contains("Test webhook sent."));
        assertTrue(requests.toString().startsWith("[/hook null {\"embeds\":[{\"title\":\"✅ Webhook test\""), requests + "");
        assertEquals(1, requests.size());
    }
}
