/*
 * Checks that the file-based profile storage rejects ids that would resolve outside its profiles
 * folder and refuses to activate an id it does not hold.
 */
package com.mivetix.modules.profiles.storage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ProfileStorageTest {

    @TempDir
    Path root;

    @Test
    void idsThatLeaveTheStorageFolderAreRefused() throws Exception {
        ProfileStorage storage = new ProfileStorage(root);
        // A real file in the root, outside the profiles folder, for the traversal id to aim at.
        Files.writeString(root.resolve("secret.json"), "{}");

        assertThrows(IllegalArgumentException.class, () -> storage.load("../../secret.json"));
        assertThrows(IllegalArgumentException.class, () -> storage.delete("."));
        // The refused calls leave the profiles folder in place under the root.
        assertTrue(Files.isDirectory(root.resolve("profiles")));
        assertThrows(IllegalArgumentException.class, () -> storage.setActiveProfile("missing"));
    }
}
