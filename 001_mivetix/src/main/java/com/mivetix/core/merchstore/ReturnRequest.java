/*
 * A return against an order: its reason and status, and the instants it was requested and
 * resolved.
 */
package com.mivetix.core.merchstore;

import java.time.Instant;

public record ReturnRequest(String returnId, String orderId, String reason, String status, Instant requestedAt,
                            Instant resolvedAt) {}
