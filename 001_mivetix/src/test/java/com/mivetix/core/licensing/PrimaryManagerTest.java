/*
 * Checks licensing from the running core: validating entitlements with a negative-result cache,
 * revocation, expiry, per-user validation history and the diagnostics counts, followed by
 * migration, compatibility overrides and parsing of the configuration string.
 */
package com.mivetix.core.licensing;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PrimaryManagerTest extends RunningCore {

    @Test
    void withoutAnActiveUnexpiredEntitlementValidationRefuses() {
        PrimaryManager licensing = require(PrimaryManager.class);
        ValidationResult none = licensing.validateEntitlement("alex", "premium");
        assertFalse(none.valid());
        assertEquals("No active entitlement for premium", none.message());
        // A repeated check of a failed pair is answered from the cache.
        assertEquals("Cached invalid", licensing.validateEntitlement("alex", "premium").message());

        assertTrue(licensing.grantEntitlement("alex", "capes"));
        assertTrue(licensing.revokeEntitlement("alex", "capes"));
        assertFalse(licensing.validateEntitlement("alex", "capes").valid());
        // Revoking keeps the entitlement record but marks it inactive.
        assertFalse(licensing.getUserEntitlements("alex").getFirst().active());

        // An expiry of 1L is long past, so this active entitlement counts as expired.
        licensing.registryManager().register(new Entitlement("e-old", "sam", "premium", "purchase", 0L, 1L, true));
        assertEquals("Entitlement expired", licensing.validateEntitlement("sam", "premium").message());
        licensing.registryManager().register(new Entitlement("a", "kim", "premium", "purchase", 0L, 1L, true));
        // With Long.MAX_VALUE as expiry the second entitlement never expires, and validation
        // passes even though its expired sibling exists.
        licensing.registryManager().register(new Entitlement("b", "kim", "premium", "purchase", 0L, Long.MAX_VALUE, true));
        ValidationResult kim = licensing.validateEntitlement("kim", "premium");
        assertTrue(kim.valid(), "an unexpired one beside an expired one");
        assertEquals(List.of(kim), licensing.validationManager().getValidationHistory("kim"));

        LicensingReport report = licensing.diagnosticsManager().generateReport();
        // Four failing calls give 3: the first premium check, the revoked capes and the expired
        // entitlement; the cached repeat is not counted again.
        assertEquals(3, report.failedValidations());
        assertEquals(1, report.passedValidations());
        assertEquals(1, report.revocations());
    }

    @Test
    void migrationCompatibilityAndConfiguration() {
        PrimaryManager licensing = require(PrimaryManager.class);
        MigrationManager migration = licensing.migrationManager();
        // Migrating to the version already current is refused.
        assertFalse(migration.migrate("1.0.0", "1.0.0"));
        assertTrue(migration.migrate("1.0.0", "2.0.0"));
        assertEquals("2.0.0", migration.getCurrentVersion());
        assertEquals(2, migration.getMigrationHistory().size());

        CompatibilityManager compatibility = licensing.compatibilityManager();
        assertTrue(compatibility.checkCompatibility("capes", "1.20").compatible());
        // An override registered as false makes that version incompatible.
        compatibility.registerOverride("capes", "1.8", false);
        assertFalse(compatibility.checkCompatibility("capes", "1.8").compatible());

        // Settings are parsed from semicolon-separated key=value pairs, and the empty value for
        // tier is counted as one error.
        licensing.initialize("region=eu;tier=;mode=offline");
        assertEquals("offline", licensing.configurationManager().getSetting("mode"));
        assertEquals(1, licensing.diagnosticsManager().totalErrors(), "the empty tier is reported");
    }
}
