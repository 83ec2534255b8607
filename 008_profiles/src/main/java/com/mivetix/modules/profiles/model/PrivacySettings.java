package com.mivetix.modules.profiles.model;

/**
 * Granular privacy controls for hero profile visibility and social interaction.
 *
 * <p>Each field toggles whether a particular aspect of the hero's identity
 * or activity is shown or allowed.</p>
 *
 * <p>This record is immutable and thread-safe.</p>
 *
 * @param showOnline         whether others can see when the hero is online
 * @param showBiography      whether the hero's biography is visible to others
 * @param showStatistics     whether gameplay statistics are visible to others
 * @param showReputation     whether reputation metadata is visible to others
 * @param showBadges         whether earned badges are visible to others
 * @param showAvatars        whether the hero's avatar is visible
 * @param allowMessages      whether other heroes can send direct messages
 * @param allowPartyInvites  whether other heroes can invite this hero to parties
 * @param allowFriendRequests whether other heroes can send friend requests
 * @param anonymousMode      whether anonymous mode is enabled
 */
public record PrivacySettings(
    boolean showOnline,
    boolean showBiography,
    boolean showStatistics,
    boolean showReputation,
    boolean showBadges,
    boolean showAvatars,
    boolean allowMessages,
    boolean allowPartyInvites,
    boolean allowFriendRequests,
    boolean anonymousMode
) {

    /**
     * Returns the default privacy settings (all public, messages allowed).
     */
    public static PrivacySettings defaults() {
        // Arguments follow component order: the six show flags and the three allow flags are true,
        // and anonymousMode is the only false one. Changing a default means matching its position
        // here.
        return new PrivacySettings(
            true, true, true, true, true, true,
            true, true, true, false
        );
    }
}
