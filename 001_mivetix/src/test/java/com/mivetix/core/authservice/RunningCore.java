package com.mivetix.core.authservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

/** Test base: starts the core for each test, with its config in a temporary folder, and stops it. */
public abstract class RunningCore {

    @TempDir
    protected Path configDir;
    protected MiveTix core;

    @BeforeEach
    void startCore() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        core = MiveTix.bootstrap();
    }

    @AfterEach
    void stopCore() {
        core.shutdown();
    }

    /** The subsystem the running core registered under this class. */
    protected <T> T require(Class<T> type) {
        return core.services().require(type);
    }
}
