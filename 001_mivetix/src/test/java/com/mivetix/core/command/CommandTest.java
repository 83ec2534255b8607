/*
 * Tests the command stack through the core. A typed command is registered behind a permission, and
 * its arguments are converted and checked before it runs. The undo manager replays recorded
 * inverse operations through the same executor. A shortcut service maps key chords to commands and
 * reports clashes. Each test gets a fresh core and a counter command whose result is the running
 * total.
 */
package com.mivetix.core.command;

import com.mivetix.api.permission.Permission;
import com.mivetix.api.permission.Permission.PermissionLevel;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.command.CommandRegistry.ArgumentType;
import com.mivetix.core.command.CommandRegistry.CommandArgument;
import com.mivetix.core.command.CommandRegistry.CommandDefinition;
import com.mivetix.core.permission.PermissionSystemImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class CommandTest {

    @TempDir
    Path dir;
    MiveTix core;
    CommandUndoManager undo;
    PermissionSystemImpl permissions;
    /**
     * This is the running total changed by counter.add. It starts at 0 in each test only because
     * JUnit creates a new test instance for every test method.
     */
    final AtomicLong counter = new AtomicLong();

    @BeforeEach
    void start() {
        // The config directory property is set before bootstrap so that the new core sees this
        // test's temporary directory.
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        undo = core.services().require(CommandUndoManager.class);
        permissions = core.services().require(PermissionSystemImpl.class);
        // The permission is registered at level NONE, so tests that need the command to pass first
        // grant USER on the global scope.
        permissions.register(new Permission("counter.edit", PermissionLevel.NONE));
        // amount is required and numeric; mode is optional, limited to add or sub, and defaults to
        // add.
        List<CommandArgument> args = List.of(
                new CommandArgument("amount", ArgumentType.NUMBER, true, null, null, null),
                new CommandArgument("mode", ArgumentType.ENUM, false, "add", List.of("add", "sub"), null));
        // In sub mode the handler negates the amount and returns the new total, so a sub call
        // undoes an add of the same amount.
        undo.executor().registry().register(new CommandDefinition("counter.add", args, a -> {
            long n = ((Number) a.get("amount")).longValue();
            return counter.addAndGet("sub".equals(a.get("mode")) ? -n : n);
        }, List.of("counter.edit"), true, false, null, null, null));
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    /**
     * Runs counter.add and waits on its future, so each test sees the result synchronously.
     */
    private CommandExecutor.ExecutionResult run(Map<String, Object> args) {
        return undo.executor().execute("counter.add", args).join();
    }

    @Test
    void typedCommandRunsWithPermissionAndUndoRedoReplayIt() {
        permissions.grant("global", "counter.edit", PermissionLevel.USER);

        // The amount arrives as the text "5" and is converted to the Long 5. The missing mode is
        // filled with its default, as result.arguments shows.
        CommandExecutor.ExecutionResult result = run(Map.of("amount", "5"));
        assertTrue(result.success(), result.message());
        assertEquals(5L, result.data().orElseThrow());
        assertEquals(Map.of("amount", 5L, "mode", "add"), result.arguments());

        // Recording does not run anything; it pushes a record whose inverse subtracts 5. Undo runs
        // that inverse through the executor, taking the counter from 5 to 0, and redo runs the add
        // again.
        undo.recordExecution("counter.add", Map.of("amount", 5),
                new CommandUndoManager.Operation("counter.add", Map.of("amount", 5, "mode", "sub")));
        assertTrue(undo.undo().success());
        assertEquals(0, counter.get());
        assertTrue(undo.redo().success());
        assertEquals(5, counter.get());
        assertFalse(undo.canRedo());

        // An inverse whose amount cannot become a number fails when undone. The record stays on
        // the undo stack, and nothing reaches the redo stack.
        undo.recordExecution("counter.add", Map.of("amount", 5),
                new CommandUndoManager.Operation("counter.add", Map.of("amount", "many")));
        assertFalse(undo.undo().success());
        assertEquals(List.of(true, false), List.of(undo.canUndo(), undo.canRedo()));
    }

    @Test
    void optionalArgumentWithNullDefaultIsPassedAsNull() {
        // An optional argument with a null default is passed to the handler as null rather than
        // being refused.
        undo.executor().registry().register(new CommandDefinition("note.save", List.of(
                new CommandArgument("tag", ArgumentType.STRING, false, null, null, null)),
                a -> "saved", List.of(), false, false, null, null, null));
        CommandExecutor.ExecutionResult result = undo.executor().execute("note.save", Map.of()).join();
        assertTrue(result.success(), result.message());
        assertEquals("saved", result.data().orElseThrow());
    }

    @Test
    void recordsWithOneMergeKeyFoldIntoOneCountingThemAll() {
        var inverse = new CommandUndoManager.Operation("counter.add", Map.of("amount", -1));
        // Three records sharing the merge key typing fold into one, and its args carry mergedCount
        // 3.
        for (int i = 0; i < 3; i++) {
            undo.recordExecution("counter.add", Map.of("amount", 1), inverse, "typing");
        }
        assertEquals(1, undo.getUndoStack().size());
        assertEquals(3, undo.getUndoStack().get(0).args().get("mergedCount"));
    }

    @Test
    void missingPermissionAndBadArgumentsAreRefused() {
        // No level has been granted yet, so the permission check refuses the call.
        CommandExecutor.ExecutionResult denied = run(Map.of("amount", 1));
        assertFalse(denied.success());
        assertTrue(denied.message().startsWith("Insufficient permissions"));

        permissions.grant("global", "counter.edit", PermissionLevel.USER);
        // Each call is refused for a different reason: an amount that is not a number, a mode
        // outside add and sub, and a missing required amount. The counter stays at 0, so the
        // handler never ran.
        assertFalse(run(Map.of("amount", "many")).success());
        assertFalse(run(Map.of("amount", 1, "mode", "mul")).success());
        assertFalse(run(Map.of()).success());
        assertEquals(0, counter.get());

        // validate reports every error at once; the missing amount and the bad mode make two.
        CommandExecutor.ValidationResult check = undo.executor().validate("counter.add", Map.of("mode", "mul"));
        assertEquals(2, check.errors().size());
    }

    @Test
    void emptyStacksAndInvalidDefinitionsFail() {
        assertEquals("Undo stack is empty", undo.undo().message());
        CommandRegistry registry = undo.executor().registry();
        // An ENUM argument without a list of allowed values fails the definition check. register
        // still accepts the definition, but execution then refuses it.
        CommandDefinition bad = new CommandDefinition("bad", List.of(
                new CommandArgument("x", ArgumentType.ENUM, true, null, null, null)),
                a -> null, List.of(), false, false, null, null, null);
        assertFalse(registry.validateCommand(bad).valid());
        registry.register(bad);
        assertTrue(undo.executor().execute("bad", Map.of("x", "a")).join().message()
                .startsWith("Command definition invalid"));
    }

    @Test
    void shortcutsResolveChordsAndReportConflicts() {
        CommandShortcuts shortcuts = core.services().require(CommandShortcuts.class);
        // The default set binds edit.redo to Z with Shift and Ctrl and has no conflicts of its
        // own.
        shortcuts.registerDefaultShortcuts();
        assertEquals("edit.redo", shortcuts.resolveChord(
                new CommandShortcuts.Chord("Z", "Shift", "Ctrl")).orElseThrow());
        assertTrue(shortcuts.getConflicts().isEmpty());

        // Binding Ctrl+S clashes with default.save; the report names the existing shortcut first
        // and the new one second.
        shortcuts.bind(new CommandShortcuts.Shortcut("mine", "counter.add",
                new CommandShortcuts.Chord("S", "Ctrl"), CommandShortcuts.ShortcutType.KEYBOARD, null, ""));
        assertEquals(List.of(new CommandShortcuts.ConflictReport("default.save", "mine",
                new CommandShortcuts.Chord("S", "Ctrl"))), shortcuts.getConflicts());
        // Once the default is unbound, Ctrl+S resolves to the remaining binding.
        shortcuts.unbind("default.save");
        assertEquals("counter.add", shortcuts.resolveChord(new CommandShortcuts.Chord("S", "Ctrl")).orElseThrow());
        // Binding the same id again replaces its chord, so Ctrl+S no longer resolves.
        shortcuts.bind(new CommandShortcuts.Shortcut("mine", "counter.add",
                new CommandShortcuts.Chord("M", "Ctrl"), CommandShortcuts.ShortcutType.KEYBOARD, null, ""));
        assertTrue(shortcuts.resolveChord(new CommandShortcuts.Chord("S", "Ctrl")).isEmpty(), "rebinding moved it");
    }

    @Test
    void anArgumentItsValidatorRejectsIsRefused() {
        // The validator rejects blank text, so a tag of spaces is refused even though it is a
        // string.
        undo.executor().registry().register(new CommandDefinition("note.tag", List.of(
                new CommandArgument("tag", ArgumentType.STRING, true, null, null, v -> !v.toString().isBlank())),
                a -> counter.incrementAndGet(), List.of(), false, false, null, null, null));
        // The refused call never reaches the handler, so the counter stays at 0.
        assertFalse(undo.executor().execute("note.tag", Map.of("tag", " ")).join().success());
        assertEquals(0, counter.get());
        assertTrue(undo.executor().execute("note.tag", Map.of("tag", "castle")).join().success());
    }

    @Test
    void aRedoThatFailsLeavesTheRecordOnTheRedoStack() {
        permissions.grant("global", "counter.edit", PermissionLevel.USER);
        // Here the recorded forward args are bad and the inverse is valid. Undo succeeds and moves
        // the record to the redo stack, and the failed redo leaves it there.
        undo.recordExecution("counter.add", Map.of("amount", "many"),
                new CommandUndoManager.Operation("counter.add", Map.of("amount", 0)));
        assertTrue(undo.undo().success());
        assertFalse(undo.redo().success());
        assertEquals(List.of(false, true), List.of(undo.canUndo(), undo.canRedo()));
    }
}
