/*
 * A CreativeManager is built over a CreativeStore it is given. The store is then read directly to
 * confirm that an update reaches it and that deletion removes the project.
 */
package com.mivetix.core.creative;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CreativeManagerTest {

    @Test
    void projectsAreCreatedEditedAndDeletedInTheStore() {
        CreativeStore store = new CreativeStore();
        CreativeManager creative = new CreativeManager(store);
        var project = creative.createProject("Sky city", "Floating", "u-a");
        // Passing null as the second argument still applies the new name, which is all the store
        // check covers.
        creative.updateProject(project.id(), "Sky town", null);
        creative.addMilestone(project.id(), "Walls", "");
        creative.setCollaboration(project.id(), CollaborationState.SHARED);
        assertEquals("Sky town", store.get(project.id()).name());
        creative.deleteProject(project.id());
        assertNull(store.get(project.id()));
    }
}
