/*
 * Diagnostic key-value data collected for a user and a ticket.
 */
package com.mivetix.core.supportcenter;

import java.util.Map;

public record DiagnosticBundle(String id, String ticketId, String userId, Map<String, String> data,
                               long collectedAt) {}
