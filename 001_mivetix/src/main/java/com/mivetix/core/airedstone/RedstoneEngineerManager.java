/*
 * Holds the six redstone collaborators given to its constructor and tracks design sessions in
 * memory. A session holds only an id, the prompt text and its creation time. Nothing here links a
 * session to a circuit or calls the collaborators; callers reach them through the accessors.
 */
package com.mivetix.core.airedstone;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RedstoneEngineerManager {

    private static final Logger log = LoggerFactory.getLogger(RedstoneEngineerManager.class);

    private final CircuitManager circuitManager;
    private final LogicAnalyzer logicAnalyzer;
    private final SimulationManager simulationManager;
    private final Optimizer optimizer;
    private final KnowledgeManager knowledgeManager;
    private final BlueprintExporter blueprintExporter;

    /**
     * The prompt is stored exactly as given, with no check for null or blank text.
     */
    public record DesignSession(String id, String prompt, long createdAt) {}

    /**
     * Each session is keyed by its own random UUID string, so two sessions with the same prompt
     * stay separate.
     */
    private final Map<String, DesignSession> sessions = new ConcurrentHashMap<>();

    public RedstoneEngineerManager(CircuitManager circuitManager,
                                   LogicAnalyzer logicAnalyzer,
                                   SimulationManager simulationManager,
                                   Optimizer optimizer,
                                   KnowledgeManager knowledgeManager,
                                   BlueprintExporter blueprintExporter) {
        this.circuitManager = circuitManager;
        this.logicAnalyzer = logicAnalyzer;
        this.simulationManager = simulationManager;
        this.optimizer = optimizer;
        this.knowledgeManager = knowledgeManager;
        this.blueprintExporter = blueprintExporter;
    }

    public DesignSession createSession(String prompt) {
        String id = UUID.randomUUID().toString();
        DesignSession session = new DesignSession(id, prompt, System.currentTimeMillis());
        sessions.put(id, session);
        log.info("Created redstone design session: {}", id);
        return session;
    }

    public DesignSession getSession(String id) {
        return sessions.get(id);
    }

    /**
     * Removing an unknown id changes nothing, but the close is still logged.
     */
    public void closeSession(String id) {
        sessions.remove(id);
        log.info("Closed redstone session: {}", id);
    }

    public Map<String, DesignSession> activeSessions() {
        // Returns a snapshot taken at call time; sessions created or closed later do not change
        // it.
        return Map.copyOf(sessions);
    }

    /**
     * The accessors return the exact instances given to the constructor, so state such as stored
     * circuits is shared with every caller.
     */
    public CircuitManager circuitManager() { return circuitManager; }
    public LogicAnalyzer logicAnalyzer() { return logicAnalyzer; }
    public SimulationManager simulationManager() { return simulationManager; }
    public Optimizer optimizer() { return optimizer; }
    public KnowledgeManager knowledgeManager() { return knowledgeManager; }
    public BlueprintExporter blueprintExporter() { return blueprintExporter; }
}
