/*
 * Holds tickets and their comments in two concurrent in-memory maps keyed by ticket id. Tickets
 * are immutable records: create stores one as OPEN with no assignee, and updateStatus and assign
 * each swap in a rebuilt copy with a fresh update time. Comments are kept apart from tickets, and
 * the list queries scan every stored ticket.
 */
package com.mivetix.core.supportcenter;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class TicketManager {
    private static final Logger log = LoggerFactory.getLogger(TicketManager.class);
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, List<TicketComment>> comments = new ConcurrentHashMap<>();

    public Ticket create(String userId, String subject, String description, String category) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        // The created and updated times start equal; later changes move only the last timestamp.
        Ticket ticket = new Ticket(id, userId, subject, description, category, "OPEN", null, now, now);
        tickets.put(id, ticket);
        log.info("Ticket {} created for user {}", id, userId);
        return ticket;
    }

    public Ticket get(String ticketId) {
        return tickets.get(ticketId);
    }

    public void updateStatus(String ticketId, String status) {
        // computeIfPresent rebuilds the record atomically for this key, so a concurrent assign
        // cannot overwrite the new status with a stale copy; an unknown id gives null, changes
        // nothing and skips the log.
        Ticket updated = tickets.computeIfPresent(ticketId, (key, existing) -> new Ticket(existing.id(),
                existing.userId(), existing.subject(), existing.description(), existing.category(), status,
                existing.assigneeId(), existing.createdAt(), System.currentTimeMillis()));
        if (updated != null) {
            log.info("Ticket {} status updated to {}", updated.id(), status);
        }
    }

    public void assign(String ticketId, String assigneeId) {
        // Follows the same pattern as updateStatus, changing only the assignee and the update
        // time.
        Ticket updated = tickets.computeIfPresent(ticketId, (key, existing) -> new Ticket(existing.id(),
                existing.userId(), existing.subject(), existing.description(), existing.category(),
                existing.status(), assigneeId, existing.createdAt(), System.currentTimeMillis()));
        if (updated != null) {
            log.info("Ticket {} assigned to {}", updated.id(), assigneeId);
        }
    }

    public List<Ticket> getUserTickets(String userId) {
        return tickets.values().stream()
                .filter(t -> t.userId().equals(userId))
                .collect(Collectors.toList());
    }

    public List<Ticket> getTicketsByStatus(String status) {
        return tickets.values().stream()
                .filter(t -> t.status().equals(status))
                .collect(Collectors.toList());
    }

    public TicketComment addComment(String ticketId, String author, String content) {
        String id = UUID.randomUUID().toString();
        TicketComment comment = new TicketComment(id, ticketId, author, content, System.currentTimeMillis());
        // The list is created on the first comment for a ticket id, whether or not a ticket with
        // that id exists; a copy-on-write list lets readers iterate while others append.
        comments.computeIfAbsent(ticketId, k -> new CopyOnWriteArrayList<>()).add(comment);
        log.info("Comment added to ticket {} by {}", ticketId, author);
        return comment;
    }

    public List<TicketComment> getComments(String ticketId) {
        // Returns the stored list itself, or an immutable empty list when the ticket has no
        // comments.
        return comments.getOrDefault(ticketId, List.of());
    }

    public int ticketCount() { return tickets.size(); }
}
