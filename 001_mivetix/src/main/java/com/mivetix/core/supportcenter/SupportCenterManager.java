/*
 * Forwards ticket, knowledge base and diagnostic calls to the three collaborators passed in, and
 * records events in SupportDiagnostics. Ticket creation, each move of a ticket into RESOLVED and
 * each knowledge base search are counted; the other calls only delegate.
 */
package com.mivetix.core.supportcenter;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class SupportCenterManager {
    private static final Logger log = LoggerFactory.getLogger(SupportCenterManager.class);
    private final TicketManager ticketManager;
    private final KnowledgeBase knowledgeBase;
    private final DiagnosticsCollector diagnosticsCollector;
    private final SupportDiagnostics diagnostics;

    public SupportCenterManager(TicketManager ticketManager, KnowledgeBase knowledgeBase,
                                 DiagnosticsCollector diagnosticsCollector, SupportDiagnostics diagnostics) {
        this.ticketManager = ticketManager;
        this.knowledgeBase = knowledgeBase;
        this.diagnosticsCollector = diagnosticsCollector;
        this.diagnostics = diagnostics;
    }

    public KnowledgeBase getKnowledgeBase() { return knowledgeBase; }

    public Ticket createTicket(String userId, String subject, String description, String category) {
        Ticket ticket = ticketManager.create(userId, subject, description, category);
        diagnostics.recordTicketCreated();
        log.info("Ticket created for user {}", userId);
        return ticket;
    }

    public Ticket getTicket(String ticketId) { return ticketManager.get(ticketId); }

    /** The tickets whose status is exactly the one given, e.g. "OPEN". */
    public List<Ticket> getTicketsByStatus(String status) {
        return ticketManager.getTicketsByStatus(status);
    }

    public void assignTicket(String ticketId, String assigneeId) {
        ticketManager.assign(ticketId, assigneeId);
    }

    public void updateTicketStatus(String ticketId, String status) {
        // The status is read before the update so that resolution is counted only when the ticket
        // exists and was not already RESOLVED; setting RESOLVED again on a resolved ticket records
        // nothing.
        Ticket before = ticketManager.get(ticketId);
        ticketManager.updateStatus(ticketId, status);
        if (before != null && "RESOLVED".equals(status) && !"RESOLVED".equals(before.status())) {
            diagnostics.recordTicketResolved();
        }
    }

    public TicketComment addComment(String ticketId, String author, String comment) {
        return ticketManager.addComment(ticketId, author, comment);
    }

    public List<Article> searchKnowledgeBase(String query) {
        List<Article> results = knowledgeBase.search(query);
        // Counts one view per search call, whatever the number of results, and leaves the
        // KnowledgeBase view counters alone, since only getArticle raises those.
        diagnostics.recordArticleViewed();
        return results;
    }

    public DiagnosticBundle collectDiagnostics(String ticketId) {
        Ticket ticket = ticketManager.get(ticketId);
        // A missing ticket does not stop collection: the bundle is still made, with the user id
        // "unknown".
        String userId = ticket != null ? ticket.userId() : "unknown";
        DiagnosticBundle bundle = diagnosticsCollector.collect(ticketId, userId);
        // The returned bundle is the instance from collect; the copy that attachToTicket stores
        // carries the same ticket id.
        diagnosticsCollector.attachToTicket(bundle.id(), ticketId);
        return bundle;
    }
}
