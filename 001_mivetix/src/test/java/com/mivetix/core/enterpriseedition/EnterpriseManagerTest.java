/*
 * Checks compliance reporting, device enrollment and deployment jobs. Policies are scoped by
 * organization id, so the one created for "other-org" is not counted. A policy with blank rules is
 * reported as non-compliant with a single violation.
 */
package com.mivetix.core.enterpriseedition;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EnterpriseManagerTest {

    @TempDir
    Path configDir;

    @Test
    void complianceReportEvaluatesTheOrganizationsPolicies() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            EnterpriseManager enterprise = core.services().require(EnterpriseManager.class);
            OrganizationRecord org = enterprise.registerOrganization("Acme", "admin1");
            enterprise.createPolicy(org.organizationId(), "Mods", "approved-only");
            // Rules made of one space count as no rules, so blank text is treated like empty text.
            PolicyRecord empty = enterprise.createPolicy(org.organizationId(), "Chat", " ");
            enterprise.createPolicy("other-org", "Other", "");

            ComplianceReport report = enterprise.getComplianceReport(org.organizationId());
            assertEquals(2, report.totalPolicies());
            assertEquals(1, report.compliantPolicies());
            PolicyResult violating = report.results().stream().filter(r -> !r.compliant()).findFirst().orElseThrow();
            assertEquals(empty.policyId(), violating.policyId());
            assertEquals(List.of("Policy has no rules defined"), violating.violations());
            // An unregistered organization id gives no report.
            assertNull(enterprise.getComplianceReport("unknown"));

            enterprise.enrollDevice(org.organizationId(), "d1", "Lab PC 1");
            enterprise.enrollDevice(org.organizationId(), "d2", "Lab PC 2");
            // Device ids are sorted before comparing, so the fleet's own order is not relied on.
            assertEquals(List.of("d1", "d2"), enterprise.getDeviceFleet(org.organizationId()).stream()
                    .map(DeviceEnrollment::deviceId).sorted().toList());
            DeploymentJob job = enterprise.createDeploymentJob(org.organizationId(), "pack-1", List.of("d1", "d2"));
            // A new job starts as "pending" and keeps its device ids in the order given.
            assertEquals("pending", job.status());
            assertEquals(List.of("d1", "d2"), job.deviceIds());
        } finally {
            core.shutdown();
        }
    }
}
