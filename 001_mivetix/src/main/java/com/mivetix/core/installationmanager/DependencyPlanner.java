/*
 * Turns a manifest into an ordered list of install steps, packages first and then assets, and
 * returns them as an InstallPlan. The steps live in a field that each planning call clears and
 * refills under the object's lock, so getSteps, getDependencyCount, getEstimatedSize and
 * validatePlan describe the most recent plan.
 */
package com.mivetix.core.installationmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DependencyPlanner {
    private static final Logger log = LoggerFactory.getLogger(DependencyPlanner.class);
    private final CopyOnWriteArrayList<Step> steps = new CopyOnWriteArrayList<>();

    public synchronized InstallPlan planDependencies(InstallManifest manifest) {
        // A null manifest returns before the clear, so the previous plan's steps remain.
        if (manifest == null) {
            log.warn("Cannot plan null manifest");
            return null;
        }

        steps.clear();
        // Steps are numbered from 0 across both loops: packages a and b with asset x give step-0
        // and step-1 as packages and step-2 as an asset.
        int stepNum = 0;

        for (String pkg : manifest.packages()) {
            steps.add(new Step("step-" + stepNum++, "package", "Install package: " + pkg));
        }

        for (String asset : manifest.assets()) {
            steps.add(new Step("step-" + stepNum++, "asset", "Install asset: " + asset));
        }

        List<String> stepStrings = steps.stream().map(Step::description).toList();
        log.info("Planned {} dependencies for manifest version {}", steps.size(), manifest.version());
        // The plan's size is the manifest's totalSize, not getEstimatedSize.
        return new InstallPlan("manifest", manifest.packages(), manifest.assets(), manifest.totalSize(), stepStrings);
    }

    public List<Step> getSteps() {
        return List.copyOf(steps);
    }

    /**
     * One MiB per step: 3 steps give 3,145,728.
     */
    public long getEstimatedSize() {
        return steps.stream().count() * 1024 * 1024;
    }

    public int getDependencyCount() {
        return steps.size();
    }

    /**
     * Checks only that the last plan had at least one step.
     */
    public PlanValidity validatePlan() {
        List<String> errors = new ArrayList<>();
        if (steps.isEmpty()) errors.add("No steps in plan");
        boolean valid = errors.isEmpty();
        return new PlanValidity(valid, errors);
    }
}
