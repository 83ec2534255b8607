package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's text field: holds typed text up to a maximum length. */
public class class_342 extends class_339 {

    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Maximum length. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The listener told of every change of the text. */
    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /** The text. */
    public String method_1882() {
        return text;
    }

    /** Sets the text, cut to the maximum length, and tells the listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) {
            changedListener.accept(this.text);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        String shown = text.isEmpty() ? method_25369().getString() : text;
        context.method_27535(new class_327(), class_2561.method_43470("[" + shown + "]"), method_46426(), method_46427(), 0xFFFFFFFF);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }
}
