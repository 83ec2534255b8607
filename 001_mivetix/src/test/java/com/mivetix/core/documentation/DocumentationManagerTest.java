/*
 * Follows a document from draft through review to publication via the documentation manager, and
 * checks the status counts at each stage. The second test uses the repository and publishing
 * pipeline directly. It checks that only published documents are listed, that a version filter
 * leaves out non-matching ones, and that unpublishing returns a document to draft.
 */
package com.mivetix.core.documentation;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DocumentationManagerTest {

    @TempDir
    Path configDir;

    /**
     * Builds a draft for product "client" at version "1.0" with the tag "guide". Only the id and
     * title vary, so searching by title tells the drafts apart.
     */
    private static Document draft(String id, String title) {
        return new Document(id, title, "How to use " + title, "client", "1.0", "players", List.of("guide"),
                "en", "draft", "alice", 0L);
    }

    @Test
    void writerGetsADocumentReviewedAndPublished() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DocumentationManager docs = core.services().require(DocumentationManager.class);
            assertTrue(docs.createDocument(draft("install", "Installing")));
            assertTrue(docs.createDocument(draft("hud", "HUD editor")));
            // A second create with an existing id is refused.
            assertFalse(docs.createDocument(draft("install", "Again")));

            docs.requestReview("install", "bob");
            assertEquals(List.of("install"), docs.reviewWorkflow().getPendingReviews("bob"));
            // Two drafts with one pending review give (2, 0, 2, 1, 0). Once the review is approved
            // and "install" is published, the record becomes (2, 1, 1, 0, 1).
            assertEquals(new DocStatus(2, 0, 2, 1, 0), docs.getDocumentationStatus());
            docs.reviewWorkflow().approve("install", "bob");
            assertTrue(docs.reviewWorkflow().getPendingReviews("bob").isEmpty());
            // Publishing with version "1.1" changes both the status and the stored version of
            // "install". An unknown id returns false.
            assertTrue(docs.publishDocument("install", "1.1"));
            assertFalse(docs.publishDocument("missing", "1.1"));

            Document published = docs.getDocument("install");
            assertEquals("published", published.status());
            assertEquals("1.1", published.version());
            assertEquals(new DocStatus(2, 1, 1, 0, 1), docs.getDocumentationStatus());
            assertEquals(List.of("hud"), docs.searchDocuments("hud").stream().map(Document::id).toList());
            assertEquals(2, docs.getDocumentsByProduct("client").size());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void publishingOnlyListsPublishedDocumentsAndUnpublishReturnsToDraft() {
        DocumentRepository repository = new DocumentRepository();
        PublishingPipeline pipeline = new PublishingPipeline(repository);
        repository.save(draft("a", "A"));
        repository.save(draft("b", "B"));
        pipeline.publish("a", "2.0");

        // An empty version argument lists "a", which was published as 2.0. The filter "1.0"
        // matches nothing because the published version is 2.0.
        assertEquals(List.of("a"), pipeline.getPublishedDocuments("client", "").stream().map(Document::id).toList());
        assertTrue(pipeline.getPublishedDocuments("client", "1.0").isEmpty());
        assertTrue(pipeline.unpublish("a"));
        assertEquals("draft", repository.findById("a").status());
        // After unpublish there is no published version left to report.
        assertNull(pipeline.getPublishedVersion("a"));
    }
}
