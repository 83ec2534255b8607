package net.minecraft;

/** Stand-in for the client's world, with its count of entities. */
public class class_638 extends class_1937 {

    private int entityCount;

    public class_638(class_2960 dimension) {
        super(dimension);
    }

    public int method_18120() {
        return entityCount;
    }

    public void setEntityCount(int entityCount) {
        this.entityCount = entityCount;
    }
}
