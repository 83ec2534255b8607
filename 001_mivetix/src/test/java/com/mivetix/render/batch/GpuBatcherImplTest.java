package com.mivetix.render.batch;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GpuBatcherImplTest {

    @Test
    void vertexLimitAndTextureSlotsFlushAndInactiveDrawsAreDropped() {
        GpuBatcherImpl batcher = new GpuBatcherImpl();
        batcher.drawRect(0, 0, 1, 1, 0xFFFFFFFF);
        assertEquals(0, batcher.vertexCount());

        batcher.setMaxBatchSize(256);
        batcher.begin();
        for (int i = 0; i < 100; i++) {
            batcher.drawRect(i, 0, 1, 1, 0xFFFFFFFF);
        }
        batcher.end();
        // 63 rects fill the first batch; the other 37 share the second.
        assertEquals(2, batcher.batchCount());

        batcher.setMaxBatchSize(65536);
        batcher.begin();
        for (int id = 1; id <= 9; id++) {
            batcher.drawTexture(0, 0, 1, 1, 0, 0, 1, 1, id);
        }
        // The ninth texture finds every slot taken, so the first eight are flushed.
        assertEquals(8, batcher.batchCount());
        assertEquals(1, batcher.getTextureSlotCount());
        batcher.end();
        assertEquals(9, batcher.batchCount());
    }
}
