/*
 * Compresses and decompresses byte arrays through named codecs held in a concurrent map keyed by
 * the algorithm enum's name, with GZIP put there by the constructor. compress and decompress look
 * up the codec for the given algorithm and pass it the whole array. NONE, or an algorithm with no
 * registered codec, gives back the same array unchanged. A later registerCodec under an existing
 * name replaces the earlier codec, GZIP included.
 */
package com.mivetix.core.serialization;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressionManager {

    private static final Logger log = LoggerFactory.getLogger(CompressionManager.class);

    /**
     * Keyed by String, but compress and decompress only look up CompressionAlgorithm names, so a
     * codec registered under any other name is stored yet never reached.
     */
    private final Map<String, CompressionCodec> codecs = new ConcurrentHashMap<>();

    public interface CompressionCodec {
        byte[] compress(byte[] data);
        byte[] decompress(byte[] data);
    }

    /** GZIP is there by default, done with the JDK's streams. */
    public CompressionManager() {
        registerCodec(CompressionAlgorithm.GZIP.name(), new CompressionCodec() {
            public byte[] compress(byte[] data) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                    gzip.write(data);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // Read only after the try block, because closing the GZIP stream is what writes
                // its trailer; reading inside the block would give an incomplete stream.
                return out.toByteArray();
            }

            public byte[] decompress(byte[] data) {
                // Reads the whole decompressed output into one array; input that is not valid GZIP
                // fails with an IOException, rethrown unchecked below.
                try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    return gzip.readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }

    public void registerCodec(String name, CompressionCodec codec) {
        codecs.put(name, codec);
    }

    public byte[] compress(byte[] data, CompressionAlgorithm algorithm) {
        if (algorithm == CompressionAlgorithm.NONE) return data;
        CompressionCodec codec = codecs.get(algorithm.name());
        if (codec != null) {
            log.debug("Compressing {} bytes with {}", data.length, algorithm);
            return codec.compress(data);
        }
        log.debug("Compressing {} bytes with default {}", data.length, algorithm);
        return data;
    }

    public byte[] decompress(byte[] data, CompressionAlgorithm algorithm) {
        if (algorithm == CompressionAlgorithm.NONE) return data;
        CompressionCodec codec = codecs.get(algorithm.name());
        if (codec != null) {
            log.debug("Decompressing {} bytes with {}", data.length, algorithm);
            return codec.decompress(data);
        }
        log.debug("Decompressing {} bytes with default {}", data.length, algorithm);
        return data;
    }
}
