/*
 * Works out the running machine's architecture, SIMD support and OS ABI from system properties and
 * kernel files. probeAll runs architecture, SIMD and OS detection in that order and joins them
 * with a copy of the capability registry. Only detectArchitecture updates the diagnostics
 * counters; the SIMD and OS probes just log. The static archInfo and simd helpers are shared with
 * ArmDiagnostics.generateReport, so both read the machine by the same rules.
 */
package com.mivetix.core.arm;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Reads os.arch and os.name (and for SIMD the kernel's /proc files) on every call, so results
 * follow the current system properties.
 */
public class ArmPlatformDetector {

    private static final Logger log = LoggerFactory.getLogger(ArmPlatformDetector.class);
    /**
     * The registry and resolver are created here or supplied by the caller; diagnostics is always
     * a new instance owned by this detector.
     */
    private final CapabilityRegistry capabilityRegistry;
    private final BinaryResolver binaryResolver;
    private final ArmDiagnostics diagnostics;

    public ArmPlatformDetector() {
        this.capabilityRegistry = new CapabilityRegistry();
        this.binaryResolver = new BinaryResolver();
        this.diagnostics = new ArmDiagnostics();
    }

    public ArmPlatformDetector(CapabilityRegistry capabilityRegistry, BinaryResolver binaryResolver) {
        this.capabilityRegistry = capabilityRegistry;
        this.binaryResolver = binaryResolver;
        this.diagnostics = new ArmDiagnostics();
    }

    public ArmDiagnostics.ArchInfo detectArchitecture() {
        diagnostics.recordDetection();
        // Counting happens before detection, so a detection is counted whatever it finds.
        ArmDiagnostics.ArchInfo info = archInfo();
        diagnostics.recordArchitectureDetected(info.architecture());
        log.info("Detected architecture: {} (ARM: {}, ARM64: {})", info.architecture(), info.isArm(), info.isArm64());
        return info;
    }

    static ArmDiagnostics.ArchInfo archInfo() {
        // os.arch is kept lowercased but not renamed, so "amd64" stays "amd64", unlike
        // NativeLibraryResolver's mapping.
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        boolean isArm = arch.contains("arm") || arch.contains("aarch64");
        boolean isArm64 = arch.contains("aarch64") || arch.contains("arm64");
        // Examples: "aarch64" gives A64 and 64-bit; "arm" gives A32 and 32-bit; "amd64" is not
        // ARM, so isa "x86" and 64-bit because the name contains "64".
        String isa = isArm64 ? "A64" : isArm ? "A32" : "x86";
        int pointerSize = isArm64 || arch.contains("64") ? 64 : 32;
        return new ArmDiagnostics.ArchInfo(arch, isa, pointerSize, isArm, isArm64);
    }

    public ArmDiagnostics.SimdCapabilities detectSIMD() {
        ArmDiagnostics.SimdCapabilities simd = simd();
        log.info("Detected SIMD capabilities: NEON={}, SVE={}, SVE2={}", simd.neon(), simd.sve(), simd.sve2());
        return simd;
    }

    static ArmDiagnostics.SimdCapabilities simd() {
        String arch = System.getProperty("os.arch", "unknown").toLowerCase();
        boolean isArm = arch.contains("arm") || arch.contains("aarch64");
        // NEON is assumed on any ARM machine rather than read from the kernel's feature list.
        boolean neon = isArm;
        // SVE and SVE2 are among the processor features the kernel lists in /proc/cpuinfo, and the
        // vector length the kernel gives new processes is in /proc/sys/abi, in bytes.
        List<String> features = procText("/proc/cpuinfo").lines().filter(l -> isArm && l.startsWith("Features"))
                .findFirst().map(l -> List.of(l.substring(l.indexOf(':') + 1).trim().split("\\s+"))).orElse(List.of());
        // Off ARM, or with no Features line, the list stays empty and both flags are false.
        boolean sve = features.contains("sve");
        boolean sve2 = features.contains("sve2");
        String length = procText("/proc/sys/abi/sve_default_vector_length").trim();
        // The kernel value is in bytes, so "64" gives 512 bits; the length stays 0 when SVE is
        // absent, and Integer.parseInt throws on text that is not a whole number.
        int sveVectorLength = sve && !length.isEmpty() ? 8 * Integer.parseInt(length) : 0;
        return new ArmDiagnostics.SimdCapabilities(neon, sve, sve2, sveVectorLength);
    }

    /**
     * The text of a kernel file, or "" where there is none.
     */
    private static String procText(String file) {
        try {
            // Any IOException, including a missing file such as on a system without /proc, yields
            // "".
            return Files.readString(Path.of(file));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Same OS rules as ArmDiagnostics.generateReport: "win" before "mac", anything else linux.
     */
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

    public ArmDiagnostics.ArmReport probeAll() {
        ArmDiagnostics.ArchInfo arch = detectArchitecture();
        ArmDiagnostics.SimdCapabilities simd = detectSIMD();
        ArmDiagnostics.OsAbi abi = detectOsAbi();
        // getAll returns a copy, so later registrations do not change this report.
        Map<String, String> capabilities = capabilityRegistry.getAll();
        log.info("Completed full ARM probe");
        return new ArmDiagnostics.ArmReport(arch, simd, abi, capabilities);
    }

    public boolean isArm() {
        // Example: "aarch64" is ARM though it lacks "arm"; "arm64" passes through the "arm" test.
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
        // Only checks that the name is registered; the stored value is not read.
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
