/*
 * Tests per-player permission levels in the permission system of a bootstrapped core. A registered
 * permission carries a default level. An explicit grant overrides the default for one player until
 * it is revoked, and check compares against the level held by the "global" player, or the default.
 * Unregistering a permission drops its grants and default.
 */
package com.mivetix.core.permission;

import com.mivetix.api.permission.Permission;
import com.mivetix.api.permission.Permission.PermissionLevel;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PermissionSystemImplTest {

    @TempDir
    Path dir;

    @Test
    void grantsAndRevokesPerPlayerAndLevel() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PermissionSystemImpl permissions = core.services().require(PermissionSystemImpl.class);
            permissions.register(new Permission("world.edit", PermissionLevel.USER));
            permissions.grant("steve", "world.edit", PermissionLevel.ADMIN);
            // An explicit NONE grant overrides the registered USER default instead of being
            // ignored.
            permissions.grant("alex", "world.edit", PermissionLevel.NONE);

            assertEquals(PermissionLevel.ADMIN, permissions.effectiveLevel("steve", "world.edit"));
            assertEquals(PermissionLevel.NONE, permissions.effectiveLevel("alex", "world.edit"));
            // A player without a grant gets the permission's registered default.
            assertEquals(PermissionLevel.USER, permissions.effectiveLevel("herobrine", "world.edit"));
            permissions.revoke("steve", "world.edit");
            assertEquals(PermissionLevel.USER, permissions.effectiveLevel("steve", "world.edit"));

            // The USER default is enough for a check without a level, but ADMIN needs an ADMIN
            // grant to the "global" player.
            assertTrue(permissions.check("world.edit"));
            assertFalse(permissions.check("world.edit", PermissionLevel.ADMIN));
            permissions.grant("global", "world.edit", PermissionLevel.ADMIN);
            assertTrue(permissions.check("world.edit", PermissionLevel.ADMIN));
            permissions.unregister("world.edit");
            // After unregistering, even the global ADMIN grant gives NONE, and an unregistered
            // permission fails check.
            assertEquals(PermissionLevel.NONE, permissions.effectiveLevel("global", "world.edit"));
            assertFalse(permissions.check("unknown"));
        } finally {
            core.shutdown();
        }
    }
}
