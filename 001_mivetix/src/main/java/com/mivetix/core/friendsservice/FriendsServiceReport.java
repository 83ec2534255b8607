/*
 * Friend request, acceptance, block and error totals.
 */
package com.mivetix.core.friendsservice;

public record FriendsServiceReport(long totalRequests, long totalAcceptances, long totalBlocks, long errorCount) {
}
