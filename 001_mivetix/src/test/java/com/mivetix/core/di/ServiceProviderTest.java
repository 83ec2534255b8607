/*
 * Checks the lifetimes of the dependency-injection provider. Registrations resolve by name or by
 * service type. Singletons survive clearScope but not clearAll, and scoped instances last until
 * clearScope. Transient ones are new on each resolve. A type without a no-argument constructor, or
 * a type never registered, resolves to null.
 */
package com.mivetix.core.di;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.di.ServiceRegistration.Lifetime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServiceProviderTest {

    @TempDir
    Path dir;

    /**
     * It has only a one-argument constructor, so the provider cannot build it and resolving
     * "broken" is expected to give null.
     */
    static class NoDefaultConstructor {
        NoDefaultConstructor(String name) {
        }
    }

    @Test
    void resolvesSingletonScopedAndTransientRegistrations() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ServiceProvider provider = core.services().require(ServiceProvider.class);
            provider.collection().add(new ServiceRegistration("list", List.class, ArrayList.class, Lifetime.SINGLETON));
            provider.collection().add(new ServiceRegistration("scoped", Object.class, StringBuilder.class, Lifetime.SCOPED));
            provider.collection().add(new ServiceRegistration("fresh", CharSequence.class, StringBuilder.class, Lifetime.TRANSIENT));
            provider.collection().add(new ServiceRegistration("broken", Runnable.class, NoDefaultConstructor.class, Lifetime.SINGLETON));

            // Lookup by type and lookup by name reach the same singleton instance.
            assertSame(provider.resolve(List.class), provider.resolve("list"));
            Object scoped = provider.resolve("scoped");
            assertSame(scoped, provider.resolve(Object.class));
            // Two resolves of the transient registration, one by type and one by name, must give
            // different StringBuilder instances.
            assertNotSame(provider.resolve(CharSequence.class), provider.resolve("fresh"));

            Object singleton = provider.resolve(List.class);
            provider.clearScope();
            assertNotSame(scoped, provider.resolve("scoped"));
            assertSame(singleton, provider.resolve(List.class));
            // clearAll drops cached singletons too, so the next resolve of List builds a new
            // ArrayList.
            provider.clearAll();
            assertNotSame(singleton, provider.resolve(List.class));

            assertNull(provider.resolve("broken"));
            assertNull(provider.resolve(Thread.class));
        } finally {
            core.shutdown();
        }
    }
}
