/*
 * Checks the platform service against this machine. It should find the running JVM as a Java
 * install, start a real child process and give back its process id, and write a crash dump that
 * holds the current thread's name. A second test uses `ProcessLauncher` and `HardwareProbe`
 * directly to kill a tracked process and compare CPU and memory readings with the JVM's own
 * figures. The child is a Java source file that sleeps for a minute, so it stays alive while the
 * test checks it.
 */
package com.mivetix.core.windows;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WindowsPlatformServiceTest {

    @TempDir
    Path dir;

    /** The java launcher and a source program for it that sleeps for a minute. */
    private List<String> sleeper() throws Exception {
        Path source = Files.writeString(dir.resolve("Sleep.java"),
                "class Sleep { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        // The launcher path comes from `java.home`, and giving the .java file as its argument runs
        // the source directly without a separate compile step.
        return List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                source.toString());
    }

    @Test
    void theServiceFindsThisJavaStartsARealProcessAndWritesACrashDump() throws Exception {
        // The config goes in a subfolder, so it stays apart from the Sleep.java source and the
        // crash dump.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var windows = core.services().require(WindowsPlatformService.class);
            assertTrue(windows.initialize());

            var running = windows.detectJava().get(0);
            // The first Java found is the one running this test.
            assertEquals(System.getProperty("java.home"), running.path());
            // The expected version drops everything from the '+' on, such as the build number.
            assertEquals(Runtime.version().toString().split("\\+")[0], running.version());

            List<String> sleeper = sleeper();
            var handle = windows.launchProcess(sleeper.get(0), sleeper.subList(1, 2));
            // The handle's id is the system process id as text, so it can be looked up through
            // `ProcessHandle`.
            var process = ProcessHandle.of(Long.parseLong(handle.processId())).orElseThrow();
            // The child is killed here so it does not keep sleeping after the test.
            process.destroy();
            // A program that does not exist gives null instead of an exception.
            assertNull(windows.launchProcess(dir.resolve("no-such-program").toString(), List.of()));

            var dump = windows.collectCrashDump();
            Path file = Path.of(dump.path());
            // The reported size must match the file actually written.
            assertEquals(Files.size(file), dump.sizeBytes());
            // The dump holds the calling thread's name, so it reflects the current thread state.
            assertTrue(Files.readString(file).contains(Thread.currentThread().getName()));
            // The dump is deleted so the temporary directory can be removed.
            Files.delete(file);

            assertFalse(windows.detectGpu().supported(), "nothing here names the graphics adapter");
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aKilledProcessEndsAndTheProbeReadsThisMachine() throws Exception {
        var launcher = new ProcessLauncher();
        List<String> sleeper = sleeper();
        var handle = launcher.launch(sleeper.get(0), sleeper.subList(1, 2));
        assertTrue(launcher.isRunning(handle.processId()));
        var process = ProcessHandle.of(Long.parseLong(handle.processId())).orElseThrow();
        assertTrue(launcher.killProcess(handle.processId()));
        // The check waits up to ten seconds for the exit, because the kill only asks the process
        // to end.
        process.onExit().get(10, TimeUnit.SECONDS);
        assertFalse(launcher.isRunning(handle.processId()));
        // Once the process has ended, the launcher no longer lists it as running.
        assertTrue(launcher.getRunningProcesses().isEmpty());

        var probe = new HardwareProbe();
        assertEquals(Runtime.getRuntime().availableProcessors(), probe.detectCpu().logicalProcessors());
        var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Total memory is in whole megabytes, so the result is bytes / 1048576 rounded down.
        assertEquals(os.getTotalMemorySize() / (1024 * 1024), probe.detectMemory().totalMB());
    }
}
