package com.mivetix.core.cloud;

import com.mivetix.api.cloud.CloudConfig;
import com.mivetix.api.cloud.CloudSync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudSyncImpl implements CloudSync {

    private static final Path SYNC_ROOT = Path.of(System.getProperty("user.home"), ".mivetix", "sync");
    private static final String SHA_256 = "SHA-256";

    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Keyed by the lower-cased type name alone, so when several files of one type are synced, the
     * last one to finish sets the recorded time and hash.
     */
    private final Map<String, Instant> lastSyncTimes = new ConcurrentHashMap<>();
    private final Map<String, String> fileHashes = new ConcurrentHashMap<>();
    private final AtomicBoolean configured = new AtomicBoolean(false);

    private volatile CloudConfig config = CloudConfig.disabled();

    /**
     * A failure here is only printed; sync and push create the type directory, and its parents,
     * again before writing.
     */
    public CloudSyncImpl() {
        try {
            Files.createDirectories(SYNC_ROOT);
        } catch (IOException e) {
            System.err.println("[CloudSync] Failed to create sync root: " + e.getMessage());
        }
    }

    @Override
    public CompletableFuture<Void> sync(CloudDataType type, Path localPath) {
        return CompletableFuture.runAsync(() -> {
            String typeKey = type.name().toLowerCase();
            Path syncDir = SYNC_ROOT.resolve(typeKey);
            try {
                Files.createDirectories(syncDir);
                Instant now = Instant.now();

                Path localFile = localPath;
                Path remoteFile = syncDir.resolve(localPath.getFileName().toString());

                String localHash = computeHash(localFile);
                // A missing copy gives an empty string, which never equals a 64-character digest,
                // so a file with no synced copy always enters the copy branch below.
                String remoteHash = Files.exists(remoteFile) ? computeHash(remoteFile) : "";

                // A newer local file overwrites the synced copy; otherwise the synced copy wins
                if (!localHash.equals(remoteHash)) {
                    // Equal times fall to the next branch: with both files last modified at 1000
                    // ms, the synced copy is copied over the local file.
                    if (Files.exists(remoteFile) && Files.getLastModifiedTime(localFile).toMillis() 
                            > Files.getLastModifiedTime(remoteFile).toMillis()) {
                        Files.copy(localFile, remoteFile, StandardCopyOption.REPLACE_EXISTING);
                    } else if (Files.exists(remoteFile)) {
                        Files.copy(remoteFile, localFile, StandardCopyOption.REPLACE_EXISTING);
                    } else if (Files.exists(localFile)) {
                        // Reached only when no synced copy exists yet; a missing local file has
                        // already failed the task when its hash was read above.
                        Files.copy(localFile, remoteFile, StandardCopyOption.REPLACE_EXISTING);
                    }
                }

                lastSyncTimes.put(typeKey, now);
                // Both sides now hold the synced copy's content, so its hash is the one stored.
                fileHashes.put(typeKey, computeHash(remoteFile));

            } catch (IOException e) {
                // Thrown inside the task, this completes the returned future exceptionally,
                // wrapped in a CompletionException, instead of reaching the caller directly.
                throw new RuntimeException("Sync failed for " + typeKey + ": " + e.getMessage(), e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> push(CloudDataType type, Path localPath) {
        return CompletableFuture.runAsync(() -> {
            String typeKey = type.name().toLowerCase();
            Path syncDir = SYNC_ROOT.resolve(typeKey);
            try {
                Files.createDirectories(syncDir);
                Path destFile = syncDir.resolve(localPath.getFileName().toString());
                // Overwrites any earlier copy with the same file name; the hash is then taken from
                // the copy just written.
                Files.copy(localPath, destFile, StandardCopyOption.REPLACE_EXISTING);

                String hash = computeHash(destFile);
                lastSyncTimes.put(typeKey, Instant.now());
                fileHashes.put(typeKey, hash);

            } catch (IOException e) {
                throw new RuntimeException("Push failed for " + typeKey + ": " + e.getMessage(), e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> pull(CloudDataType type, Path localPath) {
        return CompletableFuture.runAsync(() -> {
            String typeKey = type.name().toLowerCase();
            Path syncDir = SYNC_ROOT.resolve(typeKey);
            Path sourceFile = syncDir.resolve(localPath.getFileName().toString());

            // Checked before the try block, so this failure also completes the future
            // exceptionally rather than throwing to the caller.
            if (!Files.exists(sourceFile)) {
                throw new RuntimeException("No synced file found for " + typeKey + ": " + sourceFile);
            }

            try {
                Files.createDirectories(localPath.getParent());
                Files.copy(sourceFile, localPath, StandardCopyOption.REPLACE_EXISTING);

                String hash = computeHash(localPath);
                lastSyncTimes.put(typeKey, Instant.now());
                fileHashes.put(typeKey, hash);

            } catch (IOException e) {
                throw new RuntimeException("Pull failed for " + typeKey + ": " + e.getMessage(), e);
            }
        }, executor);
    }

    @Override
    public boolean isConfigured() {
        // Also checks config directly, so a null config or a blank token reads as not configured.
        return configured.get() && config != null && !config.authToken().isBlank();
    }

    @Override
    public CloudConfig config() {
        return config;
    }

    @Override
    public void setConfig(CloudConfig config) {
        this.config = config;
        // Passing null stores a null config, which config() then returns, and clears the flag.
        configured.set(config != null && !config.authToken().isBlank());
    }

    public Instant getLastSyncTime(CloudDataType type) {
        return lastSyncTimes.get(type.name().toLowerCase());
    }

    public String getFileHash(CloudDataType type) {
        return fileHashes.get(type.name().toLowerCase());
    }

    public boolean hasChanged(CloudDataType type, Path localPath) {
        String typeKey = type.name().toLowerCase();
        // A missing file reports no change, whereas a file with no recorded hash for its type
        // reports a change.
        if (!Files.exists(localPath)) {
            return false;
        }
        // An unreadable file hashes to an empty string, which differs from any stored digest, so
        // it reports a change.
        String currentHash = computeHashSilent(localPath);
        String storedHash = fileHashes.get(typeKey);
        return storedHash == null || !storedHash.equals(currentHash);
    }

    public void shutdown() {
        // Running tasks are allowed to finish, but the executor accepts no new ones, so later
        // sync, push or pull calls are rejected.
        executor.shutdown();
    }

    /**
     * Reads the whole file into memory and returns the digest as 64 lower-case hex characters; a
     * missing or unreadable file throws IOException.
     */
    private String computeHash(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] fileBytes = Files.readAllBytes(file);
            byte[] hashBytes = digest.digest(fileBytes);
            return HexFormat.of().formatHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    private String computeHashSilent(Path file) {
        try {
            return computeHash(file);
        } catch (IOException e) {
            return "";
        }
    }
}
