/*
 * Exercises the module lifecycle in two ways: through the loader service taken from a bootstrapped
 * core, and through a standalone ModuleManagerImpl driven directly. A shared TestModule appends
 * one entry per lifecycle hook to a list the caller supplies, so the tests can check which hooks
 * ran and in what order across several modules. The tests cover hook order and registration,
 * dependency-ordered enabling, and isolation of a module whose enable throws. They also check that
 * missing or circular dependencies are rejected before any hook runs, and that validation failures
 * and duplicate ids are handled.
 */
package com.mivetix.core.module;

import com.mivetix.api.config.Config;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.module.ModuleState;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.graph.ModuleDependencyException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModuleSystemTest {

    @TempDir
    Path configDir;

    /**
     * Each hook appends "<id>:<hook>" to the shared log. onConfig also writes a "seen" flag so the
     * test can read it back through the config manager. When failOnEnable is set, onEnable throws
     * before logging, so a failed module leaves no enable entry.
     */
    static class TestModule implements HeroModule {
        final String id;
        final String[] dependencies;
        final List<String> log;
        boolean failOnEnable;

        TestModule(String id, List<String> log, String... dependencies) {
            this.id = id;
            this.log = log;
            this.dependencies = dependencies;
        }

        public String id() { return id; }
        public String name() { return id; }
        public String version() { return "1.0.0"; }
        public ModuleCategory category() { return ModuleCategory.OTHER; }
        public String[] dependencies() { return dependencies; }
        public void onConstruct() { log.add(id + ":construct"); }
        public void onConfig(Config config) { log.add(id + ":config"); config.set("seen", true); }
        public void onServices(ServiceContainer services) { log.add(id + ":services"); }
        public void onEvents(EventBus bus) { log.add(id + ":events"); }
        public void onEnable() {
            if (failOnEnable) throw new IllegalStateException("boom");
            log.add(id + ":enable");
        }
        public void onDisable() { log.add(id + ":disable"); }
    }

    @Test
    void loaderFromTheRunningCoreTakesAModuleThroughItsHooksAndRegistersIt() {
        // Set before bootstrap so that the core built on the next line sees the per-test temporary
        // directory.
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            List<String> log = new ArrayList<>();
            // load runs only construct, config, services and events, in that order; enable is not
            // part of it, so the module ends in LOADED rather than ENABLED.
            core.services().require(ModuleLoader.class).load(new TestModule("test:a", log));

            assertEquals(List.of("test:a:construct", "test:a:config", "test:a:services", "test:a:events"), log);
            assertEquals(ModuleState.LOADED, core.moduleManager().get("test:a").orElseThrow().state());
            // The flag written in onConfig is readable under the "modules" group and the module
            // id, which shows that load handed the module that same config.
            assertTrue(core.configManager().create("modules", "test:a").getBoolean("seen", false));

            // The anonymous subclass fails at the very first hook, before anything is logged for
            // it.
            TestModule throwing = new TestModule("test:b", log) {
                public void onConstruct() { throw new IllegalStateException("boom"); }
            };
            // loadWithValidation turns the hook's exception into a false result instead of
            // propagating it, and the next line shows the module was not registered.
            assertFalse(core.services().require(ModuleLoader.class).loadWithValidation(throwing));
            assertTrue(core.moduleManager().get("test:b").isEmpty());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void managerEnablesInDependencyOrderAndIsolatesAModuleThatThrows() {
        List<String> log = new ArrayList<>();
        ModuleManagerImpl manager = new ModuleManagerImpl();
        TestModule broken = new TestModule("test:broken", log);
        broken.failOnEnable = true;
        // The app is registered before the library it depends on, so the enable order checked
        // below comes from dependency resolution, not from registration order.
        manager.register(new TestModule("test:app", log, "test:lib"));
        manager.register(broken);
        manager.register(new TestModule("test:lib", log));

        manager.loadAllInOrder();

        assertTrue(log.indexOf("test:lib:enable") < log.indexOf("test:app:enable"));
        // Two of the three modules are enabled: the throwing module is marked ERRORED with its
        // failure kept by id, and the others still enable.
        assertEquals(2, manager.enabledCount());
        assertEquals(ModuleState.ERRORED, manager.get("test:broken").orElseThrow().state());
        assertTrue(manager.getModuleFailures().containsKey("test:broken"));

        // toggle disables an enabled module, and enableModule brings it back. Disabling the
        // library afterwards drops the count from 2 to 1, so it does not cascade to the app that
        // depends on it.
        manager.get("test:app").orElseThrow().toggle();
        assertEquals(ModuleState.DISABLED, manager.get("test:app").orElseThrow().state());
        assertTrue(manager.enableModule("test:app"));
        assertTrue(manager.disableModule("test:lib"));
        assertEquals(1, manager.enabledCount());
    }

    @Test
    void missingOrCircularDependenciesAreErrors() {
        List<String> log = new ArrayList<>();
        ModuleManagerImpl missing = new ModuleManagerImpl();
        missing.register(new TestModule("test:app", log, "test:absent"));
        // A dependency on an id that was never registered is rejected when loading starts, not at
        // register time.
        assertThrows(ModuleDependencyException.class, missing::loadAllInOrder);

        ModuleManagerImpl circular = new ModuleManagerImpl();
        circular.register(new TestModule("test:a", log, "test:b"));
        circular.register(new TestModule("test:b", log, "test:a"));
        assertThrows(ModuleDependencyException.class, circular::loadAllInOrder);
        // The empty log shows that both dependency checks fail before any module receives even its
        // construct hook.
        assertTrue(log.isEmpty());
    }

    @Test
    void anInvalidModuleIsSkippedAndADuplicateIdIsRejected() {
        List<String> log = new ArrayList<>();
        ModuleManagerImpl manager = new ModuleManagerImpl();
        // A name of only whitespace counts as missing.
        manager.register(new TestModule("test:nameless", log) {
            public String name() { return " "; }
        });
        // An invalid module does not make loadAllInOrder throw; it is skipped, and its failure
        // message is recorded under its id.
        manager.loadAllInOrder();
        assertEquals(0, manager.enabledCount());
        assertTrue(manager.getModuleFailures().get("test:nameless").getMessage().contains("name is missing"));

        // The skipped module's id stays registered, so a second module with that id is refused.
        // The validator also reports the duplicate as invalid, even though its name is fine.
        assertThrows(IllegalArgumentException.class, () -> manager.register(new TestModule("test:nameless", log)));
        assertFalse(manager.moduleValidator().validate(new TestModule("test:nameless", log)).valid());
    }
}
