package net.minecraft;

/** Stand-in for a player's hunger: the food level, 20 when full. */
public class class_1702 {

    private int foodLevel = 20;

    public int method_7586() {
        return foodLevel;
    }

    public void method_7580(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
