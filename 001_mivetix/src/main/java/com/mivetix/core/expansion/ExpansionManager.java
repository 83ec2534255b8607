package com.mivetix.core.expansion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

/**
 * Owns its own registry, reservation service, validator and diagnostics. Two managers share no
 * state.
 */
public class ExpansionManager {

    private static final Logger log = LoggerFactory.getLogger(ExpansionManager.class);

    private final ExtensionPointRegistry extensionPointRegistry = new ExtensionPointRegistry();
    private final NamespaceReservationService namespaceReservationService = new NamespaceReservationService();
    private final ArchitectureValidator architectureValidator = new ArchitectureValidator();
    private final ExpansionDiagnostics diagnostics = new ExpansionDiagnostics();

    /**
     * Register a new extension point.
     *
     * @param name        the extension point name
     * @param description the extension point description
     * @param version     the version string
     * @return the generated extension point
     */
    public ExtensionPoint registerExtensionPoint(String name, String description, String version) {
        ExtensionPoint point = extensionPointRegistry.register(name, description, version);
        // Counted only after register returns. If registration throws, the diagnostics count is
        // unchanged.
        diagnostics.recordExtensionPointRegistered();
        log.info("Extension point registered via manager: {}", point.extensionId());
        return point;
    }

    /**
     * List all registered extension points.
     *
     * @return list of extension points
     */
    public List<ExtensionPoint> getExtensionPoints() {
        return extensionPointRegistry.list();
    }

    /**
     * Reserve a namespace.
     *
     * @param namespace   the namespace to reserve
     * @param owner       the owner identifier
     * @param description the reservation description
     * @return the reserved namespace, or null if already reserved
     */
    public ReservedNamespace reserveNamespace(String namespace, String owner, String description) {
        ReservedNamespace reserved = namespaceReservationService.reserve(namespace, owner, description);
        // Only successful reservations are counted. A refused duplicate returns null and leaves
        // the counter unchanged.
        if (reserved != null) {
            diagnostics.recordNamespaceReserved();
        }
        return reserved;
    }

    /**
     * List all reserved namespaces.
     *
     * @return list of reserved namespaces
     */
    public List<ReservedNamespace> getReservedNamespaces() {
        return namespaceReservationService.getReservations();
    }

    /**
     * Check whether a namespace is available for reservation.
     *
     * @param namespace the namespace to check
     * @return true if available, false if already reserved
     */
    public boolean checkAvailability(String namespace) {
        // Only a snapshot. Another caller can reserve the name before this caller reserves it, so
        // reserveNamespace's null return is the deciding answer.
        return namespaceReservationService.isAvailable(namespace);
    }

    /**
     * Generate an architecture report.
     *
     * @return the architecture report
     */
    public ArchitectureReport getArchitectureReport() {
        return architectureValidator.generateArchitectureReport();
    }

    /**
     * The validator the architecture report is made from, where modules are registered and
     * validated.
     */
    public ArchitectureValidator getArchitectureValidator() {
        return architectureValidator;
    }

    public ExpansionDiagnostics getDiagnostics() {
        return diagnostics;
    }
}
