/*
 * Keeps a concurrent registry that maps each module id to a ModuleContainerImpl. Lifecycle work is
 * routed through a ModuleIsolator, which returns success flags and keeps the failures that
 * getModuleFailures exposes. loadAllInOrder sorts the registered containers with DependencySorter,
 * validates each one and enables it through the isolator while ModuleStartupProfiler times it.
 * reload, enableModule and disableModule also go through the isolator, and each returns false for
 * an unknown id or a failed step.
 */
package com.mivetix.core.module;

import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleManager;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.module.graph.DependencySorter;
import com.mivetix.core.module.graph.ModuleDependencyException;
import com.mivetix.core.module.isolator.ModuleIsolator;
import com.mivetix.core.module.profiler.ModuleStartupProfiler;
import com.mivetix.core.module.validator.ModuleValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Implementation of ModuleManager.
 * <p>
 * Thread-safe registry for module management with dependency ordering,
 * validation, isolation, and profiling capabilities.
 */
public class ModuleManagerImpl implements ModuleManager {

    private static final Logger log = LoggerFactory.getLogger(ModuleManagerImpl.class);

    /**
     * Keyed by module.id(). ConcurrentHashMap rejects null keys, so a module whose id is null
     * throws NullPointerException on register.
     */
    private final Map<String, ModuleContainer> modules = new ConcurrentHashMap<>();
    private final DependencySorter dependencySorter;
    private final ModuleValidator moduleValidator;
    private final ModuleIsolator moduleIsolator;
    private final ModuleStartupProfiler moduleStartupProfiler;

    /**
     * Constructor with default new components.
     */
    public ModuleManagerImpl() {
        this.dependencySorter = new DependencySorter();
        this.moduleValidator = new ModuleValidator(this);
        this.moduleIsolator = new ModuleIsolator();
        this.moduleStartupProfiler = new ModuleStartupProfiler();
    }

    /**
     * Constructor with injected components.
     */
    public ModuleManagerImpl(DependencySorter dependencySorter, ModuleValidator moduleValidator, 
                           ModuleIsolator moduleIsolator, ModuleStartupProfiler moduleStartupProfiler) {
        // A null argument falls back to a fresh default, so callers can inject only the components
        // they want to replace.
        this.dependencySorter = dependencySorter != null ? dependencySorter : new DependencySorter();
        this.moduleValidator = moduleValidator != null ? moduleValidator : new ModuleValidator(this);
        this.moduleIsolator = moduleIsolator != null ? moduleIsolator : new ModuleIsolator();
        this.moduleStartupProfiler = moduleStartupProfiler != null ? moduleStartupProfiler : new ModuleStartupProfiler();
    }

    /**
     * Returns the dependency sorter.
     */
    public DependencySorter dependencySorter() {
        return dependencySorter;
    }

    /**
     * Returns the module validator.
     */
    public ModuleValidator moduleValidator() {
        return moduleValidator;
    }

    /**
     * Returns the module isolator.
     */
    public ModuleIsolator moduleIsolator() {
        return moduleIsolator;
    }

    /**
     * Returns the module startup profiler.
     */
    public ModuleStartupProfiler moduleStartupProfiler() {
        return moduleStartupProfiler;
    }

    @Override
    public void register(HeroModule module) {
        String id = module.id();
        // A duplicate id throws IllegalArgumentException and leaves the existing container in
        // place. ModuleLoader.load catches this and only logs it.
        if (modules.containsKey(id)) {
            throw new IllegalArgumentException("Module already registered: " + id);
        }

        ModuleContainer container = new ModuleContainerImpl(module);
        modules.put(id, container);
    }

    @Override
    public void unregister(String id) {
        // The container is removed before it is disabled. It stays removed even if safeDisable
        // reports failure.
        ModuleContainer container = modules.remove(id);
        if (container != null && container.isEnabled()) {
            // Disable safely with isolation
            moduleIsolator.safeDisable(container);
        }
    }

    @Override
    public Optional<ModuleContainer> get(String id) {
        return Optional.ofNullable(modules.get(id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends HeroModule> Optional<T> getByType(Class<T> type) {
        // ConcurrentHashMap iteration order is unspecified. When several registered modules match
        // the type, which one comes back does not follow registration order.
        return modules.values().stream()
                .map(ModuleContainer::module)
                .filter(type::isInstance)
                .map(m -> (T) m)
                .findFirst();
    }

    @Override
    public List<ModuleContainer> getAll() {
        // Returns an unmodifiable snapshot, so later register or unregister calls do not change a
        // list that callers already hold.
        return List.copyOf(modules.values());
    }

    @Override
    public Set<ModuleContainer> getByCategory(ModuleCategory category) {
        // Categories are compared with ==, so a module matches only when its category() returns
        // the same instance.
        return modules.values().stream()
                .filter(m -> m.module().category() == category)
                .collect(Collectors.toSet());
    }

    @Override
    public int enabledCount() {
        // Counts the enabled state at the moment of the call. Enables that happen concurrently may
        // or may not be included.
        return (int) modules.values().stream()
                .filter(ModuleContainer::isEnabled)
                .count();
    }

    @Override
    public int loadedCount() {
        return modules.size();
    }

    /**
     * Sorts all registered modules by dependencies and enables them in that order.
     * Rethrows ModuleDependencyException if sorting fails.
     */
    public void loadAllInOrder() {
        // The values are copied into a fixed list, so the sorter works on one snapshot of the
        // registry.
        List<ModuleContainer> allContainers = new ArrayList<>(modules.values());
        
        List<ModuleContainer> sorted;
        try {
            sorted = dependencySorter.sort(allContainers);
        } catch (ModuleDependencyException e) {
            log.error(e, "Failed to sort modules by dependencies");
            // The error is logged and then rethrown before any module is enabled. clearPending
            // below is skipped in that case.
            throw e;
        }

        // Enable in order with validation and profiling
        log.info("Loading {} modules in dependency order", sorted.size());
        
        for (ModuleContainer container : sorted) {
            HeroModule module = container.module();
            
            // Validate module
            ModuleValidator.ValidationResult validationResult = moduleValidator.validate(module);
            // An invalid module is recorded as a failure in the isolator and skipped. Modules
            // sorted after it are still validated and enabled.
            if (!validationResult.valid()) {
                log.error("Module validation failed for {}: {}", module.id(), validationResult.errors());
                moduleIsolator.recordFailure(module.id(), 
                    new RuntimeException("Validation failed: " + validationResult.errors()));
                continue;
            }

            // Log warnings
            if (!validationResult.warnings().isEmpty()) {
                for (String warning : validationResult.warnings()) {
                    log.warn("Module {}: {}", module.id(), warning);
                }
            }

            // Start profiling and enable safely
            moduleStartupProfiler.startModule(container.id());
            boolean success = moduleIsolator.safeEnable(container);
            // endModule runs whether or not the enable succeeded and returns the elapsed
            // milliseconds. Only successes are logged here; failures are left to the isolator.
            long ms = moduleStartupProfiler.endModule(container.id());

            if (success) {
                log.info("Enabled module: {} ({}) [{}ms]", 
                    container.module().name(), container.id(), ms);
            }
        }

        // Runs only after every sorted container has been processed.
        moduleValidator.clearPending();
    }

    /**
     * Disables and re-enables a module.
     *
     * @param id module ID to reload
     * @return true if reload was successful
     */
    public boolean reload(String id) {
        ModuleContainer container = modules.get(id);
        if (container == null) {
            log.error("Cannot reload unknown module: {}", id);
            return false;
        }

        log.info("Reloading module: {} ({})", container.module().name(), id);

        // Disable safely
        if (container.isEnabled()) {
            // If the disable fails, the reload stops here without trying to enable again and
            // returns false.
            boolean disabled = moduleIsolator.safeDisable(container);
            if (!disabled) {
                log.error("Failed to disable module: {}", id);
                return false;
            }
        }

        // Re-enable with profiling
        moduleStartupProfiler.startModule(id + "_reload");
        // A module that was not enabled skips the disable step and is only enabled here.
        boolean enabled = moduleIsolator.safeEnable(container);
        moduleStartupProfiler.endModule(id + "_reload");

        return enabled;
    }

    /**
     * Returns a startup profiling report.
     */
    public String getLoadReport() {
        return moduleStartupProfiler.getReport();
    }

    /**
     * Enables a module safely (with error catching).
     */
    public boolean enableModule(String id) {
        ModuleContainer container = modules.get(id);
        if (container == null) {
            // An unknown id returns false, just as a failed enable does, so callers cannot tell
            // the two apart.
            return false;
        }
        return moduleIsolator.safeEnable(container);
    }

    /**
     * Disables a module safely (with error catching).
     */
    public boolean disableModule(String id) {
        ModuleContainer container = modules.get(id);
        if (container == null) {
            // Same rule as enableModule: an unknown id and a failed disable both give false.
            return false;
        }
        return moduleIsolator.safeDisable(container);
    }

    /**
     * Returns failures from module lifecycle operations.
     */
    public Map<String, Throwable> getModuleFailures() {
        // Returns whatever failure map the isolator keeps. Validation failures from loadAllInOrder
        // appear here as RuntimeExceptions.
        return moduleIsolator.getFailures();
    }
}
