/*
 * Drives the replay module end to end through a bootstrapped core, covering recording, timeline
 * editing with undo and redo, camera paths, audio tracks, the replay file format and browser, the
 * timelapse generator and export. Each test gets a freshly loaded and enabled module, and teardown
 * disables it and shuts the core down. Before bootstrap, setup points user.home and the
 * hero.client.config.dir property at the per-test temporary folder. The frame helper builds frames
 * from three varying inputs so that a saved frame can be compared with the one read back.
 */
package com.mivetix.modules.replay;

import com.mivetix.api.module.ModuleState;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.replay.audio.AudioTrackManager;
import com.mivetix.modules.replay.browser.ReplayBrowser;
import com.mivetix.modules.replay.camera.CameraPath;
import com.mivetix.modules.replay.export.ExportSettings;
import com.mivetix.modules.replay.format.ReplayFileFormat;
import com.mivetix.modules.replay.record.ReplayRecorder;
import com.mivetix.modules.replay.timeline.Timeline;
import com.mivetix.modules.replay.timeline.TimelineEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ReplayModuleTest {

    @TempDir
    Path tempDir;

    private String userHome;
    private MiveTix core;
    private ReplayModule module;

    @BeforeEach
    void loadAndEnable() {
        // Kept so teardown can put user.home back after the test has redirected it.
        userHome = System.getProperty("user.home");
        // Both properties are set before bootstrap, so the core starts with the temporary folders
        // already in place.
        System.setProperty("user.home", tempDir.resolve("home").toString());
        System.setProperty("hero.client.config.dir", tempDir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new ReplayModule();
        core.services().require(ModuleLoader.class).load(module);
        // The module is looked up by its id "hero:replay"; orElseThrow fails setup at once if
        // loading did not register it.
        var container = core.moduleManager().get("hero:replay").orElseThrow();
        container.enable();
        assertEquals(ModuleState.ENABLED, container.state());
    }

    @AfterEach
    void shutdown() {
        // ifPresent lets teardown go on to shut the core down even when no container is found.
        core.moduleManager().get("hero:replay").ifPresent(c -> c.disable());
        core.shutdown();
        System.setProperty("user.home", userHome);
    }

    /**
     * Every field other than number, timestamp and x is fixed, including one zombie placed at x +
     * 3. This means two calls with the same arguments describe the same frame, which the
     * round-trip test relies on when it compares a fresh frame(2, 1_100, 2) with the loaded one.
     */
    private static ReplayRecorder.ReplayFrame frame(int number, long timestamp, double x) {
        return new ReplayRecorder.ReplayFrame(number, timestamp, x, 64, 0, 90f, 0f, "FIRST_PERSON",
                "overworld", 1000 + number,
                List.of(new ReplayRecorder.EntitySnapshot(7, "zombie", x + 3, 64, 0, 20, List.of("iron_sword"))),
                List.of("hello"), List.of(), List.of(), List.of(), "");
    }

    @Test
    void aRecordingBecomesAStoredTimelineThatCanBeFetchedAndDeleted() {
        module.startRecording();
        assertTrue(module.isRecording());
        String id = module.getActiveRecording().getId();
        module.stopRecording();

        assertFalse(module.isRecording());
        assertSame(module.getTimeline(id), module.getEditor().getTimeline(), "the recording is opened in the empty editor");
        Timeline other = Timeline.create("Other", 5.0, 30);
        module.storeTimeline(other);
        assertEquals(2, module.getStoredTimelines().size());
        // A successful delete returns true, and the id then resolves to null.
        assertTrue(module.deleteTimeline(id));
        assertNull(module.getTimeline(id));
    }

    @Test
    void theTimelineIsEditedWithClipsUndoAndCameraPaths() {
        TimelineEditor editor = module.getEditor();
        editor.load("Edit");
        editor.addClip(0, 120, "Intro");
        // Cutting frames 40 to 80 out of the 0 to 120 clip leaves two pieces that both keep the
        // label "Intro". Pasting the cut part at 200 makes a third piece, and undo takes back only
        // that paste.
        editor.cut(40, 80);

        List<Timeline.TimelineSegment> pieces = editor.getTimeline().getSegments();
        assertEquals(2, pieces.size());
        assertTrue(pieces.stream().allMatch(s -> s.getLabel().equals("Intro")));
        assertTrue(editor.paste(200));
        assertEquals(3, editor.getTimeline().getSegments().size());
        editor.undo();
        assertEquals(2, editor.getTimeline().getSegments().size());

        CameraPath path = module.createCameraPath();
        assertEquals("Camera Path 4", path.getName(), "three default paths come first");
        path.addKeyframe(new CameraPath.CameraKeyframe(0, 0, 64, 0, 10, 64, 0, 70, 0, CameraPath.EasingType.LINEAR));
        path.addKeyframe(new CameraPath.CameraKeyframe(100, 20, 74, 0, 10, 64, 0, 90, 0, CameraPath.EasingType.LINEAR));
        // Frame 50 lies halfway between the keyframes at 0 and 100 under linear easing: 0 to 20
        // gives 10, 64 to 74 gives 69, and a fov of 70 to 90 gives 80.
        assertArrayEquals(new double[]{10, 69, 0}, path.getPosition(50), 1e-9);
        assertEquals(80, path.getFov(50), 1e-9);
        assertTrue(module.removeCameraPath(path.getId()));
        // Once the new path is removed, only the three default paths are left.
        assertEquals(3, module.getCameraPaths().size());
    }

    @Test
    void theDefaultOrbitTurnsUntilItsLoopEnds() {
        CameraPath orbit = module.getCameraPaths().get(0);
        List<CameraPath.CameraKeyframe> keyframes = orbit.getKeyframes();
        // The orbit's last keyframe must sit exactly on the path's duration.
        assertEquals(orbit.getDuration(), keyframes.get(keyframes.size() - 1).getFrame());
    }

    @Test
    void aSegmentInsideAnotherIsMovedPastIt() {
        Timeline timeline = Timeline.create("Inside", 200, 30);
        timeline.addSegment(new Timeline.TimelineSegment(0, 100, Timeline.SegmentType.CLIP));
        // The segment from 10 to 20 lies wholly inside 0 to 100, so adding it must relocate it; no
        // overlap may remain.
        timeline.addSegment(new Timeline.TimelineSegment(10, 20, Timeline.SegmentType.CLIP));
        assertTrue(timeline.detectOverlaps().isEmpty());
    }

    @Test
    void redoBringsBackTheUndoneEdits() {
        TimelineEditor editor = module.getEditor();
        editor.load("Redo");
        editor.addClip(0, 120, "Intro");
        editor.addClip(200, 300, "Outro");
        // Two undos remove both clips, and two redos must restore them in their original order.
        editor.undo();
        editor.undo();
        editor.redo();
        editor.redo();
        assertEquals(List.of("Intro", "Outro"), editor.getTimeline().getSegments().stream().map(Timeline.TimelineSegment::getLabel).toList());
    }

    @Test
    void aMovedOrPastedSegmentKeepsItsLength() {
        TimelineEditor editor = module.getEditor();
        editor.load("Move");
        Timeline.TimelineSegment clip = editor.addClip(0, 10, "A");
        // A move to 50 places the 10-frame clip at 50 to 60, and a shift by 50 then gives 100 to
        // 110. The copy, the paste at 300 and the insert at 200 must each keep that length of 10.
        editor.getTimeline().moveSegment(clip.getId(), 50);
        editor.getTimeline().shiftSegment(clip.getId(), 50);
        editor.copy(100, 110);
        editor.paste(300);
        editor.insertClip(new Timeline.TimelineSegment(0, 10, Timeline.SegmentType.CLIP), 200);
        // Segments are sorted by start frame so the comparison does not depend on the order
        // getSegments returns.
        assertEquals(List.of(List.of(100, 110), List.of(200, 210), List.of(300, 310)), editor.getTimeline().getSegments().stream()
                .map(s -> List.of(s.getStartFrame(), s.getEndFrame())).sorted((a, b) -> a.get(0) - b.get(0)).toList());
    }

    @Test
    void presetsEffectsAndAudioTracksApply() throws Exception {
        assertTrue(module.getPresets().containsKey("orbit"));
        // The preset is applied by its lower-case name but must match the one stored as "VINTAGE".
        module.applyEffectPreset("vintage");
        assertEquals(module.getEffects().getPreset("VINTAGE"), module.getEffects().getCurrentConfig());

        // A second of sound: the first half silent, the second at half scale.
        byte[] pcm = new byte[16000];
        // 16000 bytes make 8000 16-bit mono samples, which is one second at 8000 Hz. The format is
        // little-endian, so the high byte is at i + 1. A high byte of 0x40 is 16384 out of 32768,
        // which is 0.5 of full scale, and it covers samples 4000 onward.
        for (int i = 8000; i < pcm.length; i += 2) pcm[i + 1] = 0x40;
        Path wav = tempDir.resolve("voice.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), 8000),
                AudioFileFormat.Type.WAVE, wav.toFile());
        AudioTrackManager audio = module.getAudioManager();
        // The track spans 600 to 1200: 700 falls inside that range and 1300 after it.
        var voice = audio.addTrack(new AudioTrackManager.AudioTrack("Voice", AudioTrackManager.TrackType.VOICE_OVER,
                wav.toString(), 0.9f, 600, 1200, 0, 0));
        // With two buckets, the silent first half reads as 0 and the second half as 0.5.
        assertArrayEquals(new float[]{0f, 0.5f}, audio.getWaveform(voice.getId(), 2));
        assertTrue(audio.getActiveTracks(700).contains(voice));
        audio.setMuted(voice.getId(), true);
        // Muting takes the track out of the active set even at a time inside its range.
        assertFalse(audio.getActiveTracks(700).contains(voice));
        assertFalse(audio.getActiveTracks(1300).contains(voice));
        assertTrue(audio.removeTrack(voice.getId()));
    }

    @Test
    void aReplayIsSavedReadBackAndListedInTheBrowser() throws Exception {
        ReplayRecorder recorder = module.getRecorder();
        recorder.startRecording();
        // Three frames 50 ms apart, from 1000 to 1100, give the browser a duration of 1100 - 1000
        // = 100.
        recorder.recordFrame(frame(0, 1_000, 0));
        recorder.recordFrame(frame(1, 1_050, 1));
        recorder.recordFrame(frame(2, 1_100, 2));
        Path file = recorder.stopRecording();

        ReplayFileFormat.ReplayFile replay = module.getFileFormat().load(file);
        assertEquals(3, replay.frames().size());
        assertEquals(frame(2, 1_100, 2), replay.frames().get(2));
        // Loading this text fails with a RuntimeException, which scanDirectory catches and handles
        // by dropping the file. That is why the browser lists a single entry.
        Files.writeString(file.resolveSibling("broken.hreplay"), "not a replay");

        module.scanReplayDirectory(file.getParent());
        List<ReplayBrowser.ReplayEntry> replays = module.getBrowser().getReplays();
        assertEquals(1, replays.size());
        assertEquals(3, replays.get(0).frameCount());
        assertEquals(100, replays.get(0).durationMs());
    }

    @Test
    void aShortTimelapseEndsWithTheReplay() {
        List<ReplayRecorder.ReplayFrame> frames = new ArrayList<>();
        // 100 frames spaced 50 ms apart, with timestamps running from 1000 to 5950.
        for (int i = 0; i < 100; i++) frames.add(frame(i, 1_000 + 50L * i, i));
        Timeline timelapse = module.getAiDirector().generateTimelapse(new ReplayFileFormat.ReplayFile(1, 0, frames), 1);
        assertEquals(100, timelapse.getTotalFrames());
    }

    @Test
    void aTimelineIsExportedWithItsSettingsToTheFileTheFutureNames() throws Exception {
        Timeline timeline = Timeline.create("Trailer", 2.0, 30);
        timeline.addSegment(new Timeline.TimelineSegment(0, 60, Timeline.SegmentType.CLIP, 1.0, "Opening"));
        module.storeTimeline(timeline);
        ExportSettings settings = ExportSettings.preset(ExportSettings.Resolution.HD, 30, ExportSettings.Quality.LOW);
        settings.setOutputPath(tempDir.resolve("exports").toString());

        // export returns a future; waiting at most 30 seconds keeps a stalled export from hanging
        // the test.
        Path out = module.export(timeline.getId(), settings).get(30, TimeUnit.SECONDS);

        assertTrue(out.startsWith(tempDir.resolve("exports")));
        // The expected text has a space after the colon, so the written JSON must be
        // pretty-printed.
        assertTrue(Files.readString(out.resolve("timeline.json")).contains("\"label\": \"Opening\""));
        assertTrue(Files.readString(out.resolve("export_info.json")).contains("\"quality\": \"LOW\""));
        assertTrue(Files.exists(out.resolve("manifest.json")));
        // An unknown timeline id is rejected by export itself, not through the returned future.
        assertThrows(IllegalArgumentException.class, () -> module.export("missing", settings));
    }
}
