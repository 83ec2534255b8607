package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the Minecraft client: one instance, with a game folder, a font, options, mouse,
 * window, HUD, the open screen, and (once a world is joined) the world and the local player. The
 * stand-in host drives it.
 */
public class class_310 {

    private static class_310 instance;

    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312();
    public final class_329 field_1705 = new class_329();
    private final class_1041 window = new class_1041(480, 270);
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    private int currentFps = 60;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(File gameDirectory) {
        this.field_1697 = gameDirectory;
        instance = this;
    }

    /** The running client. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Opens a screen (null closes the open one); the screen is initialized at the window size. */
    public void method_1507(class_437 screen) {
        this.field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, window.method_4486(), window.method_4502());
        }
    }

    /** Frames per second. */
    public int method_47599() {
        return currentFps;
    }

    public void setCurrentFps(int fps) {
        this.currentFps = fps;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Queues a task for the game thread, which runs it at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host calls it at each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** Enters a world: the world and the local player in it. */
    public void joinWorld(class_638 world, class_746 player) {
        this.field_1687 = world;
        this.field_1724 = player;
    }
}
