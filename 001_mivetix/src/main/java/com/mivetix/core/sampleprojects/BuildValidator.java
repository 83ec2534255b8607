/*
 * Checks sample projects against an expected SDK version and keeps a per-project history of
 * results. Projects that pass are written back to the repository marked as validated. validateAll
 * runs validate over the repository's projects for one version, and getFailedProjects reads the
 * validated flag that validate sets.
 */
package com.mivetix.core.sampleprojects;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuildValidator {
    private static final Logger log = LoggerFactory.getLogger(BuildValidator.class);

    private final ProjectRepository repository;
    private final ConcurrentHashMap<String, List<ValidationResult>> validationHistory = new ConcurrentHashMap<>();

    public BuildValidator(ProjectRepository repository) {
        this.repository = repository;
    }

    public ValidationResult validate(SampleProject project, String sdkVersion) {
        // Gathers all errors rather than stopping at the first, so one result can list several.
        List<String> errors = new ArrayList<>();
        if (project.name() == null || project.name().isBlank()) {
            errors.add("Project name is empty");
        }
        if (project.sdkVersion() == null || project.sdkVersion().isBlank()) {
            errors.add("SDK version is empty");
        }
        // A null project version skips this check, leaving only the empty error. A blank ""
        // against expected "1.2" gets both the empty and the mismatch errors. A project at "1.3"
        // checked against "1.2" fails with "expected 1.2 but got 1.3".
        if (project.sdkVersion() != null && !project.sdkVersion().equals(sdkVersion)) {
            errors.add("SDK version mismatch: expected " + sdkVersion + " but got " + project.sdkVersion());
        }

        boolean passed = errors.isEmpty();
        ValidationResult result = new ValidationResult(project.id(), passed, sdkVersion, List.copyOf(errors), System.currentTimeMillis());

        // History is kept for failures too, in call order.
        validationHistory.computeIfAbsent(project.id(), k -> new CopyOnWriteArrayList<>()).add(result);

        if (passed) {
            // Rebuilds the record with true and the current time in its last two components.
            // Failed projects are not saved, so a previously stored true flag stays.
            SampleProject updated = new SampleProject(
                    project.id(), project.name(), project.description(), project.level(),
                    project.sdkVersion(), project.category(), project.tags(), project.author(),
                    true, System.currentTimeMillis()
            );
            repository.save(updated);
        }

        log.info("Project {} validation: {}", project.id(), passed ? "PASSED" : "FAILED");
        return result;
    }

    public List<ValidationResult> validateAll(String sdkVersion) {
        // Projects are selected by equal SDK version, so the mismatch check never fires here. Only
        // name or empty-version errors can fail them.
        List<SampleProject> projects = repository.findBySdkVersion(sdkVersion);
        return projects.stream()
                .map(p -> validate(p, sdkVersion))
                .toList();
    }

    public List<String> getFailedProjects(String sdkVersion) {
        return repository.findBySdkVersion(sdkVersion).stream()
                .filter(p -> !p.validated())
                .map(SampleProject::id)
                .toList();
    }

    public List<ValidationResult> getValidationHistory(String projectId) {
        // Returns a copy of the history, or an empty list for unknown ids.
        return List.copyOf(validationHistory.getOrDefault(projectId, List.of()));
    }
}
