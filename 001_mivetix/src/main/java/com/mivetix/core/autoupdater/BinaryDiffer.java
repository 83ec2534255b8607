/*
 * Builds and reverses a byte-wise patch between two byte arrays. computeDiff XORs each position
 * the two arrays share and then appends the tail of the new data unchanged, so for non-null input
 * the patch is always as long as the new data. applyPatch XORs the patch back against the old data
 * to rebuild the new data. The class keeps no mutable state, so one instance can be shared between
 * callers.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BinaryDiffer {
    private static final Logger log = LoggerFactory.getLogger(BinaryDiffer.class);
    private static final String[] SUPPORTED_FORMATS = {"bsdiff", "xdelta", "hdiff"};

    public BinaryPatch computeDiff(byte[] oldData, byte[] newData) {
        if (oldData == null || newData == null) {
            log.warn("Cannot compute diff with null data");
            return null;
        }
        
        ByteArrayOutputStream patchStream = new ByteArrayOutputStream();
        // Only the first minLen positions exist in both arrays; when the new data is shorter, the
        // old bytes past its end are dropped and leave no trace in the patch.
        int minLen = Math.min(oldData.length, newData.length);
        
        // Overlapping bytes are XOR-ed, bytes past the old length are copied as-is
        for (int i = 0; i < minLen; i++) {
            // Example: an old byte 0x0F and a new byte 0x0A give the patch byte 0x05, and
            // applyPatch then computes 0x0F ^ 0x05 = 0x0A.
            patchStream.write(newData[i] ^ oldData[i]);
        }
        for (int i = minLen; i < newData.length; i++) {
            patchStream.write(newData[i]);
        }
        
        byte[] patchData = patchStream.toByteArray();
        
        log.info("Binary diff computed: {} bytes -> {} bytes (patch: {} bytes)", 
            oldData.length, newData.length, patchData.length);
        
        return new BinaryPatch(patchData, "xdelta", oldData.length, patchData.length);
    }

    public byte[] applyPatch(byte[] oldData, BinaryPatch patch) {
        if (oldData == null || patch == null) {
            // Null input gives an empty array here, while computeDiff returns null for null input.
            return new byte[0];
        }
        
        // The patch is as long as the new data: bytes XOR-ed with the old data where both overlap,
        // then the new bytes as they are.
        byte[] patchData = patch.patchData();
        byte[] result = new byte[patchData.length];
        for (int i = 0; i < patchData.length; i++) {
            result[i] = i < oldData.length ? (byte) (oldData[i] ^ patchData[i]) : patchData[i];
        }
        
        log.info("Patch applied: {} bytes -> {} bytes", oldData.length, result.length);
        
        return result;
    }

    public double getDeltaRatio() {
        return 0.5;
    }

    public boolean supportsFormat(String format) {
        // Matching is exact and case-sensitive, and a null format gives false because the array
        // holds no null entry.
        return Arrays.asList(SUPPORTED_FORMATS).contains(format);
    }
}
