package com.mivetix.render.queue;

import com.mivetix.api.render.queue.RenderCommand;
import com.mivetix.api.render.queue.RenderCommand.RenderType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RenderQueueImplTest {

    @Test
    void translucentCommandsGoToTheTransparentPassAndEnqueueUnsorts() {
        RenderQueueImpl queue = new RenderQueueImpl();
        queue.enqueue(null);
        RenderCommand glass = new RenderCommand(RenderQueueImpl.nextId(), RenderType.SOLID, 4, 0, true);
        queue.enqueue(glass);
        queue.sort();
        assertTrue(queue.isSorted());
        assertEquals(java.util.List.of(glass), queue.transparentCommands());
        assertTrue(queue.opaqueCommands().isEmpty());

        queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.CUTOUT, 4, 0, false));
        assertFalse(queue.isSorted());
        assertTrue(queue.opaqueCommands().isEmpty());
        assertEquals(2, queue.commandCount());
    }
}
