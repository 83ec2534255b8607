/*
 * Manages communities held in a CommunityStore: creating them with the creator as active owner,
 * removing them, and changing who belongs and with what role and state. Every method after
 * creation looks the community up by id first and does nothing when the id is unknown;
 * joinCommunity returns false in that case. Membership changes are applied to the Community object
 * the store returns, and nothing is written back to the store afterwards.
 */
package com.mivetix.core.social.communities;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

public class CommunityManager {

    private static final Logger log = LoggerFactory.getLogger(CommunityManager.class);

    private final CommunityStore store;

    public CommunityManager(CommunityStore store) {
        this.store = store;
    }

    public Community createCommunity(String name, String description, CommunityVisibility visibility, String ownerId, String ownerName) {
        var community = new Community(name, description, visibility);
        // The owner is added before the community is stored, so it never reaches the store without
        // a member; the join time is the current epoch millis.
        community.addMember(new CommunityMember(ownerId, ownerName, CommunityRole.OWNER, MembershipState.ACTIVE, System.currentTimeMillis()));
        store.add(community);
        log.info("Community created: {} by {}", name, ownerName);
        return community;
    }

    public void disbandCommunity(String id) {
        var c = store.get(id);
        if (c != null) {
            store.remove(id);
            log.info("Community disbanded: {}", c.name());
        }
    }

    public boolean joinCommunity(String communityId, String userId, String displayName) {
        var community = store.get(communityId);
        if (community == null) return false;
        // Only PUBLIC communities admit directly, giving MEMBER and ACTIVE; for any other
        // visibility the user becomes APPLICANT in both role and state and stays so until
        // approveMember runs.
        var role = community.visibility() == CommunityVisibility.PUBLIC ? CommunityRole.MEMBER : CommunityRole.APPLICANT;
        var state = community.visibility() == CommunityVisibility.PUBLIC ? MembershipState.ACTIVE : MembershipState.APPLICANT;
        // The result of addMember becomes the return value, so a refused add yields false and is
        // not logged.
        var result = community.addMember(new CommunityMember(userId, displayName, role, state, System.currentTimeMillis()));
        if (result) log.info("{} joined community: {}", displayName, community.name());
        return result;
    }

    public void leaveCommunity(String communityId, String userId) {
        var community = store.get(communityId);
        if (community != null) {
            community.removeMember(userId);
            log.info("{} left community: {}", userId, community.name());
        }
    }

    public void approveMember(String communityId, String userId) {
        var community = store.get(communityId);
        if (community != null) {
            // Role and state are set separately, and both are needed to turn an
            // APPLICANT/APPLICANT entry into an active MEMBER.
            community.setMemberRole(userId, CommunityRole.MEMBER);
            community.setMemberState(userId, MembershipState.ACTIVE);
            log.info("Member approved: {} in {}", userId, community.name());
        }
    }

    public void suspendMember(String communityId, String userId) {
        var community = store.get(communityId);
        if (community != null) {
            // Only the state changes; the member keeps its role and its entry in the community.
            community.setMemberState(userId, MembershipState.SUSPENDED);
            log.info("Member suspended: {} in {}", userId, community.name());
        }
    }

    public void banMember(String communityId, String userId) {
        var community = store.get(communityId);
        if (community != null) {
            // As with suspension, the role is left as it was.
            community.setMemberState(userId, MembershipState.BANNED);
            log.info("Member banned: {} in {}", userId, community.name());
        }
    }

    public void setMemberRole(String communityId, String userId, CommunityRole role) {
        var community = store.get(communityId);
        if (community != null) {
            community.setMemberRole(userId, role);
            log.info("Member role updated: {} -> {} in {}", userId, role, community.name());
        }
    }

    public void updateCommunity(String communityId, String name, String description, CommunityVisibility visibility) {
        var community = store.get(communityId);
        if (community != null) {
            // Each null argument leaves that field unchanged, so callers can update any subset of
            // the three.
            if (name != null) community.setName(name);
            if (description != null) community.setDescription(description);
            if (visibility != null) community.setVisibility(visibility);
            log.info("Community updated: {}", community.name());
        }
    }
}
