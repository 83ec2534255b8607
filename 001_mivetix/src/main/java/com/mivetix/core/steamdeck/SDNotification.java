/*
 * A notification shown to the user, with a numeric id and the time shown.
 */
package com.mivetix.core.steamdeck;

public record SDNotification(int id, String title, String body, long shownAt) {
}
