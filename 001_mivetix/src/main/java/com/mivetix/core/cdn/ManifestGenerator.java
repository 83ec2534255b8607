/*
 * Builds release manifests from the assets held in an OriginStore, signs and verifies them with EC
 * keys, and caches both per release id. generateManifest hashes the release id and each asset's
 * stored bytes into a SHA-256 checksum and assigns a version. signManifest signs the release id,
 * version and checksum, and verifyManifest rebuilds the same string to check a signature. A later
 * manifest or signature for the same release id replaces the cached one, and invalidateManifest
 * drops both.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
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
    /**
     * Shared by all releases, so versions rise across them: the first manifest generated is
     * "1.0.0" and the next is "1.0.1", whatever its release id.
     */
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
        // Copying once keeps the hashed order and the manifest's asset list identical even if the
        // caller's list changes later; a null element fails here.
        List<String> assetList = List.copyOf(assetIds);

        // Checksum over the release id and each asset's id and stored contents, in list order; an
        // asset the origin does not hold adds only its id.
        MessageDigest digest = sha256();
        digest.update(releaseId.getBytes(StandardCharsets.UTF_8));
        for (String assetId : assetList) {
            // The newlines keep each id apart from the neighbouring asset bytes: id "ab" followed
            // by data "c" hashes differently from id "a" followed by data "bc".
            digest.update(("\n" + assetId + "\n").getBytes(StandardCharsets.UTF_8));
            StoredAsset asset = originStore.getAsset(assetId);
            if (asset != null) {
                digest.update(asset.data());
                // Only assets the origin holds count toward totalSize; missing ones add 0 bytes.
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
        // The three fields are concatenated without separators, and verifyManifest must build the
        // same string in the same order.
        String content = manifest.releaseId() + manifest.version() + manifest.checksum();
        // The key is an EC private key, PKCS#8 in Base64; the signature is SHA256withECDSA in Base64
        String signature;
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(KeyFactory.getInstance("EC").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            signer.update(content.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("privateKey is not an EC private key", e);
        }
        var signed = new SignedManifest(manifest, signature, "hero-client");
        // Keyed by release id, so signing again replaces the earlier signature.
        signedManifests.put(manifest.releaseId(), signed);
        log.info("Signed manifest for release {}", manifest.releaseId());
        return signed;
    }

    public boolean verifyManifest(SignedManifest signed, String publicKey) {
        if (signed == null || publicKey == null || publicKey.isBlank()) {
            return false;
        }
        var manifest = signed.manifest();
        // Must match the content built in signManifest, so any change to releaseId, version or
        // checksum makes the check fail.
        String content = manifest.releaseId() + manifest.version() + manifest.checksum();
        // The key is the matching EC public key, X.509 in Base64
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signed.signature()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Malformed keys, bad Base64 and unparsable signatures all give false instead of an
            // exception.
            return false;
        }
    }

    public ReleaseManifest getManifest(String releaseId) {
        if (releaseId == null) {
            return null;
        }
        return manifests.get(releaseId);
    }

    public void invalidateManifest(String releaseId) {
        if (releaseId != null) {
            // Both caches are cleared, so getManifest returns null for this release afterwards.
            manifests.remove(releaseId);
            signedManifests.remove(releaseId);
            log.info("Invalidated manifest for release {}", releaseId);
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this wrapper is not reached in
            // practice.
            throw new RuntimeException(e);
        }
    }
}
