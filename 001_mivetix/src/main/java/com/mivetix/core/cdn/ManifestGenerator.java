package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ManifestGenerator {

    private static final Logger log = LoggerFactory.getLogger(ManifestGenerator.class);

    private final ConcurrentHashMap<String, ReleaseManifest> manifests = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SignedManifest> signedManifests = new ConcurrentHashMap<>();
    private final AtomicLong versionCounter = new AtomicLong();

    private final OriginStore originStore;

    /** Manifests describe the assets as the origin store holds them. */
    public ManifestGenerator(OriginStore originStore) {
        this.originStore = originStore;
    }

    public ReleaseManifest generateManifest(String releaseId, List<String> assetIds) {
        if (releaseId == null || releaseId.isBlank() || assetIds == null) {
            throw new IllegalArgumentException("releaseId and assetIds must not be null");
        }
        long totalSize = 0L;
        List<String> assetList = List.copyOf(assetIds);

        // Checksum over the release id and each asset's id and stored contents, in list order; an
        // asset the origin does not hold adds only its id.
        MessageDigest digest = sha256();
        digest.update(releaseId.getBytes(StandardCharsets.UTF_8));
        for (String assetId : assetList) {
            digest.update(("\n" + assetId + "\n").getBytes(StandardCharsets.UTF_8));
            StoredAsset asset = originStore.getAsset(assetId);
            if (asset != null) {
                digest.update(asset.data());
                totalSize += asset.data().length;
            }
        }
        String checksum = HexFormat.of().formatHex(digest.digest());

        long now = Instant.now().toEpochMilli();
        var manifest = new ReleaseManifest(
                releaseId,
                "1.0." + versionCounter.getAndIncrement(),
                assetList,
                totalSize,
                now,
                checksum
        );
        manifests.put(releaseId, manifest);
        log.info("Generated manifest for release {}", releaseId);
        return manifest;
    }

    public SignedManifest signManifest(ReleaseManifest manifest, String privateKey) {
        if (manifest == null || privateKey == null || privateKey.isBlank()) {
            throw new IllegalArgumentException("manifest and privateKey must not be null");
        }
        String content = manifest.releaseId() + manifest.version() + manifest.checksum();
        String signature = Base64.getEncoder().encodeToString(sha256Bytes(content + privateKey));
        var signed = new SignedManifest(manifest, signature, "hero-client");
        signedManifests.put(manifest.releaseId(), signed);
        log.info("Signed manifest for release {}", manifest.releaseId());
        return signed;
    }

    public boolean verifyManifest(SignedManifest signed, String publicKey) {
        if (signed == null || publicKey == null || publicKey.isBlank()) {
            return false;
        }
        var manifest = signed.manifest();
        String content = manifest.releaseId() + manifest.version() + manifest.checksum();
        String expected = Base64.getEncoder().encodeToString(sha256Bytes(content + publicKey));
        return expected.equals(signed.signature());
    }

    public ReleaseManifest getManifest(String releaseId) {
        if (releaseId == null) {
            return null;
        }
        return manifests.get(releaseId);
    }

    public void invalidateManifest(String releaseId) {
        if (releaseId != null) {
            manifests.remove(releaseId);
            signedManifests.remove(releaseId);
            log.info("Invalidated manifest for release {}", releaseId);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] sha256Bytes(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(input.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
