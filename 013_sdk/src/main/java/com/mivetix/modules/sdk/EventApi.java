/*
 * Produces documentation strings and code snippets about the event system for plugin developers,
 * plus a live listener count read from the wrapped bus. The constructor fills a list of event
 * classes once. It starts with two fixed base types, then loads a fixed set of class names by
 * reflection and keeps each one only if it is found and assignable to Event. That list feeds
 * getEventTypes and the type section of getFullEventReference. The other methods build text from
 * their argument or from fixed strings, and only getEventBusStatus calls into the bus.
 */
package com.mivetix.modules.sdk;

import com.mivetix.api.event.CancellableEvent;
import com.mivetix.api.event.Event;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.event.EventPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event bus facade for plugin developers.
 *
 * <p>Provides event type discovery, reference documentation and usage
 * examples for subscribing to and posting events.
 */
public class EventApi {

    /**
     * Queried only by getEventBusStatus; the snippet and documentation methods do not call it.
     */
    private final EventBus eventBus;
    /**
     * Filled once during construction and not changed afterwards by any method shown. Its order is
     * insertion order: Event, CancellableEvent, then each discovered class in array order.
     */
    private final List<Class<? extends Event>> knownEventTypes;

    public EventApi(EventBus eventBus) {
        this.eventBus = eventBus;
        this.knownEventTypes = new ArrayList<>();
        // Runs after the list is created so discovery can append to it; a class absent from the
        // classpath simply leaves the list shorter.
        discoverEventTypes();
    }

    /**
     * Returns the list of known event types available in the system.
     */
    public List<Class<? extends Event>> getEventTypes() {
        // Returns a copy, so callers can modify their list without altering the discovered set.
        return new ArrayList<>(knownEventTypes);
    }

    /**
     * Returns a formatted documentation string for a specific event type.
     * Includes subscription and posting examples and priority levels.
     */
    public String getEventDoc(Class<? extends Event> eventClass) {
        String name = eventClass.getSimpleName();
        // True for CancellableEvent itself and for any class that extends or implements it.
        boolean cancellable = CancellableEvent.class.isAssignableFrom(eventClass);

        StringBuilder doc = new StringBuilder();
        doc.append("Event: ").append(name).append("\n");
        doc.append("Type: ").append(eventClass.getName()).append("\n");
        doc.append("Cancellable: ").append(cancellable).append("\n");
        // This priority order comes from the enum's declaration order, whereas
        // getFullEventReference writes a fixed sequence.
        doc.append("Priority Levels: ").append(getPriorityList()).append("\n");
        doc.append("\nSubscribing:\n");
        doc.append("  eventBus.register(").append(name).append(".class, event -> {\n");
        doc.append("      // Handle the event\n");
        doc.append("  });\n");
        doc.append("\nSubscribing with priority:\n");
        doc.append("  eventBus.register(").append(name)
           .append(".class, EventPriority.HIGH, event -> {\n");
        doc.append("      // Handle with high priority\n");
        doc.append("  });\n");
        doc.append("\nPosting:\n");
        // The posting snippet is built only from the simple name, so for PlayerEvent it reads
        // eventBus.post(new PlayerEvent());.
        doc.append("  eventBus.post(new ").append(name).append("());\n");
        return doc.toString();
    }

    /**
     * Returns a formatted example describing how to subscribe to an event.
     */
    public String subscribeExample(Class<? extends Event> eventClass) {
        // getSimpleName drops the package and any enclosing class, so a nested Outer.Inner appears
        // here as Inner.class.
        String className = eventClass.getSimpleName();
        return "eventBus.register(" + className + ".class, (event) -> {\n" +
               "    System.out.println(\"Received \" + event.getClass().getSimpleName());\n" +
               "});";
    }

    /**
     * Returns the complete event type reference documentation.
     */
    public String getFullEventReference() {
        StringBuilder ref = new StringBuilder();
        ref.append("=== Hero Client Event Reference ===\n\n");
        ref.append("Priority Levels:\n");
        // Fixed text: unlike getEventDoc, this line is not derived from EventPriority.values() and
        // stays the same if the enum changes.
        ref.append("  LOWEST -> LOW -> NORMAL -> HIGH -> HIGHEST -> MONITOR\n\n");
        ref.append("Subscribing to Events:\n");
        ref.append("  eventBus.register(EventType.class, handler);\n");
        ref.append("  eventBus.register(EventType.class, EventPriority.NORMAL, handler);\n\n");
        ref.append("Unsubscribing:\n");
        ref.append("  eventBus.unregister(EventType.class, handler);\n\n");
        ref.append("Posting Events:\n");
        ref.append("  eventBus.post(myEvent);\n\n");
        ref.append("Cancellable Events:\n");
        ref.append("  if myEvent is CancellableEvent, calling event.cancel() prevents\n");
        ref.append("  lower-priority handlers from processing the event.\n\n");
        // The count includes the two base types added first, so with no optional classes found it
        // reads 2.
        ref.append("Known Event Types: ").append(knownEventTypes.size()).append("\n");
        for (Class<? extends Event> eventType : knownEventTypes) {
            ref.append("  - ").append(eventType.getSimpleName()).append("\n");
        }
        return ref.toString();
    }

    /**
     * Returns the status of the event bus.
     */
    public String getEventBusStatus() {
        int count = eventBus.listenerCount();
        // Pluralises every count except one: 0 gives "listeners", 1 gives "listener", 5 gives
        // "listeners".
        return "EventBus active with " + count + " registered listener" + (count != 1 ? "s" : "");
    }

    /**
     * Generates SDK-specific example lines for each event-related SDK operation.
     */
    public Map<String, Object> getSdkEventExamples() {
        // A new HashMap is built on each call, so iteration order over the six keys is unspecified
        // and callers may change the returned map freely.
        Map<String, Object> examples = new HashMap<>();
        examples.put("basic_subscribe", "eventBus.register(MyEvent.class, event -> {\n" +
                "    System.out.println(\"Event received: \" + event);\n" +
                "});");
        examples.put("priority_subscribe", "eventBus.register(MyEvent.class, EventPriority.HIGH, event -> {\n" +
                "    System.out.println(\"High priority handler\");\n" +
                "});\n" +
                "eventBus.register(MyEvent.class, EventPriority.LOW, event -> {\n" +
                "    System.out.println(\"Low priority handler\");\n" +
                "});");
        examples.put("cancellable_handling", "eventBus.register(PlayerMoveEvent.class, EventPriority.HIGH, event -> {\n" +
                "    if (event.getX() > 1000) {\n" +
                "        event.cancel();\n" +
                "    }\n" +
                "});");
        examples.put("event_posting", "eventBus.post(new PlayerJoinEvent(player));\n" +
                "PlayerJoinEvent result = eventBus.post(new PlayerJoinEvent(player));\n" +
                "if (result.isCancelled()) {\n" +
                "    return;\n" +
                "}");
        examples.put("multiple_events", "Consumer<Event> handler = event -> {\n" +
                "    System.out.println(\"Event: \" + event);\n" +
                "};\n" +
                "eventBus.register(PlayerJoinEvent.class, handler);\n" +
                "eventBus.register(PlayerLeaveEvent.class, handler);\n" +
                "eventBus.register(PlayerDeathEvent.class, handler);");
        examples.put("cleanup", "eventBus.unregister(MyEvent.class, myHandler);\n" +
                "// Or more commonly, keep a reference:\n" +
                "Consumer<MyEvent> listener = e -> onEvent(e);\n" +
                "eventBus.register(MyEvent.class, listener);\n" +
                "// Later in onDisable:\n" +
                "eventBus.unregister(MyEvent.class, listener);");
        return examples;
    }

    // ── Private helpers ───────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private void discoverEventTypes() {
        // The two base types are added unconditionally, so the list holds at least two entries
        // even when none of the named classes load.
        knownEventTypes.add(Event.class);
        knownEventTypes.add(CancellableEvent.class);

        // Attempt to discover known event type classes from known packages
        String[] possibleEvents = {
            "com.mivetix.api.lifecycle.LifecycleEvent",
            "com.mivetix.api.event.render.RenderEvent",
            "com.mivetix.api.event.input.KeyEvent",
            "com.mivetix.api.event.input.MouseEvent",
            "com.mivetix.api.event.network.PacketEvent",
            "com.mivetix.api.event.world.WorldEvent",
            "com.mivetix.api.event.entity.EntityEvent",
            "com.mivetix.api.event.player.PlayerEvent",
            "com.mivetix.api.event.ui.ScreenEvent",
            "com.mivetix.api.event.chat.ChatEvent",
            "com.mivetix.api.event.tick.TickEvent",
            "com.mivetix.api.event.module.ModuleEvent",
            "com.mivetix.api.event.plugin.PluginEvent",
            "com.mivetix.api.event.config.ConfigEvent",
        };

        // Each name is tried independently, and a missing class is skipped without stopping the
        // loop. A class that loads but does not extend Event is dropped by the check below. Only
        // ClassNotFoundException is caught, so any other error thrown while loading propagates out
        // of the constructor.
        for (String eventClassName : possibleEvents) {
            try {
                Class<?> clazz = Class.forName(eventClassName);
                if (Event.class.isAssignableFrom(clazz)) {
                    // The compiler cannot check this cast, but the isAssignableFrom test just
                    // above guarantees it.
                    Class<? extends Event> eventClass = (Class<? extends Event>) clazz;
                    knownEventTypes.add(eventClass);
                }
            } catch (ClassNotFoundException ignored) {
                // Event types may not exist in this build; silently skip.
            }
        }
    }

    private String getPriorityList() {
        StringBuilder sb = new StringBuilder();
        EventPriority[] priorities = EventPriority.values();
        // The separator is inserted before every element after the first, so three constants A, B,
        // C give "A -> B -> C".
        for (int i = 0; i < priorities.length; i++) {
            if (i > 0) sb.append(" -> ");
            sb.append(priorities[i].name());
        }
        return sb.toString();
    }
}
