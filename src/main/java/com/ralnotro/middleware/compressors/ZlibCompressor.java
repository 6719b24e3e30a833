/*
 * Wraps the JDK Inflater and Deflater so zlib streams fit the compressor interface, each direction
 * done in one call into a caller-sized buffer. Both engines live as long as the instance and are
 * reset at the start of each call, so no stream state carries between messages. A main method
 * round-trips sample text through one instance.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compressor implementation using zlib library.
 * 
 */
public class ZlibCompressor implements ICompressor {
    
    public final static String COMPRESSOR_ID = "Zlib";

    /**
     * Default constructors on both sides use the zlib header and checksum, so streams from
     * compress inflate here.
     */
    private final Inflater decompressor = new Inflater();
    private final Deflater compressor = new Deflater();
    
    @Override
    public StatusCode decompress(byte[] destination, int destinationOffset, int destinationLength, 
                                 byte[] source, int sourceOffset, int sourceLength, int[] decompressedLength) {
        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
        // Empty input yields zero bytes without producing a zlib stream, matching the empty case
        // in compress.
        if (0 == sourceLength) {
            decompressedLength[0] = 0;
            return statusCode;
        }
        // A finished Inflater produces nothing more until reset, so each message needs a fresh
        // start.
        decompressor.reset();
        decompressor.setInput(source, sourceOffset, sourceLength);
        try {
            int count = decompressor.inflate(destination, destinationOffset, destinationLength);
            decompressedLength[0] = count;
        } catch (DataFormatException e) {
            return StatusCode.STATUS_CODE_FAILURE;
        }
        // Output that does not fit destinationLength leaves the stream unfinished and reports
        // failure, with decompressedLength holding the partial count.
        return decompressor.finished() ? StatusCode.STATUS_CODE_SUCCESS : StatusCode.STATUS_CODE_FAILURE;
    }
    
    @Override
    public StatusCode compress(byte[] destination, int destinationOffset, 
                               int destinationLength, byte[] source, int sourceOffset, 
                               int sourceLength, int[] compressedLength) {
        StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
        if (0 == sourceLength) {
            compressedLength[0] = 0;
            return statusCode;
        }
        compressor.reset();
        compressor.setInput(source, sourceOffset, sourceLength);
        // finish marks the input complete so a single deflate call can write the whole stream
        // including its trailer.
        compressor.finish();
        int count = compressor.deflate(destination, destinationOffset, destinationLength);
        compressedLength[0] = count;
        // If the destination is too small the stream stays unfinished and failure is returned.
        return compressor.finished() ? StatusCode.STATUS_CODE_SUCCESS : StatusCode.STATUS_CODE_FAILURE;        
    }    
    
    /**
     * Round-trips sample text with odd offsets in every buffer to check offset handling.
     */
    public static void main(String[] args) {
        // Reusing one instance for ten rounds exercises the reset at the start of each call.
        ZlibCompressor zlibCompressor = new ZlibCompressor();
        
        for (int i = 0; i < 10; i++) {
            byte[] compressedData = new byte[1024];
            int compressedDataOffset = 5;
            byte [] input = "Alex Sample Alex Sample Alex Sample Alex Sample Alex Sample".getBytes();
            
            int dataOffset = 3;
            byte [] data = new byte [input.length + dataOffset];
            System.arraycopy(input, 0, data, dataOffset, input.length);
            
            int [] compressedLength = new int[1];
            zlibCompressor.compress(compressedData, compressedDataOffset, 
                                   compressedData.length - compressedDataOffset, data, dataOffset, input.length, compressedLength);
            // Returned status codes are not checked here.
            System.out.println("Input:" + input.length + ", compressed:" + compressedLength[0]);
            byte[] decompressedData = new byte[1024];
            int decompressedDataOffset = 6;
            int [] decompressedLength = new int[1];
            
            zlibCompressor.decompress(decompressedData, decompressedDataOffset, decompressedData.length - decompressedDataOffset, 
                                     compressedData, compressedDataOffset, compressedLength[0], decompressedLength);
            String result = new String(decompressedData, decompressedDataOffset, decompressedLength[0]);
            System.out.println(result);
        }        
    }

}
