package com.mivetix.render.shader;

/**
 * A shader program: its vertex and fragment sources and whether it is bound. The program itself
 * lives on the graphics device, which is not part of this project.
 */
public class Shader {

    private final String name;
    private final String vertexSource;
    private final String fragmentSource;
    private boolean bound;

    public Shader(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public String name() {
        return name;
    }

    public String vertexSource() {
        return vertexSource;
    }

    public String fragmentSource() {
        return fragmentSource;
    }

    public synchronized void bind() {
        bound = true;
    }

    public synchronized void unbind() {
        bound = false;
    }

    public synchronized void dispose() {
        bound = false;
    }

    public synchronized boolean isBound() {
        return bound;
    }
}
