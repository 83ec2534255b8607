/*
 * Value naming a user, template, template variables and target channels.
 */
package com.mivetix.core.notificationservice;

import java.util.List;
import java.util.Map;

public record SendRequest(String userId, String templateName, Map<String, String> variables, List<String> channels) {}
