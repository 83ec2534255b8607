/*
 * Signs build artifacts with an in-memory EC key pair and verifies signatures against the same
 * pair. The digest half of the signature algorithm follows currentAlgorithm, and rotateSigningKey
 * replaces the key pair, key id and algorithm together. Signing and rotation are synchronized with
 * each other, so each SignatureResult reports the key id and algorithm of the key that made it.
 */
package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ArtifactSigner {

    private static final Logger log = LoggerFactory.getLogger(ArtifactSigner.class);

    /**
     * Holds the last signature per build id; signing the same build again replaces it.
     */
    private final ConcurrentHashMap<String, byte[]> signatures = new ConcurrentHashMap<>();
    /**
     * Counts rotations, starting at 0.
     */
    private final AtomicLong keyGeneration = new AtomicLong(0);
    /**
     * The initial id uses milliseconds; rotateSigningKey uses System.nanoTime.
     */
    private volatile String currentKeyId = "key-" + System.currentTimeMillis();
    private volatile String currentAlgorithm = "SHA-256";
    /**
     * Created with the provider's default EC parameters when the signer is constructed.
     */
    private volatile KeyPair keyPair = newKeyPair();

    public ArtifactSigner() {
    }

    /**
     * Signs with the current key's private half, under the current digest algorithm.
     */
    public synchronized SignatureResult signArtifact(String buildId, byte[] artifact) {
        try {
            Signature signer = Signature.getInstance(signatureAlgorithm());
            signer.initSign(keyPair.getPrivate());
            signer.update(artifact);
            // ECDSA uses a fresh random value per signature, so signing the same bytes twice gives
            // different signatures, and both verify.
            byte[] sig = signer.sign();
            signatures.put(buildId, sig);
            long now = System.currentTimeMillis();
            log.info("Signed artifact for build {}", buildId);
            return new SignatureResult(sig, currentKeyId, currentAlgorithm, now);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the artifact of build " + buildId, e);
        }
    }

    /**
     * True only for the artifact as signed with the current key; a rotation retires the old key.
     */
    public boolean verifySignature(byte[] artifact, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance(signatureAlgorithm());
            verifier.initVerify(keyPair.getPublic());
            verifier.update(artifact);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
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

    public synchronized boolean rotateSigningKey() {
        keyPair = newKeyPair();
        currentKeyId = "key-" + System.nanoTime();
        long gen = keyGeneration.incrementAndGet();
        // The algorithm alternates with the generation: rotation 1 switches to "SHA-512", rotation
        // 2 back to "SHA-256", and so on.
        currentAlgorithm = (gen % 2 == 0) ? "SHA-256" : "SHA-512";
        log.info("Rotated signing key to {}", currentKeyId);
        return true;
    }

    /** "SHA-256" signs as SHA256withECDSA, "SHA-512" as SHA512withECDSA. */
    private String signatureAlgorithm() {
        return currentAlgorithm.replace("-", "") + "withECDSA";
    }

    private static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No EC key generator", e);
        }
    }
}
