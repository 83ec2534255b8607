/*
 * One user's identity, role, status and registration time for admin listings.
 */
package com.mivetix.core.admindashboard;

public record UserSummary(String userId, String username, String email, String role, String status,
                          long registeredAt) {}
