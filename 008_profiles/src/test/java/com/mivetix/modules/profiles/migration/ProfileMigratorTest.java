/*
 * Exercises the profile migrator's built-in chain up to schema 4, its step-by-step rollback and
 * its rules for registering steps.
 */
package com.mivetix.modules.profiles.migration;

import com.mivetix.modules.profiles.model.HeroProfile;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProfileMigratorTest {

    @Test
    void migrationsChainUpwardAndRollBackStepByStep() {
        ProfileMigrator migrator = new ProfileMigrator();
        // The path lists each step's target version, so going from 1 to 4 takes three steps and
        // going from 4 to 4 takes none.
        assertEquals(List.of(2, 3, 4), migrator.getMigrationPath(1, 4));
        assertEquals(List.of(), migrator.getMigrationPath(4, 4));

        HeroProfile current = HeroProfile.create("Steve");
        current.preferences().put("theme", "light");
        // Rolling back to 1 undoes the step that adds theme, so the key is removed.
        HeroProfile v1 = migrator.rollbackMigration(current, 1);
        assertEquals(1, v1.schemaVersion());
        assertFalse(v1.preferences().containsKey("theme"));

        // Migrating forward adds theme again with its default, dark, not the earlier light.
        HeroProfile again = migrator.migrate(v1);
        assertEquals(4, again.schemaVersion());
        assertEquals("dark", again.preferences().get("theme"));
        // A profile already at the latest version comes back as the same instance.
        assertSame(again, migrator.migrate(again));
    }

    @Test
    void registrationsMustAscendAndNotRepeatASourceVersion() {
        ProfileMigrator migrator = new ProfileMigrator();
        // A step must raise the version, so 5 to 5 is refused.
        assertThrows(IllegalArgumentException.class, () -> migrator.registerMigration(5, 5, p -> {}, p -> {}));
        // 3 already starts a built-in step, so another registration from 3 is refused.
        assertThrows(IllegalArgumentException.class, () -> migrator.registerMigration(3, 4, p -> {}, p -> {}));
        // Version 0 is below every schema and is refused.
        assertThrows(IllegalArgumentException.class, () -> migrator.rollbackMigration(HeroProfile.create("a"), 0));
    }
}
