/*
 * A user's comment on a proposal, with creation time.
 */
package com.mivetix.core.governance;

public record DiscussionComment(String commentId, String proposalId, String userId, String comment,
                                long createdAt) {}
