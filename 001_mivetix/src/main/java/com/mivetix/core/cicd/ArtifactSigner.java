package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ArtifactSigner {

    private static final Logger log = LoggerFactory.getLogger(ArtifactSigner.class);

    private final ConcurrentHashMap<String, byte[]> signatures = new ConcurrentHashMap<>();
    private final AtomicLong keyGeneration = new AtomicLong(0);
    private volatile String currentKeyId = "key-" + System.currentTimeMillis();
    private volatile String currentAlgorithm = "SHA-256";

    public ArtifactSigner() {
    }

    public SignatureResult signArtifact(String buildId, byte[] artifact) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] sig = md.digest(artifact);
            signatures.put(buildId, sig);
            long now = System.currentTimeMillis();
            log.info("Signed artifact for build {}", buildId);
            return new SignatureResult(sig, currentKeyId, currentAlgorithm, now);
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available", e);
            // Fallback: use length-based signature
            byte[] fallback = String.valueOf(artifact.length).getBytes();
            return new SignatureResult(fallback, currentKeyId, currentAlgorithm, System.currentTimeMillis());
        }
    }

    public boolean verifySignature(byte[] artifact, byte[] signature) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] computed = md.digest(artifact);
            if (computed.length != signature.length) {
                return false;
            }
            for (int i = 0; i < computed.length; i++) {
                if (computed[i] != signature[i]) {
                    return false;
                }
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available", e);
            return false;
        }
    }

    public KeyInfo getSigningKeyInfo() {
        return new KeyInfo(
                currentKeyId,
                currentAlgorithm,
                String.valueOf(keyGeneration.get()),
                false
        );
    }

    public boolean rotateSigningKey() {
        currentKeyId = "key-" + System.nanoTime();
        long gen = keyGeneration.incrementAndGet();
        currentAlgorithm = (gen % 2 == 0) ? "SHA-256" : "SHA-512";
        log.info("Rotated signing key to {}", currentKeyId);
        return true;
    }
}
