/*
 * Passes data through both directions byte for byte, so a message can carry the compressor
 * interface with no size change; compress and decompress share the same logic and differ only in
 * which length output they fill.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

/**
 * Compressor implementation which does not do compression.
 */
public class NullCompressor implements ICompressor {
    public final static String COMPRESSOR_ID = "Null";

    @Override
    public StatusCode decompress(byte[] destination, int destinationOffset, int destinationLength, byte[] source, 
                                 int sourceOffset, int sourceLength, int[] decompressedLength) {
        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
        // Only the room in the destination is checked; on overflow nothing is copied and the
        // length output is left as it was.
        if (destinationLength < sourceLength) {
            statusCode = StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        } else {
            // An empty source copies nothing and reports a length of zero.
            System.arraycopy(source, sourceOffset, destination, destinationOffset, sourceLength);
            decompressedLength[0] = sourceLength;
        }
        return statusCode;
    }

    @Override
    public StatusCode compress(byte[] destination, int destinationOffset, 
                               int destinationLength, byte[] source, int sourceOffset, 
                               int sourceLength, int[] compressedLength) {
        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
        if (destinationLength < sourceLength) {
            statusCode = StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        } else {
            System.arraycopy(source, sourceOffset, destination, destinationOffset, sourceLength);
            compressedLength[0] = sourceLength;
        }
        return statusCode;
    }    
}
