/*
 * The three roles an enterprise member can hold.
 */
package com.mivetix.core.enterprise;

public enum EnterpriseRole {
    OWNER,
    ADMIN,
    MEMBER
}
