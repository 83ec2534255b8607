/*
 * Checks how the render queue splits and orders commands: translucent ones go to the transparent
 * list whatever their type, sort orders by render type before distance, and a new enqueue marks
 * the queue unsorted. The split lists change only when sort runs, not on enqueue.
 */
package com.mivetix.render.queue;

import com.mivetix.api.render.queue.RenderCommand;
import com.mivetix.api.render.queue.RenderCommand.RenderType;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class RenderQueueImplTest {

    @Test
    void translucentCommandsGoToTheTransparentPassAndEnqueueUnsorts() {
        RenderQueueImpl queue = new RenderQueueImpl();
        // A null command is dropped: the count of 2 below is the glass and the cutout only.
        queue.enqueue(null);
        RenderCommand glass = new RenderCommand(RenderQueueImpl.nextId(), RenderType.SOLID, 4, 0, true);
        queue.enqueue(glass);
        queue.sort();
        assertTrue(queue.isSorted());
        assertEquals(java.util.List.of(glass), queue.transparentCommands());
        assertTrue(queue.opaqueCommands().isEmpty());

        // Enqueueing after a sort clears the sorted flag, and the opaque list keeps what the last
        // sort built, so the new cutout is not in it yet.
        queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.CUTOUT, 4, 0, false));
        assertFalse(queue.isSorted());
        assertTrue(queue.opaqueCommands().isEmpty());
        assertEquals(2, queue.commandCount());
    }

    @Test
    void transparentCommandsAreDrawnFarthestFirst() {
        RenderQueueImpl queue = new RenderQueueImpl();
        queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.TRANSPARENT, 2, 0, false));
        queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.TRANSPARENT, 9, 0, false));
        queue.sort();
        assertEquals(java.util.List.of(9.0, 2.0),
                queue.transparentCommands().stream().map(RenderCommand::distanceToCamera).toList());
    }

    @Test
    void sortKeepsRenderTypeBeforeDistance(@TempDir Path dir) {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            RenderQueueImpl queue = core.services().require(RenderQueueImpl.class);
            // Solid at 5 must stay ahead of cutout at 50, although on distance alone the farther
            // cutout would come first.
            queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.SOLID, 5, 0, false));
            queue.enqueue(new RenderCommand(RenderQueueImpl.nextId(), RenderType.CUTOUT, 50, 0, false));
            queue.sort();
            assertEquals(java.util.List.of(RenderType.SOLID, RenderType.CUTOUT),
                    queue.opaqueCommands().stream().map(RenderCommand::renderType).toList());
        } finally {
            core.shutdown();
        }
    }
}
