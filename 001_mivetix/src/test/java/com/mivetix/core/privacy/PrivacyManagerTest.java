/*
 * Checks the privacy manager of a running core: per-user consent flags, data classification with a
 * fallback category, the user data report, and account deletion that clears consents.
 */
package com.mivetix.core.privacy;

import com.mivetix.core.authservice.RunningCore;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PrivacyManagerTest extends RunningCore {

    @Test
    void consentClassificationReportAndDeletion() {
        PrivacyManager privacy = require(PrivacyManager.class);
        privacy.setConsent("alex", "analytics", true);
        privacy.setConsent("alex", "ads", false);
        assertTrue(privacy.hasConsent("alex", "analytics"));
        assertFalse(privacy.hasConsent("alex", "ads"));
        // A user with no recorded consent reads as not consenting.
        assertFalse(privacy.hasConsent("sam", "analytics"));

        DataClass location = privacy.getDataClassification("location");
        assertEquals("sensitive", location.category());
        assertEquals(180, location.retentionDays());
        // An unknown data type gets the "unclassified" category instead of failing.
        assertEquals("unclassified", privacy.getDataClassification("shoe-size").category());

        DataReport report = privacy.getUserDataReport("alex");
        assertEquals(true, report.consents().get("analytics"));
        // The report is expected to list shoe-size, a type that was only ever passed to
        // getDataClassification above.
        assertTrue(report.dataClasses().stream().anyMatch(c -> c.dataType().equals("shoe-size")));

        // Deletion succeeds and removes the user's consents, so the earlier true consent now reads
        // false and the report's consent map is empty.
        assertTrue(privacy.requestAccountDeletion("alex"));
        assertFalse(privacy.hasConsent("alex", "analytics"));
        assertTrue(privacy.getUserDataReport("alex").consents().isEmpty());
    }
}
