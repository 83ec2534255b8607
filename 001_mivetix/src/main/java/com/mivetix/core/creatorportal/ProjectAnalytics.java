package com.mivetix.core.creatorportal;

/**
 * Downloads, sales and revenue recorded for one project.
 */
public record ProjectAnalytics(String projectId, long downloads, long sales, double revenue) {}
