/*
 * Holds a deflated buffer together with the two lengths needed to inflate it. PayloadDecompressor
 * inflates the first compressedLength bytes of the buffer, and its output has exactly
 * originalLength bytes.
 */
package com.fenvetra.ee.util;

/** Deflated bytes with their length before and after compression. */
public class CompressedData {

    private final int originalLength;
    private final int compressedLength;
    private final byte[] data;

    public CompressedData(int originalLength, int compressedLength, byte[] data) {
        this.originalLength = originalLength;
        this.compressedLength = compressedLength;
        this.data = data;
    }

    public int getOriginalLength() {
        return originalLength;
    }

    public int getCompressedLength() {
        return compressedLength;
    }

    /**
     * Returns the same array the constructor received, as getData does, so a change made through
     * either is seen by every holder.
     */
    public byte[] getCompressedBytes() {
        return data;
    }

    public byte[] getData() {
        return data;
    }
}
