package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

/**
 * Interface representing a compressor. 
 */
public interface ICompressor {

    /**
     * Decompress provided data.
     * 
     * @param destination output buffer where the decompressed data are written to.
     * @param destinationOffset offset within output buffer where the decompressed data are written to.
     * @param destinationLength size of the output buffer.
     * @param source buffer storing compressed source data.
     * @param sourceOffset offset within buffer at which the compressed data are located.
     * @param sourceLength size of the compressed input data.
     * @param decompressedLength size of the decompressed data, populated by implementation upon completion.
     * @return status of this operation.
     */
    StatusCode decompress(byte[] destination, int destinationOffset, int destinationLength, 
                          byte[] source, int sourceOffset, int sourceLength, int[] decompressedLength);

    /**
     * Compress provided data.
     * 
     * @param destination output buffer where compressed data are written to.
     * @param destinationOffset offset within output buffer where compressed data are written to.
     * @param destinationLength size of the output buffer.
     * @param source buffer storing uncompressed source data.
     * @param sourceOffset offset within buffer at which the uncompressed data are located.
     * @param sourceLength size of the uncompressed input data.
     * @param compressedLength size of compressed data, populated by implementation upon completion.
     * @return status of this operation.
     */
    StatusCode compress(byte[] destination, int destinationOffset, int destinationLength, 
                        byte[] source, int sourceOffset, int sourceLength, int[] compressedLength);
}
