/*
 * Keeps macros by id and plays one back as a run of input actions, each looked up by id in the
 * action registry, on one background thread, so macros submitted together run one after another in
 * submission order. One running flag is shared by every playback; cancel lowers it and the current
 * macro stops before its next action.
 */
package com.mivetix.core.macro;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.input.ActionRegistry;
import com.mivetix.core.input.InputAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MacroEngine {
    private static final Logger log = LoggerFactory.getLogger(MacroEngine.class);
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean running = new AtomicBoolean();
    /** Where the input actions a macro names are looked up and run. */
    private final ActionRegistry actionRegistry;

    public MacroEngine(ActionRegistry actionRegistry) { this.actionRegistry = actionRegistry; }

    public void register(Macro macro) { macros.put(macro.id(), macro); log.info("Registered macro: {} ({})", macro.name(), macro.id()); }
    public void unregister(String id) { macros.remove(id); }
    public Macro getMacro(String id) { return macros.get(id); }
    public List<Macro> getAllMacros() { return List.copyOf(macros.values()); }

    /**
     * A disabled macro gets an already failed future; otherwise the future completes when playback
     * ends, whether it ran through, was cancelled or was interrupted.
     */
    public CompletableFuture<Void> execute(Macro macro) {
        if (!macro.isEnabled()) return CompletableFuture.failedFuture(new IllegalStateException("Macro disabled: " + macro.id()));
        return CompletableFuture.runAsync(() -> {
            // Raised at each start, so a cancel made before a queued macro begins does not stop
            // that macro.
            running.set(true);
            log.info("Executing macro: {}", macro.name());
            for (MacroAction action : macro.actions()) {
                if (!running.get()) break;
                try {
                    // An interrupt during this delay, such as the one shutdownNow sends, restores
                    // the thread's interrupt flag and ends the playback.
                    if (action.delayMs() > 0) Thread.sleep(action.delayMs());
                    log.debug("Executing action: {}", action.actionId());
                    InputAction input = actionRegistry.getAction(action.actionId());
                    // Caught below with the other failures, so an unknown id is logged and
                    // playback goes on with the next action.
                    if (input == null) throw new IllegalStateException("Unknown input action: " + action.actionId());
                    input.handler().run();
                } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
                catch (Exception e) { log.error(e, "Macro action failed: {}", action.actionId()); }
            }
            running.set(false);
            log.info("Macro completed: {}", macro.name());
        }, executor);
    }

    public void cancel() { running.set(false); }
    public boolean isRunning() { return running.get(); }
    public void shutdown() { executor.shutdown(); try { if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow(); } catch (InterruptedException e) { executor.shutdownNow(); Thread.currentThread().interrupt(); } }
}
