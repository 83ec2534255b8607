/*
 * Finds Java runtimes on this machine, registers them, and gives one entry point to the other
 * Java-management services for selection, download, verification, arguments, repair and
 * diagnostics. discoverRuntimes registers the JVM running this code first, then scans JAVA_HOME
 * and the platform's usual Java folder. Everything it finds goes into the shared RuntimeRegistry,
 * which getRuntime, selectRuntime and verifyRuntime later read. Discovery and downloadRuntime also
 * report to the DiagnosticsCollector, whose report getDiagnostics returns.
 */
package com.mivetix.core.javamanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public final class JavaDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(JavaDiscoveryService.class);

    private final RuntimeRegistry runtimeRegistry;
    private final VersionResolver versionResolver;
    private final DownloadEngine downloadEngine;
    private final ChecksumVerifier checksumVerifier;
    private final LaunchConfigurationManager launchConfigurationManager;
    private final JvmArgumentGenerator jvmArgumentGenerator;
    private final RuntimeRepairService runtimeRepairService;
    private final DiagnosticsCollector diagnosticsCollector;

    public JavaDiscoveryService(
            RuntimeRegistry runtimeRegistry,
            VersionResolver versionResolver,
            DownloadEngine downloadEngine,
            ChecksumVerifier checksumVerifier,
            LaunchConfigurationManager launchConfigurationManager,
            JvmArgumentGenerator jvmArgumentGenerator,
            RuntimeRepairService runtimeRepairService,
            DiagnosticsCollector diagnosticsCollector) {
        this.runtimeRegistry = runtimeRegistry;
        this.versionResolver = versionResolver;
        this.downloadEngine = downloadEngine;
        this.checksumVerifier = checksumVerifier;
        this.launchConfigurationManager = launchConfigurationManager;
        this.jvmArgumentGenerator = jvmArgumentGenerator;
        this.runtimeRepairService = runtimeRepairService;
        this.diagnosticsCollector = diagnosticsCollector;
    }

    public List<JavaRuntime> discoverRuntimes() {
        log.info("Discovering Java runtimes");
        diagnosticsCollector.recordDiscovery();
        String os = System.getProperty("os.name").toLowerCase();
        List<JavaRuntime> discovered = new ArrayList<>();
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            String id = "auto-java-" + System.currentTimeMillis();
            // The record is flagged as default only when the registry is still empty at this
            // point. This sets the flag on the record itself without calling setDefault.
            JavaRuntime rt = new JavaRuntime(id,
                    System.getProperty("java.version"),
                    System.getProperty("java.vendor"),
                    javaHome,
                    runtimeRegistry.count() == 0,
                    System.currentTimeMillis());
            runtimeRegistry.register(rt);
            discovered.add(rt);
        }
        // Then JAVA_HOME and each runtime in this system's Java folder, as its release file
        // describes it, once per real folder; a folder without a release file is skipped.
        List<Path> homes = new ArrayList<>();
        String javaHomeAlt = System.getenv("JAVA_HOME");
        if (javaHomeAlt != null) homes.add(Path.of(javaHomeAlt));
        // The OS is checked on the lowercased os.name. Windows uses the Java folder under the
        // ProgramFiles variable, falling back to C:\Program Files, while macOS and other systems
        // use fixed folders.
        Path folder = os.contains("win")
                ? Path.of(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "Java")
                : os.contains("mac") ? Path.of("/Library/Java/JavaVirtualMachines") : Path.of("/usr/lib/jvm");
        // A missing or unreadable folder is logged at debug level and the scan goes on with
        // JAVA_HOME alone. Entries are sorted, so runtimes register in name order.
        try (Stream<Path> folders = Files.list(folder)) {
            folders.sorted().forEach(homes::add);
        } catch (IOException e) {
            log.debug("No Java folder {}: {}", folder, e.getMessage());
        }
        Set<Path> seen = new HashSet<>();
        // Seeding the set with the running JVM's real path keeps that JVM from being registered a
        // second time when JAVA_HOME or the folder scan points at the same place.
        if (javaHome != null) seen.add(realPath(Path.of(javaHome)));
        for (Path home : homes) {
            // A macOS runtime keeps its home under Contents/Home.
            Path macHome = home.resolve("Contents/Home");
            // The real path resolves symbolic links, so two folder entries that link to one
            // install compare equal in seen.
            home = realPath(Files.isDirectory(macHome) ? macHome : home);
            Properties release = new Properties();
            try (var in = Files.newBufferedReader(home.resolve("release"))) {
                release.load(in);
            } catch (IOException e) {
                // A home without a readable release file is skipped before deduplication, so it
                // never takes a place in seen.
                continue;
            }
            if (!seen.add(home)) continue;
            // For a macOS home ending in Contents/Home, the id is named after the bundle folder
            // two levels up; otherwise it is named after the home itself.
            Path named = home.endsWith("Contents/Home") ? home.getParent().getParent() : home;
            // Release values are quoted, so JAVA_VERSION="17.0.2" yields 17.0.2, and a missing key
            // gives unknown.
            JavaRuntime rt = new JavaRuntime("auto-java-" + named.getFileName() + "-" + System.currentTimeMillis(),
                    release.getProperty("JAVA_VERSION", "unknown").replace("\"", ""),
                    release.getProperty("IMPLEMENTOR", "unknown").replace("\"", ""),
                    home.toString(), false, System.currentTimeMillis());
            runtimeRegistry.register(rt);
            discovered.add(rt);
        }
        log.info("Discovered {} Java runtime(s)", discovered.size());
        return List.copyOf(discovered);
    }

    /**
     * Falls back to the absolute path when the real path cannot be resolved, such as for a path
     * that does not exist, so every entry still gets a comparable key.
     */
    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath();
        }
    }

    public JavaRuntime getRuntime(String id) {
        return runtimeRegistry.get(id);
    }

    /**
     * The default runtime wins if it is compatible with mcVersion. Otherwise the first compatible
     * runtime in the order the registry's all() returns is chosen, or null if there is none.
     */
    public JavaRuntime selectRuntime(String mcVersion, String loader) {
        log.info("Selecting runtime for mc={}, loader={}", mcVersion, loader);
        versionResolver.resolve(mcVersion, loader);
        if (runtimeRegistry.getDefault() != null) {
            JavaRuntime defaultRt = runtimeRegistry.getDefault();
            if (versionResolver.isCompatible(mcVersion, defaultRt.version())) {
                return defaultRt;
            }
        }
        List<JavaRuntime> candidates = runtimeRegistry.all();
        for (JavaRuntime rt : candidates) {
            if (versionResolver.isCompatible(mcVersion, rt.version())) {
                return rt;
            }
        }
        return null;
    }

    public boolean downloadRuntime(String version) {
        log.info("Downloading Java runtime version: {}", version);
        // The destination is a file named hero-java-<version> in the system temp folder. The
        // runtime is registered, with vendor downloaded, only on success, but the download is
        // counted in diagnostics either way.
        String dest = System.getProperty("java.io.tmpdir") + "/hero-java-" + version;
        JavaDownloadResult result = downloadEngine.downloadRuntime(version, dest);
        if (result.success()) {
            JavaRuntime rt = new JavaRuntime(result.runtimeId(), version,
                    "downloaded", result.path(), false, System.currentTimeMillis());
            runtimeRegistry.register(rt);
        }
        diagnosticsCollector.recordDownload(result.success());
        return result.success();
    }

    public boolean verifyRuntime(String runtimeId) {
        log.info("Verifying runtime: {}", runtimeId);
        // A downloaded runtime is one file; a runtime folder is checked by its java launcher.
        JavaRuntime rt = runtimeRegistry.get(runtimeId);
        // An unknown id leaves the path null, and null is handed to verifyAll, whose result
        // decides the outcome.
        Path path = rt == null ? null : Path.of(rt.path());
        if (path != null && Files.isDirectory(path)) path = path.resolve("bin/java");
        return checksumVerifier.verifyAll(runtimeId, path == null ? null : path.toString()).valid();
    }

    public List<String> getRecommendedArgs(String mcVersion) {
        // Always uses the vanilla loader and 2048 MB, which gives -Xms1024M and -Xmx2048M plus the
        // generator's fixed and custom flags.
        return jvmArgumentGenerator.generate(mcVersion, "vanilla", 2048);
    }

    public boolean repairRuntime(String runtimeId) {
        log.info("Repairing runtime: {}", runtimeId);
        return runtimeRepairService.repair(runtimeId).success();
    }

    public JavaDiagnosticsReport getDiagnostics() {
        return diagnosticsCollector.generateReport();
    }

    public DownloadEngine downloadEngine() {
        return downloadEngine;
    }
}
