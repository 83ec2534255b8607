package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Minecraft world: its dimension key, time, weather, sea level, and the blocks set
 * in it (unset positions are air, lit by the sky in daytime).
 */
public class class_1937 implements class_1922 {

    private final class_5321<class_1937> dimension;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private long time;
    private boolean raining;
    private boolean thundering;

    public class_1937(class_2960 dimension) {
        this.dimension = new class_5321<>(dimension);
    }

    public class_5321<class_1937> method_27983() {
        return dimension;
    }

    /** Total ticks the world has run. */
    public long method_8510() {
        return time;
    }

    /** Time of day in ticks. */
    public long method_8532() {
        return time % 24000;
    }

    public void tick() {
        time++;
    }

    public boolean method_8419() {
        return raining;
    }

    public boolean method_8546() {
        return thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** The biome at a position: plains everywhere in this stand-in world. */
    public class_6880<Object> method_23753(class_2338 pos) {
        return new class_6880<>(new class_5321<>(new class_2960("minecraft", "plains")));
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, new class_2680(new class_2960("minecraft", "air")));
    }

    public void setBlockState(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
    }

    /** Light level: 15 in daytime and 4 at night where no block is set, 0 inside a set block. */
    public int method_22339(class_2338 pos) {
        if (blocks.containsKey(pos)) {
            return 0;
        }
        return method_8532() < 13000 ? 15 : 4;
    }

    public int method_8615() {
        return 63;
    }
}
