/*
 * Inflates a CompressedData in one call with a fresh Inflater, which is always ended in finally to
 * release its native memory.
 */
package com.fenvetra.ee.util;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates {@link CompressedData} back to its original bytes. */
public final class PayloadDecompressor {

    private PayloadDecompressor() {
    }

    public static byte[] decompress(CompressedData compressed) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed.getCompressedBytes(), 0, compressed.getCompressedLength());
            byte[] result = new byte[compressed.getOriginalLength()];
            int n = inflater.inflate(result);
            // A single inflate call must fill the buffer exactly. Fewer bytes, whether from a
            // short stream or a wrong recorded length, are reported as a DataFormatException.
            if (n != result.length) {
                throw new DataFormatException("inflated " + n + " of " + result.length + " bytes");
            }
            return result;
        } finally {
            inflater.end();
        }
    }
}
