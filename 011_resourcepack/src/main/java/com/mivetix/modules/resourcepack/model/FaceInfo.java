/*
 * Immutable description of one face of a model element: a UV rectangle given by two corners, a
 * texture reference, an optional cullface direction and a tint index. ModelParser creates it,
 * filling in defaults, and ModelExporter writes it back out.
 */
package com.mivetix.modules.resourcepack.model;

public class FaceInfo {

    private final double u1;
    private final double v1;
    private final double u2;
    private final double v2;
    private final String texture;
    private final Direction cullface;
    /**
     * The parser stores -1 when the JSON has no tintindex, and the JSON exporter leaves out any
     * negative value, so -1 round-trips as an absent key.
     */
    private final int tintindex;

    public FaceInfo(double u1, double v1, double u2, double v2,
                    String texture, Direction cullface, int tintindex) {
        this.u1 = u1;
        this.v1 = v1;
        this.u2 = u2;
        this.v2 = v2;
        this.texture = texture;
        this.cullface = cullface;
        this.tintindex = tintindex;
    }

    public double u1() { return u1; }
    public double v1() { return v1; }
    public double u2() { return u2; }
    public double v2() { return v2; }
    public String texture() { return texture; }
    public Direction cullface() { return cullface; }
    public int tintindex() { return tintindex; }

    @Override
    public String toString() {
        return "FaceInfo[uv=(" + u1 + "," + v1 + "," + u2 + "," + v2 + "), tex=" + texture + "]";
    }
}
