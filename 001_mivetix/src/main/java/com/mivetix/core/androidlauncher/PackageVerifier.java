/*
 * Checks downloaded packages and manifests, and keeps a list of quarantined package paths. Both
 * hash checks read the whole file into memory and compare its SHA-256 digest with an expected
 * string, but in different encodings: verifyChecksum expects Base64 and verifySignature expects
 * lowercase hex. Manifest validation collects its findings as error strings instead of throwing.
 * On missing arguments or unreadable files, each check returns false or an error list rather than
 * an exception.
 */
package com.mivetix.core.androidlauncher;

import com.google.gson.JsonParser;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class PackageVerifier {
    private static final Logger log = LoggerFactory.getLogger(PackageVerifier.class);
    /**
     * Copy-on-write, so readers can iterate the list while packages are quarantined or released.
     */
    private final CopyOnWriteArrayList<String> quarantinedPackages = new CopyOnWriteArrayList<>();

    public boolean verifyChecksum(String filePath, String expectedHash) {
        if (filePath == null || expectedHash == null) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(Files.readAllBytes(Path.of(filePath)));
            // Base64 with padding turns a SHA-256 digest into 44 characters, so a hex digest never
            // matches here.
            String actualHash = Base64.getEncoder().encodeToString(hashBytes);
            boolean valid = actualHash.equals(expectedHash);
            if (!valid) {
                log.warn("Checksum mismatch for: {}", filePath);
            }
            return valid;
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available");
            return false;
        } catch (IOException e) {
            log.warn("Cannot read package for checksum: {}", filePath);
            return false;
        }
    }

    public boolean verifySignature(String packagePath, String expectedSignature) {
        if (packagePath == null || expectedSignature == null) {
            return false;
        }
        // The SHA-256 digest of the package's bytes, in hex
        String computed;
        try {
            computed = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(packagePath))));
        } catch (IOException | NoSuchAlgorithmException e) {
            log.warn("Cannot read package for signature: {}", packagePath);
            return false;
        }
        // The comparison is exact and case-sensitive. HexFormat.of() writes lowercase, so an
        // uppercase hex string of the same 64 digits does not match.
        boolean valid = computed.equals(expectedSignature);
        if (!valid) {
            log.warn("Signature mismatch for: {}", packagePath);
        }
        return valid;
    }

    public boolean quarantinePackage(String packagePath) {
        if (packagePath == null) {
            return false;
        }
        // A path already listed is not added again and the call returns false, so true means newly
        // quarantined.
        if (!quarantinedPackages.contains(packagePath)) {
            quarantinedPackages.add(packagePath);
            log.info("Package quarantined: {}", packagePath);
            return true;
        }
        return false;
    }

    public ManifestValidation validateManifest(String manifestPath) {
        if (manifestPath == null) {
            return new ManifestValidation(false, List.of("Manifest path is null"));
        }
        List<String> errors = new ArrayList<>();
        // A blank path is recorded but checking goes on. An empty path also fails the extension
        // test, which gives two errors.
        if (manifestPath.isBlank()) {
            errors.add("Manifest path is empty");
        }
        // The extension test is case-sensitive, so manifest.JSON counts as unsupported.
        if (!manifestPath.endsWith(".json") && !manifestPath.endsWith(".xml")) {
            errors.add("Unsupported manifest format");
        } else if (!Files.isRegularFile(Path.of(manifestPath))) {
            errors.add("Manifest not found");
        } else {
            try {
                String text = Files.readString(Path.of(manifestPath));
                if (manifestPath.endsWith(".json")) {
                    // The JSON must be an object: an array or a plain value makes getAsJsonObject
                    // throw, and that is reported below as unreadable.
                    JsonParser.parseString(text).getAsJsonObject();
                } else {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // The parser is told not to resolve external general or parameter entities and
                    // not to load an external DTD. A factory that does not support one of these
                    // features throws ParserConfigurationException, which is caught below and
                    // reported as an unreadable manifest.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    factory.newDocumentBuilder()
                            .parse(new InputSource(new StringReader(text)));
                }
            } catch (Exception e) {
                errors.add("Unreadable manifest: " + e.getMessage());
            }
        }
        // Valid only when no error was collected.
        return new ManifestValidation(errors.isEmpty(), errors);
    }

    public List<String> getQuarantinedPackages() {
        // A read-only view of the live list, so later quarantines and releases show through it.
        return Collections.unmodifiableList(quarantinedPackages);
    }

    public void releaseQuarantine(String packagePath) {
        if (packagePath == null) {
            return;
        }
        // Removing an absent path changes nothing, yet the release is still logged.
        quarantinedPackages.remove(packagePath);
        log.info("Package released from quarantine: {}", packagePath);
    }
}
