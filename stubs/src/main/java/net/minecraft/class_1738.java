package net.minecraft;

/** Stand-in for a Minecraft armor item: an item with its protection points. */
public class class_1738 extends class_1792 {

    private final int protection;

    public class_1738(class_2960 id, int protection) {
        super(id);
        this.protection = protection;
    }

    public int method_7687() {
        return protection;
    }
}
