/*
 * Scores a recorded replay's frames for notable activity and turns the result into highlights,
 * camera suggestions and generated edit plans. detectHighlights slides windows over the frames,
 * analyzeWindow scores each window in five categories, and mergeOverlappingWindows joins nearby
 * scoring windows before they are titled, described and given a confidence. The trailer and
 * short-clip builders call detectHighlights themselves, so each such call replaces the stored
 * highlight list. The two last-result lists are mutable instance state with no locking, and the
 * getters return copies of them.
 */
package com.mivetix.modules.replay.ai;

import com.mivetix.modules.replay.camera.CameraPath;
import com.mivetix.modules.replay.format.ReplayFileFormat;
import com.mivetix.modules.replay.record.ReplayRecorder;
import com.mivetix.modules.replay.timeline.Timeline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class AiDirector {

    private static final double RAPID_MOVEMENT_THRESHOLD = 5.0;
    private static final double ENTITY_PROXIMITY_THRESHOLD = 10.0;
    /**
     * Windows must hold at least this many frames, so a replay of 30 frames or fewer yields no
     * highlights at all.
     */
    private static final int MIN_HIGHLIGHT_LENGTH = 30;

    /**
     * Score and confidence here are on a 0 to 100 scale, unlike the 0 to 1 confidence used by
     * CameraSuggestion; withConfidence clamps a new value into 0..100, so 130 becomes 100 and -4
     * becomes 0.
     */
    public record Highlight(String clipId, int startFrame, int endFrame, String title, String description, double score, double confidence) {
        public Highlight withConfidence(double newConfidence) {
            return new Highlight(clipId, startFrame, endFrame, title, description, score, Math.max(0, Math.min(100, newConfidence)));
        }
    }

    public record CameraSuggestion(String type, String target, String description, double confidence) {}

    /**
     * Each call to detectHighlights or suggestCameraAngles clears and refills the matching list,
     * so these lists only reflect the latest call; a null or empty replay leaves them empty.
     */
    private final List<Highlight> lastHighlights = new ArrayList<>();
    private final List<CameraSuggestion> lastSuggestions = new ArrayList<>();

    public List<Highlight> detectHighlights(ReplayFileFormat.ReplayFile replayFile) {
        lastHighlights.clear();
        if (replayFile == null || replayFile.frames().isEmpty()) return List.of();

        List<ReplayRecorder.ReplayFrame> frames = replayFile.frames();
        List<DetectionWindow> windows = new ArrayList<>();

        // A window starts at every frame index, each spanning up to 120 frames with an exclusive
        // end, so windows overlap heavily. For 200 frames, i runs 0..169 and the window at i=100
        // covers frames 100..199. The merge step collapses these overlaps.
        for (int i = 0; i < frames.size() - MIN_HIGHLIGHT_LENGTH; i++) {
            int endIdx = Math.min(i + 120, frames.size());
            if (endIdx - i < MIN_HIGHLIGHT_LENGTH) continue;

            List<ReplayRecorder.ReplayFrame> window = frames.subList(i, endIdx);
            DetectionWindow dw = analyzeWindow(window, i);

            // Windows scoring zero are dropped here, and windows merged below 2.0 are dropped
            // later in mergeOverlappingWindows.
            if (dw.score > 0) {
                windows.add(dw);
            }
        }

        List<DetectionWindow> merged = mergeOverlappingWindows(windows);
        for (DetectionWindow mw : merged) {
            String title = determineTitle(mw);
            String description = describeHighlight(mw);
            double confidence = calculateConfidence(mw);
            // The clip id is a random UUID, so running detection twice on the same replay gives
            // the same spans under different ids.
            Highlight highlight = new Highlight(UUID.randomUUID().toString(), mw.startFrame, mw.endFrame, title, description, Math.min(100.0, mw.score), confidence);
            lastHighlights.add(highlight);
        }

        // Results are ordered by score, highest first, rather than by position in the replay.
        lastHighlights.sort((a, b) -> Double.compare(b.score(), a.score()));
        return List.copyOf(lastHighlights);
    }

    public List<CameraSuggestion> suggestCameraAngles(ReplayFileFormat.ReplayFile replayFile, int frame) {
        lastSuggestions.clear();
        if (replayFile == null || replayFile.frames().isEmpty()) return List.of();

        List<ReplayRecorder.ReplayFrame> frames = replayFile.frames();
        // A frame index at or past the end yields no suggestions.
        ReplayRecorder.ReplayFrame currentFrame = frame < frames.size() ? frames.get(frame) : null;
        if (currentFrame == null) return List.of();

        int entityCount = currentFrame.entities().size();
        double avgDistance = averageEntityDistance(currentFrame);
        boolean nearStructure = currentFrame.blockChanges().size() > 5;
        boolean particlesNearby = currentFrame.particles().size() > 3;

        // The entity count picks at most one of three base pairs; a frame with no entities but
        // more than five block changes gets none of them. The structure and chat rules below can
        // add more. For example, a frame with 3 entities, 8 block changes, 4 particles and 3 chat
        // messages ends as closeup 0.82, structure orbit 0.78, follow 0.72, static 0.65.
        if (entityCount == 0 && !nearStructure) {
            lastSuggestions.add(new CameraSuggestion("orbit", "scene_center",
                    "Slow orbit around scene center for cinematic establishing shot", 0.85));
            lastSuggestions.add(new CameraSuggestion("overhead", "player_position",
                    "Top-down overhead view for map perspective", 0.6));
        } else if (entityCount >= 5) {
            lastSuggestions.add(new CameraSuggestion("follow", "player",
                    "Dynamic follow camera tracking player during intense action", 0.95));
            lastSuggestions.add(new CameraSuggestion("wide", "battle_area",
                    "Wide-angle establishing shot covering all entities in combat", 0.88));
        } else if (entityCount >= 1) {
            lastSuggestions.add(new CameraSuggestion("closeup", "nearest_entity",
                    "Close-up detail shot of nearest entity", 0.82));
            lastSuggestions.add(new CameraSuggestion("follow", "player",
                    "Standard follow shot behind player", 0.72));
        }

        if (nearStructure && particlesNearby) {
            lastSuggestions.add(new CameraSuggestion("orbit", "structure",
                    "Slow orbit capturing building or structure detail", 0.78));
        }

        if (currentFrame.chatMessages().size() > 2) {
            lastSuggestions.add(new CameraSuggestion("static", "chat_origin",
                    "Static camera focused on social interaction area", 0.65));
        }

        lastSuggestions.sort((a, b) -> Double.compare(b.confidence(), a.confidence()));
        return List.copyOf(lastSuggestions);
    }

    public CameraPath generateIntro(ReplayFileFormat.ReplayFile replayFile) {
        CameraPath path = CameraPath.create("AI Generated Intro");
        // The intro runs 150 frames with 5 steps, so keyframes land every 30 frames: 0, 30, 60,
        // 90, 120, 150.
        int totalFrames = 150;
        ReplayRecorder.ReplayFrame firstFrame = replayFile != null && !replayFile.frames().isEmpty() ? replayFile.frames().get(0) : null;
        double cx = firstFrame != null ? firstFrame.playerX() : 0;
        // The centre sits 20 above the first frame's player; with no frames it falls back to
        // origin X/Z at height 64.
        double cy = firstFrame != null ? firstFrame.playerY() + 20 : 64;
        double cz = firstFrame != null ? firstFrame.playerZ() : 0;
        double startDist = 40.0;
        double endDist = 10.0;
        int steps = 5;

        // The camera sweeps a quarter circle while closing in and dropping. At i=0 it sits at
        // (cx+40, cy+15, cz). At i=5 it sits at about (cx, cy, cz+10). It always aims 5 below the
        // centre point.
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            double angle = t * Math.PI * 0.5;
            double dist = startDist + (endDist - startDist) * t;
            double posX = cx + Math.cos(angle) * dist;
            double posY = cy + (1.0 - t) * 15.0;
            double posZ = cz + Math.sin(angle) * dist;
            int frame = i * (totalFrames / steps);
            path.addKeyframe(new CameraPath.CameraKeyframe(
                    frame, posX, posY, posZ,
                    cx, cy - 5, cz,
                    75.0, 0.0,
                    i == 0 ? CameraPath.EasingType.EASE_IN : CameraPath.EasingType.EASE_OUT));
        }
        path.setDuration(totalFrames);
        return path;
    }

    public Timeline generateTimelapse(ReplayFileFormat.ReplayFile replayFile, int speedMultiplier) {
        if (replayFile == null || replayFile.frames().isEmpty()) {
            return Timeline.create("AI Timelapse", 10.0, 60);
        }

        int totalFrames = replayFile.frames().size();
        // A speed of zero or less divides as 1. The result never drops below 60 frames, so 100
        // frames at speed 4 gives 25, raised to 60, and produces a single segment 0-60.
        int timelapseFrames = Math.max(60, totalFrames / Math.max(1, speedMultiplier));
        Timeline timeline = Timeline.create("AI Timelapse", timelapseFrames, 30);

        // Up to four segments of at least 60 frames each, cut at the timeline end. For 1000 frames
        // at speed 4, that gives 250 frames in segments of 62: 0-62, 62-124, 124-186, 186-248.
        int segmentLength = Math.max(60, timelapseFrames / 4);
        for (int i = 0; i < 4; i++) {
            int segStart = i * segmentLength;
            if (segStart >= timelapseFrames) break;
            int segEnd = Math.min((i + 1) * segmentLength, timelapseFrames);
            // Each segment carries the raw speedMultiplier as its speed value, including zero or
            // negative inputs.
            Timeline.TimelineSegment seg = new Timeline.TimelineSegment(segStart, segEnd, Timeline.SegmentType.CLIP,
                    speedMultiplier, "Timelapse part " + (i + 1));
            timeline.addSegment(seg);
        }
        return timeline;
    }

    public List<Timeline.TimelineSegment> generateTrailer(ReplayFileFormat.ReplayFile replayFile, int durationSeconds) {
        if (replayFile == null || replayFile.frames().isEmpty()) return List.of();

        // Running detection again here overwrites the stored highlight list as a side effect.
        List<Highlight> highlights = detectHighlights(replayFile);
        // Duration converts to frames at 30 per second.
        int targetFrames = durationSeconds * 30;

        List<Highlight> topHighlights = highlights.stream()
                .sorted((a, b) -> Double.compare(b.score(), a.score()))
                .limit(5)
                .toList();

        if (topHighlights.isEmpty()) {
            return List.of();
        }

        // The five best highlights by score are then replayed in chronological order.
        topHighlights = topHighlights.stream()
                .sorted(Comparator.comparingInt(Highlight::startFrame))
                .toList();

        List<Timeline.TimelineSegment> segments = new ArrayList<>();
        // Intro and outro each take a tenth of the target, capped at 60. For 30 seconds, that is
        // 900 frames: 60 intro, 60 outro, and 780 shared by 5 highlights gives 156 each, ending at
        // 900.
        int introFrames = Math.min(60, targetFrames / 10);
        int outroFrames = Math.min(60, targetFrames / 10);
        int availableFrames = targetFrames - introFrames - outroFrames;
        // The 30-frame floor can push the total past the target. For 5 seconds, 150 frames gives
        // 15 intro and 15 outro; 120/5=24 is raised to 30, so the segments end at 180.
        int framesPerHighlight = Math.max(30, availableFrames / topHighlights.size());

        int currentFrame = 0;
        segments.add(new Timeline.TimelineSegment(currentFrame, currentFrame + introFrames, Timeline.SegmentType.CLIP, 1.0, "Trailer Intro"));
        currentFrame += introFrames;

        // Segments are laid end to end from frame 0 and carry only the highlight title as their
        // label.
        for (Highlight h : topHighlights) {
            segments.add(new Timeline.TimelineSegment(currentFrame, currentFrame + framesPerHighlight, Timeline.SegmentType.CLIP, 1.0, h.title()));
            currentFrame += framesPerHighlight;
        }

        segments.add(new Timeline.TimelineSegment(currentFrame, currentFrame + outroFrames, Timeline.SegmentType.CLIP, 1.0, "Trailer Outro"));
        return segments;
    }

    public Timeline generateShortClip(ReplayFileFormat.ReplayFile replayFile, String aspectRatio) {
        if (replayFile == null || replayFile.frames().isEmpty()) {
            return Timeline.create("Short Clip", 5.0, 30);
        }

        int totalFrames = replayFile.frames().size();
        List<Highlight> highlights = detectHighlights(replayFile);
        Highlight bestHighlight = null;
        if (!highlights.isEmpty()) {
            // Any top-scoring highlight is picked; ties resolve as Stream.max does.
            bestHighlight = highlights.stream().max(Comparator.comparingDouble(Highlight::score)).orElse(null);
        }

        int startFrame = bestHighlight != null ? bestHighlight.startFrame() : 0;
        // With no highlight, the clip falls back to the first 300 frames, or fewer if the replay
        // is shorter, e.g. 200 frames for a 200-frame replay.
        int endFrame = bestHighlight != null ? bestHighlight.endFrame() : Math.min(300, totalFrames);
        int clipFrames = endFrame - startFrame;

        // The aspect ratio only appears in the timeline name, and the single segment spans the
        // whole clip starting at 0.
        Timeline timeline = Timeline.create("Short Clip (" + aspectRatio + ")", clipFrames, 60);
        Timeline.TimelineSegment seg = new Timeline.TimelineSegment(0, clipFrames, Timeline.SegmentType.CLIP, 1.0,
                bestHighlight != null ? bestHighlight.title() : "Clip");
        timeline.addSegment(seg);
        return timeline;
    }

    public List<Highlight> getLastHighlights() {
        return List.copyOf(lastHighlights);
    }

    public List<CameraSuggestion> getLastSuggestions() {
        return List.copyOf(lastSuggestions);
    }

    /**
     * Frame span of one analysed or merged window, with endFrame exclusive, plus the total score
     * and its five category parts. Each part is uncapped, but the total is capped at 100.
     */
    private static class DetectionWindow {
        final int startFrame;
        final int endFrame;
        final double score;
        final double pvpScore;
        final double battleScore;
        final double lootScore;
        final double discoveryScore;
        final double socialScore;

        DetectionWindow(int startFrame, int endFrame, double score, double pvpScore, double battleScore,
                        double lootScore, double discoveryScore, double socialScore) {
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.score = score;
            this.pvpScore = pvpScore;
            this.battleScore = battleScore;
            this.lootScore = lootScore;
            this.discoveryScore = discoveryScore;
            this.socialScore = socialScore;
        }
    }

    /**
     * Scores each consecutive pair of frames in the window and adds up the results. The caller
     * guarantees at least 31 frames, so the first frame always exists.
     */
    private DetectionWindow analyzeWindow(List<ReplayRecorder.ReplayFrame> window, int offset) {
        double pvpScore = 0.0;
        double battleScore = 0.0;
        double lootScore = 0.0;
        double discoveryScore = 0.0;
        double socialScore = 0.0;

        String lastDimension = window.get(0).dimension();
        double lastX = window.get(0).playerX();
        double lastZ = window.get(0).playerZ();
        double totalMovement = 0.0;

        for (int i = 1; i < window.size(); i++) {
            ReplayRecorder.ReplayFrame prev = window.get(i - 1);
            ReplayRecorder.ReplayFrame curr = window.get(i);

            double dx = curr.playerX() - prev.playerX();
            double dy = curr.playerY() - prev.playerY();
            double dz = curr.playerZ() - prev.playerZ();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            totalMovement += distance;

            if (distance > RAPID_MOVEMENT_THRESHOLD) {
                // Each fast step adds at most 20. A step of 8 blocks adds (8-5)*2 = 6, and one of
                // 20 blocks adds min(10, 15)*2 = 20.
                pvpScore += Math.min(10.0, distance - RAPID_MOVEMENT_THRESHOLD) * 2.0;
            }

            // Battle scoring only applies once the current frame has 3 or more entities. A rise
            // from 2 to 6 entities adds 4*5 = 20, plus 8 for reaching five or more, giving 28.
            if (curr.entities().size() >= 3) {
                int prevEntities = prev.entities().size();
                int currEntities = curr.entities().size();
                battleScore += Math.max(0, (currEntities - prevEntities)) * 5.0;
                if (currEntities >= 5) {
                    battleScore += 8.0;
                }
            }

            // A changed snapshot only counts when the new one is non-empty, so emptying the
            // inventory scores nothing.
            if (!curr.inventorySnapshot().equals(prev.inventorySnapshot()) && !curr.inventorySnapshot().isEmpty()) {
                lootScore += 5.0;
            }

            // A dimension change adds 30, and the tracked dimension is updated so the same change
            // is not counted again.
            if (!curr.dimension().equals(lastDimension)) {
                discoveryScore += 30.0;
                lastDimension = curr.dimension();
            }
            // Block changes add 0.5 each per frame, capped at 2, so 4 or more changes score the
            // same.
            discoveryScore += Math.min(2.0, curr.blockChanges().size() * 0.5);

            if (curr.chatMessages().size() > prev.chatMessages().size()) {
                // When chat grows, the whole current message count is scored, not just the new
                // ones: going from 2 to 3 messages adds 9.
                socialScore += curr.chatMessages().size() * 3.0;
            }
        }

        // The sum covers size-1 steps but is divided by size. Above an average of 3 blocks per
        // frame, pvp gains 1.5 times the average, so an average of 4 adds 6.
        double avgMovement = totalMovement / window.size();
        if (avgMovement > 3.0) {
            pvpScore += avgMovement * 1.5;
        }

        double totalScore = pvpScore + battleScore + lootScore + discoveryScore + socialScore;
        totalScore = Math.min(100.0, totalScore);

        return new DetectionWindow(offset, offset + window.size(), totalScore, pvpScore, battleScore,
                lootScore, discoveryScore, socialScore);
    }

    private List<DetectionWindow> mergeOverlappingWindows(List<DetectionWindow> windows) {
        if (windows.isEmpty()) return List.of();

        List<DetectionWindow> sorted = new ArrayList<>(windows);
        sorted.sort(Comparator.comparingInt(a -> a.startFrame));

        List<DetectionWindow> merged = new ArrayList<>();
        DetectionWindow current = sorted.get(0);

        for (int i = 1; i < sorted.size(); i++) {
            DetectionWindow next = sorted.get(i);
            // Windows merge when the next one starts no more than 60 frames after the current end.
            // For example, 0-120 and 150-270 merge into 0-270. Because a window starts at every
            // frame, a run of scoring windows only breaks at a gap wider than 60 frames.
            if (next.startFrame <= current.endFrame + 60) {
                // Merging keeps the maximum of each score rather than a sum, so a long merged span
                // scores no higher than its best window.
                double combinedScore = Math.max(current.score, next.score);
                current = new DetectionWindow(current.startFrame, Math.max(current.endFrame, next.endFrame),
                        combinedScore, Math.max(current.pvpScore, next.pvpScore),
                        Math.max(current.battleScore, next.battleScore),
                        Math.max(current.lootScore, next.lootScore),
                        Math.max(current.discoveryScore, next.discoveryScore),
                        Math.max(current.socialScore, next.socialScore));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);

        // The 2.0 floor is applied after merging, so weak windows can still stretch a strong
        // neighbour's span before the run is kept or dropped.
        return merged.stream().filter(m -> m.score >= 2.0).collect(Collectors.toList());
    }

    private String determineTitle(DetectionWindow mw) {
        // The category with the highest score names the window. Ties go to the category checked
        // first, in the order pvp, battle, loot, discovery, social, so equal pvp and battle scores
        // give "PVP Combat".
        if (mw.pvpScore >= mw.battleScore && mw.pvpScore >= mw.lootScore
                && mw.pvpScore >= mw.discoveryScore && mw.pvpScore >= mw.socialScore) {
            return "PVP Combat";
        }
        if (mw.battleScore >= mw.pvpScore && mw.battleScore >= mw.lootScore
                && mw.battleScore >= mw.discoveryScore && mw.battleScore >= mw.socialScore) {
            return "Epic Battle";
        }
        if (mw.lootScore >= mw.pvpScore && mw.lootScore >= mw.battleScore
                && mw.lootScore >= mw.discoveryScore && mw.lootScore >= mw.socialScore) {
            return "Loot Discovery";
        }
        if (mw.discoveryScore >= mw.pvpScore && mw.discoveryScore >= mw.battleScore
                && mw.discoveryScore >= mw.lootScore && mw.discoveryScore >= mw.socialScore) {
            return "New Discovery";
        }
        if (mw.socialScore >= mw.pvpScore && mw.socialScore >= mw.battleScore
                && mw.socialScore >= mw.lootScore && mw.socialScore >= mw.discoveryScore) {
            return "Social Moment";
        }
        return "Game Highlight";
    }

    private String describeHighlight(DetectionWindow mw) {
        StringBuilder desc = new StringBuilder();
        // One sentence is added for each category with a positive score, followed by the total
        // rounded to a whole number, e.g. "Multiple entities engaged. Score: 42".
        if (mw.pvpScore > 0) desc.append("Intense player movement detected. ");
        if (mw.battleScore > 0) desc.append("Multiple entities engaged. ");
        if (mw.lootScore > 0) desc.append("Inventory activity observed. ");
        if (mw.discoveryScore > 0) desc.append("Area exploration detected. ");
        if (mw.socialScore > 0) desc.append("Chat activity observed. ");
        desc.append("Score: ").append(String.format("%.0f", mw.score));
        return desc.toString().trim();
    }

    private double calculateConfidence(DetectionWindow mw) {
        double factors = 0.0;
        int factorCount = 0;
        // Only categories above their threshold count. Each contributes its score over a scale,
        // capped at 1, and the result is the average of those ratios times 100. For example, pvp
        // 15 gives 0.5 and discovery 40 gives 1.0, so the confidence is 75.
        if (mw.pvpScore > 5.0) { factors += Math.min(1.0, mw.pvpScore / 30.0); factorCount++; }
        if (mw.battleScore > 5.0) { factors += Math.min(1.0, mw.battleScore / 30.0); factorCount++; }
        if (mw.lootScore > 2.0) { factors += Math.min(1.0, mw.lootScore / 20.0); factorCount++; }
        if (mw.discoveryScore > 2.0) { factors += Math.min(1.0, mw.discoveryScore / 20.0); factorCount++; }
        if (mw.socialScore > 2.0) { factors += Math.min(1.0, mw.socialScore / 15.0); factorCount++; }

        // When no category passes its threshold, confidence defaults to 10, so results always fall
        // between 10 and 100.
        if (factorCount == 0) return 10.0;
        return Math.min(100.0, (factors / factorCount) * 100.0);
    }

    private double averageEntityDistance(ReplayRecorder.ReplayFrame frame) {
        // The mean Euclidean distance from the player to each entity, with 100 returned when there
        // are no entities.
        if (frame.entities().isEmpty()) return 100.0;
        return frame.entities().stream()
                .mapToDouble(e -> {
                    double dx = e.x() - frame.playerX();
                    double dy = e.y() - frame.playerY();
                    double dz = e.z() - frame.playerZ();
                    return Math.sqrt(dx * dx + dy * dy + dz * dz);
                })
                .average()
                .orElse(100.0);
    }
}
