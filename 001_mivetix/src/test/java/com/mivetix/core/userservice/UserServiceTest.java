/*
 * Checks the profile, preference and device stores from the running core. Email lookup ignores
 * case and follows updates and deletes. Profile ids must be unique, and a device id belongs to a
 * single user, who alone can remove it.
 */
package com.mivetix.core.userservice;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UserServiceTest extends RunningCore {

    @Test
    void profilesPreferencesAndDevices() {
        ProfileStore profiles = require(ProfileStore.class);
        // The email is saved with mixed case, but it is found below using lower case.
        assertTrue(profiles.save(new UserProfile("alex", "Alex@Mail.example")));
        assertFalse(profiles.save(new UserProfile("alex", "other@mail.example")), "ids are unique");
        assertEquals("alex", profiles.findByEmail("alex@mail.example").userId());
        assertTrue(profiles.update("alex", new UserProfile("alex", "new@mail.example")));
        // After an update the old email no longer finds the profile, so the email index is
        // replaced, not added to.
        assertNull(profiles.findByEmail("alex@mail.example"));
        // The new email is found in any case.
        assertEquals("alex", profiles.findByEmail("NEW@mail.example").userId());
        assertTrue(profiles.delete("alex"));
        // Deleting the profile also drops its email from the lookup.
        assertNull(profiles.findByEmail("new@mail.example"));

        PreferenceStore preferences = require(PreferenceStore.class);
        preferences.setPreference("alex", "theme", "dark");
        assertEquals("dark", preferences.getPreference("alex", "theme"));
        preferences.clearPreferences("alex");
        // After clearing, the key reports as absent, not merely as empty.
        assertFalse(preferences.hasPreference("alex", "theme"));

        DeviceRegistry devices = require(DeviceRegistry.class);
        assertTrue(devices.registerDevice("alex", "dev-1", "Laptop", "linux"));
        // The device id is already registered to alex, so sam cannot register it.
        assertFalse(devices.registerDevice("sam", "dev-1", "Laptop", "linux"), "a device has one owner");
        assertEquals("Laptop", devices.getUserDevices("alex").getFirst().deviceName());
        // A user who does not own the device cannot remove it, and it stays registered.
        assertFalse(devices.removeDevice("sam", "dev-1"), "only its owner removes a device");
        assertTrue(devices.removeDevice("alex", "dev-1"));
        assertTrue(devices.getUserDevices("alex").isEmpty());
    }
}
