/*
 * Walks input actions and macros through a bootstrapped core. Actions are registered with
 * handlers, bound to key codes within a context, resolved and rebound. A MacroRecorder captures
 * action ids between start and stop, and MacroStorage writes the macro as JSON under the config
 * folder. MacroEngine then replays it asynchronously, running each named action's handler in
 * order.
 */
package com.mivetix.core.macro;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.input.ActionRegistry;
import com.mivetix.core.input.InputAction;
import com.mivetix.core.input.InputContext;
import com.mivetix.core.input.KeyBinding;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MacroTest {

    @TempDir
    Path dir;

    @Test
    void actionsAreBoundTriggeredReboundAndMacrosRecordedStoredAndPlayedBack() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var services = core.services();
            List<String> done = new CopyOnWriteArrayList<>();
            ActionRegistry actions = services.require(ActionRegistry.class);
            actions.register(new InputAction("jump", "Jump", "movement", () -> done.add("jump")));
            actions.register(new InputAction("sneak", "Sneak", "movement", () -> done.add("sneak")));
            // Key code 32 with modifier value 0, active only in the GAME context.
            KeyBinding space = new KeyBinding(32, 0, InputContext.GAME);
            actions.addBinding("jump", space);
            actions.resolve(32, 0, InputContext.GAME).handler().run();
            // A binding made for GAME does not resolve in MENU.
            assertNull(actions.resolve(32, 0, InputContext.MENU));
            actions.removeBinding("jump", space);
            actions.addBinding("jump", new KeyBinding(74, 2, InputContext.GLOBAL));
            assertNull(actions.resolve(32, 0, InputContext.GAME));
            // A GLOBAL binding resolves from any context, here MENU. Only the earlier resolved
            // handler has actually run, so "done" holds a single "jump".
            assertEquals("jump", actions.resolve(74, 2, InputContext.MENU).id());
            assertEquals(List.of("jump"), done);

            MacroRecorder recorder = services.require(MacroRecorder.class);
            // Actions recorded before startRecording are dropped, leaving "sneak", "fly", "jump".
            recorder.recordAction("ignored");
            recorder.startRecording();
            recorder.recordAction("sneak");
            recorder.recordAction("fly");
            recorder.recordAction("jump");
            recorder.stopRecording();
            Macro macro = new Macro("m1", "Sneak jump", true, recorder.getRecordedActions());

            services.require(MacroStorage.class).save(macro);
            // The file is named after the macro id, inside a macros folder under the config
            // directory.
            String json = Files.readString(dir.resolve("macros/m1.json"));
            assertTrue(json.contains("\"sneak\"") && json.contains("\"fly\""), json);

            MacroEngine engine = services.require(MacroEngine.class);
            engine.register(macro);
            // execute returns a future, and get with a five-second limit keeps a stuck playback
            // from hanging the test.
            engine.execute(engine.getMacro("m1")).get(5, TimeUnit.SECONDS);
            // "fly" names no action: it fails alone and the macro goes on.
            assertEquals(List.of("jump", "sneak", "jump"), done);
            // A macro built with its enabled flag false fails its future with
            // IllegalStateException, which get wraps in ExecutionException.
            ExecutionException disabled = assertThrows(ExecutionException.class,
                    () -> engine.execute(new Macro("m2", "Off", false, List.of())).get());
            assertInstanceOf(IllegalStateException.class, disabled.getCause());
            engine.shutdown();
        } finally {
            core.shutdown();
        }
    }
}
