/*
 * Builds a synthetic picture of a square area around a center column from TerrainNoiseGenerator
 * output, seeded by a hash of the center coordinates xor'ed with a base seed. analyze() is the
 * hub: it produces an elevation grid and derives from it water depth, the dominant biome, a
 * steepness angle, cave and tree points and text advice, then packs them into TerrainData. The
 * query methods (extreme points, average, flat regions, placement) each call analyze() afresh and
 * then scan its elevation grid, indexed locally from 0 to 2*radius. Heights in returned points are
 * elevation values times 100, truncated.
 */
package com.mivetix.modules.builder.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * TerrainAnalyzer — Analyzes terrain for build planning.
 * <p>
 * Stand-in for the host's world, which the module does not reach: a region's terrain is worked
 * out from TerrainNoiseGenerator for its coordinates.
 */
public final class TerrainAnalyzer {

    public record Point(int x, int y, int z) {
        public double distanceTo(Point other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    public record Region(int startX, int startZ, int endX, int endZ,
                         double avgElevation, double maxSlope) {
        /**
         * Bounds are inclusive on both axes, so startX 0..endX 2 and startZ 0..endZ 3 give 3*4 =
         * 12 cells.
         */
        public int area() { return (endX - startX + 1) * (endZ - startZ + 1); }
        public boolean contains(Point p) {
            return p.x() >= startX && p.x() <= endX &&
                   p.z() >= startZ && p.z() <= endZ;
        }
    }

    public record TerrainData(
            int width, int height, int depth,
            double[][] elevationMap,
            double[][] waterDepth,
            String surfaceType,
            double slopeDegree,
            List<Point> caveLocations,
            List<Point> treeLocations,
            List<Point> existingBuilds,
            List<String> recommendations
    ) {
        /**
         * Null arrays become empty arrays and lists become immutable copies (List.copyOf rejects
         * null elements), while the arrays themselves are kept by reference, not copied.
         */
        public TerrainData {
            elevationMap = elevationMap == null ? new double[0][0] : elevationMap;
            waterDepth = waterDepth == null ? new double[0][0] : waterDepth;
            caveLocations = caveLocations == null ? List.of() : List.copyOf(caveLocations);
            treeLocations = treeLocations == null ? List.of() : List.copyOf(treeLocations);
            existingBuilds = existingBuilds == null ? List.of() : List.copyOf(existingBuilds);
            recommendations = recommendations == null ? List.of() : List.copyOf(recommendations);
        }

        /**
         * Averages every cell, row by row, so ragged rows still count correctly; an empty grid or
         * an empty first row returns 0.
         */
        public double averageElevation() {
            if (elevationMap.length == 0) return 0;
            if (elevationMap[0].length == 0) return 0;
            double sum = 0; int count = 0;
            for (double[] row : elevationMap) for (double v : row) { sum += v; count++; }
            return count > 0 ? sum / count : 0;
        }
    }

    /**
     * Supplies all elevation, biome and point noise; a null argument in either constructor falls
     * back to a new default generator.
     */
    private final TerrainNoiseGenerator noiseGenerator;
    private final long baseSeed;

    public TerrainAnalyzer(TerrainNoiseGenerator noiseGenerator) {
        this.noiseGenerator = noiseGenerator != null ? noiseGenerator : new TerrainNoiseGenerator();
        // Without an explicit base seed, the fixed value 42 is mixed into every region seed.
        this.baseSeed = 42L;
    }

    public TerrainAnalyzer(TerrainNoiseGenerator noiseGenerator, long baseSeed) {
        this.noiseGenerator = noiseGenerator != null ? noiseGenerator : new TerrainNoiseGenerator();
        this.baseSeed = baseSeed;
    }

    public TerrainData analyze(int regionX, int regionZ, int radius) {
        // The square is centered on the given column: radius 3 gives a 7x7 grid whose cell [0][0]
        // is world (regionX-3, regionZ-3).
        int size = radius * 2 + 1;
        // The same center and base seed always produce the same seed value, which is then offset
        // per layer (+100 biomes, +500 trees, +999 caves) so the layers draw different noise.
        long seed = hashCoord(regionX, regionZ) ^ baseSeed;

        double[][] elevation = noiseGenerator.generateElevationMap(
            regionX - radius, regionZ - radius, size, size, seed
        );

        double[][] water = new double[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                double elev = elevation[x][z];
                // Only cells below -0.2 get water, with depth ten times the shortfall, so
                // elevation -0.5 gives depth 3.0; all other cells stay 0.
                if (elev < -0.2) {
                    water[x][z] = Math.max(0, (-0.2 - elev) * 10.0);
                }
            }
        }

        String[][] biomes = noiseGenerator.generateBiomeMap(
            regionX - radius, regionZ - radius, size, size, seed + 100
        );
        String surfaceType = determineSurfaceType(biomes, elevation);

        double slope = calculateSlope(elevation);

        List<Point> caves = detectCaves(regionX - radius, regionZ - radius, size, seed);

        List<Point> trees = generateTreePositions(elevation, biomes, size, seed);

        // Existing builds are not detected, so this list is always empty.
        List<Point> builds = List.of();

        List<String> recommendations = generateRecommendations(
            elevation, water, slope, size
        );

        // Width, height and depth are all set to the grid size.
        return new TerrainData(size, size, size, elevation, water,
                surfaceType, slope, caves, trees, builds, recommendations);
    }

    public Point getHighestPoint(int regionX, int regionZ, int radius) {
        TerrainData data = analyze(regionX, regionZ, radius);
        double max = -Double.MAX_VALUE;
        int mx = 0, mz = 0;
        double[][] elev = data.elevationMap();
        for (int x = 0; x < elev.length; x++) {
            for (int z = 0; z < elev[x].length; z++) {
                // Strict comparison keeps the first maximum in scan order. The returned x and z
                // are grid indices, not world coordinates, and y is elevation*100 truncated, so a
                // peak of 0.734 at cell (4,2) gives Point(4,73,2).
                if (elev[x][z] > max) {
                    max = elev[x][z];
                    mx = x; mz = z;
                }
            }
        }
        return new Point(mx, (int) (max * 100), mz);
    }

    public Point getLowestPoint(int regionX, int regionZ, int radius) {
        TerrainData data = analyze(regionX, regionZ, radius);
        double min = Double.MAX_VALUE;
        int mx = 0, mz = 0;
        double[][] elev = data.elevationMap();
        for (int x = 0; x < elev.length; x++) {
            for (int z = 0; z < elev[x].length; z++) {
                // Mirrors getHighestPoint: the first minimum in scan order wins, and the point
                // holds local indices with y as elevation*100 truncated.
                if (elev[x][z] < min) {
                    min = elev[x][z];
                    mx = x; mz = z;
                }
            }
        }
        return new Point(mx, (int) (min * 100), mz);
    }

    public double getAverageElevation(int regionX, int regionZ, int radius) {
        TerrainData data = analyze(regionX, regionZ, radius);
        return data.averageElevation();
    }

    /**
     * Grows rectangles greedily. Each unvisited cell acts as a corner, and the rectangle is
     * widened alternately by one column in x and one row in z while every cell in the new strip is
     * unvisited and within maxSlope of the corner's elevation. A rectangle is kept if its area
     * reaches minArea and its degree slope from calculateRegionSlope is also at most maxSlope.
     */
    public List<Region> findFlatRegions(int regionX, int regionZ, int radius,
                                        int minArea, double maxSlope) {
        TerrainData data = analyze(regionX, regionZ, radius);
        double[][] elev = data.elevationMap();
        int size = elev.length;
        if (size == 0) return List.of();

        List<Region> regions = new ArrayList<>();
        boolean[][] visited = new boolean[size][size];

        // Seeds stop one short of the last row and column, which can still be included through
        // growth from earlier seeds.
        for (int x = 0; x < size - 1; x++) {
            for (int z = 0; z < size - 1; z++) {
                if (visited[x][z]) continue;
                double refElev = elev[x][z];
                int maxX = x, maxZ = z;
                boolean expandable = true;
                // Growth stops only when neither axis can extend in the same pass; e.g. a strip
                // fails as soon as one cell exceeds the tolerance or was already claimed.
                while (expandable) {
                    expandable = false;
                    if (maxX + 1 < size) {
                        boolean allFlat = true;
                        for (int tz = z; tz <= maxZ && allFlat; tz++) {
                            if (Math.abs(elev[maxX + 1][tz] - refElev) > maxSlope ||
                                visited[maxX + 1][tz]) {
                                allFlat = false;
                            }
                        }
                        if (allFlat) { maxX++; expandable = true; }
                    }
                    if (maxZ + 1 < size) {
                        boolean allFlat = true;
                        for (int tx = x; tx <= maxX && allFlat; tx++) {
                            if (Math.abs(elev[tx][maxZ + 1] - refElev) > maxSlope ||
                                visited[tx][maxZ + 1]) {
                                allFlat = false;
                            }
                        }
                        if (allFlat) { maxZ++; expandable = true; }
                    }
                }
                // Inclusive span: a corner (2,3) grown to (5,4) covers 4*2 = 8 cells.
                int area = (maxX - x + 1) * (maxZ - z + 1);
                if (area >= minArea) {
                    double regionSlope = calculateRegionSlope(elev, x, z, maxX, maxZ);
                    if (regionSlope <= maxSlope) {
                        // Accepted cells are marked visited so later rectangles never overlap
                        // them; a rejected rectangle claims only its corner cell, set below.
                        for (int tx = x; tx <= maxX; tx++)
                            for (int tz = z; tz <= maxZ; tz++)
                                visited[tx][tz] = true;
                        regions.add(new Region(x, z, maxX, maxZ, refElev, regionSlope));
                    }
                }
                visited[x][z] = true;
            }
        }
        return regions;
    }

    /**
     * True means avoid: a null region, or an average elevation below -0.15, which sits just above
     * the -0.2 level where analyze() begins assigning water.
     */
    public boolean avoidWater(Region region) {
        if (region == null) return true;
        double avg = region.avgElevation();
        return avg < -0.15;
    }

    /**
     * Samples every fourth cell in world coordinates at 0.1 scale. Noise above 0.55 marks a cave
     * with depth 10 + noise*30 below y=64, floored at -64; noise 0.8 gives depth 34 and y=30.
     */
    public List<Point> detectCaves(int startX, int startZ, int size, long seed) {
        List<Point> caves = new ArrayList<>();
        for (int x = 0; x < size; x += 4) {
            for (int z = 0; z < size; z += 4) {
                double caveNoise = noiseGenerator.noise(
                    (startX + x) * 0.1, (startZ + z) * 0.1, seed + 999
                );
                if (caveNoise > 0.55) {
                    int depth = (int) (10 + caveNoise * 30);
                    int worldY = Math.max(-64, 64 - depth);
                    caves.add(new Point(startX + x, worldY, startZ + z));
                }
            }
        }
        return caves;
    }

    public Point recommendPlacement(int regionX, int regionZ, int radius,
                                   int structureWidth, int structureDepth) {
        TerrainData data = analyze(regionX, regionZ, radius);
        double[][] elev = data.elevationMap();
        int size = elev.length;
        // If the grid is empty or the footprint is not strictly smaller than the grid, the grid
        // center is returned with the average height.
        if (size == 0 || structureWidth >= size || structureDepth >= size) {
            return new Point(radius, (int) (data.averageElevation() * 100), radius);
        }

        double bestScore = -Double.MAX_VALUE;
        Point bestPoint = new Point(radius, 0, radius);

        // Each candidate footprint has its top corner at (x,z); the strict bounds keep
        // x+structureWidth and z+structureDepth inside the grid.
        for (int x = 0; x < size - structureWidth; x++) {
            for (int z = 0; z < size - structureDepth; z++) {
                double flatness = calculateRegionFlatness(elev, x, z,
                    structureWidth, structureDepth);
                boolean hasWater = false;
                // Any cell with positive water depth under the footprint flags the candidate, and
                // the flag costs 10 points in the score.
                for (int wx = x; wx < x + structureWidth && !hasWater; wx++) {
                    for (int wz = z; wz < z + structureDepth && !hasWater; wz++) {
                        if (wx < data.waterDepth().length &&
                            wz < data.waterDepth()[wx].length &&
                            data.waterDepth()[wx][wz] > 0) {
                            hasWater = true;
                        }
                    }
                }
                double cavePenalty = 0;
                for (Point cave : data.caveLocations()) {
                    // Cave points are in world coordinates, so the grid origin is subtracted
                    // before measuring to the footprint center. Each cave closer than 10 adds
                    // (10-dist)*0.5, so a cave at distance 4 costs 3.0.
                    double dist = Math.sqrt(
                        Math.pow(cave.x() - (regionX - radius) - (x + structureWidth / 2.0), 2) +
                        Math.pow(cave.z() - (regionZ - radius) - (z + structureDepth / 2.0), 2)
                    );
                    if (dist < 10) cavePenalty += (10 - dist) * 0.5;
                }
                double centerDist = Math.sqrt(
                    Math.pow(x + structureWidth / 2.0 - radius, 2) +
                    Math.pow(z + structureDepth / 2.0 - radius, 2)
                );
                // Only footprints whose center lies within radius/2 of the grid center earn a
                // bonus; with radius 10, the bonus reaches 1.5 at the exact center.
                double centerBonus = Math.max(0, (radius / 2.0) - centerDist) * 0.3;
                // Flatness lies in (0,1], so at weight 3 it adds at most 3; the water penalty of
                // 10 outweighs any mix of flatness and center bonus.
                double score = flatness * 3.0 + centerBonus - cavePenalty -
                    (hasWater ? 10 : 0);
                // Strict comparison keeps the first best candidate in scan order. The returned x
                // and z are the local top corner, while y comes from the cell under the footprint
                // center.
                if (score > bestScore) {
                    bestScore = score;
                    int centerY = (int) (elev[x + structureWidth / 2][z + structureDepth / 2] * 100);
                    bestPoint = new Point(x, centerY, z);
                }
            }
        }
        return bestPoint;
    }

    /**
     * Takes forward differences in x and z at each cell, keeps the largest gradient magnitude,
     * scales it by 5 and converts it to degrees. A maximum of 0.2 gives atan(1) = 45 degrees.
     */
    private double calculateSlope(double[][] elevation) {
        int w = elevation.length;
        if (w == 0) return 0;
        int d = elevation[0].length;
        if (d == 0) return 0;
        double maxSlope = 0;
        for (int x = 0; x < w - 1; x++) {
            for (int z = 0; z < d - 1; z++) {
                double dx = Math.abs(elevation[x + 1][z] - elevation[x][z]);
                double dz = Math.abs(elevation[x][z + 1] - elevation[x][z]);
                double slope = Math.sqrt(dx * dx + dz * dz);
                if (slope > maxSlope) maxSlope = slope;
            }
        }
        return Math.toDegrees(Math.atan(maxSlope * 5.0));
    }

    private double calculateRegionSlope(double[][] elevation,
                                        int startX, int startZ, int endX, int endZ) {
        double maxDiff = 0;
        double minVal = Double.MAX_VALUE, maxVal = -Double.MAX_VALUE;
        for (int x = startX; x <= endX; x++) {
            for (int z = startZ; z <= endZ; z++) {
                double v = elevation[x][z];
                if (v < minVal) minVal = v;
                if (v > maxVal) maxVal = v;
            }
        }
        // Uses the elevation range of the block, not neighbor gradients: a range of 1.0 gives 45
        // degrees.
        maxDiff = maxVal - minVal;
        return Math.toDegrees(Math.atan(maxDiff));
    }

    private double calculateRegionFlatness(double[][] elevation,
                                           int startX, int startZ, int width, int depth) {
        double mean = 0; int count = 0;
        for (int x = startX; x < startX + width; x++) {
            for (int z = startZ; z < startZ + depth; z++) {
                mean += elevation[x][z]; count++;
            }
        }
        mean /= count;
        double variance = 0;
        for (int x = startX; x < startX + width; x++) {
            for (int z = startZ; z < startZ + depth; z++) {
                double diff = elevation[x][z] - mean;
                variance += diff * diff;
            }
        }
        variance /= count;
        // Maps standard deviation to a score, so a perfectly level footprint scores 1.0 and a
        // standard deviation of 1 scores 0.5.
        return 1.0 / (1.0 + Math.sqrt(variance));
    }

    private String determineSurfaceType(String[][] biomes, double[][] elevation) {
        int w = biomes.length;
        if (w == 0) return "unknown";
        int d = biomes[0].length;
        if (d == 0) return "unknown";

        // Biome names outside this list are not counted. Ties go to the earlier name, so a grid
        // with no recognized biome reports "plains".
        int[] counts = new int[8];
        String[] biomeNames = {"plains", "forest", "taiga", "desert", "swamp",
                               "ocean", "snowy_plains", "deep_ocean"};

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                for (int i = 0; i < biomeNames.length; i++) {
                    if (biomes[x][z].equals(biomeNames[i])) {
                        counts[i]++;
                        break;
                    }
                }
            }
        }

        int maxIdx = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[maxIdx]) maxIdx = i;
        }
        return biomeNames[maxIdx];
    }

    private List<Point> generateTreePositions(double[][] elevation,
                                              String[][] biomes, int size, long seed) {
        List<Point> trees = new ArrayList<>();
        for (int x = 0; x < size; x += 3) {
            for (int z = 0; z < size; z += 3) {
                if (x >= biomes.length || z >= biomes[x].length) continue;
                String biome = biomes[x][z];
                // Every third cell is tested: the chance depends on the biome, and the cell gets a
                // tree when the noise value falls below it, so unlisted biomes never get trees.
                double treeChance = switch (biome) {
                    case "forest" -> 0.4;
                    case "taiga" -> 0.3;
                    case "swamp" -> 0.2;
                    case "plains" -> 0.05;
                    case "snowy_plains" -> 0.02;
                    default -> 0.0;
                };
                // Noise is sampled at local indices scaled by 3.7. The tree point is nudged by r*2
                // in x and r*3 in z (truncated), with y placed 5 above ground*100.
                double r = noiseGenerator.noise(x * 3.7, z * 3.7, seed + 500);
                if (r < treeChance) {
                    int groundY = (int) (elevation[x][z] * 100);
                    trees.add(new Point(x + (int)(r * 2), groundY + 5, z + (int)(r * 3)));
                }
            }
        }
        return trees;
    }

    private List<String> generateRecommendations(double[][] elevation,
                                                 double[][] water, double slope, int size) {
        List<String> recs = new ArrayList<>();
        // Thresholds are in the degrees produced by calculateSlope: above 15 counts as steep,
        // below 3 as very flat, and anything between adds nothing.
        if (slope > 15) {
            recs.add("Terrain is steep - consider flattening or building on stilts.");
        } else if (slope < 3) {
            recs.add("Terrain is very flat - ideal for large builds.");
        }
        int waterCells = 0, totalCells = 0;
        for (double[] row : water)
            for (double v : row) {
                if (v > 0) waterCells++;
                totalCells++;
            }
        // Advice is added when more than 30% of cells hold water, e.g. more than 14.7 of 49 cells,
        // so 15 or more.
        if (totalCells > 0 && waterCells > totalCells * 0.3) {
            recs.add("Significant water coverage - use sponges or clear with sand/gravel.");
        }
        double avg = 0; int count = 0;
        for (double[] row : elevation) for (double v : row) { avg += v; count++; }
        avg /= count;
        // These thresholds match the elevation scale used for water, where water begins below
        // -0.2.
        if (avg > 0.4) {
            recs.add("High elevation area - good for mountain bases and lookout towers.");
        } else if (avg < -0.3) {
            recs.add("Low elevation area - consider underwater or floating build.");
        }
        // A size above 50 means radius 25 or more.
        if (size > 50) {
            recs.add("Large analysis area - consider breaking the build into sections.");
        }
        // Guarantees at least one recommendation.
        if (recs.isEmpty()) {
            recs.add("Terrain is suitable for standard building.");
        }
        return recs;
    }

    /**
     * Combines both coordinates through multiplications and xor-shifts into one long, with
     * arithmetic wrapping on overflow.
     */
    private long hashCoord(int x, int z) {
        long h = ((long) x * 374761393L) ^ ((long) z * 668265263L);
        h ^= h >>> 16;
        h *= 2246822507L;
        h ^= h >>> 13;
        h *= 3266489909L;
        h ^= h >>> 16;
        return h;
    }
}
