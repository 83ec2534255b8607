package com.mivetix.core.cloudsync;

import com.mivetix.core.serialization.CompressionAlgorithm;

/**
 * GZIP for sync payloads, done by the serialization package's GZIP codec.
 */
public class CompressionManager {

    private final com.mivetix.core.serialization.CompressionManager codecs =
            new com.mivetix.core.serialization.CompressionManager();

    public byte[] compress(byte[] data) {
        return codecs.compress(data, CompressionAlgorithm.GZIP);
    }

    /** Throws UncheckedIOException when the data is not GZIP. */
    public byte[] decompress(byte[] compressed) {
        return codecs.decompress(compressed, CompressionAlgorithm.GZIP);
    }
}
