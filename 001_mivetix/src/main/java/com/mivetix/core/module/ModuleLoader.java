package com.mivetix.core.module;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigManager;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleContainer;
import com.mivetix.api.module.ModuleManager;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.module.profiler.ModuleStartupProfiler;
import com.mivetix.core.module.validator.ModuleValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads modules via Java SPI.
 * <p>
 * Discovers modules via ServiceLoader, configures them with
 * the appropriate services, and registers them with the manager.
 *
 * Integration:
 * - Validates modules before loading
 * - Profiles startup time per module
 * - Reports failures without crashing
 */
public class ModuleLoader {

    private static final Logger log = LoggerFactory.getLogger(ModuleLoader.class);

    private final ModuleManager moduleManager;
    private final ServiceContainer services;
    private final EventBus eventBus;
    private final ConfigManager configManager;
    private final ModuleValidator moduleValidator;
    private final ModuleStartupProfiler moduleStartupProfiler;

    public ModuleLoader(ServiceContainer services, EventBus eventBus, ModuleManager moduleManager, ConfigManager configManager) {
        this.services = services;
        this.eventBus = eventBus;
        this.moduleManager = moduleManager;
        this.configManager = configManager;
        this.moduleValidator = new ModuleValidator(moduleManager);
        this.moduleStartupProfiler = new ModuleStartupProfiler();
    }

    /**
     * Passing null for the validator or profiler falls back to a new default, as the shorter
     * constructor builds.
     */
    public ModuleLoader(ServiceContainer services, EventBus eventBus, ModuleManager moduleManager, 
                       ConfigManager configManager, ModuleValidator moduleValidator, ModuleStartupProfiler moduleStartupProfiler) {
        this.services = services;
        this.eventBus = eventBus;
        this.moduleManager = moduleManager;
        this.configManager = configManager;
        this.moduleValidator = moduleValidator != null ? moduleValidator : new ModuleValidator(moduleManager);
        this.moduleStartupProfiler = moduleStartupProfiler != null ? moduleStartupProfiler : new ModuleStartupProfiler();
    }

    /**
     * Returns validator for accessing validation results.
     */
    public ModuleValidator validator() {
        return moduleValidator;
    }

    /**
     * Returns profiler for accessing startup timing data.
     */
    public ModuleStartupProfiler profiler() {
        return moduleStartupProfiler;
    }

    /**
     * Load and configure several modules.
     *
     * @param modules the modules to load
     */
    public void load(HeroModule... modules) {
        // Each module is loaded on its own. load(HeroModule) catches its own failures, so one bad
        // module does not stop the rest.
        for (HeroModule module : modules) {
            load(module);
        }
    }

    /**
     * Load and configure a single module.
     *
     * @param module the module to load
     */
    public void load(HeroModule module) {
        // The four phases run in this fixed order, and registration comes last. If any phase or
        // register throws, the error is logged and the module stays unregistered, though earlier
        // phases have already run. A duplicate id is one such case.
        try {
            // Configure the module
            // Phase 1: onConstruct
            module.onConstruct();

            // Phase 2: onConfig
            Config config = configManager.create("modules", module.id());
            module.onConfig(config);

            // Phase 3: onServices
            module.onServices(services);

            // Phase 4: onEvents
            module.onEvents(eventBus);

            // Register with manager
            moduleManager.register(module);

            log.info("Loaded module: {} v{} ({})", module.name(), module.version(), module.id());
        } catch (Exception e) {
            log.error(e, "Failed to load module: {} ({})", module.name(), module.id());
        }
    }

    /**
     * Load module with validation and startup profiling.
     * Returns true if successful, false if failed.
     * Does not crash on failure.
     *
     * @param module the module to load
     * @return true if loaded successfully
     */
    public boolean loadWithValidation(HeroModule module) {
        // Validate first
        ModuleValidator.ValidationResult validationResult = moduleValidator.validate(module);
        // An invalid module returns before profiling starts, so no profiler entry is opened for
        // it.
        if (!validationResult.valid()) {
            log.error("Validation failed for module {}: {}", module.id(), validationResult.errors());
            return false;
        }

        // Log warnings if any
        if (!validationResult.warnings().isEmpty()) {
            for (String warning : validationResult.warnings()) {
                log.warn("Module {} validation warning: {}", module.id(), warning);
            }
        }

        // Load with profiling
        try {
            // endModule is called on both paths, so no started entry is left open.
            moduleStartupProfiler.startModule(module.id());
            load(module);
            moduleStartupProfiler.endModule(module.id());
            return moduleManager.get(module.id()).filter(c -> c.module() == module).isPresent();
        } catch (Exception e) {
            moduleStartupProfiler.endModule(module.id());
            log.error(e, "Failed to load module: {} ({})", module.name(), module.id());
            return false;
        }
    }

    /**
     * Validates multiple modules without loading them.
     *
     * @param modules modules to validate
     * @return list of validation results, in the same order as the modules
     */
    public List<ModuleValidator.ValidationResult> validateAll(
            List<HeroModule> modules) {
        List<ModuleValidator.ValidationResult> results = 
                new ArrayList<>();
        // Results keep the input order. loadAll relies on this to pair results.get(i) with
        // discovered.get(i).
        for (HeroModule module : modules) {
            results.add(moduleValidator.validate(module));
        }
        return results;
    }

    /**
     * Load all modules via ServiceLoader with validation.
     */
    public void loadAll() {
        ServiceLoader<HeroModule> loader = ServiceLoader.load(HeroModule.class);

        // Collect all modules
        List<HeroModule> discovered = new ArrayList<>();
        // Providers are collected into a list first, so they can be validated as a batch and
        // indexed alongside their results.
        for (HeroModule module : loader) {
            discovered.add(module);
        }

        // With nothing discovered, neither the validation summary nor the load count is logged.
        if (discovered.isEmpty()) {
            log.info("No modules discovered via ServiceLoader");
            return;
        }

        // Validate all
        List<ModuleValidator.ValidationResult> validationResults = 
                validateAll(discovered);

        // Log validation summary
        long failedCount = validationResults.stream().filter(r -> !r.valid()).count();
        if (failedCount > 0) {
            log.warn("{} module(s) failed pre-flight validation", failedCount);
        }

        // Load validated modules
        for (int i = 0; i < discovered.size(); i++) {
            HeroModule module = discovered.get(i);
            ModuleValidator.ValidationResult result = validationResults.get(i);

            if (!result.valid()) {
                log.error("Skipping invalid module {}: {}", module.id(), result.errors());
                continue;
            }

            // Modules that passed the batch check are validated again inside loadWithValidation
            // before loading.
            loadWithValidation(module);
        }

        log.info("Loaded {} module(s) via ServiceLoader", discovered.size());
    }

    /**
     * Enable all loaded modules with profiling.
     */
    public void enableAll() {
        // Containers are enabled in getAll order, not dependency order. enable() catches its own
        // failures, so endModule is always reached. enabledCount counts only those that reached
        // ENABLED.
        for (ModuleContainer container : moduleManager.getAll()) {
            moduleStartupProfiler.startModule(container.id());
            container.enable();
            moduleStartupProfiler.endModule(container.id());
        }
        log.info("Enabled {} module(s)", moduleManager.enabledCount());
    }
}
