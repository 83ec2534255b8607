/*
 * Fronts the sample-project catalogue. Registration and lookups go to the repository, and
 * validation goes through the build validator. Each registration and each validation outcome is
 * counted in the diagnostics. All three collaborators are passed in, so status and searches see
 * the validator's saves only when the validator was built on the same repository.
 */
package com.mivetix.core.sampleprojects;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;

public class SampleProjectsManager {
    private static final Logger log = LoggerFactory.getLogger(SampleProjectsManager.class);

    private final ProjectRepository repository;
    private final BuildValidator buildValidator;
    private final SampleProjectsDiagnostics diagnostics;

    public SampleProjectsManager(ProjectRepository repository, BuildValidator buildValidator, SampleProjectsDiagnostics diagnostics) {
        this.repository = repository;
        this.buildValidator = buildValidator;
        this.diagnostics = diagnostics;
    }

    /**
     * Synchronized so that two registrations of the same id cannot both pass the existence check.
     * Saves made directly on the repository bypass this lock.
     */
    public synchronized boolean registerProject(SampleProject project) {
        // Duplicates are refused rather than overwritten, unlike a plain repository save.
        if (repository.findById(project.id()) != null) {
            log.warn("Project already exists: {}", project.id());
            return false;
        }
        repository.save(project);
        diagnostics.recordProjectRegistered();
        log.info("Project registered: {}", project.id());
        return true;
    }

    public SampleProject getProject(String projectId) {
        return repository.findById(projectId);
    }

    public List<SampleProject> searchProjects(String query) {
        return repository.search(query);
    }

    public List<SampleProject> getProjectsByLevel(String level) {
        return repository.findByLevel(level);
    }

    public List<SampleProject> getProjectsBySdkVersion(String sdkVersion) {
        return repository.findBySdkVersion(sdkVersion);
    }

    public List<ValidationResult> validateProjects(String sdkVersion) {
        List<ValidationResult> results = buildValidator.validateAll(sdkVersion);
        // The diagnostics count one outcome per returned result.
        results.forEach(r -> diagnostics.recordProjectValidated(r.passed()));
        log.info("Validated {} projects for SDK {}", results.size(), sdkVersion);
        return results;
    }

    public ProjectCatalogueStatus getProjectStatus() {
        // The count and the list are read separately, so a concurrent save can make them differ.
        int total = repository.count();
        List<SampleProject> all = repository.findAll();
        int validated = (int) all.stream().filter(SampleProject::validated).count();
        // The last two status values are always 0.
        return new ProjectCatalogueStatus(total, validated, 0, 0);
    }
}
