package com.ralnotro.middleware.compressors;

/**
 * ACTIV compression scheme used to compress message data.
 */
public enum CompressionType {

    /**
     * No compression.
     */
    COMPRESSION_TYPE_NULL(0, "Null"),

    /**
     * RDC compression.
     */
    COMPRESSION_TYPE_RDC(1, "Rdc"),

    /**
     * Compression provided by zlib.
     */
    COMPRESSION_TYPE_ZLIB(2, "Zlib"),

    /**
     * Number of compression types.
     */
    NUM_COMPRESSION_TYPES(3, "");

    private final int id;
    private final String desc;

    /**
     * Indexed by id and sized by NUM_COMPRESSION_TYPES, so that sentinel gets no slot and real ids
     * must stay below it and unique.
     */
    static CompressionType[] codeToCompressionType = new CompressionType[NUM_COMPRESSION_TYPES.getId()];
    
    static {
        for (CompressionType compressionType : CompressionType.values()) {
            // Skips NUM_COMPRESSION_TYPES, whose id equals the table length.
            if (compressionType.getId() < codeToCompressionType.length) {
                codeToCompressionType[compressionType.getId()] = compressionType;
            }            
        }
    }
    
    CompressionType(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * Get the numeric id for this compression type.
     * 
     * @return the numeric id
     */
    public int getId() {
        return id;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return desc;
    }
    
    /**
     * Convert a numeric compression type id into a CompressionType.
     * 
     * @param code the compression type code
     * @return the CompressionType associated with the numeric code
     */
    public static CompressionType idToCompressionType(int code) {
        // Ids outside 0..2 throw ArrayIndexOutOfBoundsException, and no entry ever maps to
        // NUM_COMPRESSION_TYPES.
        return codeToCompressionType[code];
    }
}
