/*
 * The kinds of chat channel: global, party, guild and direct.
 */
package com.mivetix.core.chat;

public enum ChannelType {
    GLOBAL,
    PARTY,
    GUILD,
    DIRECT
}
