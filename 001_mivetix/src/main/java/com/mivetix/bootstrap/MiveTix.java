/*
 * Builds one process-wide set of core subsystems, registers each in the service container under
 * its interface type, then runs the lifecycle phases in a fixed order. The static instance is set
 * by bootstrap and cleared by shutdown, so getInstance works only between those calls, and
 * bootstrap can run again after a shutdown. Shutdown runs lifecycle teardown, then cancels
 * scheduled work, then saves configuration.
 */
package com.mivetix.bootstrap;

import com.mivetix.api.config.ConfigManager;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.lifecycle.Lifecycle;
import com.mivetix.api.lifecycle.LifecycleManager;
import com.mivetix.api.module.ModuleManager;
import com.mivetix.api.scheduler.Scheduler;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.api.version.VersionContainer;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.config.ConfigManagerImpl;
import com.mivetix.core.event.EventBusImpl;
import com.mivetix.core.lifecycle.LifecycleManagerImpl;
import com.mivetix.core.module.ModuleManagerImpl;
import com.mivetix.core.scheduler.SchedulerImpl;
import com.mivetix.core.service.ServiceContainerImpl;
import com.mivetix.version.container.VersionContainerImpl;

import java.nio.file.Path;

public final class MiveTix {

    private static final Logger log = LoggerFactory.getLogger(MiveTix.class);

    /**
     * Assigned before initialize runs, so code reached during startup can already call
     * getInstance.
     */
    private static MiveTix instance;

    private final ServiceContainer services;
    private final EventBus eventBus;
    private final ModuleManager moduleManager;
    private final LifecycleManager lifecycleManager;
    private final Scheduler scheduler;
    private final ConfigManager configManager;
    private final VersionContainer versionContainer;

    /**
     * Volatile so isRunning on other threads sees the value written by initialize and shutdown; it
     * turns true only after the enable phase finishes.
     */
    private volatile boolean running;

    /**
     * Creation order matters: the lifecycle manager takes the event bus, so eventBus must be built
     * first. The config directory is read here, so any override property must be set before
     * bootstrap.
     */
    private MiveTix() {
        this.services = new ServiceContainerImpl();
        this.eventBus = new EventBusImpl();
        this.moduleManager = new ModuleManagerImpl();
        this.lifecycleManager = new LifecycleManagerImpl(eventBus);
        this.scheduler = new SchedulerImpl();
        this.configManager = new ConfigManagerImpl(getConfigDir());
        this.versionContainer = new VersionContainerImpl();
    }

    public static synchronized MiveTix bootstrap() {
        if (instance != null) {
            throw new IllegalStateException("MiveTix is already bootstrapped");
        }

        instance = new MiveTix();
        // If initialize throws, instance stays assigned and running stays false, so later
        // bootstrap calls fail and shutdown returns at once.
        instance.initialize();
        return instance;
    }

    public static MiveTix getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MiveTix has not been bootstrapped yet");
        }
        return instance;
    }

    private void initialize() {
        log.info("Initializing Hero Client v{}", getVersion());

        // Services are registered before any phase runs so lifecycle callbacks can resolve them,
        // and CoreLifecycle is added before preInit.
        registerCoreServices();
        lifecycleManager.register(new CoreLifecycle());

        lifecycleManager.preInit();
        lifecycleManager.init();
        lifecycleManager.postInit();
        lifecycleManager.enable();

        running = true;
        log.info("Hero Client initialization complete");
    }

    private void registerCoreServices() {
        // The container registers itself, so code holding only the container can still resolve it
        // by type.
        services.register(ServiceContainer.class, services);
        services.register(EventBus.class, eventBus);
        services.register(ModuleManager.class, moduleManager);
        services.register(LifecycleManager.class, lifecycleManager);
        services.register(Scheduler.class, scheduler);
        services.register(ConfigManager.class, configManager);
        services.register(VersionContainer.class, versionContainer);
        CoreSubsystems.register(this);
    }

    public void shutdown() {
        // Repeat calls return at once because the flag is cleared first.
        if (!running) return;
        running = false;

        log.info("Shutting down Hero Client...");
        // Teardown runs while the scheduler and config manager are still live, and config is saved
        // last, so values changed during teardown are included.
        lifecycleManager.shutdown();
        scheduler.cancelAll();
        configManager.saveAll();

        // Clearing the instance makes getInstance throw again and lets bootstrap build a fresh
        // instance.
        instance = null;
        log.info("Hero Client shutdown complete");
    }

    public ServiceContainer services() { return services; }
    public EventBus eventBus() { return eventBus; }
    public ModuleManager moduleManager() { return moduleManager; }
    public LifecycleManager lifecycleManager() { return lifecycleManager; }
    public Scheduler scheduler() { return scheduler; }
    public ConfigManager configManager() { return configManager; }
    public VersionContainer versionContainer() { return versionContainer; }
    public boolean isRunning() { return running; }

    /**
     * Reads Implementation-Version from the package's jar manifest and falls back to the fixed
     * string when there is none.
     */
    public static String getVersion() {
        return MiveTix.class.getPackage().getImplementationVersion() != null
            ? MiveTix.class.getPackage().getImplementationVersion()
            : "0.1.0-dev";
    }

    public static Path getConfigDir() {
        // The system property overrides the default. For example, user.home "/home/a" gives
        // "/home/a/.mivetix/config".
        return Path.of(System.getProperty("hero.client.config.dir",
                System.getProperty("user.home") + "/.mivetix/config"));
    }

    private static class CoreLifecycle implements Lifecycle {
        @Override
        public void onInit() {
            log.info("Core lifecycle initialized");
        }
    }
}
