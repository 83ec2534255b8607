/*
 * Checks guild rules: members join by invitation or by direct add, each invitation works once and
 * only for the invited user, membership is capped at 50 including the owner, and disbanding
 * removes the members and the guild. Updates and role changes show up on the stored records.
 */
package com.mivetix.core.social.guilds;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GuildManagerTest {

    @Test
    void guildsTakeInvitedMembersUpToTheirCapAndKeepRolesAndVisibility() {
        GuildStore store = new GuildStore();
        GuildManager guilds = new GuildManager(store);
        var guild = guilds.createGuild("Builders", "We build", "u-owner", "Owner", GuildVisibility.PUBLIC);
        assertEquals(List.of(guild), guilds.listGuilds());

        guilds.sendInvitation(guild.id(), "u-owner", "u-ann");
        // Bob holds no invitation, so his accept adds nothing.
        guilds.acceptInvitation(guild.id(), "u-bob", "Bob");
        assertTrue(store.getMember(guild.id(), "u-bob").isEmpty(), "no invitation for bob");
        guilds.acceptInvitation(guild.id(), "u-ann", "Ann");
        assertEquals(GuildRole.MEMBER, store.getMember(guild.id(), "u-ann").orElseThrow().role());

        guilds.setMemberRole(guild.id(), "u-ann", GuildRole.OWNER);
        assertEquals(GuildRole.OWNER, store.getMember(guild.id(), "u-ann").orElseThrow().role());
        // Null name and description leave those fields as they were.
        guilds.updateGuild(guild.id(), null, null, GuildVisibility.PRIVATE);
        assertEquals(GuildVisibility.PRIVATE, store.get(guild.id()).orElseThrow().visibility());
        assertEquals("Builders", store.get(guild.id()).orElseThrow().name());

        assertFalse(guilds.addMember(guild.id(), "u-ann", "Ann"), "already a member");
        // Counting starts from the current members, the owner and Ann, so the loop fills exactly
        // up to 50.
        for (int i = store.memberCount(guild.id()); i < 50; i++) {
            assertTrue(guilds.addMember(guild.id(), "u-" + i, "P" + i));
        }
        assertFalse(guilds.addMember(guild.id(), "u-late", "Late"), "capped at 50");
        // The cap wins over an invitation: accepting it adds no one past 50.
        guilds.sendInvitation(guild.id(), "u-owner", "u-invited");
        guilds.acceptInvitation(guild.id(), "u-invited", "Invited");
        assertEquals(50, store.memberCount(guild.id()), "an accepted invitation keeps the cap");
        guilds.removeMember(guild.id(), "u-ann");
        // Ann's invitation was used when she first joined, so after removal it cannot bring her
        // back.
        guilds.acceptInvitation(guild.id(), "u-ann", "Ann");
        assertTrue(store.getMember(guild.id(), "u-ann").isEmpty(), "an invitation is used once");

        guilds.disbandGuild(guild.id());
        assertEquals(0, store.memberCount(guild.id()));
        assertTrue(guilds.listGuilds().isEmpty());
    }
}
