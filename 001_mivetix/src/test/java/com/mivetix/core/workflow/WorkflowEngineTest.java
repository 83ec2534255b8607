/*
 * Builds workflows in the engine and checks how completing and failing tasks set a workflow's
 * state. A workflow stays RUNNING until each task completes, and then it is COMPLETED. A task
 * failure is retried or ends the workflow as FAILED, depending on the value its task was added
 * with.
 */
package com.mivetix.core.workflow;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WorkflowEngineTest {

    @TempDir
    Path dir;

    @Test
    void runsStepsToCompletionAndFailsAfterRetries() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            WorkflowEngine engine = core.services().require(WorkflowEngine.class);
            Workflow build = engine.createWorkflow("build pack");
            WorkflowTask zip = engine.addTask(build.id(), "zip", "zip assets", 0);
            WorkflowTask upload = engine.addTask(build.id(), "upload", "upload zip", 1);
            // A task for an unknown workflow id is not created, and null comes back.
            assertNull(engine.addTask("unknown", "x", "y", 0));
            engine.startWorkflow(build.id());
            engine.completeTask(build.id(), zip.taskId());
            // One of the two tasks is still open, so the workflow keeps running.
            assertEquals(WorkflowState.RUNNING, build.state());

            // upload was added with 1 as its last argument, so this first failure is counted as a
            // retry and the workflow does not fail.
            engine.failTask(build.id(), upload.taskId());
            assertEquals(1, build.getTask(upload.taskId()).retryCount());
            assertEquals(WorkflowState.RUNNING, build.state());
            engine.completeTask(build.id(), upload.taskId());
            // With both tasks complete, the workflow reaches COMPLETED.
            assertEquals(WorkflowState.COMPLETED, build.state());

            Workflow deploy = engine.createWorkflow("deploy");
            WorkflowTask push = engine.addTask(deploy.id(), "push", "push", 0);
            // push was added with 0 as its last argument, so its first failure fails both the task
            // and the workflow, even though deploy was never started.
            engine.failTask(deploy.id(), push.taskId());
            assertEquals(WorkflowState.FAILED, deploy.state());
            assertEquals(TaskState.FAILED, deploy.getTask(push.taskId()).state());
        } finally {
            core.shutdown();
        }
    }
}
