/*
 * Checks that the spelling corrector, reading its words from a shared index, returns a word
 * unchanged when nothing indexed is close and otherwise maps it to an indexed word within two
 * edits.
 */
package com.mivetix.core.search;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SpellingCorrectorTest {

    @Test
    void correctsWithinTwoEditsOfAnIndexedWordAndKeepsOthers() {
        IndexManager index = new IndexManager();
        SpellingCorrector corrector = new SpellingCorrector(index);
        assertEquals("mapp", corrector.correct("mapp"));
        // Before this document is indexed no word is known, so the first call returns its input as
        // is; the later checks expect lowercase words, including "world" from the hyphenated tag.
        index.indexDocument(new SearchDocument("d", "Map maker", "Cave maps", "wiki", List.of("World-Edit"), "en", 0));
        assertEquals("map", corrector.correct("map"));
        assertEquals("map", corrector.correct("mapx"), "a tie with maps goes to the first word");
        assertEquals("maker", corrector.correct("makre"));
        assertEquals("world", corrector.correct("wrld"));
        assertEquals("zebra", corrector.correct("zebra"));
        assertEquals(List.of("maker", "map"), corrector.getSuggestions("MA", 2));
    }
}
