/*
 * Exercises the sandbox and developer toolkit taken from a bootstrapped core. The sandbox refuses
 * to run work until it is activated, and afterwards reports success or the thrown exception's
 * message. The toolkit is initialized before its SDK manager, debug sessions, profiler, validation
 * rules and Markdown generator are used.
 */
package com.mivetix.core.developer;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DeveloperToolsTest {

    @TempDir
    Path configDir;

    @Test
    void developerRunsCodeInTheSandboxAndUsesTheToolkit() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            SandboxEnvironment sandbox = core.services().require(SandboxEnvironment.class);
            // A one-element array lets the lambda bump a counter from inside the closure. It ends
            // at 1 because the call made before activate must not run the task.
            int[] runs = {0};
            assertFalse(sandbox.executeInSandbox("count", () -> runs[0]++).success());
            sandbox.activate();
            assertTrue(sandbox.executeInSandbox("count", () -> runs[0]++).success());
            // A task that throws is caught by the sandbox, and the exception's message becomes the
            // result message.
            SandboxEnvironment.SandboxResult failed = sandbox.executeInSandbox("fail", () -> {
                throw new IllegalStateException("no access");
            });
            assertEquals("no access", failed.message());
            assertEquals(1, runs[0]);

            DevToolkit toolkit = core.services().require(DevToolkit.class);
            toolkit.initialize();
            // After initialize the SDK manager holds three modules.
            assertEquals(3, toolkit.sdkManager().moduleCount());
            DebugSession session = toolkit.createDebugSession("hero:shader");
            session.start();
            assertEquals(DebugSession.DebugState.RUNNING, session.state());

            toolkit.profilerService().startProfiling();
            toolkit.profilerService().recordSample("render", 2_000_000);
            toolkit.profilerService().recordSample("render", 4_000_000);
            // Two render samples of 2,000,000 and 4,000,000 average to 3,000,000, which reads back
            // as 3.0 ms, so samples are given in nanoseconds.
            assertEquals(3.0, toolkit.profilerService().getResult("render").avgMs());

            toolkit.validationService().registerRule("mod", new ValidationService.ValidationRule(
                    "id", "needs an id", ctx -> ctx.containsKey("id")));
            // The rule's predicate needs an "id" key. An empty map fails it, so validateAll
            // returns false.
            assertFalse(toolkit.validationService().validateAll("mod", Map.of()));

            toolkit.docGenerator().registerApi("Events", "Event bus", List.of(new DocGenerator.ApiMethod(
                    "post(Event)", "Sends an event", "void", List.of())));
            // Generated Markdown starts with a level-one heading named after the API.
            assertTrue(toolkit.docGenerator().generateMarkdown("Events").startsWith("# Events"));
        } finally {
            core.shutdown();
        }
    }
}
