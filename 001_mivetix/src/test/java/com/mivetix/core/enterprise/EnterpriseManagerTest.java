/*
 * Checks how the enterprise manager handles an organization's members and policies. The creator
 * becomes OWNER, and a member id can be added only once. Roles and policies can be changed
 * afterwards, and a deleted organization accepts no new members.
 */
package com.mivetix.core.enterprise;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EnterpriseManagerTest {

    @TempDir
    Path configDir;

    @Test
    void organizationKeepsItsMembersRolesAndPolicies() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            EnterpriseManager enterprise = core.services().require(EnterpriseManager.class);
            Organization org = enterprise.createOrganization("Acme", "Builders", "u1", "Ann");
            assertEquals(EnterpriseRole.OWNER, org.getMember("u1").role());
            assertTrue(enterprise.addMember(org.id(), "u2", "Bob", EnterpriseRole.MEMBER));
            // Adding u2 again fails even with a different role. The role changes only through
            // setMemberRole.
            assertFalse(enterprise.addMember(org.id(), "u2", "Bob", EnterpriseRole.ADMIN));
            enterprise.setMemberRole(org.id(), "u2", EnterpriseRole.ADMIN);
            assertEquals(EnterpriseRole.ADMIN, org.getMember("u2").role());
            enterprise.setPolicy(org.id(), "mods", "approved-only");
            assertEquals("approved-only", org.getPolicy("mods"));
            enterprise.removeMember(org.id(), "u2");
            // The org returned at creation shows later changes made through the manager, so it is
            // the live organization.
            assertEquals(1, org.members().size());

            enterprise.deleteOrganization(org.id());
            // Once the organization is deleted, addMember on its old id returns false.
            assertFalse(enterprise.addMember(org.id(), "u3", "Cid", EnterpriseRole.MEMBER));
        } finally {
            core.shutdown();
        }
    }
}
