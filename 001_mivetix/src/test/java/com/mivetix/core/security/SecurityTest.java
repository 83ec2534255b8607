/*
 * Boots the core with its config directory pointed into a temp folder, then drives four security
 * pieces in one test: per-user permission levels, file hash checks, the audit log with its size
 * cap, and an origin check. The first three come from the core's service registry, while the
 * origin check builds its own manager. Shutdown sits in finally so the core stops even when an
 * assertion fails.
 */
package com.mivetix.core.security;

import com.mivetix.api.permission.Permission;
import com.mivetix.api.permission.Permission.PermissionLevel;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.security.IntegrityChecker.IntegrityResult;
import com.mivetix.core.security.SecurityEvent.EventSeverity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SecurityTest {

    @TempDir
    Path dir;

    @Test
    void permissionsFileIntegrityAndTheAuditLogWorkThroughTheRunningCore() throws Exception {
        // The property is set before bootstrap so the core's config files land inside the temp
        // folder.
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var permissions = core.services().require(CoreSecurityProvider.class);
            permissions.register(new Permission("world.edit", PermissionLevel.USER));
            permissions.grant("u-admin", "world.edit", PermissionLevel.ADMIN);
            assertTrue(permissions.effectiveLevel("u-admin", "world.edit").isAtLeast(PermissionLevel.ADMIN));
            // A user with no grant gets the permission's registered default level, USER here,
            // which is also why the plain ADMIN check below is false.
            assertEquals(PermissionLevel.USER, permissions.effectiveLevel("u-guest", "world.edit"));
            assertFalse(permissions.check("world.edit", PermissionLevel.ADMIN), "the default is USER");
            assertFalse(permissions.check("unknown"));
            // After revoke the admin falls back to the default, like any user without a grant.
            permissions.revoke("u-admin", "world.edit");
            assertEquals(PermissionLevel.USER, permissions.effectiveLevel("u-admin", "world.edit"));

            Path mod = Files.writeString(dir.resolve("mod.jar"), "original");
            var integrity = core.services().require(IntegrityChecker.class);
            integrity.registerHash(mod.toString(), IntegrityChecker.computeHash(mod));
            assertEquals(IntegrityResult.PASS, integrity.check(mod.toString()));
            assertEquals(IntegrityResult.NOT_FOUND, integrity.check(dir.resolve("other.jar").toString()));
            // Rewriting the file changes its hash, so it no longer matches the stored one and both
            // the single check and checkAll report FAIL.
            Files.writeString(mod, "tampered");
            assertEquals(IntegrityResult.FAIL, integrity.check(mod.toString()));
            assertEquals(IntegrityResult.FAIL, integrity.checkAll());

            var audit = core.services().require(SecurityAuditLog.class);
            audit.log("login", "u-a", "ok", EventSeverity.INFO);
            audit.log(new SecurityEvent("integrity", "mod.jar", "hash mismatch", EventSeverity.CRITICAL));
            assertEquals(1, audit.getEntriesBySubject("u-a").size());
            // Filtering by WARNING returns the CRITICAL event but none of the INFO ones, so the
            // filter keeps events at or above the given severity.
            var severe = audit.getEntries(EventSeverity.WARNING);
            assertEquals(1, severe.size());
            assertEquals("integrity", severe.get(0).action());
            for (int i = 0; i < 8; i++) audit.log("login", "u-b", "ok", EventSeverity.INFO);
            // Ten entries exist when the cap drops to 5; one more log call then leaves exactly
            // five.
            audit.setMaxEntries(5);
            audit.log("logout", "u-b", "ok", EventSeverity.INFO);
            assertEquals(5, audit.getEntries().size());

            var security = new SecurityManager();
            assertFalse(security.validateOrigin("plugin-x", "read"), "sandboxed");
            security.addTrustedSource("plugin-x");
            assertTrue(security.validateOrigin("plugin-x", "read"));
        } finally {
            core.shutdown();
        }
    }
}
