package net.minecraft;

/** Stand-in for Minecraft's title screen, the screen the host shows at start. */
public class class_442 extends class_437 {

    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(field_22793, class_2561.method_43470("MINECRAFT"), field_22789 / 2 - 27, 30, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
