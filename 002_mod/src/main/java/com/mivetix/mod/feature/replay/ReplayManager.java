package com.mivetix.mod.feature.replay;

import com.mivetix.api.module.ModuleContainer;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.modules.replay.ReplayModule;
import com.mivetix.modules.replay.browser.ReplayBrowser.ReplayEntry;
import com.mivetix.modules.replay.record.ReplayRecorder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Recording through the loaded replay module ("hero:replay"): while recording, each client tick
 * adds a frame of where the player is and looks to the module's recorder, and stopping saves them
 * as a replay file in the module's recordings folder. The recordings are those files, newest
 * first.
 */
public class ReplayManager {
    private static final Logger log = LoggerFactory.getLogger(ReplayManager.class);
    private static String status = "Idle";
    private static boolean tickRegistered = false;
    /** The recordings folder as last read; null until read again. */
    private static List<ReplayEntry> recordings;

    private static Optional<ReplayModule> module() {
        return MiveTix.getInstance().moduleManager().get("hero:replay")
                .filter(ModuleContainer::isEnabled)
                .map(c -> (ReplayModule) c.module());
    }

    public static void startRecording() {
        ReplayModule module = module().orElse(null);
        if (module == null) {
            status = "Replay module not loaded";
            return;
        }
        if (module.isRecording()) return;
        if (!tickRegistered) {
            ClientTickEvents.END_CLIENT_TICK.register(ReplayManager::recordFrame);
            tickRegistered = true;
        }
        module.startRecording();
        module.getRecorder().startRecording();
        status = "Recording";
        log.info("Replay recording started");
    }

    public static void stopRecording() {
        ReplayModule module = module().filter(ReplayModule::isRecording).orElse(null);
        if (module == null) return;
        ReplayRecorder recorder = module.getRecorder();
        int frames = recorder.getFrameCount();
        module.getActiveRecording().setDurationFrames(frames);
        module.stopRecording();
        Path file = recorder.stopRecording();
        status = file == null ? "Stopped: nothing was recorded" : "Saved " + file.getFileName() + " (" + frames + " frames)";
        recordings = null;
        log.info("Replay recording stopped: {}", status);
    }

    public static boolean isRecording() {
        return module().map(ReplayModule::isRecording).orElse(false);
    }

    public static String getStatus() { return status; }

    /** Each recording's name with its length, newest first. */
    public static List<String> getRecordings() {
        return entries().stream()
                .map(e -> String.format("%s  (%d frames, %.1fs)", e.name(), e.frameCount(), e.durationMs() / 1000.0))
                .toList();
    }

    /** Deletes the recording at this place in getRecordings; 0 is the newest. */
    public static void deleteRecording(int index) {
        List<ReplayEntry> list = entries();
        if (index < 0 || index >= list.size()) return;
        ReplayEntry entry = list.get(index);
        try {
            Files.deleteIfExists(entry.file());
            status = "Deleted " + entry.name();
        } catch (IOException e) {
            status = "Could not delete " + entry.name();
            log.warn("Could not delete replay {}", entry.file(), e);
        }
        recordings = null;
    }

    private static List<ReplayEntry> entries() {
        if (recordings == null) {
            ReplayModule module = module().orElse(null);
            if (module == null) return List.of();
            module.scanReplayDirectory(module.getRecorder().getOutputDirectory());
            List<ReplayEntry> found = new ArrayList<>(module.getBrowser().getReplays());
            // The browser keeps the files it once found, deleted ones too.
            found.removeIf(e -> !Files.exists(e.file()));
            // The browser lists them in the order it found them.
            Collections.reverse(found);
            recordings = found;
        }
        return recordings;
    }

    private static void recordFrame(class_310 client) {
        ReplayModule module = module().orElse(null);
        class_746 player = client.field_1724;
        if (module == null || player == null || !module.getRecorder().isRecording()) return;
        ReplayRecorder recorder = module.getRecorder();
        recorder.recordFrame(new ReplayRecorder.ReplayFrame(recorder.getFrameCount(), System.currentTimeMillis(),
                player.method_23317(), player.method_23318(), player.method_23321(),
                player.method_36454(), player.method_36455(), "FIRST_PERSON",
                player.method_37908().method_27983().method_29177().toString(), player.method_37908().method_8510(),
                List.of(), List.of(), List.of(), List.of(), List.of(), ""));
    }
}
