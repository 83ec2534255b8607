/*
 * Exercises the plugin manager and the plugin runtime on a core bootstrapped with its config
 * directory set to a JUnit temporary directory. The first test uses a plugin whose enable step
 * throws on demand. It checks that a failed enable keeps the plugin out of the loaded list and the
 * enabled count until a retry succeeds, and then checks the sandbox's per-id action checks. The
 * second test copies a compiled nested class into one loader's directory and checks which of two
 * plugin loaders that both open its package ends up defining it. Each test shuts the core down in
 * a finally block.
 */
package com.mivetix.core.plugin;

import com.mivetix.api.plugin.PluginManager;
import com.mivetix.api.plugin.PluginMetadata;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.util.Version;
import com.mivetix.core.plugin.runtime.PluginClassLoader;
import com.mivetix.core.plugin.runtime.PluginRuntime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PluginManagerImplTest {

    /**
     * Test double whose onEnable throws while fail is true, so the same registered instance can
     * fail once and succeed on a later enable call.
     */
    static class FlakyPlugin extends AbstractPlugin {
        boolean fail = true;

        FlakyPlugin() {
            // The inherited metadata field is filled in the constructor; the test later hands
            // plugin.id() to the manager and the sandbox.
            metadata = new PluginMetadata("demo:flaky", "Flaky", Version.parse("1.0"), "", Set.of(), Set.of(), Set.of(),
                    "MIT", "", "", Version.parse("0.1.0"), Set.of(), Set.of());
        }

        @Override
        public void onEnable() {
            if (fail) throw new IllegalStateException("not ready");
        }
    }

    @Test
    void aFailedEnableHidesThePluginUntilARetrySucceeds(@TempDir Path dir) {
        // The property is set before bootstrap so the core's files go under the temporary
        // directory.
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PluginManager manager = core.services().require(PluginManager.class);
            FlakyPlugin plugin = new FlakyPlugin();
            manager.register(plugin);
            // The first enable throws inside onEnable, and the test carries on, so the manager
            // must not let the exception escape. The assertions then expect the plugin to be
            // neither listed as loaded nor counted as enabled.
            manager.enable(plugin.id());
            assertEquals(List.of(), manager.getLoaded());
            assertEquals(0, manager.enabledCount());
            // Clearing the flag lets a second enable of the same instance succeed without
            // registering it again.
            plugin.fail = false;
            manager.enable(plugin.id());
            assertEquals(List.of(plugin), manager.getLoaded());
            assertEquals(1, manager.enabledCount());
            // Unregistering brings loadedCount back to zero.
            manager.unregister(plugin.id());
            assertEquals(0, manager.loadedCount());

            // Sandbox checks are keyed by plugin id and still work after the plugin was
            // unregistered. For the sandboxed id, the process-building and reflection class names
            // are refused and an ordinary exception class is allowed. The process class is allowed
            // for a different id that never had its sandbox enabled.
            var sandbox = core.services().require(PluginRuntime.class).sandbox();
            sandbox.enableSandbox(plugin.id());
            assertFalse(sandbox.validateAction(plugin.id(), "java.lang.ProcessBuilder"));
            assertFalse(sandbox.validateAction(plugin.id(), "java.lang.reflect.Method"));
            assertTrue(sandbox.validateAction(plugin.id(), "java.lang.RuntimeException"));
            assertTrue(sandbox.validateAction("demo:other", "java.lang.ProcessBuilder"));
        } finally {
            core.shutdown();
        }
    }

    /**
     * Empty nested class whose compiled bytes are copied to disk as the class that loader b must
     * own.
     */
    static class Api {}

    @Test
    void twoLoadersOpeningOnePackageLoadItsClassFromTheLoaderThatHoldsIt(@TempDir Path dir) throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            // The target mirrors the binary name under directory b, e.g.
            // b/com/mivetix/core/plugin/PluginManagerImplTest$Api.class, because getName separates
            // nested classes with $.
            Path classFile = dir.resolve("b/" + Api.class.getName().replace('.', '/') + ".class");
            Files.createDirectories(classFile.getParent());
            // Reads the class file from the test classpath by a resource name relative to this
            // class's package.
            try (InputStream in = Api.class.getResourceAsStream("PluginManagerImplTest$Api.class")) {
                Files.copy(in, classFile);
            }
            PluginRuntime runtime = core.services().require(PluginRuntime.class);
            // Both loaders have the platform loader as parent, which does not load application
            // classpath classes, so Api can only come from b's directory. Directory a is never
            // created.
            PluginClassLoader a = runtime.createLoader("demo:a", dir.resolve("a"), ClassLoader.getPlatformClassLoader());
            PluginClassLoader b = runtime.createLoader("demo:b", dir.resolve("b"), ClassLoader.getPlatformClassLoader());
            a.openPackage(Api.class.getPackageName());
            b.openPackage(Api.class.getPackageName());
            // The request goes to loader a, yet the defining loader must be b, the one whose
            // directory holds the class file.
            assertSame(b, a.loadClass(Api.class.getName()).getClassLoader());
            // Unloads the loaders before the core is shut down.
            runtime.unloadAll();
        } finally {
            core.shutdown();
        }
    }
}
