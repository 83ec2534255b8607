package com.mivetix.core.enterpriseedition;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;

/**
 * Facade for the enterprise edition subsystem, coordinating organizations,
 * policies, devices, deployments, and diagnostics.
 */
public class EnterpriseManager {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseManager.class);

    private final OrganizationService organizationService;
    private final PolicyEngine policyEngine;
    private final DeviceManagementService deviceManagementService;
    private final DeploymentService deploymentService;
    private final EnterpriseDiagnostics diagnostics;

    /**
     * Create a new EnterpriseManager with the given service dependencies.
     */
    public EnterpriseManager(OrganizationService organizationService,
                             PolicyEngine policyEngine,
                             DeviceManagementService deviceManagementService,
                             DeploymentService deploymentService,
                             EnterpriseDiagnostics diagnostics) {
        this.organizationService = organizationService;
        this.policyEngine = policyEngine;
        this.deviceManagementService = deviceManagementService;
        this.deploymentService = deploymentService;
        this.diagnostics = diagnostics;
    }

    /**
     * Register a new organization.
     *
     * @param name    the organization name
     * @param adminId the admin identifier
     * @return the created organization record
     */
    public OrganizationRecord registerOrganization(String name, String adminId) {
        OrganizationRecord record = organizationService.create(name, adminId);
        diagnostics.recordOrganizationCreated();
        log.info("EnterpriseManager: organization registered - {}", record.organizationId());
        return record;
    }

    /**
     * Create a new policy for an organization.
     *
     * @param organizationId the organization identifier
     * @param name           the policy name
     * @param rules          the policy rules
     * @return the created policy record
     */
    public PolicyRecord createPolicy(String organizationId, String name, String rules) {
        // The organization's existence is not checked here or in PolicyEngine.createPolicy.
        PolicyRecord record = policyEngine.createPolicy(organizationId, name, rules);
        diagnostics.recordPolicyCreated();
        log.info("EnterpriseManager: policy created - {}", record.policyId());
        return record;
    }

    /**
     * Enroll a device into an organization.
     *
     * @param organizationId the organization identifier
     * @param deviceId       the device identifier
     * @param deviceName     the device name
     * @return the device enrollment record
     */
    public DeviceEnrollment enrollDevice(String organizationId, String deviceId, String deviceName) {
        // Re-enrolling a device id counts again here, even though the service only replaces its
        // record.
        DeviceEnrollment enrollment = deviceManagementService.enrollDevice(organizationId, deviceId, deviceName);
        diagnostics.recordDeviceEnrolled();
        log.info("EnterpriseManager: device enrolled - {}", deviceId);
        return enrollment;
    }

    /**
     * Create a deployment job for an organization.
     *
     * @param organizationId the organization identifier
     * @param packageId      the package identifier
     * @param deviceIds      the list of target device identifiers
     * @return the created deployment job
     */
    public DeploymentJob createDeploymentJob(String organizationId, String packageId, List<String> deviceIds) {
        DeploymentJob job = deploymentService.createJob(organizationId, packageId, deviceIds);
        // One job counts as one deployment, however many devices it targets.
        diagnostics.recordDeployment();
        log.info("EnterpriseManager: deployment job created - {}", job.jobId());
        return job;
    }

    /**
     * Get a compliance report for an organization.
     *
     * @param organizationId the organization identifier
     * @return the compliance report, or null if organization not found
     */
    public ComplianceReport getComplianceReport(String organizationId) {
        OrganizationRecord org = organizationService.get(organizationId);
        if (org == null) return null;
        // An organization with no policies gives a report with all counts at zero.
        List<PolicyResult> results = policyEngine.evaluateAll(organizationId);
        // The count never exceeds the list size, so the int cast cannot lose value. For example, 5
        // results with 3 compliant give 2 violating.
        int compliant = (int) results.stream().filter(PolicyResult::compliant).count();
        int violating = results.size() - compliant;
        return new ComplianceReport(organizationId, results.size(), compliant, violating, results, Instant.now());
    }

    /**
     * Get the device fleet for an organization.
     *
     * @param organizationId the organization identifier
     * @return the list of enrolled devices
     */
    public List<DeviceEnrollment> getDeviceFleet(String organizationId) {
        // There is no organization check here, so an unknown id gives an empty list.
        return deviceManagementService.getOrganizationDevices(organizationId);
    }
}
