/*
 * Boots a core, joins a client to an overworld with a player, and enables a ReplayModule. It then
 * records twice by invoking END_CLIENT_TICK directly while recording is on. Each invocation adds
 * one frame, and recordings are listed newest first. The test restores user.home at the end
 * because the property is shared by every test in the JVM.
 */
package com.mivetix.mod.feature.replay;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.replay.ReplayModule;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayManagerTest {

    @TempDir
    Path dir;

    @Test
    void recordingsAreListedNewestFirstAndDeletedByThatPlace() {
        // user.home is saved here and put back in finally, because the property is process-wide
        // and other tests rely on it.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        System.setProperty("hero.client.config.dir", dir.resolve("config").toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            // A joined world and player give the end-of-tick handler something to record.
            class_310 client = new class_310(dir.toFile());
            class_638 world = new class_638(new class_2960("minecraft", "overworld"));
            client.joinWorld(world, new class_746(world, "Player", 0.5, 64, 0.5));
            core.services().require(ModuleLoader.class).load(new ReplayModule());
            core.moduleManager().get("hero:replay").orElseThrow().enable();

            // Two recordings of 3 and 5 ticks; each status line ends with that tick count as its
            // number of frames.
            for (int ticks : new int[] {3, 5}) {
                ReplayManager.startRecording();
                assertTrue(ReplayManager.isRecording());
                for (int i = 0; i < ticks; i++) ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                ReplayManager.stopRecording();
                assertTrue(ReplayManager.getStatus().endsWith("(" + ticks + " frames)"));
            }
            assertFalse(ReplayManager.isRecording());
            List<String> recordings = ReplayManager.getRecordings();
            assertEquals(2, recordings.size());
            // Newest first: the later 5-frame recording is at index 0.
            assertTrue(recordings.get(0).contains("(5 frames"));

            // With two recordings, index 5 is out of range and removes nothing; index 0 then
            // removes the newest, leaving only the 3-frame recording.
            ReplayManager.deleteRecording(5);
            ReplayManager.deleteRecording(0);
            assertEquals(List.of(recordings.get(1)), ReplayManager.getRecordings());
        } finally {
            core.shutdown();
            System.setProperty("user.home", home);
        }
    }
}
