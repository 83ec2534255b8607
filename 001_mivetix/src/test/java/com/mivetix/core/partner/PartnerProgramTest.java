/*
 * Walks a partner through the partner program service of a bootstrapped core. The steps are an
 * application and its status, registry entry and approval, a contract from draft to signed, a
 * campaign, zero revenue, API key issue and revocation, and finally the diagnostics report.
 * Registry lookups, contracts and keys are all tied to the id the registry assigns.
 */
package com.mivetix.core.partner;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class PartnerProgramTest {

    @TempDir
    Path configDir;

    @Test
    void aPartnerAppliesIsApprovedSignsAContractAndSeesItsPayouts() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PartnerProgramManager partners = core.services().require(PartnerProgramManager.class);
            partners.submitApplication(new PartnerApplication("app-1", "Ada", "ada@studio.test", "Studio", "pending"));
            assertEquals("pending", partners.getApplicationStatus("app-1"));
            // An unknown application id gives null rather than an exception.
            assertNull(partners.getApplicationStatus("app-2"));

            PartnerRecord ada = partners.getRegistry().register("Ada", "ada@studio.test", "Studio", "Gold");
            // Registry entries start unapproved; approvePartner returns false for an id the
            // registry does not know.
            assertFalse(ada.approved());
            assertTrue(partners.approvePartner(ada.id()));
            assertTrue(partners.getRegistry().get(ada.id()).approved());
            assertFalse(partners.approvePartner("nobody"));
            // The partner registered as "Gold" is found by "gold", so tier lookup ignores case.
            assertEquals(1, partners.getRegistry().getByTier("gold").size());

            ContractRecord contract = partners.createContract(ada.id(), "20% of sales");
            assertEquals("draft", contract.status());
            assertTrue(partners.signContract(contract.id()));
            assertEquals("signed", partners.getContract(contract.id()).status());
            // Signing changes the status from "draft" to "signed" and stores a positive signedAt.
            assertTrue(partners.getContract(contract.id()).signedAt() > 0);
            // A contract for an unregistered partner is refused with an exception.
            assertThrows(IllegalArgumentException.class, () -> partners.createContract("nobody", "x"));

            assertEquals(500.0, partners.createCampaign(ada.id(), "Launch", 500.0).budget());
            // A new partner's revenue is all zeros in USD.
            assertEquals(new PartnerRevenue(ada.id(), 0.0, 0.0, 0.0, "USD"), partners.getRevenue(ada.id()));
            String key = partners.generateApiKey(ada.id());
            assertTrue(key.startsWith("hcp_") && key.length() == 36);
            // Revocation succeeds once; with no key left, it returns false.
            assertTrue(partners.revokeApiKey(ada.id()));
            assertFalse(partners.revokeApiKey(ada.id()));

            // Each of the report's four values is 1 for the single partner and the objects created
            // above.
            assertEquals(new PartnerReport(1, 1, 1, 1), partners.getDiagnostics().generateReport());
        } finally {
            core.shutdown();
        }
    }
}
