/*
 * Checks, through the expansion manager, the registering of extension points, the reserving of
 * namespaces by a single owner and the validating of module dependencies. Both the architecture
 * report and the diagnostics report must count what was registered.
 */
package com.mivetix.core.expansion;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ExpansionManagerTest {

    @TempDir
    Path configDir;

    @Test
    void extensionAuthorRegistersAPointReservesANamespaceAndChecksTheArchitecture() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ExpansionManager expansion = core.services().require(ExpansionManager.class);
            ExtensionPoint point = expansion.registerExtensionPoint("hud.widget", "HUD widgets", "1.0");
            assertEquals(List.of(point), expansion.getExtensionPoints());

            assertNotNull(expansion.reserveNamespace("hero", "core-team", "Client namespace"));
            // A second reservation of a taken namespace returns null, and the namespace is
            // reported as unavailable.
            assertNull(expansion.reserveNamespace("hero", "someone", "Taken"));
            assertFalse(expansion.checkAvailability("hero"));

            ArchitectureValidator validator = expansion.getArchitectureValidator();
            validator.registerModule("ui", List.of("core"));
            // ui depends on core, which is not registered yet, so validation names it as missing.
            // Registering core then makes ui valid.
            assertEquals(List.of("Missing dependency: core"), validator.validateModule("ui").errors());
            validator.registerModule("core", List.of());
            assertTrue(validator.validateModule("ui").valid());
            // Compatibility is checked apart from dependency validation; it is false here even
            // though ui validates.
            assertFalse(validator.checkCompatibility("ui", "core"));
            ArchitectureReport report = expansion.getArchitectureReport();
            assertEquals(2, report.totalModules());
            assertEquals(1, report.validModules());

            ExpansionReport counts = expansion.getDiagnostics().generateReport();
            assertEquals(1, counts.totalExtensionPoints());
            assertEquals(1, counts.totalNamespaces());
        } finally {
            core.shutdown();
        }
    }
}
