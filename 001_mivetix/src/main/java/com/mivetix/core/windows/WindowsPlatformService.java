/*
 * Builds its own registry reader, credential vault, process launcher, notification bridge, crash
 * dump collector and hardware probe, and passes calls through to them. detectJava is the one
 * method with its own logic: it gathers Java home folders and reads each one's release file.
 * initialize and shutdown only log, and initialize always returns true.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class WindowsPlatformService {
    public record JavaInstall(String path, String version, String vendor, boolean is64bit) {}

    private static final Logger log = LoggerFactory.getLogger(WindowsPlatformService.class);
    private final RegistryReader registryReader;
    private final CredentialVaultBridge credentialVault;
    private final ProcessLauncher processLauncher;
    private final NotificationBridge notificationBridge;
    private final CrashDumpCollector crashDumpCollector;
    private final HardwareProbe hardwareProbe;

    public WindowsPlatformService() {
        this.registryReader = new RegistryReader();
        this.credentialVault = new CredentialVaultBridge();
        this.processLauncher = new ProcessLauncher();
        this.notificationBridge = new NotificationBridge();
        this.crashDumpCollector = new CrashDumpCollector();
        this.hardwareProbe = new HardwareProbe();
    }

    public boolean initialize() {
        log.info("WindowsPlatformService initialized");
        return true;
    }

    /**
     * The running Java, then each other one in the Java folder under Program Files, as its release file
     * describes it. A folder without a release file is skipped.
     */
    public List<JavaInstall> detectJava() {
        List<JavaInstall> installs = new ArrayList<>();
        // The running Java's home goes first, and each listed folder is compared against it after
        // normalizing, so that folder isn't read twice.
        List<Path> homes = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"))));
        String programFiles = System.getenv("ProgramFiles");
        if (programFiles != null && Files.isDirectory(Path.of(programFiles, "Java"))) {
            // Only the direct children of the Java folder are listed, in sorted path order; a
            // listing failure is logged and leaves just the running Java.
            try (Stream<Path> folders = Files.list(Path.of(programFiles, "Java"))) {
                folders.sorted().filter(p -> !p.normalize().equals(homes.get(0).normalize())).forEach(homes::add);
            } catch (IOException e) {
                log.warn("Cannot list {}: {}", programFiles, e.getMessage());
            }
        }
        for (Path home : homes) {
            Properties release = new Properties();
            try (var in = Files.newBufferedReader(home.resolve("release"))) {
                release.load(in);
            } catch (IOException e) {
                // Any read failure, not only a missing file, skips the home without logging.
                continue;
            }
            // Release values are quoted, so the quotes are removed: a line JAVA_VERSION="X" gives
            // X, and a missing key gives an empty string. is64bit holds when OS_ARCH contains 64,
            // so amd64 and aarch64 count and x86 does not.
            installs.add(new JavaInstall(home.toString(), release.getProperty("JAVA_VERSION", "").replace("\"", ""),
                    release.getProperty("IMPLEMENTOR", "").replace("\"", ""),
                    release.getProperty("OS_ARCH", "").contains("64")));
        }
        log.info("Detected {} Java installations", installs.size());
        return installs;
    }

    public ProcessLauncher.ProcessHandle launchProcess(String command, List<String> args) {
        // Returns null when the command is null or blank or cannot be started.
        return processLauncher.launch(command, args);
    }

    public void showNotification(String title, String message) {
        // Every toast is tagged "mivetix". The bridge drops a null title or message with a
        // warning.
        notificationBridge.showToast(title, message, "mivetix");
    }

    public CrashDumpCollector.CrashDump collectCrashDump() {
        return crashDumpCollector.collect();
    }

    public HardwareProbe.GpuInfo detectGpu() {
        return hardwareProbe.detectGpu();
    }

    public void shutdown() {
        log.info("WindowsPlatformService shutdown");
    }
}
