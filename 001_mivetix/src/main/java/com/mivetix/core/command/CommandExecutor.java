package com.mivetix.core.command;

import com.mivetix.api.permission.PermissionSystem;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Preconditions;
import com.mivetix.core.command.CommandRegistry.CommandArgument;
import com.mivetix.core.command.CommandRegistry.CommandDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Thread-safe command executor that runs registered commands with context
 * injection,
 * argument resolution and permission checking.
 * </p>
 *
 * <p>
 * Execution pipeline:
 * <ol>
 * <li>Lookup command definition in registry</li>
 * <li>Validate the command definition</li>
 * <li>Check required permissions</li>
 * <li>Inject execution context (world, client, profile, workspace)</li>
 * <li>Resolve arguments (provided values or defaults)</li>
 * <li>Execute on virtual thread</li>
 * <li>Return typed execution result</li>
 * </ol>
 * </p>
 */
public final class CommandExecutor {

    private static final Logger log = LoggerFactory.getLogger(CommandExecutor.class);
    private static final int MAX_HISTORY = 200;
    private static final AtomicInteger executionIdCounter = new AtomicInteger(0);

    /**
     * Context passed to command handlers for dependency injection.
     */
    public record ExecutionContext(
            Object world,
            Object client,
            Object profile,
            Object workspace,
            Object selectedObject, // Currently selected object
            String activeScreen, // Current UI screen
            String focusedWidget, // ID of widget with focus
            String pluginScope, // Current plugin namespace
            Map<String, Object> metadata) {
        public ExecutionContext {
            // ConcurrentHashMap rejects null keys and values, so a metadata map containing a null
            // entry throws NullPointerException here. The copy also detaches the record from later
            // changes to the caller's map.
            metadata = metadata != null ? new ConcurrentHashMap<>(metadata) : new ConcurrentHashMap<>();
        }

        public ExecutionContext() {
            this(null, null, null, null, null, null, null, null, new ConcurrentHashMap<>());
        }

        /**
         * Create a new context with additional metadata.
         */
        public ExecutionContext withMetadata(String key, Object value) {
            Map<String, Object> newMeta = new ConcurrentHashMap<>(metadata);
            // The same null rule applies: a null key or value throws NullPointerException. The
            // original context is left unchanged.
            newMeta.put(key, value);
            return new ExecutionContext(world, client, profile, workspace, selectedObject,
                    activeScreen, focusedWidget, pluginScope, newMeta);
        }

        /**
         * Get a typed context value by name, with fallback to explicit fields.
         */
        @SuppressWarnings("unchecked")
        public <T> T getContext(String key, Class<T> type) {
            Object value = metadata.get(key);
            // Metadata takes priority over the explicit fields, but only when its value is of the
            // requested type; otherwise the field of the same name is tried. activeScreen,
            // focusedWidget and pluginScope are not reachable through this method.
            if (value != null && type.isInstance(value)) {
                return (T) value;
            }
            // Check explicit context fields
            return switch (key) {
                // isInstance is false for null, so an unset field gives null.
                case "world" -> type.isInstance(world) ? (T) world : null;
                case "client" -> type.isInstance(client) ? (T) client : null;
                case "profile" -> type.isInstance(profile) ? (T) profile : null;
                case "workspace" -> type.isInstance(workspace) ? (T) workspace : null;
                case "selectedObject" -> type.isInstance(selectedObject) ? (T) selectedObject : null;
                default -> null;
            };
        }
    }

    /**
     * Result of a command execution.
     */
    public record ExecutionResult(
            boolean success,
            String message, // Success message or error description
            Optional<Object> data, // Optional result data
            long durationMs, // How long the command took
            String commandId, // Which command was executed
            Map<String, Object> arguments, // Resolved arguments
            boolean undoable // Whether the result can be undone
    ) {
        public ExecutionResult {
            Preconditions.checkNotNull(commandId, "commandId must not be null");
            data = data != null ? data : Optional.empty();
            // An unmodifiable copy that keeps null values, such as an optional argument whose
            // default is null.
            arguments = arguments != null ? Collections.unmodifiableMap(new HashMap<>(arguments)) : Map.of();
        }

        public static ExecutionResult success(String commandId, Map<String, Object> args,
                Object data, long durationMs, boolean undoable) {
            return new ExecutionResult(true, "Command executed successfully",
                    Optional.ofNullable(data), durationMs, commandId, args, undoable);
        }

        public static ExecutionResult failure(String commandId, Map<String, Object> args,
                String message) {
            // Failures built here report a duration of zero regardless of the time spent.
            return new ExecutionResult(false, message, Optional.empty(), 0, commandId, args, false);
        }
    }

    /**
     * Result of argument validation.
     */
    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
        public ValidationResult {
            errors = errors != null ? List.copyOf(errors) : List.of();
            warnings = warnings != null ? List.copyOf(warnings) : List.of();
        }
    }

    /**
     * Hook interface for monitoring command execution.
     */
    public interface ExecutionHook {
        void onBeforeExecute(String commandId, Map<String, Object> args, ExecutionContext ctx);

        void onAfterExecute(String commandId, ExecutionResult result, ExecutionContext ctx);

        void onExecutionFailed(String commandId, Map<String, Object> args, Throwable error, ExecutionContext ctx);
    }

    private final CommandRegistry registry;
    private final PermissionSystem permissionSystem;
    private final ExecutorService executor;
    private final Map<String, CompletableFuture<ExecutionResult>> activeExecutions;
    // Maps execution IDs to the command each execution runs
    private final Map<String, String> executionCommandIds;
    private final Deque<ExecutionResult> executionHistory;
    private final List<ExecutionHook> hooks;

    public CommandExecutor(CommandRegistry registry, PermissionSystem permissionSystem) {
        this.registry = Preconditions.checkNotNull(registry, "registry must not be null");
        this.permissionSystem = Preconditions.checkNotNull(permissionSystem, "permissionSystem must not be null");
        this.activeExecutions = new ConcurrentHashMap<>();
        this.executionCommandIds = new ConcurrentHashMap<>();
        this.executionHistory = new ConcurrentLinkedDeque<>();
        this.hooks = new CopyOnWriteArrayList<>();
        // Each execute call gets its own virtual thread, with no pool limit.
        this.executor = Executors.newVirtualThreadPerTaskExecutor();
    }

    public CommandRegistry registry() {
        return registry;
    }

    // ── Hook Management ──

    /**
     * Add an execution hook.
     */
    public void addExecutionHook(ExecutionHook hook) {
        Preconditions.checkNotNull(hook, "hook must not be null");
        hooks.add(hook);
    }

    /**
     * Remove an execution hook.
     */
    public void removeExecutionHook(ExecutionHook hook) {
        hooks.remove(hook);
    }

    // ── Execution ──

    /**
     * Execute a command with the given arguments and empty context.
     * Runs asynchronously on a virtual thread.
     *
     * @param commandId the command identifier
     * @param args      arguments (keyed by argument name)
     * @return a future resolving to the execution result
     */
    public CompletableFuture<ExecutionResult> execute(String commandId, Map<String, Object> args) {
        // A fresh context with empty metadata is used, so expected context values are never found.
        return execute(commandId, args, new ExecutionContext());
    }

    /**
     * Execute a command with the given arguments and context.
     * Runs asynchronously on a virtual thread.
     *
     * @param commandId the command identifier
     * @param args      arguments (keyed by argument name)
     * @param ctx       the execution context
     * @return a future resolving to the execution result
     */
    public CompletableFuture<ExecutionResult> execute(String commandId,
            Map<String, Object> args,
            ExecutionContext ctx) {
        Preconditions.checkNotNull(commandId, "commandId must not be null");
        // The arguments are copied before submission so later changes by the caller do not reach
        // the asynchronous task. A HashMap keeps null values, which then reach coercion.
        Map<String, Object> safeArgs = args != null ? new HashMap<>(args) : new HashMap<>();

        // The counter is static, so IDs are unique across all executors in the JVM and follow call
        // order, e.g. exec-1, exec-2.
        String executionId = "exec-" + executionIdCounter.incrementAndGet();
        CompletableFuture<ExecutionResult> future = CompletableFuture.supplyAsync(
                () -> {
                    long startTime = System.currentTimeMillis();

                    try {
                        // 1. Lookup command
                        CommandDefinition def = locateCommand(commandId, ctx);
                        if (def == null) {
                            return recordResult(ExecutionResult.failure(commandId, safeArgs,
                                    "Command not found: " + commandId));
                        }

                        // 2. Validate command definition
                        CommandRegistry.ValidationResult regValidation = registry.validateCommand(def);
                        if (!regValidation.valid()) {
                            return recordResult(ExecutionResult.failure(commandId, safeArgs,
                                    "Command definition invalid: " + regValidation.errors()));
                        }

                        // 3. Check permissions
                        if (!checkPermissions(def)) {
                            return recordResult(ExecutionResult.failure(commandId, safeArgs,
                                    "Insufficient permissions for command: " + commandId));
                        }

                        // 4. Inject context
                        ExecutionContext resolvedCtx = resolveContext(def, ctx);

                        // 5. Resolve arguments
                        Map<String, Object> resolvedArgs = resolveArguments(def, safeArgs);

                        // 6. Fire before hook
                        fireBeforeExecute(commandId, resolvedArgs, resolvedCtx);

                        // 7. Execute handler
                        Object resultData;
                        try {
                            resultData = def.handler().apply(resolvedArgs);
                        } catch (Exception e) {
                            long duration = System.currentTimeMillis() - startTime;
                            fireExecutionFailed(commandId, resolvedArgs, e, resolvedCtx);
                            log.error("Command execution failed: {}", commandId, e);
                            return recordResult(new ExecutionResult(false, e.getMessage(),
                                    Optional.empty(), duration,
                                    commandId, resolvedArgs, false));
                        }

                        long duration = System.currentTimeMillis() - startTime;
                        ExecutionResult result = ExecutionResult.success(commandId, resolvedArgs,
                                resultData, duration, def.undoable());

                        // 8. Fire after hook
                        fireAfterExecute(commandId, result, resolvedCtx);

                        log.info("Executed command: {} ({}ms)", commandId, duration);
                        return recordResult(result);

                    } catch (Throwable t) {
                        long duration = System.currentTimeMillis() - startTime;
                        log.error("Unexpected error executing command: {}", commandId, t);
                        return recordResult(new ExecutionResult(false, t.getMessage(),
                                Optional.empty(), duration,
                                commandId, safeArgs, false));
                    }
                },
                executor);

        // Both maps are filled only after the task is submitted, and the cleanup callback is
        // attached after the put calls. If the task has already finished, whenComplete runs at
        // once and still removes the entries. Attaching it before the puts could leave stale
        // entries behind.
        activeExecutions.put(executionId, future);
        executionCommandIds.put(executionId, commandId);
        future.whenComplete((r, t) -> {
            activeExecutions.remove(executionId);
            executionCommandIds.remove(executionId);
        });

        return future;
    }

    /**
     * Validate arguments for a command without executing it.
     *
     * @param id   the command identifier
     * @param args arguments to validate
     * @return validation result with errors and warnings
     */
    public ValidationResult validate(String id, Map<String, Object> args) {
        Preconditions.checkNotNull(id, "id must not be null");
        Map<String, Object> safeArgs = args != null ? new HashMap<>(args) : new HashMap<>();

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // This looks the command up directly, so visibility rules, definition validation and
        // permissions are not applied, unlike in execute.
        Optional<CommandDefinition> optDef = registry.get(id);
        if (optDef.isEmpty()) {
            errors.add("Command not found: " + id);
            return new ValidationResult(false, errors, warnings);
        }

        CommandDefinition def = optDef.get();

        for (CommandArgument arg : def.arguments()) {
            // A key present with a null value takes this branch, not the missing-argument branch.
            if (safeArgs.containsKey(arg.name())) {
                Object value = safeArgs.get(arg.name());
                CommandRegistry.ValidationResult argResult = validateArgument(arg, value);
                if (!argResult.valid()) {
                    errors.addAll(argResult.errors());
                }
                // Warnings are kept even when the argument is valid.
                warnings.addAll(argResult.warnings());
            } else if (arg.required()) {
                errors.add("Missing required argument: " + arg.name());
            } else {
                // This is informational only. A missing optional argument never makes the result
                // invalid.
                warnings.add("Argument '" + arg.name() + "' not provided, using default: " + arg.defaultValue());
            }
        }

        return new ValidationResult(errors.isEmpty(), errors, warnings);
    }

    /**
     * Cancel an in-progress execution.
     *
     * @param executionId the ID of the running execution (from getActiveExecutions)
     */
    public void cancelExecution(String executionId) {
        Preconditions.checkNotNull(executionId, "executionId must not be null");
        CompletableFuture<ExecutionResult> future = activeExecutions.get(executionId);
        if (future != null && !future.isDone()) {
            // CompletableFuture.cancel does not interrupt the thread running the supplier, so the
            // handler may keep running and still add its result to the history. Callers waiting on
            // the future see a CancellationException.
            future.cancel(true);
            activeExecutions.remove(executionId);
            executionCommandIds.remove(executionId);
            log.info("Cancelled execution: {}", executionId);
        }
    }

    /**
     * Get all currently active execution IDs.
     *
     * @return an immutable list of execution IDs
     */
    public List<String> getActiveExecutions() {
        // This is a snapshot; an execution may finish right after it is taken.
        return List.copyOf(activeExecutions.keySet());
    }

    /**
     * Check whether a command is currently executing.
     *
     * @param id the command identifier
     * @return true if the command is currently executing
     */
    public boolean isExecuting(String id) {
        Preconditions.checkNotNull(id, "id must not be null");
        // Check if any active execution is for this command
        return activeExecutions.entrySet().stream()
                .anyMatch(e -> id.equals(executionCommandIds.get(e.getKey())) && !e.getValue().isDone());
    }

    /**
     * Get the recent execution history.
     *
     * @param limit maximum number of results to return
     * @return an immutable list of recent execution results, newest first
     */
    public List<ExecutionResult> getExecutionHistory(int limit) {
        Preconditions.checkArgument(limit > 0, "limit must be positive");
        // Entries are added at the head, so index 0 is the newest result.
        List<ExecutionResult> history = new ArrayList<>(executionHistory);
        int endIndex = Math.min(limit, history.size());
        return List.copyOf(history.subList(0, endIndex));
    }

    /**
     * Clear the execution history.
     */
    public void clearHistory() {
        executionHistory.clear();
    }

    // ── Internal ──

    private CommandDefinition locateCommand(String commandId, ExecutionContext ctx) {
        Optional<CommandDefinition> optDef = registry.get(commandId);
        if (optDef.isEmpty()) {
            return null;
        }
        CommandDefinition def = optDef.get();

        // Check if deprecated
        if (def.deprecated()) {
            log.warn("Command '{}' is deprecated: {}", commandId, def.deprecationMessage());
        }

        // Check visibility rules
        if (def.visibilityRule() != null && !def.visibilityRule().get()) {
            log.debug("Command '{}' is not visible in current context", commandId);
            return null;
        }

        return def;
    }

    private boolean checkPermissions(CommandDefinition def) {
        // Every listed permission must pass, and checking stops at the first one denied.
        if (def.requiredPermissions().isEmpty()) {
            return true; // No permissions required
        }
        for (String perm : def.requiredPermissions()) {
            if (!permissionSystem.check(perm)) {
                log.warn("Permission denied for command '{}': missing '{}'", def.id(), perm);
                return false;
            }
        }
        return true;
    }

    private ExecutionContext resolveContext(CommandDefinition def, ExecutionContext ctx) {
        // Copy available expected context values into the metadata
        Map<String, Object> resolvedMeta = new ConcurrentHashMap<>(ctx.metadata());

        for (var entry : def.expectedContext().entrySet()) {
            String key = entry.getKey();
            Class<?> expectedType = entry.getValue();
            Object value = ctx.getContext(key, expectedType);

            if (value != null) {
                resolvedMeta.put(key, value);
            }
        }

        return new ExecutionContext(ctx.world(), ctx.client(), ctx.profile(),
                ctx.workspace(), ctx.selectedObject(), ctx.activeScreen(),
                ctx.focusedWidget(), ctx.pluginScope(), resolvedMeta);
    }

    private Map<String, Object> resolveArguments(CommandDefinition def, Map<String, Object> args) {
        Map<String, Object> resolved = new HashMap<>();

        for (CommandArgument arg : def.arguments()) {
            // A key present with a null value is passed to coercion, which substitutes the default
            // for an optional argument and throws for a required one.
            if (args.containsKey(arg.name())) {
                // Use provided value
                resolved.put(arg.name(), coerceArgument(arg, args.get(arg.name())));
                // As in validate(), a provided value must also pass the argument's validator.
                if (args.get(arg.name()) != null && !arg.validator().test(args.get(arg.name()))) {
                    throw new IllegalArgumentException("Argument '" + arg.name() + "' failed validation");
                }
            } else if (arg.required()) {
                throw new IllegalArgumentException("Missing required argument: " + arg.name());
            } else {
                resolved.put(arg.name(), arg.defaultValue());
            }
        }

        return resolved;
    }

    private Object coerceArgument(CommandArgument arg, Object value) {
        if (value == null && arg.required()) {
            throw new IllegalArgumentException("Required argument '" + arg.name() + "' must not be null");
        }
        if (value == null) {
            return arg.defaultValue();
        }

        try {
            return switch (arg.type()) {
                case STRING -> value.toString();
                case NUMBER -> {
                    if (value instanceof Number n)
                        yield n;
                    if (value instanceof String s)
                        yield s.contains(".") ? (Object) Double.parseDouble(s) : (Object) Long.parseLong(s);
                    throw new IllegalArgumentException("Cannot convert " + value + " to number");
                }
                case BOOLEAN -> {
                    if (value instanceof Boolean b)
                        yield b;
                    if (value instanceof String s)
                        yield Boolean.parseBoolean(s);
                    throw new IllegalArgumentException("Cannot convert " + value + " to boolean");
                }
                case ENUM -> {
                    String strVal = value.toString();
                    // The match is exact and case-sensitive against the string form of the value.
                    if (!arg.enumValues().contains(strVal)) {
                        throw new IllegalArgumentException("Invalid enum value '" + strVal
                                + "' for argument '" + arg.name()
                                + "'. Allowed: " + arg.enumValues());
                    }
                    yield strVal;
                }
                case PATH, UUID, RESOURCE_ID, PROFILE_REF, JSON_FRAGMENT ->
                    value.toString(); // Coerce to string
                // There is no conversion or check here; the handler receives the object as given.
                case CUSTOM -> value; // Pass through
            };
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "Cannot convert value for argument '" + arg.name() + "': " + value, e);
        }
    }

    private CommandRegistry.ValidationResult validateArgument(CommandArgument arg, Object value) {
        // Null for an optional argument is accepted without running the validator.
        if (value == null && !arg.required()) {
            return CommandRegistry.ValidationResult.success();
        }
        if (value == null) {
            return CommandRegistry.ValidationResult.failure(
                    List.of("Required argument '" + arg.name() + "' is null"));
        }

        try {
            // Type coercion check
            coerceArgument(arg, value);
            // Custom validator check
            if (!arg.validator().test(value)) {
                return CommandRegistry.ValidationResult.failure(
                        List.of("Argument '" + arg.name() + "' failed validation"));
            }
            return CommandRegistry.ValidationResult.success();
        } catch (Exception e) {
            return CommandRegistry.ValidationResult.failure(
                    List.of(e.getMessage()));
        }
    }

    private ExecutionResult recordResult(ExecutionResult result) {
        executionHistory.addFirst(result);
        // size() walks the whole deque, and with concurrent callers the history can briefly exceed
        // MAX_HISTORY until a later trim. The oldest entries are dropped from the tail.
        while (executionHistory.size() > MAX_HISTORY) {
            executionHistory.pollLast();
        }
        return result;
    }

    private void fireBeforeExecute(String commandId, Map<String, Object> args, ExecutionContext ctx) {
        for (ExecutionHook hook : hooks) {
            // Hook failures are logged with their message only and never stop the command or the
            // remaining hooks. The copy-on-write list lets hooks be added or removed while firing.
            try {
                hook.onBeforeExecute(commandId, args, ctx);
            } catch (Exception e) {
                log.warn("BeforeExecute hook failed: {}", e.getMessage());
            }
        }
    }

    private void fireAfterExecute(String commandId, ExecutionResult result, ExecutionContext ctx) {
        for (ExecutionHook hook : hooks) {
            try {
                hook.onAfterExecute(commandId, result, ctx);
            } catch (Exception e) {
                log.warn("AfterExecute hook failed: {}", e.getMessage());
            }
        }
    }

    private void fireExecutionFailed(String commandId, Map<String, Object> args,
            Throwable error, ExecutionContext ctx) {
        for (ExecutionHook hook : hooks) {
            try {
                hook.onExecutionFailed(commandId, args, error, ctx);
            } catch (Exception e) {
                log.warn("ExecutionFailed hook failed: {}", e.getMessage());
            }
        }
    }

    /**
     * Shut down the internal executor.
     */
    public void shutdown() {
        // Tasks already running continue. A later execute call is rejected by the executor, with
        // RejectedExecutionException thrown from supplyAsync.
        executor.shutdown();
    }
}
