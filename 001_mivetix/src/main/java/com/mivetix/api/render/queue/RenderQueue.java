package com.mivetix.api.render.queue;

import java.util.List;

/**
 * Collects the commands of a frame and sorts them into an opaque and a transparent pass.
 */
public interface RenderQueue {

    void enqueue(RenderCommand command);

    void sort();

    void clear();

    List<RenderCommand> opaqueCommands();

    List<RenderCommand> transparentCommands();

    int commandCount();

    boolean isSorted();
}
