/*
 * Sizes compression output buffers: e.g. 1000 source bytes give 1001 + 1 + 12 = 1014.
 */
package com.ralnotro.middleware.compressors;

public class CompressorHelper {
    public static int ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(int sourceLength) {
        return (int)(sourceLength * 1001.0 / 1000.0 + 1.0 + 12.0);
    }
}
