package com.mivetix.core.command;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.common.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Holds the command definitions by id and checks that a definition can be executed.
 */
public final class CommandRegistry {

    private static final Logger log = LoggerFactory.getLogger(CommandRegistry.class);

    /** The type an argument's value is converted to before the handler sees it. */
    public enum ArgumentType {
        STRING, NUMBER, BOOLEAN, ENUM, PATH, UUID, RESOURCE_ID, PROFILE_REF, JSON_FRAGMENT, CUSTOM
    }

    /**
     * One typed argument. An optional argument takes defaultValue when it is not given; ENUM
     * arguments accept only enumValues, and validator runs on the value as given.
     */
    public record CommandArgument(String name, ArgumentType type, boolean required, Object defaultValue,
                                  List<String> enumValues, Predicate<Object> validator) {
        public CommandArgument {
            Preconditions.checkNotNull(name, "name must not be null");
            Preconditions.checkNotNull(type, "type must not be null");
            enumValues = enumValues != null ? List.copyOf(enumValues) : List.of();
            validator = validator != null ? validator : value -> true;
        }
    }

    /**
     * A command: its arguments, the handler that receives the resolved arguments, the permissions
     * a caller must hold, and the context values it expects by name and type. A null
     * visibilityRule means the command is always visible.
     */
    public record CommandDefinition(String id, List<CommandArgument> arguments,
                                    Function<Map<String, Object>, Object> handler,
                                    List<String> requiredPermissions, boolean undoable,
                                    boolean deprecated, String deprecationMessage,
                                    Supplier<Boolean> visibilityRule,
                                    Map<String, Class<?>> expectedContext) {
        public CommandDefinition {
            Preconditions.checkNotNull(id, "id must not be null");
            arguments = arguments != null ? List.copyOf(arguments) : List.of();
            requiredPermissions = requiredPermissions != null ? List.copyOf(requiredPermissions) : List.of();
            expectedContext = expectedContext != null ? Map.copyOf(expectedContext) : Map.of();
        }
    }

    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings) {
        public ValidationResult {
            errors = errors != null ? List.copyOf(errors) : List.of();
            warnings = warnings != null ? List.copyOf(warnings) : List.of();
        }

        public static ValidationResult success() {
            return new ValidationResult(true, List.of(), List.of());
        }

        public static ValidationResult failure(List<String> errors) {
            return new ValidationResult(false, errors, List.of());
        }
    }

    private final Map<String, CommandDefinition> commands = new ConcurrentHashMap<>();

    /** Registering an id again replaces the earlier definition. */
    public void register(CommandDefinition definition) {
        Preconditions.checkNotNull(definition, "definition must not be null");
        commands.put(definition.id(), definition);
        log.info("Registered command: {}", definition.id());
    }

    public Optional<CommandDefinition> get(String id) {
        return Optional.ofNullable(commands.get(id));
    }

    /**
     * A definition is valid with a non-blank id, a handler, unique argument names and allowed
     * values for each ENUM argument.
     */
    public ValidationResult validateCommand(CommandDefinition definition) {
        List<String> errors = new ArrayList<>();
        if (definition.id().isBlank()) {
            errors.add("Command id must not be blank");
        }
        if (definition.handler() == null) {
            errors.add("Command '" + definition.id() + "' has no handler");
        }
        Set<String> names = new HashSet<>();
        for (CommandArgument arg : definition.arguments()) {
            if (!names.add(arg.name())) {
                errors.add("Duplicate argument: " + arg.name());
            }
            if (arg.type() == ArgumentType.ENUM && arg.enumValues().isEmpty()) {
                errors.add("Enum argument '" + arg.name() + "' has no allowed values");
            }
        }
        return errors.isEmpty() ? ValidationResult.success() : ValidationResult.failure(errors);
    }
}
