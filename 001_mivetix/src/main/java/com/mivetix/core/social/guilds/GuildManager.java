/*
 * Manages guilds, their members and invitations through a GuildStore. Records are replaced whole:
 * updates and role changes build a new record or member and pass it to the store's add methods.
 * Members join either directly through addMember or by accepting an invitation, which also goes
 * through addMember, so the capacity and duplicate checks apply to both paths. Creating a guild
 * stores the record first and then its owner as a member.
 */
package com.mivetix.core.social.guilds;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public class GuildManager {

    private static final Logger log = LoggerFactory.getLogger(GuildManager.class);

    private final GuildStore store;

    public GuildManager(GuildStore store) {
        this.store = store;
    }

    public GuildRecord createGuild(String name, String description, String ownerId, String ownerName, GuildVisibility visibility) {
        var id = UUID.randomUUID().toString();
        var record = new GuildRecord(id, name, description, ownerId, visibility, 50, Instant.now(), Instant.now());
        store.add(record);
        store.addMember(id, new GuildMember(ownerId, ownerName, GuildRole.OWNER, System.currentTimeMillis()));
        log.info("Guild created: {} by {}", name, ownerName);
        return record;
    }

    public List<GuildRecord> listGuilds() {
        return store.all();
    }

    public void disbandGuild(String guildId) {
        store.get(guildId).ifPresent(r -> {
            store.remove(guildId);
            log.info("Guild disbanded: {}", r.name());
        });
    }

    /**
     * Returns false at the first failing check: the guild must exist, be below maxMembers, and not
     * already contain the user. For example, with maxMembers 50 and 50 stored members the second
     * check fails even for a user who is already in the guild.
     */
    public boolean addMember(String guildId, String userId, String displayName) {
        var record = store.get(guildId).orElse(null);
        if (record == null) return false;
        if (store.memberCount(guildId) >= record.maxMembers()) return false;
        if (store.getMember(guildId, userId).isPresent()) return false;
        store.addMember(guildId, new GuildMember(userId, displayName, GuildRole.MEMBER, System.currentTimeMillis()));
        log.info("Member added to guild {}: {}", record.name(), displayName);
        return true;
    }

    public void removeMember(String guildId, String userId) {
        store.removeMember(guildId, userId);
        log.info("Member removed from guild: {}", userId);
    }

    public void setMemberRole(String guildId, String userId, GuildRole role) {
        // Has no effect for a user who is not a member; otherwise the same member is stored again
        // with only the role changed.
        store.getMember(guildId, userId).ifPresent(m -> {
            store.addMember(guildId, m.withRole(role));
            log.info("Member role updated: {} -> {}", userId, role);
        });
    }

    public GuildInvitation sendInvitation(String guildId, String fromUserId, String targetUserId) {
        // The invitation starts unaccepted; neither the guild nor the target user is looked up
        // here.
        var inv = new GuildInvitation(UUID.randomUUID().toString(), guildId, fromUserId, targetUserId, Instant.now(), false);
        store.addInvitation(inv);
        log.info("Invitation sent to {} for guild {}", targetUserId, guildId);
        return inv;
    }

    public void acceptInvitation(String guildId, String userId, String displayName) {
        var invitations = store.getInvitations(guildId);
        // Uses the first invitation for this user that is neither accepted nor expired. The user
        // is then added as a MEMBER through addMember, which applies the capacity limit.
        invitations.stream()
                .filter(i -> i.targetUserId().equals(userId) && !i.accepted() && !i.isExpired())
                .findFirst()
                .ifPresent(i -> {
                    // If addMember refuses, for example because the guild is full, the invitation
                    // is left unaccepted and can be used again later.
                    if (addMember(guildId, userId, displayName)) {
                        // Stored again as accepted, so it cannot be used a second time.
                        store.addInvitation(new GuildInvitation(i.id(), i.guildId(), i.fromUserId(), i.targetUserId(),
                                i.sentAt(), true));
                        log.info("Invitation accepted: {} joined guild {}", displayName, guildId);
                    }
                });
    }

    public void updateGuild(String guildId, String name, String description, GuildVisibility visibility) {
        store.get(guildId).ifPresent(r -> {
            // Reassigning the lambda parameter chains the with-calls; a null argument keeps the
            // current value, and the record is stored even when all three are null.
            if (name != null) r = r.withName(name);
            if (description != null) r = r.withDescription(description);
            if (visibility != null) r = r.withVisibility(visibility);
            store.add(r);
        });
    }
}
