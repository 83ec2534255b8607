/*
 * A classroom within an institution, its teacher and creation instant.
 */
package com.mivetix.core.education;

import java.time.Instant;

public record ClassroomRecord(String classroomId, String institutionId, String name, String teacherId,
                              Instant createdAt) {}
