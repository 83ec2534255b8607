/*
 * Presence states; PresenceStore.isOnline treats OFFLINE and INVISIBLE alike.
 */
package com.mivetix.core.social.presence;

public enum PresenceStatus {
    ONLINE,
    AWAY,
    BUSY,
    INVISIBLE,
    OFFLINE
}
