package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;

/**
 * Reads os.arch and os.name on every call, so results follow the current system properties.
 */
public class ArmPlatformDetector {

    private static final Logger log = LoggerFactory.getLogger(ArmPlatformDetector.class);
    private final CapabilityRegistry capabilityRegistry;
    private final BinaryResolver binaryResolver;
    private final ArmDiagnostics diagnostics;

    public ArmPlatformDetector() {
        this.capabilityRegistry = new CapabilityRegistry();
        this.binaryResolver = new BinaryResolver();
        this.diagnostics = new ArmDiagnostics();
    }

    /**
     * Diagnostics is always a new instance here and is never shared with another detector.
     */
    public ArmPlatformDetector(CapabilityRegistry capabilityRegistry, BinaryResolver binaryResolver) {
        this.capabilityRegistry = capabilityRegistry;
        this.binaryResolver = binaryResolver;
        this.diagnostics = new ArmDiagnostics();
    }

    /**
     * Each call bumps the detection counter and the per-architecture count, keyed by the
     * lowercased os.arch.
     */
    public ArmDiagnostics.ArchInfo detectArchitecture() {
        diagnostics.recordDetection();
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        boolean isArm = arch.contains("arm") || arch.contains("aarch64");
        boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        String isa = isArm64 ? "A64" : isArm ? "A32" : "x86";
        // Any os.arch containing "64" counts as 64-bit. "amd64" gives 64 with isa "x86", "arm"
        // gives 32 with "A32", and "aarch64" gives 64 with "A64".
        int pointerSize = isArm64 || arch.contains("64") ? 64 : 32;
        ArmDiagnostics.ArchInfo info = new ArmDiagnostics.ArchInfo(arch, isa, pointerSize, isArm, isArm64);
        diagnostics.recordArchitectureDetected(arch);
        log.info("Detected architecture: {} (ARM: {}, ARM64: {})", arch, isArm, isArm64);
        return info;
    }

    public ArmDiagnostics.SimdCapabilities detectSIMD() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        boolean isArm = arch.contains("arm") || arch.contains("aarch64");
        // NEON follows the ARM check alone.
        boolean neon = isArm;
        boolean sve = arch.contains("sve");
        // "sve2" also contains "sve", so sve2 being true implies sve is true. The vector length is
        // fixed at 256 whenever sve is set.
        boolean sve2 = arch.contains("sve2");
        int sveVectorLength = sve ? 256 : 0;
        log.info("Detected SIMD capabilities: NEON={}, SVE={}, SVE2={}", neon, sve, sve2);
        return new ArmDiagnostics.SimdCapabilities(neon, sve, sve2, sveVectorLength);
    }

    public ArmDiagnostics.OsAbi detectOsAbi() {
        String osName = System.getProperty("os.name", "unknown").toLowerCase();
        String os = osName.contains("win") ? "windows" :
                osName.contains("mac") ? "macos" : "linux";
        boolean isWindows = os.equals("windows");
        boolean isLinux = os.equals("linux");
        boolean isMacos = os.equals("macos");
        String abi = isWindows ? "msvc" : isMacos ? "macho" : "elf";
        log.info("Detected OS/ABI: {}/{}", os, abi);
        return new ArmDiagnostics.OsAbi(os, abi, isWindows, isLinux, isMacos);
    }

    /**
     * Calls detectArchitecture, so each probe also counts as a detection. Capabilities are an
     * immutable snapshot of the registry.
     */
    public ArmDiagnostics.ArmReport probeAll() {
        ArmDiagnostics.ArchInfo arch = detectArchitecture();
        ArmDiagnostics.SimdCapabilities simd = detectSIMD();
        ArmDiagnostics.OsAbi abi = detectOsAbi();
        Map<String, String> capabilities = capabilityRegistry.getAll();
        log.info("Completed full ARM probe");
        return new ArmDiagnostics.ArmReport(arch, simd, abi, capabilities);
    }

    public boolean isArm() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        return arch.contains("arm") || arch.contains("aarch64");
    }

    public boolean isArm64() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        return arch.contains("aarch64") || arch.contains("arm64");
    }

    public boolean supportsFeature(String feature) {
        if (feature == null) {
            return false;
        }
        return capabilityRegistry.hasCapability(feature);
    }

    public CapabilityRegistry capabilityRegistry() {
        return capabilityRegistry;
    }

    public BinaryResolver binaryResolver() {
        return binaryResolver;
    }

    public ArmDiagnostics diagnostics() {
        return diagnostics;
    }
}
