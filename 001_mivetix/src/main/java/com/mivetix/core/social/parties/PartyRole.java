/*
 * The role a party member can hold; LEADER is the only one.
 */
package com.mivetix.core.social.parties;

public enum PartyRole {
    LEADER
}
