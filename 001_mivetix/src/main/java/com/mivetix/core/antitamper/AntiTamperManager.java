/*
 * Coordinates the anti-tamper parts and feeds every outcome into the shared AntiTamperDiagnostics.
 * Startup and asset checks go through IntegrityVerifier, manifests through ManifestValidator,
 * runtime checks through RuntimeGuard, and tamper reports through ResponseHandler. The constructor
 * switches runtime monitoring on. validateManifest must succeed before verifyAssetIntegrity can
 * pass, because asset hashes are looked up in the manifest it stores. getStatus combines this
 * manager's own pass and fail counts with the violation total from diagnostics.
 */
package com.mivetix.core.antitamper;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AntiTamperManager {

    private static final Logger log = LoggerFactory.getLogger(AntiTamperManager.class);

    private final IntegrityVerifier integrityVerifier;
    private final ManifestValidator manifestValidator;
    private final RuntimeGuard runtimeGuard;
    private final ResponseHandler responseHandler;
    private final AntiTamperDiagnostics diagnostics;
    /**
     * Count only this manager's startup and asset checks; getStatus derives its intact flag and
     * risk from them.
     */
    private int checksPassed = 0;
    private int checksFailed = 0;
    /**
     * Volatile so that a manifest stored by validateManifest on one thread is seen by asset checks
     * on others. It is null until a manifest validates and set back to null when one fails.
     */
    private volatile ReleaseManifest manifest;

    public AntiTamperManager(IntegrityVerifier integrityVerifier, ManifestValidator manifestValidator, RuntimeGuard runtimeGuard, ResponseHandler responseHandler, AntiTamperDiagnostics diagnostics) {
        this.integrityVerifier = integrityVerifier;
        this.manifestValidator = manifestValidator;
        this.runtimeGuard = runtimeGuard;
        this.responseHandler = responseHandler;
        this.diagnostics = diagnostics;
        // Starting here means runRuntimeCheck inspects the JVM arguments at once instead of
        // returning the unmonitored "low" verdict.
        runtimeGuard.startMonitoring();
    }

    public IntegrityReport verifyStartupIntegrity() {
        // Falls back to the working directory when the property is unset.
        String classPath = System.getProperty("java.class.path", ".");
        IntegrityReport report = integrityVerifier.verifyDirectory(classPath);
        diagnostics.recordIntegrityCheck(report.intact());
        if (report.intact()) checksPassed++; else checksFailed++;
        log.info("Startup integrity: {}", report.intact() ? "intact" : "compromised");
        return report;
    }

    public boolean verifyAssetIntegrity(String assetId, byte[] data) {
        String hash = integrityVerifier.computeHash(data);
        // An asset is intact when its hash is the one the validated manifest lists for it
        ReleaseManifest current = manifest;
        // A missing manifest or an asset id that is not listed gives false. For example, with no
        // manifest validated yet, every asset check counts as a failure and pushes getStatus to
        // "high".
        boolean verified = current != null && hash.equals(current.fileHashes().get(assetId));
        diagnostics.recordIntegrityCheck(verified);
        if (verified) checksPassed++; else checksFailed++;
        return verified;
    }

    public ManifestCheck validateManifest(String manifestPath) {
        // The expected signature ships beside the manifest, in <manifest>.sig
        ManifestCheck check = manifestValidator.validate(manifestPath, readSignature(manifestPath + ".sig"));
        diagnostics.recordManifestValidation(check.valid());
        // The manifest is parsed only after its signature passes, and a failed validation discards
        // any manifest accepted earlier, so later asset checks fail.
        manifest = check.valid() ? manifestValidator.parseManifest(manifestPath) : null;
        return check;
    }

    /**
     * Returns an empty string instead of throwing when the file is missing or unreadable, leaving
     * the outcome to validate.
     */
    private static String readSignature(String path) {
        try {
            return Files.readString(Path.of(path)).trim();
        } catch (IOException e) {
            log.warn("No manifest signature at {}", path);
            return "";
        }
    }

    public RuntimeVerdict runRuntimeCheck() {
        RuntimeVerdict verdict = runtimeGuard.checkIntegrity();
        if (verdict.tampered()) {
            // One violation is recorded per detected issue, all at the verdict's risk level
            for (String v : verdict.violations()) {
                diagnostics.recordViolation(verdict.riskLevel());
            }
        }
        return verdict;
    }

    public ResponseResult handleTamperDetected(String component, String reason) {
        // Always recorded as critical, so with the default policies ResponseHandler answers with
        // "shutdown" unless that policy was changed.
        diagnostics.recordViolation("critical");
        ResponseResult result = responseHandler.handleViolation(component, reason, "critical");
        return result;
    }

    public TamperStatus getStatus() {
        int violations = diagnostics.totalViolations() > 0 ? (int) diagnostics.totalViolations() : 0;
        // Any failed check gives "high", otherwise any violation gives "medium", otherwise "low".
        // For example, 0 failures and 2 violations give "medium".
        String risk = checksFailed > 0 ? "high" : (violations > 0 ? "medium" : "low");
        return new TamperStatus(checksFailed == 0, checksPassed, checksFailed, violations, risk);
    }
}
