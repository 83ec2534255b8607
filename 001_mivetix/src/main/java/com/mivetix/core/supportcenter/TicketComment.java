/*
 * A comment by an author on a support ticket.
 */
package com.mivetix.core.supportcenter;

public record TicketComment(String id, String ticketId, String author, String content, long createdAt) {}
