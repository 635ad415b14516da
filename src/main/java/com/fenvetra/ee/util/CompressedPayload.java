package com.fenvetra.ee.util;

/** Compressed data received from the controller. */
public class CompressedPayload extends CompressedData {

    public CompressedPayload(int originalLength, int compressedLength, byte[] data) {
        super(originalLength, compressedLength, data);
    }
}
