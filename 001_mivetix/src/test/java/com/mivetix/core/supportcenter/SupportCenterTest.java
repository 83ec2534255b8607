/*
 * Walks one support ticket through the bootstrapped core: it is filed as OPEN, assigned, resolved
 * and commented on, then diagnostics are collected for it. Articles added to the knowledge base
 * are then checked through text search, view-based popularity and tag lookup. The config directory
 * property is set before `MiveTix.bootstrap()` so the core uses the temporary directory, and
 * `shutdown()` in `finally` stops it even when an assertion fails.
 */
package com.mivetix.core.supportcenter;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SupportCenterTest {

    @TempDir
    Path configDir;

    @Test
    void aUserFilesATicketThatIsWorkedAndFindsArticles() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            SupportCenterManager support = core.services().require(SupportCenterManager.class);
            Ticket ticket = support.createTicket("joe", "Crash", "The game closes", "bug");
            assertEquals("OPEN", ticket.status());
            support.assignTicket(ticket.id(), "amy");
            support.updateTicketStatus(ticket.id(), "RESOLVED");
            Ticket worked = support.getTicket(ticket.id());
            assertEquals("amy", worked.assigneeId());
            assertEquals("RESOLVED", worked.status());
            // The creation time must stay the same across the assignment and status change.
            assertEquals(ticket.createdAt(), worked.createdAt());
            assertEquals("Try again", support.addComment(ticket.id(), "amy", "Try again").content());

            DiagnosticBundle bundle = support.collectDiagnostics(ticket.id());
            assertEquals("joe", bundle.userId());
            assertEquals(ticket.id(), bundle.data().get("ticketId"));
            // A ticket id that does not exist still gives a bundle, with user id "unknown", rather
            // than an exception.
            assertEquals("unknown", support.collectDiagnostics("no-ticket").userId());

            KnowledgeBase articles = support.getKnowledgeBase();
            articles.addArticle(new Article("a1", "Fixing crashes", "Update your drivers", List.of("crash")));
            articles.addArticle(new Article("a2", "Shaders", "Pick a pack", List.of("graphics")));
            // The upper-case query still matches "Update your drivers" in a1's content, so the
            // search ignores case; a2's text has no such word.
            assertEquals(List.of("a1"), support.searchKnowledgeBase("DRIVERS").stream().map(Article::id).toList());
            // The read is done only for its side effect: a2 now has one view and a1 has none, so a
            // popularity list limited to one entry holds a2.
            articles.getArticle("a2");
            assertEquals("a2", articles.getPopularArticles(1).get(0).id());
            assertEquals(1, articles.getArticlesByTag("crash").size());
        } finally {
            core.shutdown();
        }
    }
}
