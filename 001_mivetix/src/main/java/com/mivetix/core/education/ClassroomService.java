/*
 * Holds classrooms and the student ids enrolled in each, both keyed by classroom id, and keeps the
 * two maps in step: create adds an empty roster and delete drops it. Rosters are filled only
 * through the package-private addEnrollment, which EducationManager calls after its own existence
 * and duplicate checks. Updates rebuild the record rather than change it.
 */
package com.mivetix.core.education;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ClassroomService {

    private static final Logger log = LoggerFactory.getLogger(ClassroomService.class);

    private final Map<String, ClassroomRecord> classrooms = new ConcurrentHashMap<>();
    private final Map<String, List<String>> enrollments = new ConcurrentHashMap<>();

    public ClassroomRecord create(String institutionId, String name, String teacherId) {
        String id = UUID.randomUUID().toString();
        ClassroomRecord record = new ClassroomRecord(id, institutionId, name, teacherId, Instant.now());
        classrooms.put(id, record);
        // The empty roster is registered with the classroom so getEnrollments returns a real list
        // from the start.
        enrollments.put(id, new ArrayList<>());
        log.info("Classroom created: {} - {}", id, name);
        return record;
    }

    public ClassroomRecord get(String classroomId) {
        return classrooms.get(classroomId);
    }

    public ClassroomRecord update(String classroomId, String name) {
        ClassroomRecord existing = classrooms.get(classroomId);
        if (existing == null) {
            return null;
        }
        // Only the name changes; institution, teacher and creation time are copied from the stored
        // record.
        ClassroomRecord updated = new ClassroomRecord(classroomId,
                existing.institutionId(), name, existing.teacherId(), existing.createdAt());
        classrooms.put(classroomId, updated);
        log.info("Classroom updated: {}", classroomId);
        return updated;
    }

    public boolean delete(String classroomId) {
        ClassroomRecord removed = classrooms.remove(classroomId);
        if (removed != null) {
            // The roster is removed only when a classroom was actually removed; an unknown id
            // returns false and touches nothing.
            enrollments.remove(classroomId);
            log.info("Classroom deleted: {}", classroomId);
            return true;
        }
        return false;
    }

    public List<ClassroomRecord> listByInstitution(String institutionId) {
        return classrooms.values().stream()
                .filter(c -> c.institutionId().equals(institutionId))
                .toList();
    }

    public List<String> getEnrollments(String classroomId) {
        // For a known classroom this is the stored roster itself, so it reflects later
        // enrollments; unknown ids get an immutable empty list.
        return enrollments.getOrDefault(classroomId, List.of());
    }

    public int classCount() {
        return classrooms.size();
    }

    void addEnrollment(String classroomId, String studentId) {
        // No duplicate or existence check here; a missing roster is created on demand.
        enrollments.computeIfAbsent(classroomId, k -> new ArrayList<>()).add(studentId);
    }

    Map<String, ClassroomRecord> getClassrooms() {
        return classrooms;
    }
}
