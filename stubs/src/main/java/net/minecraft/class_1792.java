package net.minecraft;

/** Stand-in for a Minecraft item type: its id. */
public class class_1792 {

    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    public class_2960 id() {
        return id;
    }
}
