/*
 * Status page snapshot: overall status, component statuses by name, and incidents.
 */
package com.mivetix.core.website;

import java.util.List;
import java.util.Map;

public record StatusPageData(String overallStatus, Map<String, String> components, List<String> incidents) {}
