package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ManifestGenerator {

    private static final Logger log = LoggerFactory.getLogger(ManifestGenerator.class);

    private final ConcurrentHashMap<String, ReleaseManifest> manifests = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, SignedManifest> signedManifests = new ConcurrentHashMap<>();

    public ManifestGenerator() {
    }

    public ReleaseManifest generateManifest(String releaseId, List<String> assetIds) {
        if (releaseId == null || releaseId.isBlank() || assetIds == null) {
            throw new IllegalArgumentException("releaseId and assetIds must not be null");
        }
        long totalSize = 0L;
        List<String> assetList = List.copyOf(assetIds);

        // Checksum over release id, asset list and generation time
        String content = releaseId + ":" + String.join(",", assetList) + ":" + Instant.now().toEpochMilli();
        String checksum = sha256Hex(content);

        long now = Instant.now().toEpochMilli();
        var manifest = new ReleaseManifest(
                releaseId,
                "1.0." + manifests.size(),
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

    private static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes());
            return HexFormat.of().formatHex(bytes);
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
