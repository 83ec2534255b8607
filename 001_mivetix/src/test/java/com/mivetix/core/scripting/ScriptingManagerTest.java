/*
 * Tests script registration and execution. A script is a function of its context map, and each run
 * updates that script's status. Failures are counted in the diagnostics, and a script that
 * allocates too much memory is stopped with a sandbox quota error.
 */
package com.mivetix.core.scripting;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ScriptingManagerTest {

    @TempDir
    Path dir;

    @Test
    void runsScriptOnItsContextAndReportsErrors() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            ScriptingManager scripting = core.services().require(ScriptingManager.class);
            // The area script multiplies the w and h context values; a second registration under
            // the same id is refused.
            assertTrue(scripting.registerScript(new Script("area", "Area", Set.of("world.read"),
                    ctx -> (int) ctx.get("w") * (int) ctx.get("h"))));
            assertFalse(scripting.registerScript(new Script("area", "Again", Set.of(), ctx -> 0)));

            // 6 × 7 = 42, and the successful run leaves the status completed.
            ExecutionResult ok = scripting.executeScript("area", Map.of("w", 6, "h", 7));
            assertTrue(ok.success());
            assertEquals(42, ok.output());
            assertEquals("completed", scripting.getScriptStatus("area").status());

            // Without h, casting the null lookup to int throws inside the script, so the run fails
            // and the status becomes failed.
            ExecutionResult failed = scripting.executeScript("area", Map.of("w", 6));
            assertFalse(failed.success());
            assertEquals("failed", scripting.getScriptStatus("area").status());
            assertFalse(scripting.executeScript("missing", Map.of()).success());
            // The missing-h run and the unknown-script run each add one failure and one error
            // entry.
            assertEquals(2, scripting.getDiagnostics().failureCount());
            assertEquals(2, scripting.getDiagnostics().errors().size());
            // 128 << 20 is 134,217,728 bytes; the run's error is expected to start with the quota
            // message.
            scripting.registerScript(new Script("hog", "Hog", Set.of(), ctx -> new byte[128 << 20].length));
            assertTrue(scripting.executeScript("hog", Map.of()).error().startsWith("Sandbox quota exceeded"));

            // After unregistering, the script's status reads unknown.
            scripting.unregisterScript("area");
            assertEquals("unknown", scripting.getScriptStatus("area").status());
        } finally {
            core.shutdown();
        }
    }
}
