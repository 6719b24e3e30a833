package com.ralnotro.middleware.compressors;

/**
 * Factory for creating specific compressors.
 * 
 */
public class CompressorFactory {
    private static CompressorFactory instance = new CompressorFactory();
    
    private CompressorFactory() {        
    }
    
    public static CompressorFactory getInstance() {
        return instance;
    }
    
    /**
     * Create a compressor with a given type.
     * 
     * @param compressionType the type of the compressor
     * @return the compressor
     */
    public ICompressor create(CompressionType compressionType) {
        // Each call builds a new compressor, so per-instance state such as hash tables and zlib
        // streams is never shared between callers.
        switch(compressionType) {
        case COMPRESSION_TYPE_NULL:
            return new NullCompressor();
        case COMPRESSION_TYPE_RDC:
            return new RdcCompressor();
        case COMPRESSION_TYPE_ZLIB:
            return new ZlibCompressor();
        default:
            // Reached only for NUM_COMPRESSION_TYPES; with assertions off, the caller gets null.
            assert(false);
            return null;
        }
    }
}
