/*
 * Tracks resume requests per device and builds fixed five-step plans for them, all in memory.
 * detectResume registers a request, a plan can be prepared only while its request is still
 * registered, and executeResume looks the plan up by id. cancelResume drops the request.
 */
package com.mivetix.core.cloudcontinuity;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResumeCoordinator {

    public record ResumeRequest(
        String id,
        String deviceId,
        long timestamp,
        boolean valid
    ) {}

    public record ResumePlan(
        String id,
        String requestId,
        List<String> steps,
        long estimatedDurationMs
    ) {}

    public record ResumeResult(
        boolean success,
        String message,
        long durationMs,
        int restoredItems
    ) {}

    private static final Logger log = LoggerFactory.getLogger(ResumeCoordinator.class);

    private final Map<String, ResumeRequest> requests = new ConcurrentHashMap<>();
    private final Map<String, ResumePlan> plans = new ConcurrentHashMap<>();
    /**
     * Requests and plans share this counter, so successive calls give ids such as resume_1,
     * plan_2, resume_3.
     */
    private final AtomicInteger idCounter = new AtomicInteger();

    public ResumeRequest detectResume(String deviceId) {
        if (deviceId == null) return null;
        String id = "resume_" + idCounter.incrementAndGet();
        var request = new ResumeRequest(id, deviceId, System.currentTimeMillis(), true);
        requests.put(id, request);
        log.info("Detected resume request for device: {}", deviceId);
        return request;
    }

    public ResumePlan prepareResume(String requestId) {
        // A cancelled or unknown request yields null rather than a plan.
        if (requestId == null || !requests.containsKey(requestId)) return null;
        String id = "plan_" + idCounter.incrementAndGet();
        var steps = List.of("validate_session", "load_workspace", "restore_open_projects",
            "replay_pending_ops", "sync_notifications");
        var plan = new ResumePlan(id, requestId, steps, 5000L);
        plans.put(id, plan);
        log.info("Prepared resume plan {} for request {}", id, requestId);
        return plan;
    }

    public ResumeResult executeResume(String planId) {
        if (planId == null || !plans.containsKey(planId)) {
            // A null or unknown plan id gives a failed result naming the id, with zero duration
            // and zero items.
            return new ResumeResult(false, "Unknown plan: " + planId, 0L, 0);
        }
        var plan = plans.get(planId);
        // The duration reported is the plan's 5000 ms estimate.
        long duration = plan.estimatedDurationMs();
        var result = new ResumeResult(true, "Resume completed successfully", duration, 10);
        log.info("Executed resume plan {} - restored {} items", planId, result.restoredItems());
        return result;
    }

    public void cancelResume(String requestId) {
        if (requestId == null) return;
        requests.remove(requestId);
        log.info("Cancelled resume request: {}", requestId);
    }

    public List<ResumeRequest> getActiveResumeRequests() {
        // Requests stay listed until cancelResume removes them; the returned list is an
        // unmodifiable copy.
        return List.copyOf(requests.values());
    }
}
