package com.mivetix.core.research;

/**
 * An experiment under a proposal; result stays null until one is recorded.
 */
public record ResearchExperiment(String experimentId, String proposalId, String description, String result,
                                 long createdAt) {}
