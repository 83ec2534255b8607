/*
 * Fronts the partner program by tying together the registry, the contract and campaign managers
 * and the diagnostics passed in by the caller. It also keeps its own in-memory maps of
 * applications and API keys. Operations that create something for a partner first check that the
 * partner exists in the registry; if it does not, they record an error in diagnostics and throw
 * IllegalArgumentException. Approval, signing and submission also increment the diagnostics
 * counters, so the report reflects calls made through this class and not calls made directly on
 * the collaborators obtained from the getters.
 */
package com.mivetix.core.partner;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PartnerProgramManager {
    private static final Logger log = LoggerFactory.getLogger(PartnerProgramManager.class);
    private final PartnerRegistry registry;
    private final ContractManager contractManager;
    private final CampaignManager campaignManager;
    private final PartnerDiagnostics diagnostics;
    private final Map<String, PartnerApplication> applications = new ConcurrentHashMap<>();
    /**
     * Holds at most one key per partner id; a new key replaces the old one.
     */
    private final Map<String, String> apiKeys = new ConcurrentHashMap<>();

    public PartnerProgramManager(PartnerRegistry registry, ContractManager contractManager,
                                  CampaignManager campaignManager, PartnerDiagnostics diagnostics) {
        this.registry = registry;
        this.contractManager = contractManager;
        this.campaignManager = campaignManager;
        this.diagnostics = diagnostics;
    }

    public PartnerRegistry getRegistry() { return registry; }
    public ContractManager getContractManager() { return contractManager; }
    public CampaignManager getCampaignManager() { return campaignManager; }
    public PartnerDiagnostics getDiagnostics() { return diagnostics; }

    public boolean submitApplication(PartnerApplication application) {
        // Applications are keyed by their own id, so resubmitting the same id overwrites the
        // earlier one. Every call still counts as a new application and returns true.
        applications.put(application.id(), application);
        diagnostics.recordApplication();
        log.info("Partner application submitted: {}", application.id());
        return true;
    }

    public String getApplicationStatus(String applicationId) {
        PartnerApplication app = applications.get(applicationId);
        // Returns null for an unknown id. No method here changes an application's status after
        // submission.
        return app != null ? app.status() : null;
    }

    public boolean approvePartner(String partnerId) {
        PartnerRecord partner = registry.get(partnerId);
        if (partner == null) return false;
        // Rebuilds the record with approved set to true and approvedAt set to now, keeping name,
        // email, company and tier. Calling it again refreshes approvedAt.
        registry.update(partnerId, new PartnerRecord(partner.id(), partner.name(),
                partner.email(), partner.company(), partner.tier(), true,
                System.currentTimeMillis()));
        diagnostics.recordPartnerApproved();
        log.info("Partner approved: {}", partnerId);
        return true;
    }

    public ContractRecord createContract(String partnerId, String terms) {
        // The check is existence in the registry only; the approved flag is not consulted.
        if (registry.get(partnerId) == null) {
            diagnostics.recordError("createContract", "Partner not found: " + partnerId);
            throw new IllegalArgumentException("Partner not found: " + partnerId);
        }
        return contractManager.create(partnerId, terms);
    }

    /**
     * Signs through the contract manager and counts the signature; false for an unknown contract.
     */
    public boolean signContract(String contractId) {
        boolean signed = contractManager.sign(contractId);
        if (signed) diagnostics.recordContractSigned();
        return signed;
    }

    public ContractRecord getContract(String contractId) {
        return contractManager.get(contractId);
    }

    public CampaignRecord createCampaign(String partnerId, String name, double budget) {
        if (registry.get(partnerId) == null) {
            diagnostics.recordError("createCampaign", "Partner not found: " + partnerId);
            throw new IllegalArgumentException("Partner not found: " + partnerId);
        }
        return campaignManager.create(partnerId, name, budget);
    }

    public PartnerRevenue getRevenue(String partnerId) {
        // Returns zeroed figures in USD for any id, without looking the partner up.
        return new PartnerRevenue(partnerId, 0.0, 0.0, 0.0, "USD");
    }

    public String generateApiKey(String partnerId) {
        if (registry.get(partnerId) == null) {
            diagnostics.recordError("generateApiKey", "Partner not found: " + partnerId);
            throw new IllegalArgumentException("Partner not found: " + partnerId);
        }
        // The key is a fixed prefix followed by the 32 hex digits of a random UUID with its dashes
        // removed.
        String key = "hcp_" + UUID.randomUUID().toString().replace("-", "");
        apiKeys.put(partnerId, key);
        log.info("API key generated for partner: {}", partnerId);
        return key;
    }

    public boolean revokeApiKey(String partnerId) {
        // Returns true only when a key existed, so revoking twice returns false the second time.
        String removed = apiKeys.remove(partnerId);
        if (removed != null) {
            log.info("API key revoked for partner: {}", partnerId);
            return true;
        }
        return false;
    }
}
