/*
 * LAN counts of devices discovered, sessions created, files transferred and errors, stamped with
 * when the report was generated.
 */
package com.mivetix.core.lan;

import java.time.Instant;

public record LANReport(int devicesDiscovered, int sessionsCreated, int filesTransferred, int errors,
                        Instant generatedAt) {
}
