/*
 * Checks listener ordering and cancellation on the event bus, and how the lifecycle manager posts
 * its phase events. Listeners run from LOWEST upward. Cancelling stops delivery to listeners above
 * NORMAL, and a priority passed to post caps which listeners run. A lifecycle whose callback
 * throws does not stop the phases of the others.
 */
package com.mivetix.core.event;

import com.mivetix.api.event.CancellableEvent;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.event.EventPriority;
import com.mivetix.api.lifecycle.Lifecycle;
import com.mivetix.api.lifecycle.LifecycleEvent;
import com.mivetix.core.lifecycle.LifecycleManagerImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EventBusTest {

    static final class Move extends CancellableEvent {
    }

    @Test
    void listenersRunInPriorityOrderAndCancellingSkipsThoseAfterNormal() {
        EventBus bus = new EventBusImpl();
        List<String> seen = new ArrayList<>();
        bus.register(Move.class, EventPriority.HIGH, e -> seen.add("high"));
        bus.register(Move.class, EventPriority.LOWEST, e -> seen.add("lowest"));
        // Registering without a priority puts the listener at NORMAL, which runs after LOW and
        // before HIGH.
        bus.register(Move.class, e -> seen.add("normal"));
        bus.register(Move.class, EventPriority.LOW, e -> {
            seen.add("low");
            e.cancel();
        });

        // The LOW listener cancels, yet NORMAL still runs; only the HIGH listener is skipped.
        Move event = bus.post(new Move());

        assertTrue(event.isCancelled());
        assertEquals(List.of("lowest", "low", "normal"), seen);
    }

    @Test
    void postingWithAMinimumPriorityKeepsOnlyListenersUpToIt() {
        EventBus bus = new EventBusImpl();
        List<EventPriority> seen = new ArrayList<>();
        for (EventPriority priority : EventPriority.values()) {
            bus.register(Move.class, priority, e -> seen.add(priority));
        }
        // With LOW as the cap, only the LOWEST and LOW listeners are called.
        bus.post(new Move(), EventPriority.LOW);
        assertEquals(List.of(EventPriority.LOWEST, EventPriority.LOW), seen);
    }

    @Test
    void lifecyclePostsItsPhaseEventsOnTheBusAroundTheCallbacks() {
        EventBus bus = new EventBusImpl();
        List<String> seen = new ArrayList<>();
        bus.register(LifecycleEvent.class, e -> seen.add("event " + e.phase()));
        LifecycleManagerImpl lifecycle = new LifecycleManagerImpl(bus);
        lifecycle.register(new Lifecycle() {
            public void onPreInit() { seen.add("preInit"); }
            // This onInit throws, yet the second lifecycle's onInit still runs and the first one's
            // onShutdown is still called.
            public void onInit() { throw new IllegalStateException("broken"); }
            public void onShutdown() { seen.add("shutdown"); }
        });
        lifecycle.register(new Lifecycle() {
            public void onInit() { seen.add("init"); }
        });

        lifecycle.preInit();
        lifecycle.init();
        lifecycle.shutdown();

        // The PRE_INIT event comes before the preInit callbacks, the INIT event after the init
        // callbacks, and the SHUTDOWN event before the shutdown callbacks.
        assertEquals(List.of("event PRE_INIT", "preInit", "init", "event INIT", "event SHUTDOWN", "shutdown"), seen);
    }
}
