/*
 * Message states: sent, edited after a content change, and deleted once removed.
 */
package com.mivetix.core.chat;

public enum MessageStatus {
    SENT,
    EDITED,
    DELETED
}
