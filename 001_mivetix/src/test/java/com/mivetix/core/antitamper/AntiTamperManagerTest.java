/*
 * Checks the anti-tamper manager inside a running core supplied by RunningCore. A release manifest
 * is refused until a signature file sits beside it, and asset hashes are checked only against a
 * validated manifest. A runtime check on the test JVM reports low risk. A reported violation
 * triggers a shutdown response that then shows in the overall status.
 */
package com.mivetix.core.antitamper;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.*;

class AntiTamperManagerTest extends RunningCore {

    @Test
    void assetsAreCheckedAgainstASignedManifestAndViolationsAnswered() throws Exception {
        AntiTamperManager antiTamper = require(AntiTamperManager.class);
        byte[] asset = "shader source".getBytes(StandardCharsets.UTF_8);
        // Manifest entries map an asset path to the lowercase hex SHA-256 of its bytes.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(asset));
        String manifest = "{\"version\": \"2.1.0\", \"files\": {\"shaders/main.fsh\": \"" + hash + "\"}}";
        Path path = Files.writeString(configDir.resolve("release.json"), manifest);

        assertFalse(antiTamper.validateManifest(path.toString()).valid(), "no signature beside it");
        // Asset checks fail while no manifest has been validated, even for correct bytes.
        assertFalse(antiTamper.verifyAssetIntegrity("shaders/main.fsh", asset), "no valid manifest yet");

        // The signature file holds the Base64 SHA-256 digest of the exact manifest text and is
        // named as the manifest path plus .sig.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(manifest.getBytes(StandardCharsets.UTF_8));
        Files.writeString(configDir.resolve("release.json.sig"), Base64.getEncoder().encodeToString(digest));
        ManifestCheck check = antiTamper.validateManifest(path.toString());
        assertTrue(check.valid(), check.message());
        assertEquals("2.1.0", check.version());
        assertTrue(antiTamper.verifyAssetIntegrity("shaders/main.fsh", asset));
        // Changed bytes fail, and so does a path absent from the manifest, even with the original
        // bytes.
        assertFalse(antiTamper.verifyAssetIntegrity("shaders/main.fsh", "patched".getBytes(StandardCharsets.UTF_8)));
        assertFalse(antiTamper.verifyAssetIntegrity("shaders/other.fsh", asset), "not in the manifest");

        // The test JVM runs with no agent or debugger attached
        RuntimeVerdict verdict = antiTamper.runRuntimeCheck();
        assertFalse(verdict.tampered());
        assertEquals("low", verdict.riskLevel());

        ResponseResult response = antiTamper.handleTamperDetected("renderer", "hash mismatch");
        assertEquals("shutdown", response.action());
        // After one reported violation the status is no longer intact and risk is high, even
        // though the runtime verdict above was low.
        TamperStatus status = antiTamper.getStatus();
        assertFalse(status.intact());
        assertEquals(3, status.checksFailed());
        assertEquals(1, status.violations());
        assertEquals("high", status.riskLevel());
    }
}
