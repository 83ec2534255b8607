/*
 * Checks presence: a visibility policy set before any status is not stored, an activity marks the
 * user online, and going invisible shows the user as offline while keeping the activity.
 */
package com.mivetix.core.social.presence;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PresenceManagerTest {

    @Test
    void presenceKeepsStatusAndActivityAndShowsInvisibleUsersOffline() {
        PresenceManager presence = new PresenceManager(new PresenceStore());
        presence.setVisibility("u-a", VisibilityPolicy.EVERYONE);
        assertNull(presence.getPresence("u-a"), "a policy before any status is dropped");
        presence.setActivity("u-a", new ActivityDescriptor("server", "play.example"));
        assertTrue(presence.isOnline("u-a"));
        presence.goInvisible("u-a");
        assertFalse(presence.isOnline("u-a"), "invisible shows as offline");
        assertEquals("play.example", presence.getPresence("u-a").activity().detail());
        // Busy counts as online again, and going offline ends that.
        presence.goBusy("u-a");
        assertTrue(presence.isOnline("u-a"));
        presence.goOffline("u-a");
        assertFalse(presence.isOnline("u-a"));
    }
}
