package com.mivetix.core.expansion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchitectureValidator {

    private static final Logger log = LoggerFactory.getLogger(ArchitectureValidator.class);

    /**
     * Holds the caller's list as passed, not a copy.
     */
    private final ConcurrentHashMap<String, List<String>> moduleDependencies = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ValidationResult> validationResults = new ConcurrentHashMap<>();

    /**
     * Register a module with its dependencies.
     *
     * @param moduleName   the name of the module
     * @param dependencies the names of modules this module depends on
     */
    public void registerModule(String moduleName, List<String> dependencies) {
        // Re-registering a module replaces its earlier dependency list. ConcurrentHashMap rejects
        // a null name or null list with a NullPointerException.
        moduleDependencies.put(moduleName, dependencies);
    }

    /**
     * Validate that a module exists and all its declared dependencies are also registered.
     *
     * @param moduleName the module to validate
     * @return a validation result
     */
    public ValidationResult validateModule(String moduleName) {
        List<String> deps = moduleDependencies.get(moduleName);
        if (deps == null) {
            // An unknown module's failure is still recorded, so it counts as failed in the report
            // even though it is not a registered module.
            ValidationResult result = new ValidationResult(moduleName, false,
                    List.of("Module not found"), System.currentTimeMillis());
            validationResults.put(moduleName, result);
            return result;
        }

        ArrayList<String> errors = new ArrayList<>();
        // Checks only that each direct dependency is registered. Transitive gaps and cycles are
        // not detected.
        for (String dep : deps) {
            if (!moduleDependencies.containsKey(dep)) {
                errors.add("Missing dependency: " + dep);
            }
        }

        boolean valid = errors.isEmpty();
        ValidationResult result = new ValidationResult(moduleName, valid, errors, System.currentTimeMillis());
        // Overwrites any earlier result, so the report reflects each module's latest validation
        // only.
        validationResults.put(moduleName, result);
        log.info("Module validated: {} valid={}", moduleName, valid);
        return result;
    }

    /**
     * Check that both modules are registered and neither directly depends on the other.
     *
     * @param moduleA the first module
     * @param moduleB the second module
     * @return true if both are registered and neither depends on the other
     */
    public boolean checkCompatibility(String moduleA, String moduleB) {
        List<String> depsA = moduleDependencies.get(moduleA);
        List<String> depsB = moduleDependencies.get(moduleB);

        if (depsA == null || depsB == null) {
            return false;
        }

        // Compatible if neither depends on the other
        return !depsA.contains(moduleB) && !depsB.contains(moduleA);
    }

    /**
     * Get the list of dependency names for a given module.
     *
     * @param moduleName the module name
     * @return list of dependency names, or empty list if module not found
     */
    public List<String> checkDependencies(String moduleName) {
        List<String> deps = moduleDependencies.get(moduleName);
        if (deps == null) {
            return List.of();
        }
        // Returns a copy so callers cannot change the stored list.
        return List.copyOf(deps);
    }

    /**
     * Generate an architecture report covering all registered modules.
     *
     * @return the architecture report
     */
    public ArchitectureReport generateArchitectureReport() {
        ArrayList<String> moduleNames = new ArrayList<>(moduleDependencies.keySet());
        ConcurrentHashMap<String, List<String>> depMap = new ConcurrentHashMap<>();
        moduleDependencies.forEach(depMap::put);
        // validated and failed cover only modules that were validated, including unknown names.
        // Their sum can differ from the module count.
        long validated = validationResults.values().stream().filter(ValidationResult::valid).count();
        long failed = validationResults.values().stream().filter(r -> !r.valid()).count();
        return new ArchitectureReport(
                moduleNames.size(),
                (int) validated,
                (int) failed,
                moduleNames,
                Map.copyOf(depMap));
    }
}
