/*
 * Tests for the config layer, in two parts. The first builds a ConfigManagerImpl straight on a
 * temporary directory, then writes, saves and reloads typed values. The second boots the whole
 * core with its config directory pointed at a temporary folder, then drives the MigrationEngine
 * and MigrationValidator services it provides. The helpers step and check wrap lambdas in
 * anonymous ConfigMigration and MigrationCheck implementations, so each test body states only the
 * behaviour under test.
 */
package com.mivetix.core.config;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigValue;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    @TempDir
    Path dir;

    @Test
    void configValueReadsItsKeyAsTheDefaultsTypeAndFallsBackToTheDefault() {
        Config config = new ConfigManagerImpl(dir).create("modules", "hero:sdk");
        ConfigValue<Double> scale = ConfigValue.of(config, "uiScale", 1.0);
        ConfigValue<Boolean> debug = ConfigValue.of(config, "debug", false);
        assertEquals(1.0, scale.get());
        scale.set(2.5);
        // The key read by the boolean ConfigValue is given a string, so debug.get() returns its
        // default false and not a converted value.
        config.set("debug", "yes");
        config.save();

        // A second manager on the same directory reads back what save() wrote, so uiScale comes
        // back as 2.5 rather than the 1.0 default.
        Config reloaded = new ConfigManagerImpl(dir).create("modules", "hero:sdk");
        assertEquals(2.5, ConfigValue.of(reloaded, "uiScale", 1.0).get());
        assertFalse(debug.get(), "a string is not a boolean, so the default is read");
    }

    @Test
    void migrationsFromTheRunningCoreChainUntilAStepFailsAndTheValidatorReportsFailingChecks() {
        // Set before bootstrap so the core's config files are created under the temporary
        // directory.
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            migrate(core);
        } finally {
            core.shutdown();
        }
    }

    private void migrate(MiveTix core) {
        JsonConfig config = (JsonConfig) core.configManager().create("client", "video");
        config.set("fov", 70);
        MigrationEngine engine = core.services().require(MigrationEngine.class);
        // The 1->2 step is registered before the 0->1 step, yet the report shows 0->1 runs first.
        // Starting from version 0, 0->1 renames fov to fieldOfView and succeeds, then 1->2 fails,
        // giving two results, start 0, end 2 and an overall failure.
        engine.register(step(1, 2, ctx -> new ConfigMigration.Failed("no field")));
        engine.register(step(0, 1, ctx -> {
            ctx.config().set("fieldOfView", ctx.config().getInt("fov", 0));
            ctx.config().remove("fov");
            return new ConfigMigration.Success();
        }));

        MigrationEngine.MigrationReport report = engine.execute("client", "video", config);

        assertFalse(report.success());
        assertEquals(0, report.startVersion());
        assertEquals(2, report.endVersion());
        assertEquals(2, report.results().size());
        assertEquals(70, config.getInt("fieldOfView", 0));
        // Only steps that succeed advance _schemaVersion, so it stops at 1. A second execute
        // begins there and runs just the 1->2 step, which yields one result.
        assertEquals(1, config.getInt("_schemaVersion", 0), "the failed step is not marked done");
        assertEquals(1, engine.execute("client", "video", config).results().size(), "so it is retried");

        MigrationValidator validator = core.services().require(MigrationValidator.class);
        // fieldOfView is 70, so the first check passes. gamma is absent, so getDouble returns -1
        // and the second check fails. Only the errorMessage of the failing check reaches errors().
        validator.addCheck(check("has fov", c -> c.getInt("fieldOfView", -1) >= 0));
        validator.addCheck(check("has gamma", c -> c.getDouble("gamma", -1) >= 0));
        MigrationValidator.ValidationReport validation = validator.validate(config);
        assertFalse(validation.valid());
        assertEquals(List.of("has gamma failed"), validation.errors());
    }

    /**
     * Builds a migration from from to to whose description is "from->to" and whose migrate body is
     * the given function.
     */
    private static ConfigMigration step(int from, int to,
                                        java.util.function.Function<ConfigMigration.MigrationContext,
                                                ConfigMigration.MigrationResult> body) {
        return new ConfigMigration() {
            public int fromVersion() { return from; }
            public int toVersion() { return to; }
            public String description() { return from + "->" + to; }
            public MigrationResult migrate(MigrationContext context) { return body.apply(context); }
        };
    }

    /**
     * The error message is the name plus " failed", which is the exact text the validation
     * assertion expects.
     */
    private static MigrationValidator.MigrationCheck check(String name,
                                                           java.util.function.Predicate<JsonConfig> test) {
        return new MigrationValidator.MigrationCheck() {
            public String name() { return name; }
            public boolean validate(JsonConfig config) { return test.test(config); }
            public String errorMessage() { return name + " failed"; }
        };
    }
}
