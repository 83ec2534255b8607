package com.mivetix.core.cicd;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Runs a build's pipeline stages in order on the build runner: the tests, which pass when none
 * failed, then static analysis, which passes when it found no errors. The first failing stage
 * stops the pipeline. Remembers the stage each build reached and the one that failed.
 */
public class PipelineExecutor {

    private static final Logger log = LoggerFactory.getLogger(PipelineExecutor.class);

    private final Map<String, Predicate<String>> stages = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, String> currentStages = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> failedStages = new ConcurrentHashMap<>();

    public PipelineExecutor(BuildRunner buildRunner) {
        stages.put("test", buildId -> buildRunner.runTests(buildId).failed() == 0);
        stages.put("analysis", buildId -> buildRunner.runStaticAnalysis(buildId).errors() == 0);
    }

    public StageResult execute(String buildId, String branch) {
        String stage = null;
        for (Map.Entry<String, Predicate<String>> entry : stages.entrySet()) {
            stage = entry.getKey();
            currentStages.put(buildId, stage);
            if (!entry.getValue().test(buildId)) {
                failedStages.put(buildId, stage);
                log.warn("Stage {} failed for build {} on {}", stage, buildId, branch);
                return new StageResult(stage, false, "Stage failed: " + stage);
            }
        }
        log.info("Pipeline passed for build {} on {}", buildId, branch);
        return new StageResult(stage, true, "All stages passed");
    }

    /** The last stage the build reached, or null for a build never run. */
    public String getCurrentStage(String buildId) {
        return currentStages.get(buildId);
    }

    /** The stage that stopped the build, or null when none did. */
    public String getFailedStage(String buildId) {
        return failedStages.get(buildId);
    }
}
