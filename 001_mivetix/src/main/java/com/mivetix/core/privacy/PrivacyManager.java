/*
 * Acts as the front for the privacy components. It builds one ConsentManager, DataClassifier,
 * DataLifecycleManager and PrivacyDiagnostics, routes calls to them, and counts events in the
 * diagnostics. The lifecycle manager is given the same classifier, so types classified here show
 * up in its retention and archive checks. Account deletion counts the request, schedules an
 * immediate deletion, then revokes every consent.
 */
package com.mivetix.core.privacy;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;

public class PrivacyManager {

    private static final Logger log = LoggerFactory.getLogger(PrivacyManager.class);

    private final ConsentManager consentManager;
    private final DataClassifier dataClassifier;
    private final DataLifecycleManager dataLifecycleManager;
    private final PrivacyDiagnostics diagnostics;

    public PrivacyManager() {
        this.consentManager = new ConsentManager();
        this.dataClassifier = new DataClassifier();
        this.dataLifecycleManager = new DataLifecycleManager(dataClassifier);
        this.diagnostics = new PrivacyDiagnostics();
    }

    public DataClass getDataClassification(String dataType) {
        // classify stores a 90-day unclassified entry for an unknown type, so asking about a type
        // adds it to later getUserDataReport results.
        return dataClassifier.classify(dataType);
    }

    public void setConsent(String userId, String purpose, boolean granted) {
        consentManager.setConsent(userId, purpose, granted);
        diagnostics.recordConsentChange();
    }

    public boolean hasConsent(String userId, String purpose) {
        return consentManager.hasConsent(userId, purpose);
    }

    public List<DataClass> getUserDataClasses(String userId) {
        return dataClassifier.getAllClassifications();
    }

    public DataReport getUserDataReport(String userId) {
        List<DataClass> dataClasses = dataClassifier.getAllClassifications();
        Map<String, Boolean> consents = consentManager.getAllConsents(userId);
        // Every report carries the same fixed policy label.
        String retentionPolicy = "standard";
        return new DataReport(userId, dataClasses, consents, retentionPolicy);
    }

    public boolean requestDataExport(String userId) {
        diagnostics.recordDataExport();
        log.info("Data export requested for user {}", userId);
        return true;
    }

    public boolean requestAccountDeletion(String userId) {
        diagnostics.recordDeletionRequest();
        // A delay of 0 makes the deletion due at once, but it is only cleared when
        // processPendingDeletions next runs.
        dataLifecycleManager.scheduleDeletion(userId, 0);
        consentManager.revokeAll(userId);
        log.info("Account deletion requested for user {}", userId);
        return true;
    }
}
