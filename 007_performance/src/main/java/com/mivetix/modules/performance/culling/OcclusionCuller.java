package com.mivetix.modules.performance.culling;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple occlusion culling based on registered occluders.
 *
 * <p>Occluders are registered as axis-aligned bounding boxes, and a target
 * is considered occluded if a single occluder overlaps it and is large
 * enough relative to it.
 *
 * <p>This approach only considers one occluder at a time, not combined
 * occlusion from multiple occluders.
 */
public final class OcclusionCuller
{
    /**
     * Simple AABB representation for occlusion testing.
     */
    private static final class AABB
    {
        /**
         * The box does not check that min lies below max on each axis.
         */
        final double minX, minY, minZ;
        final double maxX, maxY, maxZ;

        AABB(double minX, double minY, double minZ,
             double maxX, double maxY, double maxZ)
        {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
    }

    /**
     * Registered occluder.
     */
    private static final class Occluder
    {
        final AABB box;

        Occluder(double minX, double minY, double minZ,
                 double maxX, double maxY, double maxZ)
        {
            this.box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /**
     * Occluders accumulate across calls until resetFrame clears them.
     */
    private final List<Occluder> occluders = new ArrayList<>(64);

    /**
     * Registers an occluder (opaque AABB) for the current frame.
     *
     * @param centerX occluder center X
     * @param centerY occluder center Y
     * @param centerZ occluder center Z
     * @param width   full X extent
     * @param height  full Y extent
     * @param depth   full Z extent
     */
    public void registerOccluderCentered(double centerX, double centerY, double centerZ,
                                         double width, double height, double depth)
    {
        // For example, center x 10 with width 4 gives x from 8 to 12.
        double hw = width / 2.0;
        double hh = height / 2.0;
        double hd = depth / 2.0;
        occluders.add(new Occluder(
            centerX - hw, centerY - hh, centerZ - hd,
            centerX + hw, centerY + hh, centerZ + hd));
    }

    /**
     * Registers an occluder using explicit min/max corner coordinates.
     *
     * @param minX occluder min X
     * @param minY occluder min Y
     * @param minZ occluder min Z
     * @param maxX occluder max X
     * @param maxY occluder max Y
     * @param maxZ occluder max Z
     */
    public void registerOccluder(double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ)
    {
        occluders.add(new Occluder(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * Tests whether a target AABB is occluded by any registered occluder.
     *
     * @param targetMinX target AABB min X
     * @param targetMinY target AABB min Y
     * @param targetMinZ target AABB min Z
     * @param targetMaxX target AABB max X
     * @param targetMaxY target AABB max Y
     * @param targetMaxZ target AABB max Z
     * @return true if the target is occluded and can be skipped
     */
    public boolean isOccluded(double targetMinX, double targetMinY, double targetMinZ,
                              double targetMaxX, double targetMaxY, double targetMaxZ)
    {
        if (occluders.isEmpty())
        {
            // With no occluders nothing is hidden, and no target box is allocated.
            return false;
        }

        AABB target = new AABB(targetMinX, targetMinY, targetMinZ,
                               targetMaxX, targetMaxY, targetMaxZ);

        // Occluders are tried one at a time in registration order, and the first that hides the
        // target ends the search.
        for (Occluder occ : occluders)
        {
            if (isFullyBehind(target, occ))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests whether a chunk is occluded.
     *
     * @param chunkX chunk X (multiplied by 16 to get block coordinates)
     * @param chunkY chunk Y (multiplied by 16 to get block coordinates)
     * @param chunkZ chunk Z (multiplied by 16 to get block coordinates)
     * @return true if occluded
     */
    public boolean isOccluded(int chunkX, int chunkY, int chunkZ)
    {
        // For example, chunk (1, 0, -2) becomes the box x 16..32, y 0..16, z -32..-16.
        double bx = chunkX * 16.0;
        double by = chunkY * 16.0;
        double bz = chunkZ * 16.0;
        return isOccluded(bx, by, bz, bx + 16.0, by + 16.0, bz + 16.0);
    }

    /**
     * Clears all registered occluders. Call at the start of each frame.
     */
    public void resetFrame()
    {
        occluders.clear();
    }

    /**
     * Returns the number of occluders registered this frame.
     *
     * @return occluder count
     */
    public int getOccluderCount()
    {
        return occluders.size();
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    /**
     * Checks if the occluder hides the target.
     *
     * <p>The occluder hides the target if:
     * - the two boxes overlap
     * - the occluder's half extent is at least the target's on some axis
     * - the occluder's volume is at least half the target's volume
     */
    private boolean isFullyBehind(AABB target, Occluder occ)
    {
        // This is a cheap rejection before the center and volume arithmetic below.
        if (!aabbOverlap(target, occ.box))
        {
            return false;
        }

        // get target center
        double tCenterX = (target.minX + target.maxX) / 2.0;
        double tCenterY = (target.minY + target.maxY) / 2.0;
        double tCenterZ = (target.minZ + target.maxZ) / 2.0;

        // get occluder center
        double oCenterX = (occ.box.minX + occ.box.maxX) / 2.0;
        double oCenterY = (occ.box.minY + occ.box.maxY) / 2.0;
        double oCenterZ = (occ.box.minZ + occ.box.maxZ) / 2.0;

        // center separation per axis
        double dx = Math.abs(tCenterX - oCenterX);
        double dy = Math.abs(tCenterY - oCenterY);
        double dz = Math.abs(tCenterZ - oCenterZ);

        double targetHalfX = (target.maxX - target.minX) / 2.0;
        double targetHalfY = (target.maxY - target.minY) / 2.0;
        double targetHalfZ = (target.maxZ - target.minZ) / 2.0;
        double occHalfX = (occ.box.maxX - occ.box.minX) / 2.0;
        double occHalfY = (occ.box.maxY - occ.box.minY) / 2.0;
        double occHalfZ = (occ.box.maxZ - occ.box.minZ) / 2.0;

        // The first clause repeats the overlap test in center and half-extent form. The volume
        // clause compares half-extent products, where the factor 8 cancels, so it means the
        // occluder's volume is at least half the target's. For a 16-block chunk (halves 8, 8, 8;
        // product 512; threshold 256), a 16x16x8 occluder (8 * 8 * 4 = 256) hides it, but a
        // 16x16x2 slab (8 * 8 * 1 = 64) does not.
        return dx < targetHalfX + occHalfX && dy < targetHalfY + occHalfY && dz < targetHalfZ + occHalfZ
            && (occHalfX >= targetHalfX || occHalfY >= targetHalfY || occHalfZ >= targetHalfZ)
            && occHalfX * occHalfY * occHalfZ >= targetHalfX * targetHalfY * targetHalfZ * 0.5;
    }

    /**
     * Tests whether two AABBs overlap in 3D.
     *
     * @return true if the boxes overlap
     */
    private boolean aabbOverlap(AABB a, AABB b)
    {
        // The comparisons are strict, so boxes that only share a face do not overlap, and an
        // occluder merely touching a target never hides it.
        return a.minX < b.maxX && a.maxX > b.minX &&
               a.minY < b.maxY && a.maxY > b.minY &&
               a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    @Override
    public String toString()
    {
        return "OcclusionCuller[occluders=" + occluders.size() + "]";
    }
}
