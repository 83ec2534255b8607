package com.mivetix.modules.performance.culling;

import java.util.HashMap;
import java.util.Map;

/**
 * Distance-based entity culling with frustum visibility checks.
 *
 * <p>Entities beyond a configurable maximum distance are culled regardless
 * of frustum visibility. Entities within range are further tested against
 * the view frustum if a {@link FrustumCuller} is provided.
 */
public final class EntityCuller
{
    /**
     * Per-entity state. The fields are mutable so that updateEntity and updateEntityRadius can
     * change an entry in place without replacing it.
     */
    private static final class EntityInfo
    {
        double x, y, z;
        double boundingRadius; // approximate bounding sphere radius

        EntityInfo(double x, double y, double z, double boundingRadius)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            this.boundingRadius = boundingRadius;
        }
    }

    /**
     * Keyed by entity id. The initial capacity of 256 only presizes the map; it does not limit how
     * many entities can be registered.
     */
    private final Map<Integer, EntityInfo> entities = new HashMap<>(256);
    private double maxDistance = 128.0; // default max render distance in blocks
    private final FrustumCuller frustum;
    private int visibleCount;

    /**
     * Creates an EntityCuller with no frustum culling (distance-only).
     */
    public EntityCuller()
    {
        this(null);
    }

    /**
     * Creates an EntityCuller with optional frustum culling support.
     *
     * @param frustum the frustum culler to use for visibility tests,
     *                or null for distance-only culling
     */
    public EntityCuller(FrustumCuller frustum)
    {
        this.frustum = frustum;
        this.visibleCount = 0;
    }

    // ------------------------------------------------------------------
    // Entity management
    // ------------------------------------------------------------------

    /**
     * Registers or updates an entity.
     *
     * @param id             unique entity identifier
     * @param x              entity world X position
     * @param y              entity world Y position
     * @param z              entity world Z position
     * @param boundingRadius approximate bounding sphere radius
     */
    public void addEntity(int id, double x, double y, double z, double boundingRadius)
    {
        // An existing id is replaced wholesale, which also resets its radius. Use updateEntity to
        // move an entity while keeping its radius.
        entities.put(id, new EntityInfo(x, y, z, boundingRadius));
    }

    /**
     * Removes an entity from the culler.
     *
     * @param id unique entity identifier
     */
    public void removeEntity(int id)
    {
        entities.remove(id);
    }

    /**
     * Removes all entities.
     */
    public void clearEntities()
    {
        entities.clear();
    }

    // ------------------------------------------------------------------
    // Visibility testing
    // ------------------------------------------------------------------

    /**
     * Determines whether an entity is visible from the given viewpoint.
     *
     * <p>The test first checks distance, then frustum (if available).
     *
     * @param id     entity identifier
     * @param viewX  camera eye X
     * @param viewY  camera eye Y
     * @param viewZ  camera eye Z
     * @return true if the entity should be rendered
     */
    public boolean isVisible(int id, double viewX, double viewY, double viewZ)
    {
        // Unknown or removed ids are reported as not visible and leave visibleCount unchanged.
        EntityInfo info = entities.get(id);
        if (info == null)
        {
            return false;
        }

        // distance check
        double dx = info.x - viewX;
        double dy = info.y - viewY;
        double dz = info.z - viewZ;
        // Squared distances avoid a square root. With the default 128 the limit is 16384, so an
        // entity at offset (100, 0, 80) from the eye (distSq 16400) is culled.
        double distSq = dx * dx + dy * dy + dz * dz;

        // The comparison is strictly greater, so an entity exactly at maxDistance still passes.
        // The bounding radius is not applied here; only the center's distance counts.
        if (distSq > maxDistance * maxDistance)
        {
            return false;
        }

        // frustum check
        if (frustum != null && frustum.isInitialized())
        {
            boolean visible = isSphereInFrustum(info.x, info.y, info.z, info.boundingRadius);
            if (!visible)
            {
                return false;
            }
        }

        // This counts every positive call, so testing the same id twice in one frame counts it
        // twice.
        visibleCount++;
        return true;
    }

    /**
     * Determines whether an entity is visible from the origin.
     *
     * @param id entity identifier
     * @return true if the entity should be rendered
     */
    public boolean isVisible(int id)
    {
        // Float literals select the float overload, which widens them back to double.
        return isVisible(id, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Convenience overload for float coordinates.
     *
     * @param id    entity identifier
     * @param viewX camera eye X
     * @param viewY camera eye Y
     * @param viewZ camera eye Z
     * @return true if the entity should be rendered
     */
    public boolean isVisible(int id, float viewX, float viewY, float viewZ)
    {
        return isVisible(id, (double) viewX, (double) viewY, (double) viewZ);
    }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    /**
     * Sets the maximum rendering distance in blocks, clamped to [1, 1024].
     *
     * @param distance max distance
     */
    public void setMaxDistance(double distance)
    {
        // For example, 0 becomes 1 and 5000 becomes 1024.
        this.maxDistance = Math.max(1.0, Math.min(distance, 1024.0));
    }

    /**
     * Returns the current maximum rendering distance.
     *
     * @return max distance in blocks
     */
    public double getMaxDistance()
    {
        return maxDistance;
    }

    // ------------------------------------------------------------------
    // Statistics
    // ------------------------------------------------------------------

    /**
     * Returns the number of positive visibility tests since the last reset.
     *
     * @return visible count
     */
    public int getVisibleCount()
    {
        return visibleCount;
    }

    /**
     * Resets the visible count to zero.
     */
    public void resetVisibleCount()
    {
        visibleCount = 0;
    }

    /**
     * Returns the number of registered entities (visible + culled).
     *
     * @return total entity count
     */
    public int getTotalEntityCount()
    {
        return entities.size();
    }

    /**
     * Not supported; the frustum culler can only be given to the constructor.
     *
     * @param frustum ignored
     * @throws UnsupportedOperationException always
     */
    public void setFrustum(FrustumCuller frustum)
    {
        // The frustum field is final, so it can only be chosen at construction.
        throw new UnsupportedOperationException(
            "Frustum must be set via constructor; use EntityCuller(FrustumCuller) instead");
    }

    // ------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------

    /**
     * Tests whether a bounding sphere is inside or intersects the frustum.
     *
     * @param cx     center X
     * @param cy     center Y
     * @param cz     center Z
     * @param radius bounding sphere radius
     * @return true if the sphere is visible
     */
    private boolean isSphereInFrustum(double cx, double cy, double cz, double radius)
    {
        // This repeats the caller's guard so the helper stays usable on its own. With no usable
        // frustum every sphere is kept.
        if (frustum == null || !frustum.isInitialized())
        {
            return true;
        }

        // test the sphere against all 6 frustum planes
        for (int p = 0; p < 6; p++)
        {
            // getPlane returns a fresh array on every call, so each test allocates six arrays.
            double[] plane = frustum.getPlane(p);
            double a = plane[0], b = plane[1], c = plane[2], d = plane[3];

            // signed distance from sphere center to plane
            double distance = a * cx + b * cy + c * cz + d;

            // if the sphere is entirely on the outside (negative) side, cull
            if (distance < -radius)
            {
                // Planes are normalized by FrustumCuller, so distance is in world units and
                // comparable with radius. A sphere straddling a plane is kept: radius 2 at
                // distance -1.5 passes, while at -2.5 it is culled.
                return false;
            }
        }

        return true;
    }

    /**
     * Updates the position of an existing entity.
     *
     * @param id entity identifier
     * @param x  new X position
     * @param y  new Y position
     * @param z  new Z position
     */
    public void updateEntity(int id, double x, double y, double z)
    {
        EntityInfo info = entities.get(id);
        // Unknown ids are ignored rather than registered; call addEntity first.
        if (info != null)
        {
            info.x = x;
            info.y = y;
            info.z = z;
        }
    }

    /**
     * Updates the bounding radius of an existing entity.
     *
     * @param id            entity identifier
     * @param boundingRadius new bounding radius
     */
    public void updateEntityRadius(int id, double boundingRadius)
    {
        EntityInfo info = entities.get(id);
        if (info != null)
        {
            info.boundingRadius = boundingRadius;
        }
    }

    @Override
    public String toString()
    {
        return "EntityCuller[total=" + entities.size()
            + ", visible=" + visibleCount
            + ", maxDist=" + maxDistance + "]";
    }
}
