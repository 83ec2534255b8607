/*
 * Exercises the Linux platform layer against the real host. One test bootstraps the core with its
 * config and desktop-entry folders redirected into a temporary directory. It then checks distro
 * detection, package lookup, permission reports, desktop-entry writing and hardware figures
 * against what the machine itself reports. The other two tests build a DesktopEntryManager and a
 * PackageLocator directly, so they skip bootstrap and depend on the applications-folder property
 * and on the Java runtimes installed on the host.
 */
package com.mivetix.core.linux;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.util.Version;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LinuxPlatformServiceTest {

    @TempDir
    Path dir;

    @Test
    void theServiceReadsThisMachineAndWritesDesktopEntries() throws Exception {
        // Both properties are set before bootstrap so the service picks up the temporary folders
        // when it is created.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        System.setProperty("hero.client.linux.applications.dir", dir.resolve("applications").toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var linux = core.services().require(LinuxPlatformService.class);
            assertTrue(linux.initialize());

            var distro = linux.detectDistro();
            String release = Files.readString(Path.of("/etc/os-release"));
            // The os-release file may quote a value or not, so each field is accepted in either
            // form, for example NAME="X" or NAME=X.
            assertTrue(release.contains("NAME=\"" + distro.name() + "\"") || release.contains("NAME=" + distro.name()));
            assertTrue(release.contains("VERSION_ID=\"" + distro.version() + "\"")
                    || release.contains("VERSION_ID=" + distro.version()));

            var shell = linux.locatePackage("bash");
            assertTrue(shell.installed());
            // The expected path ties this check to hosts where bash lives at /usr/bin/bash.
            assertEquals("/usr/bin/bash", shell.path());
            assertFalse(linux.locatePackage("no-such-package-mivetix").installed());

            Path file = Files.writeString(dir.resolve("options.txt"), "fov:90");
            var report = linux.checkPermissions(file.toString());
            assertTrue(report.exists() && report.readable() && report.writable());
            assertFalse(report.executable());
            assertFalse(linux.checkPermissions(dir.resolve("missing").toString()).exists());

            assertTrue(linux.createDesktopEntry("MiveTix Client", "bash -c true", "/opt/mivetix/icon.png"));
            // The file name is the entry name with its space turned into a hyphen: "MiveTix
            // Client" becomes "MiveTix-Client.desktop" inside the redirected applications folder.
            String entry = Files.readString(dir.resolve("applications/MiveTix-Client.desktop"));
            assertTrue(entry.startsWith("[Desktop Entry]\n"));
            assertTrue(entry.contains("\nExec=bash -c true\n"));

            var hardware = linux.detectHardware();
            assertEquals(Runtime.getRuntime().availableProcessors(), hardware.cpu().cores());
            assertTrue(hardware.memory().totalMB() > 0);
            assertTrue(hardware.memory().availableMB() <= hardware.memory().totalMB());
        } finally {
            core.shutdown();
            System.clearProperty("hero.client.linux.applications.dir");
        }
    }

    @Test
    void anEntryIsValidOnlyWhenItsProgramIsThereAndRemovingItDeletesItsFile() {
        System.setProperty("hero.client.linux.applications.dir", dir.toString());
        try {
            var entries = new DesktopEntryManager();
            assertTrue(entries.createEntry("ok", "bash", null, null));
            // Null third and fourth arguments are accepted. Validity is judged later from the
            // program in the command: bash is found, but the launcher path under /opt/none does
            // not exist, so only "ok" validates.
            assertTrue(entries.createEntry("broken", "/opt/none/mivetix-launcher --play", null, null));
            assertTrue(entries.validateEntry("ok"));
            assertFalse(entries.validateEntry("broken"));
            assertTrue(entries.removeEntry("ok"));
            // Removing one entry deletes just its own file and leaves the other entry in place.
            assertFalse(Files.exists(dir.resolve("ok.desktop")));
            assertTrue(Files.exists(dir.resolve("broken.desktop")));
        } finally {
            System.clearProperty("hero.client.linux.applications.dir");
        }
    }

    @Test
    void theJavaRuntimesOfThisMachineAreListedNewestFirst() throws Exception {
        var runtimes = new PackageLocator().locateJava();
        // toRealPath resolves symlinks so the home matches the resolved paths the locator reports.
        // The membership check runs only when the running JDK sits under /usr/lib/jvm.
        String home = Path.of(System.getProperty("java.home")).toRealPath().toString();
        if (home.startsWith("/usr/lib/jvm/")) {
            assertTrue(runtimes.stream().anyMatch(r -> r.path().equals(home)));
        }
        for (int i = 1; i < runtimes.size(); i++) {
            // Versions are compared on the part before the first underscore, so "1.8.0_392" is
            // compared as "1.8.0". Each runtime must be at least as new as the one after it.
            assertTrue(Version.parse(runtimes.get(i - 1).version().split("_")[0])
                    .compareTo(Version.parse(runtimes.get(i).version().split("_")[0])) >= 0);
        }
    }
}
