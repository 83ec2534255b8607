package com.mivetix.modules.builder.terrain;

/**
 * Simple 2D noise generator using a Perlin-style interpolation
 * over a seeded grid for terrain elevation and biome maps.
 *
 * <p>This class implements a self-contained value/Perlin hybrid that
 * produces deterministic results given the same seed.</p>
 */
public final class TerrainNoiseGenerator {

    /** 256-element permutation table shared across all instances. */
    private static final int[] PERM_X = new int[256];
    private static final int[] PERM_Y = new int[256];

    static {
        // Pseudo-random but deterministic permutation table seeded from a fixed constant.
        for (int i = 0; i < 256; i++) {
            PERM_X[i] = i;
            PERM_Y[i] = i;
        }
        // Fisher-Yates shuffle driven by a 64-bit linear congruential step. The fixed start seed
        // makes the table the same on every run, so noise output depends only on the arguments.
        long seed = 123456789L;
        for (int i = 255; i > 0; i--) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // Clearing the sign bit keeps the remainder non-negative, so j always lies in 0..i.
            int j = (int) ((seed & 0x7FFFFFFFFFFFFFFFL) % (i + 1));
            int temp = PERM_X[i];
            PERM_X[i] = PERM_X[j];
            PERM_X[j] = temp;
        }
        // A different start seed gives PERM_Y its own order; the shuffle steps are the same as for
        // PERM_X.
        seed = 987654321L;
        for (int i = 255; i > 0; i--) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            int j = (int) ((seed & 0x7FFFFFFFFFFFFFFFL) % (i + 1));
            int temp = PERM_Y[i];
            PERM_Y[i] = PERM_Y[j];
            PERM_Y[j] = temp;
        }
    }

    /**
     * Evaluates a 2D noise value at coordinates (x, z).
     *
     * <p>The seed perturbs the gradient directions so that different
     * seeds produce different terrain.</p>
     *
     * @param x the x coordinate in noise space
     * @param z the z coordinate in noise space
     * @param seed the noise seed
     * @return an interpolated noise value
     */
    public double noise(double x, double z, long seed) {
        // Grid cell coordinates wrapped into the permutation table.
        int xi = (int) Math.floor(x) & 255;
        // Masking after floor also wraps negatives: x = -0.5 floors to -1, which maps to cell 255.
        int zi = (int) Math.floor(z) & 255;

        // xf and zf always lie in [0, 1).
        double xf = x - Math.floor(x);
        double zf = z - Math.floor(z);

        // Smooth interpolation curves (Perlin's fade function).
        double u = fade(xf);
        double v = fade(zf);

        // Hash the four corner grid points.
        int rowA = PERM_X[xi] + zi;
        int hashA0 = PERM_X[rowA & 255];
        int hashA1 = PERM_X[(rowA + 1) & 255];

        int rowB = PERM_X[(xi + 1) & 255] + zi;
        int hashB0 = PERM_X[rowB & 255];
        int hashB1 = PERM_X[(rowB + 1) & 255];

        // Mix in the seed for deterministic randomness.
        long seedHash = seed ^ 0x5DEECE66DL;

        // Bilinear interpolation with per-corner random gradients, each dotted with the offset from
        // its own corner.
        double top = lerp(u, grad(hashA0, xf, zf, seedHash), grad(hashB0, xf - 1, zf, seedHash));
        double bottom = lerp(u, grad(hashA1, xf, zf - 1, seedHash), grad(hashB1, xf - 1, zf - 1, seedHash));

        // At integer coordinates xf = zf = 0, so u = v = 0 and noise returns the first corner's
        // term, 0. Elsewhere each corner term is bounded by its offset's length, at most sqrt(2),
        // and lerp with u, v in [0, 1] keeps the result within that bound.
        return lerp(v, top, bottom);
    }

    /**
     * Generates a 2D elevation map for a grid region using multi-
     * octave noise.
     *
     * @param x starting x coordinate in noise space
     * @param z starting z coordinate in noise space
     * @param width number of horizontal samples
     * @param depth number of depth samples
     * @param seed noise seed
     * @return a 2D double array [width][depth] of normalized elevation values
     */
    public double[][] generateElevationMap(int x, int z, int width, int depth, long seed) {
        double[][] map = new double[width][depth];
        for (int ix = 0; ix < width; ix++) {
            for (int iz = 0; iz < depth; iz++) {
                // A scale of 0.02 means 50 blocks per noise cell. Each later octave doubles the
                // frequency and uses its own seed offset, so the octaves do not repeat one
                // another.
                double nx = (x + ix) * 0.02;
                double nz = (z + iz) * 0.02;

                // Four octaves of fractal noise.
                double val  = noise(nx, nz, seed) * 1.0;
                      val  += noise(nx * 2, nz * 2, seed + 1) * 0.5;
                      val  += noise(nx * 4, nz * 4, seed + 2) * 0.25;
                      val  += noise(nx * 8, nz * 8, seed + 3) * 0.125;
                val /= 1.875; // Divide by the sum of the octave weights.
                map[ix][iz] = val;
            }
        }
        return map;
    }

    /**
     * Generates a 2D biome map for a grid region.
     *
     * <p>Biome selection is based on noise value regions. The returned
     * array contains one biome name string per sample point.</p>
     *
     * @param x starting x coordinate
     * @param z starting z coordinate
     * @param width number of horizontal samples
     * @param depth number of depth samples
     * @param seed noise seed
     * @return a 2D String array [width][depth] of biome names
     */
    public String[][] generateBiomeMap(int x, int z, int width, int depth, long seed) {
        String[][] biomes = new String[width][depth];
        for (int ix = 0; ix < width; ix++) {
            for (int iz = 0; iz < depth; iz++) {
                // A scale of 0.005 means 200 blocks per cell, so biomes vary four times more
                // slowly than elevation.
                double nx = (x + ix) * 0.005;
                double nz = (z + iz) * 0.005;

                // The weights 0.8 + 0.2 sum to 1, so no division is needed. Offsets 42 and 43 keep
                // these samples apart from the elevation octaves (seed to seed + 3) for the same
                // seed.
                double val = noise(nx, nz, seed + 42) * 0.8;
                val += noise(nx * 2, nz * 2, seed + 43) * 0.2;

                biomes[ix][iz] = biomeFromNoise(val);
            }
        }
        return biomes;
    }

    /**
     * Maps a noise value to a biome name.
     *
     * @param value noise value
     * @return a Minecraft biome identifier
     */
    public String biomeFromNoise(double value) {
        // Thresholds are tested top-down with strict >, so a value on a boundary falls to the
        // lower band: 0.5 gives "forest". NaN fails every test and yields "deep_ocean".
        if (value > 0.5)  return "plains";
        if (value > 0.3)  return "forest";
        if (value > 0.1)  return "taiga";
        if (value > -0.1) return "desert";
        if (value > -0.3) return "swamp";
        if (value > -0.5) return "ocean";
        if (value > -0.7) return "snowy_plains";
        return "deep_ocean";
    }

    // ── Interpolation helpers ──────────────────────────────────────

    /** Perlin's 5th-degree fade curve for smooth interpolation. */
    private static double fade(double t) {
        // 6t^5 - 15t^4 + 10t^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Linear interpolation. */
    private static double lerp(double t, double a, double b) {
        // t = 0 gives a and t = 1 gives b.
        return a + t * (b - a);
    }

    /**
     * Computes a pseudo-random gradient dot product.
     *
     * @param hash the grid hash for this corner
     * @param x the x offset within the cell
     * @param z the z offset within the cell
     * @param seedHash the mixed seed hash
     * @return a gradient-dot value for this corner
     */
    private static double grad(int hash, double x, double z, long seedHash) {
        // Use the seed hash to perturb the gradient direction.
        long hashed = (hash ^ seedHash) * 6364136223846793005L;
        hashed = Long.rotateLeft(hashed, 33) * 1442695040888963407L;
        // Only the low 32 bits pick the angle, spread over [0, 2π]. Both ends of that range give
        // the same direction.
        double angle = (hashed & 0xFFFFFFFFL) * Math.PI * 2.0 / ((double) 0xFFFFFFFFL);
        return x * Math.cos(angle) + z * Math.sin(angle);
    }
}
