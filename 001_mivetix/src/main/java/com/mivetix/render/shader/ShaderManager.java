/*
 * Keeps shaders by name in a concurrent map and tracks a single active shader. bind switches
 * shaders by unbinding the previous one before binding the new one. reloadAll disposes every
 * shader, rebuilds each from its stored sources and binds again, by name, the shader that was
 * active. create and register replace any existing entry with the same name.
 */
package com.mivetix.render.shader;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ShaderManager {

    private static final Logger log = LoggerFactory.getLogger(ShaderManager.class);

    private final Map<String, Shader> shaders;
    private volatile Shader activeShader;

    public ShaderManager() {
        this.shaders = new ConcurrentHashMap<>();
    }

    public Shader create(String name, String vertexSource, String fragmentSource) {
        Shader shader = new Shader(name, vertexSource, fragmentSource);
        shaders.put(name, shader);
        return shader;
    }

    public void register(Shader shader) {
        shaders.put(shader.name(), shader);
    }

    public Optional<Shader> get(String name) {
        return Optional.ofNullable(shaders.get(name));
    }

    public Shader require(String name) {
        return get(name).orElseThrow(() ->
            new IllegalStateException("Shader not found: " + name));
    }

    public void bind(Shader shader) {
        // Compares by identity, so rebinding the same instance costs nothing. Passing null unbinds
        // the current shader and leaves none active.
        if (activeShader == shader) return;
        if (activeShader != null) {
            activeShader.unbind();
        }
        activeShader = shader;
        if (shader != null) {
            shader.bind();
        }
    }

    public void unbind() {
        if (activeShader != null) {
            activeShader.unbind();
            activeShader = null;
        }
    }

    public Shader activeShader() {
        return activeShader;
    }

    public void reloadAll() {
        // Remembered before the rebuild because the old instance is disposed and only its name is
        // still usable.
        Shader active = activeShader;
        shaders.values().forEach(Shader::dispose);
        // Each shader is built again from its sources, and the active one is bound again.
        shaders.replaceAll((name, shader) -> new Shader(name, shader.vertexSource(), shader.fragmentSource()));
        // Cleared so that bind does not call unbind on the disposed old instance.
        activeShader = null;
        // If the active shader was never in the map, the lookup gives null and no shader stays
        // active.
        if (active != null) bind(shaders.get(active.name()));
        log.info("Reloaded {} shaders", shaders.size());
    }

    public void dispose() {
        shaders.values().forEach(Shader::dispose);
        // After this, require throws for every name until shaders are created again.
        shaders.clear();
        activeShader = null;
    }
}
