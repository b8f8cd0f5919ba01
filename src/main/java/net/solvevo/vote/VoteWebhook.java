package net.solvevo.vote;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.bukkit.Bukkit;

/**
 * Posts chat webhook messages; its timestamp and JSON escaping serve the whole plugin.
 */
class VoteWebhook {
    private final VoteMangoPlugin plugin;

    VoteWebhook(VoteMangoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Fields come as name, value, name, value. */
    void send(String url, String title, String description, int color, String... fields) {
        // A url that does not begin with "http" counts as unset, as on the status line.
        if (!url.startsWith("http")) return;
        // Only the text parts are escaped; color goes in as a bare JSON number.
        StringBuilder json = new StringBuilder("{\"embeds\":[{\"title\":\"" + escape(title) + "\",\"description\":\"" +
                escape(description) + "\",\"color\":" + color + ",\"fields\":[");
        // Fields pair up, and a trailing name with no value is dropped, so five fields give two
        // entries.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            // A comma goes before every entry but the first, since i is 0 only for the first pair.
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(escape(fields[i]))
                    .append("\",\"value\":\"").append(escape(fields[i + 1])).append("\"}");
        }
        // Closes the fields array, the embed, the embeds array and the outer object, in that
        // order.
        String body = json.append("]}]}").toString();
        // As with the website sync, a slow webhook must not stall the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Timeouts are in milliseconds: 10 s to connect, 15 s to read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the code completes the request; codes of 300 and up are logged only in
                // debug.
                int code = conn.getResponseCode();
                if (code >= 300 && plugin.isDebug()) plugin.getLogger().warning("Webhook HTTP " + code);
                conn.disconnect();
            } catch (Exception e) {
                if (plugin.isDebug()) plugin.getLogger().warning("Webhook failed: " + e.getMessage());
            }
        });
    }

    /** The UTC time to the second, such as 2026-12-12T06:30:00Z. */
    static String timestamp() {
        // Truncating drops the fractional seconds that Instant.toString would otherwise print.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Escapes a value for use inside a JSON string. */
    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        // Quotes and backslashes get a backslash; characters below 0x20 become a backslash-u
        // escape of four hex digits, so a tab ends in 0009; all else passes as is.
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
