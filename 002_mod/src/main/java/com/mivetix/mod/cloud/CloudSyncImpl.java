/*
 * Persists a cloud sync configuration to a properties file and copies files to and from an HTTP
 * endpoint. The constructor loads the config, and setConfig replaces it and saves it at once. push
 * reads a local file and POSTs it wrapped as {"data":"..."} to base() plus "/api/sync/" plus the
 * type name; pull GETs the same path, cuts the data string out of the reply by hand and writes it
 * to the local path. sync runs push and then pull. Network work runs on the common pool, and
 * failures are logged rather than thrown, so the returned futures complete normally.
 */
package com.mivetix.mod.cloud;

import com.mivetix.api.cloud.CloudConfig;
import com.mivetix.api.cloud.CloudSync;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

public class CloudSyncImpl implements CloudSync {
    private static final Logger log = LoggerFactory.getLogger(CloudSyncImpl.class);
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(6))
        .build();

    /**
     * Starts disabled, so isConfigured is false until load reads a file that enables it.
     */
    private CloudConfig config = CloudConfig.disabled();

    public CloudSyncImpl() { load(); }

    /* ---------------- Config Persistence ---------------- */
    public void load() {
        try {
            File f = cfgFile();
            // A missing file resets the config to disabled instead of keeping the current value.
            if (!f.exists()) { config = CloudConfig.disabled(); return; }
            Properties p = new Properties();
            try (FileReader r = new FileReader(f)) { p.load(r); }
            // A non-numeric syncIntervalMs makes parseLong throw; the catch below then leaves the
            // previous config in place.
            config = new CloudConfig(
                p.getProperty("provider", ""),
                p.getProperty("authToken", ""),
                p.getProperty("endpoint", "https://sync.example"),
                p.getProperty("region", ""),
                Boolean.parseBoolean(p.getProperty("autoSync", "false")),
                Long.parseLong(p.getProperty("syncIntervalMs", "60000"))
            );
        } catch (Exception e) {
            log.warn("Failed to load cloud config", e);
        }
    }

    public void save() {
        try {
            File f = cfgFile();
            // Creates the config folder on first save so the writer below can open the file.
            if (f.getParentFile() != null && !f.getParentFile().exists())
                f.getParentFile().mkdirs();
            Properties p = new Properties();
            // Properties is a Hashtable and rejects null values, so null fields are stored as
            // empty strings.
            p.setProperty("provider", config.provider() == null ? "" : config.provider());
            p.setProperty("authToken", config.authToken() == null ? "" : config.authToken());
            p.setProperty("endpoint", config.endpoint() == null ? "" : config.endpoint());
            p.setProperty("region", config.region() == null ? "" : config.region());
            p.setProperty("autoSync", String.valueOf(config.autoSync()));
            p.setProperty("syncIntervalMs", String.valueOf(config.syncIntervalMs()));
            try (FileWriter w = new FileWriter(f)) {
                p.store(w, "MiveTix Cloud Sync");
            }
        } catch (Exception e) {
            log.warn("Failed to save cloud config", e);
        }
    }

    private File cfgFile() {
        // Re-evaluated on every load and save, always resolved under
        // class_310.method_1551().field_1697.
        return new File(class_310.method_1551().field_1697, "config/mivetix_cloud.properties");
    }

    /* ---------------- Server Communication ---------------- */

    private String base() {
        String e = config.endpoint() == null ? "" : config.endpoint().replaceAll("/+$", "");
        return e.isEmpty() ? "https://sync.example" : e;
    }

    private HttpRequest.Builder req(String url) {
        HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(url))
            .timeout(Duration.ofSeconds(10));
        // The Bearer header is sent only when the token is non-blank.
        if (config.authToken() != null && !config.authToken().isBlank())
            b.header("Authorization", "Bearer " + config.authToken());
        return b;
    }

    private CompletableFuture<Void> send(String type, String data) {
        return CompletableFuture.runAsync(() -> {
            try {
                var body = HttpRequest.BodyPublishers.ofString(
                    "{\"data\":" + jsonEscape(data) + "}", StandardCharsets.UTF_8);
                HttpRequest r = req(base() + "/api/sync/" + type)
                    .header("Content-Type", "application/json")
                    .POST(body).build();
                HttpResponse<String> resp = HTTP.send(r, HttpResponse.BodyHandlers.ofString());
                log.info("Cloud push {} -> {}", type, resp.statusCode());
            } catch (Exception e) {
                log.warn("Cloud push {} failed: {}", type, e.getMessage());
            }
        });
    }

    private CompletableFuture<String> get(String type) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest r = req(base() + "/api/sync/" + type).GET().build();
                HttpResponse<String> resp = HTTP.send(r, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 yields null, which pull treats as nothing to write.
                if (resp.statusCode() != 200) return null;
                return resp.body();
            } catch (Exception e) {
                log.warn("Cloud pull {} failed: {}", type, e.getMessage());
                return null;
            }
        });
    }

    /* ---------------- CloudSync Interface ---------------- */

    @Override
    public CompletableFuture<Void> push(CloudDataType type, Path localPath) {
        return CompletableFuture.runAsync(() -> {
            try {
                // A missing file sends nothing and the future completes normally.
                if (localPath == null || !Files.exists(localPath)) return;
                String data = Files.readString(localPath);
                // Blocks this pool thread until the upload finishes; send catches its own errors,
                // so join does not throw for network failures.
                send(type.name(), data).join();
            } catch (Exception e) {
                log.warn("push failed", e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> pull(CloudDataType type, Path localPath) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (localPath == null) return;
                String body = get(type.name()).join();
                if (body == null || !body.contains("\"data\":")) return;
                // Extract data field from {"data":"..."}
                int i = body.indexOf("\"data\":\"");
                if (i < 0) return;
                // Skips the 8 characters of "data":" so data starts at the value's first
                // character.
                String data = body.substring(i + 8);
                // Cut at the closing quote, skipping escaped characters (simple parser)
                int end = 0;
                // A backslash skips the following character, e.g. for a\"b"} the scan sees a,
                // jumps over \", sees b and stops at the quote with end 4.
                while (end < data.length() && data.charAt(end) != '"') {
                    end += data.charAt(end) == '\\' ? 2 : 1;
                }
                // With no closing quote the reply is treated as malformed and the file is left
                // untouched.
                if (end >= data.length()) return;
                data = data.substring(0, end);
                data = unescape(data);
                if (localPath.getParent() != null) Files.createDirectories(localPath.getParent());
                Files.writeString(localPath, data);
            } catch (Exception e) {
                log.warn("pull failed", e);
            }
        });
    }

    public CompletableFuture<Void> sync(CloudDataType type, Path localPath) {
        // pull starts once push's future completes, and because push swallows errors it also runs
        // after a failed upload.
        return push(type, localPath).thenCompose(v -> pull(type, localPath));
    }

    @Override
    public boolean isConfigured() {
        return config.isEnabled();
    }

    public CloudConfig config() { return config; }
    /**
     * Saves immediately, so a later load reads this config back.
     */
    public void setConfig(CloudConfig cfg) { this.config = cfg; save(); }

    private String jsonEscape(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
    private String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
