package com.mivetix.modules.performance.culling;

/**
 * Frustum culling using OpenGL matrices.
 *
 * <p>Extracts 6 frustum planes (near, far, left, right, bottom, top)
 * from a combined projection * modelview matrix and tests chunks
 * (AABBs) against those planes to determine visibility.
 *
 * <p>Usage:
 * <pre>
 *   FrustumCuller fc = new FrustumCuller();
 *   fc.init(projectionMatrix, modelViewMatrix);
 *   boolean visible = fc.isVisible(chunkX, chunkY, chunkZ);
 * </pre>
 *
 * <p>This class can be reused across frames: call {@link #init}
 * once per frame, then test as many chunks as needed.
 */
public final class FrustumCuller
{
    // plane indices: near, far, left, right, bottom, top
    private static final int PLANE_COUNT = 6;
    private static final int NEAR = 0;
    private static final int FAR = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;
    private static final int BOTTOM = 4;
    private static final int TOP = 5;

    // plane equation: a*x + b*y + c*z + d = 0, stored as [a, b, c, d]
    private final double[] planes = new double[PLANE_COUNT * 4];
    /**
     * This flag gates every test. While it is false, isBoxVisible accepts all boxes and
     * EntityCuller skips frustum checks. A failed init clears it but leaves the previous plane
     * values in place.
     */
    private boolean initialized = false;

    // stats for performance monitoring
    private int visibleCount = 0;
    /**
     * Both counters are plain ints that only grow until resetCounts, so they wrap if never reset.
     */
    private int testCount = 0;

    /**
     * Initializes the frustum planes from the given matrices.
     *
     * <p>If either matrix is null or has fewer than 16 elements,
     * the culler is marked uninitialized.
     *
     * @param projMatrix projection matrix (16 elements)
     * @param mvMatrix   modelview matrix (16 elements)
     */
    public void init(double[] projMatrix, double[] mvMatrix)
    {
        if (projMatrix == null || mvMatrix == null ||
            projMatrix.length < 16 || mvMatrix.length < 16)
        {
            // Until a later valid init, every test behaves as if no frustum were present.
            initialized = false;
            return;
        }

        // compute combined matrix = projection * modelview
        double[] clip = new double[16];
        // The arrays are read as row-major 4x4 matrices (index = row * 4 + column), with the
        // projection on the left.
        multiplyMatrices(clip, projMatrix, mvMatrix);

        // extract planes from combined (clip) matrix
        extractPlane(clip, NEAR, 2, 1);
        extractPlane(clip, FAR, 2, -1);
        extractPlane(clip, LEFT, 0, 1);
        extractPlane(clip, RIGHT, 0, -1);
        extractPlane(clip, BOTTOM, 1, 1);
        extractPlane(clip, TOP, 1, -1);

        // normalize all planes so distance computations are accurate
        for (int i = 0; i < PLANE_COUNT; i++)
        {
            // Normalization also scales d, so the signed distances seen by isBoxVisible and
            // EntityCuller are in world units.
            normalizePlane(i);
        }

        // This is set only after every plane is written, so a partly built frustum is never marked
        // usable.
        initialized = true;
    }

    /**
     * Convenience overload using float arrays.
     *
     * @param projMatrix projection matrix (16 elements)
     * @param mvMatrix   modelview matrix (16 elements)
     */
    public void init(float[] projMatrix, float[] mvMatrix)
    {
        // Unlike the double overload, this reads 16 elements before any check. A null array throws
        // NullPointerException and a shorter one throws ArrayIndexOutOfBoundsException, instead of
        // leaving the culler uninitialized. Only the first 16 elements of a longer array are used.
        double[] projD = new double[16];
        double[] mvD = new double[16];
        for (int i = 0; i < 16; i++)
        {
            projD[i] = projMatrix[i];
            mvD[i] = mvMatrix[i];
        }
        init(projD, mvD);
    }

    /**
     * Tests whether a chunk's bounding box is at least partially inside the frustum.
     *
     * @param chunkX chunk X coordinate
     * @param chunkY chunk Y coordinate
     * @param chunkZ chunk Z coordinate
     * @return true if the chunk is potentially visible (intersects frustum)
     */
    public boolean isVisible(int chunkX, int chunkY, int chunkZ)
    {
        // The arguments are chunk indices, not block positions; the double overload scales them by
        // 16.
        return isVisible((double) chunkX, (double) chunkY, (double) chunkZ);
    }

    /**
     * Tests whether a chunk's bounding box is at least partially inside the frustum.
     *
     * @param chunkX chunk X (multiplied by 16 to get block coordinates)
     * @param chunkY chunk Y (multiplied by 16 to get block coordinates)
     * @param chunkZ chunk Z (multiplied by 16 to get block coordinates)
     * @return true if visible
     */
    public boolean isVisible(double chunkX, double chunkY, double chunkZ)
    {
        // For example, chunk (1, 0, -2) covers x 16..32, y 0..16, z -32..-16.
        double minX = chunkX * 16.0;
        double minY = chunkY * 16.0;
        double minZ = chunkZ * 16.0;
        double maxX = minX + 16.0;
        double maxY = minY + 16.0;
        double maxZ = minZ + 16.0;

        return isBoxVisible(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Tests an axis-aligned bounding box against the frustum.
     *
     * <p>Uses the "positive vertex" test: for each plane, if the corner most
     * in the direction of the plane normal is on the negative side, the box
     * is entirely outside. Returns false as soon as any plane rejects the box.
     *
     * @param minX AABB minimum X
     * @param minY AABB minimum Y
     * @param minZ AABB minimum Z
     * @param maxX AABB maximum X
     * @param maxY AABB maximum Y
     * @param maxZ AABB maximum Z
     * @return true if any part of the box is inside the frustum
     */
    public boolean isBoxVisible(double minX, double minY, double minZ,
                                double maxX, double maxY, double maxZ)
    {
        // This is counted before the initialized check, so fallback acceptances count as both
        // tested and visible.
        testCount++;

        // if not initialized, assume everything is visible (safe fallback)
        if (!initialized)
        {
            visibleCount++;
            return true;
        }

        // test each plane - find the "p-vertex" (most positive) corner
        for (int p = 0; p < PLANE_COUNT; p++)
        {
            int base = p * 4;
            double a = planes[base];
            double b = planes[base + 1];
            double c = planes[base + 2];
            double d = planes[base + 3];

            // select the positive vertex (the corner most in direction of normal)
            double px = a > 0 ? maxX : minX;
            // A zero coefficient picks the min side; the product is zero either way, so the choice
            // does not matter there.
            double py = b > 0 ? maxY : minY;
            double pz = c > 0 ? maxZ : minZ;

            // signed distance from plane to the positive vertex
            double dist = a * px + b * py + c * pz + d;

            // if the positive vertex is on the negative side, the whole box is outside
            if (dist < 0)
            {
                // This is reached only when even the corner furthest along the normal lies behind
                // the plane. A box touching the plane (dist 0) is kept, and a rejected box raises
                // testCount but not visibleCount.
                return false;
            }
        }

        visibleCount++;
        return true;
    }

    /**
     * Returns the number of boxes that passed the frustum test since last reset.
     *
     * @return visible count
     */
    public int getVisibleCount()
    {
        return visibleCount;
    }

    /**
     * Returns the total number of boxes tested since last reset.
     *
     * @return total test count
     */
    public int getTestCount()
    {
        return testCount;
    }

    /**
     * Resets the visible/test counters.
     */
    public void resetCounts()
    {
        visibleCount = 0;
        testCount = 0;
    }

    /**
     * Returns whether the frustum has been initialized with valid matrices.
     *
     * @return true if {@link #init} has been called successfully
     */
    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Returns a copy of a frustum plane equation.
     *
     * @param planeIndex 0=near, 1=far, 2=left, 3=right, 4=bottom, 5=top
     * @return double[4] containing [a, b, c, d] of the plane equation,
     *         or all zeros for an out-of-range index
     */
    public double[] getPlane(int planeIndex)
    {
        if (planeIndex < 0 || planeIndex >= PLANE_COUNT)
        {
            // An out-of-range index gets a zero plane rather than an exception.
            return new double[]{0, 0, 0, 0};
        }
        int base = planeIndex * 4;
        // A new array is built on each call, so callers cannot alter the stored planes.
        return new double[]
            {
                planes[base],
                planes[base + 1],
                planes[base + 2],
                planes[base + 3]
            };
    }

    // multiplies two 4x4 matrices stored as flat 16-element arrays
    private void multiplyMatrices(double[] result, double[] a, double[] b)
    {
        // result must be a different array from a and b, because its entries are written while
        // later sums still read the inputs.
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                double sum = 0.0;
                for (int k = 0; k < 4; k++)
                {
                    sum += a[i * 4 + k] * b[k * 4 + j];
                }
                result[i * 4 + j] = sum;
            }
        }
    }

    // extracts a frustum plane from the combined matrix: row 3 plus or minus the given row
    private void extractPlane(double[] clip, int planeIndex, int row, double sign)
    {
        int base = planeIndex * 4;
        for (int col = 0; col < 4; col++)
        {
            planes[base + col] = clip[12 + col] + sign * clip[row * 4 + col];
        }
    }

    // normalizes a plane so that (a,b,c) is a unit vector
    private void normalizePlane(int index)
    {
        int base = index * 4;
        double a = planes[base];
        double b = planes[base + 1];
        double c = planes[base + 2];
        double length = Math.sqrt(a * a + b * b + c * c);
        // A near-zero normal is left unscaled rather than divided by nearly zero, so a degenerate
        // plane keeps its raw values.
        if (length > 1e-10)
        {
            planes[base]     /= length;
            planes[base + 1] /= length;
            planes[base + 2] /= length;
            planes[base + 3] /= length;
        }
    }

    /**
     * Copies the frustum planes into the given array, up to its length.
     *
     * @param dest destination array (24 elements hold all 6 planes * 4 coefficients)
     */
    public void copyPlanes(double[] dest)
    {
        // A shorter dest gets only the leading planes (8 elements hold near and far). Extra
        // elements of a longer dest are left untouched, and a null dest throws.
        System.arraycopy(planes, 0, dest, 0, Math.min(dest.length, planes.length));
    }

    @Override
    public String toString()
    {
        return "FrustumCuller[initialized=" + initialized +
               ", visible=" + visibleCount + ", tested=" + testCount + "]";
    }
}
