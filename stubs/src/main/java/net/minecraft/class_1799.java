package net.minecraft;

/** Stand-in for a Minecraft item stack: an item and a count; EMPTY has no item. */
public class class_1799 {

    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private final int count;
    private final int damage;
    private final int maxDamage;

    public class_1799(class_1792 item, int count) {
        this(item, count, 0, 0);
    }

    /** A stack of a damageable item, worn down by damage out of maxDamage. */
    public class_1799(class_1792 item, int count, int damage, int maxDamage) {
        this.item = item;
        this.count = count;
        this.damage = damage;
        this.maxDamage = maxDamage;
    }

    public int method_7919() {
        return damage;
    }

    public int method_7936() {
        return maxDamage;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    /** The item's registry entry, keyed by its id. */
    public class_6880<class_1792> method_41409() {
        return new class_6880<>(item == null ? null : new class_5321<>(item.id()));
    }
}
