/*
 * Encodes bytes as literals, runs of one repeated byte, or back-references to earlier data,
 * grouped in sixteens behind a little-endian 16-bit control word whose bits, read from the top
 * down, mark each item as literal (0) or command (1). compress finds runs by scanning ahead and
 * finds repeats through a hash of three-byte prefixes; decompress walks the control bits and
 * expands each command. The hash table is instance state cleared at the start of every compress,
 * so one instance should serve one compress call at a time.
 */
package com.ralnotro.middleware.compressors;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageHandler;

/**
 * Compressor implementation using RDC compression.
 * 
 */
public class RdcCompressor implements ICompressor {

    /**
     * Must stay a power of two, because compress masks hash values with HASH_LEN - 1.
     */
    final static int HASH_LEN = 4096;
    
    public static final String COMPRESSOR_ID = "Rdc";
    
    /**
     * Maps a 12-bit hash of three bytes to the latest source index that produced it.
     */
    int [] hashTable = new int[HASH_LEN];
    /**
     * Kept all zero and copied over hashTable to clear it.
     */
    int [] zeroHashTable = new int[HASH_LEN];
    
    @Override
    public StatusCode decompress(byte[] destination, int destinationOffset, int destinationLength, 
                                 byte[] source, int sourceOffset, int sourceLength, int[] decompressedLength) {
        char ctrl_bits = 0;
        char ctrl_mask = 0;
        int  inbuff_idx = sourceOffset;
        int  outbuff_idx = destinationOffset;
        int  sourceBytesLeft = sourceLength;
        int  destinationBytesLeft = destinationLength;

        while (sourceBytesLeft > 0) {
            // The mask starts at 0 and walks down from bit 15; each time it shifts out to 0, the
            // next two source bytes form a new control word.
            if (0 == (ctrl_mask = (char) (ctrl_mask >>> 1))) {
                if (sourceBytesLeft < 2) {
                    return StatusCode.STATUS_CODE_INVALID_FORMAT;
                }
                sourceBytesLeft -= 2;                
                ctrl_bits = MessageHandler.readLittleEndianToUShort(source, inbuff_idx);
                inbuff_idx += 2;
                ctrl_mask = (char)0x8000;
            }

            if (0 == (ctrl_bits & ctrl_mask)) {
                if (0 == sourceBytesLeft--) {
                    return StatusCode.STATUS_CODE_INVALID_FORMAT;
                }                
                if (0 == destinationBytesLeft--) {
                    return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                }
                destination[outbuff_idx++] = source[inbuff_idx++];
            } else {
                if (0 == sourceBytesLeft--) {
                    return StatusCode.STATUS_CODE_INVALID_FORMAT;
                }
                
                // The high nibble picks the form; the low nibble holds count or offset bits.
                char cmd = (char) ((source[inbuff_idx] >>> 4) & 0xf);
                char cnt = (char) (source[inbuff_idx++] & 0xf);
                char ofs;
                switch (cmd) {
                // Run of 3 to 18 copies of the next byte, e.g. 0x07 'A' writes ten 'A's.
                case 0: 
                    cnt += 3;
                    if (0 == sourceBytesLeft--) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }                    
                    if (destinationBytesLeft < cnt) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    destinationBytesLeft -= cnt; 
                    for (int i = 0; i < cnt; i++) {
                        destination[outbuff_idx + i] = source[inbuff_idx];
                    }
                    inbuff_idx++; 
                    outbuff_idx += cnt;
                    continue;
                // The next byte adds bits 4 to 11 of the count and 19 is added, giving 19 to 4114;
                // the byte to repeat follows.
                case 1: 
                    if (sourceBytesLeft < 2) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }
                    sourceBytesLeft -= 2;
                    cnt += (0xff & source[inbuff_idx++]) << 4;
                    cnt += 19;
                    if (destinationBytesLeft < cnt) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    destinationBytesLeft -= cnt; 
                    for (int i = 0; i < cnt; i++) {
                        destination[outbuff_idx + i] = source[inbuff_idx];
                    }
                    inbuff_idx++; 
                    outbuff_idx += cnt;
                    continue;
                // Offset is low nibble + 3 plus the next byte shifted left 4 (3 to 4098); the
                // following byte + 16 gives a count of 16 to 271.
                case 2: 
                    if (sourceBytesLeft < 2) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }
                    sourceBytesLeft -= 2;
                    ofs = (char) (cnt + 3);
                    ofs += (0xff & source[inbuff_idx++]) << 4;
                    cnt = (char) (0xff & source[inbuff_idx++]);
                    cnt += 16;
                    if (destinationBytesLeft < cnt) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    destinationBytesLeft -= cnt; 
                    if (outbuff_idx - ofs < destinationOffset) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }
                    // Copying byte by byte lets a reference overlap the bytes it is writing, so a
                    // short pattern repeats.
                    for (int i = 0; i < cnt; i++) {
                        destination[outbuff_idx + i] = destination[outbuff_idx - ofs + i];
                    }
                    outbuff_idx += cnt; 
                    continue;
                // Commands 3 to 15 are the count itself; the offset is built as in command 2, e.g.
                // 0x51 0x06 copies 5 bytes from 1 + 3 + 0x60 = 100 back.
                default: 
                    if (0 == sourceBytesLeft--) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }
                    if (destinationBytesLeft < cmd) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }
                    destinationBytesLeft -= cmd; 
                    ofs = (char) (cnt + 3);
                    ofs += (0xff & source[inbuff_idx++]) << 4;
                    if (outbuff_idx - ofs < destinationOffset) {
                        return StatusCode.STATUS_CODE_INVALID_FORMAT;
                    }
                    for (int i = 0; i < cmd; i++) {
                        destination[outbuff_idx + i] = destination[outbuff_idx - ofs + i];
                    }
                    outbuff_idx += cmd; 
                    continue;
                }       
            }   
        }
        
        // Control bits left after the source ends are ignored.
        decompressedLength[0] = outbuff_idx - destinationOffset;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    @Override
    public StatusCode compress(byte[] destination, int destinationOffset, int destinationLength, 
                               byte[] source, int sourceOffset, int sourceLength, int[] compressedLength) {
        // Empty input writes nothing, not even a control word, and decompress turns that back into
        // zero bytes.
        if (0 == sourceLength) {
            compressedLength[0] = 0;
            return StatusCode.STATUS_CODE_SUCCESS;
        }
        int in_idx = sourceOffset;
        int inbuff_end = in_idx + sourceLength;
        int ctrl_idx = destinationOffset;
        char ctrl_bits = 0;
        char ctrl_cnt = 0;
        int destinationBytesLeft = destinationLength;

        int out_idx = destinationOffset;
        
        // The control word's two bytes are reserved now and filled once its items are known.
        if (destinationBytesLeft < 2) {
            return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
        }          
        destinationBytesLeft -= 2;
        out_idx += 2;

        char hashMask = HASH_LEN - 1;

        System.arraycopy(zeroHashTable, 0, hashTable, 0, hashTable.length);

        while (in_idx < inbuff_end) {
            // Before a group's seventeenth item, the finished control word goes to its reserved
            // slot and two bytes are reserved for the next; ctrl_cnt restarts at 1 for the item
            // about to be coded.
            if (ctrl_cnt++ == 16) {
                MessageHandler.writeLittleEndianFromUShort(ctrl_bits, destination, ctrl_idx);
                ctrl_cnt = 1;
                if (destinationBytesLeft < 2) {
                    return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                }          
                destinationBytesLeft -= 2;
                ctrl_idx = out_idx;
                out_idx += 2;
            }
            
            int anchor = in_idx;
            byte c = source[in_idx++];

            // The cap of 0x1012 (4114) is the longest run the long form can encode.
            while (in_idx < inbuff_end && source[in_idx] == c && in_idx - anchor < 0x1012) {
                in_idx++;
            }

            int cnt;
            if ((cnt = in_idx - anchor) > 2) {
                // Runs of 3 to 18 use the two-byte form; longer runs store cnt - 19 across the
                // command nibble and a byte, e.g. 4114 becomes 0x1F 0xFF.
                if (cnt <= 0x12) {
                    if (destinationBytesLeft < 2) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }          
                    destinationBytesLeft -= 2;                    
                    destination[out_idx++] = (byte) (cnt - 3);
                    destination[out_idx++] = c;
                } else {
                    if (destinationBytesLeft < 3) {
                        return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                    }  
                    destinationBytesLeft -= 3;
                    cnt -= 0x13;
                    destination[out_idx++] = (byte) (0x10 + (cnt & 0xf));
                    destination[out_idx++] = (byte) (cnt >>> 4);
                    destination[out_idx++] = c;
                }
                ctrl_bits = (char) ((ctrl_bits << 1) | 1);
                continue;
            }

            // Runs of one or two bytes are not coded as runs, so scanning restarts at the anchor.
            in_idx = anchor;

            // Positions with fewer than three bytes left cannot be hashed and become literals.
            if (inbuff_end - in_idx > 2) {
                char hash = (char) ((((source[in_idx] & 0xf) << 8 | source[in_idx + 1]) ^ 
                                     ((source[in_idx] >>> 4 | source[in_idx + 2] << 4))) & 
                                    hashMask);
                // The slot's old value is the candidate and the current position replaces it; a
                // colliding candidate only yields a short or empty match, since bytes are compared
                // below.
                int pat_idx = hashTable[hash];
                hashTable[hash] = in_idx;
                
                int gap;
                // empty hash slots hold 0, which may lie before the source data
                if ((gap = in_idx - pat_idx) <= 0x1002 && pat_idx >= sourceOffset) {
                    // Stops at 0x10f (271) bytes, the longest count command 2 holds, and only uses
                    // pattern bytes before the anchor.
                    while (in_idx < inbuff_end && pat_idx < anchor && source[pat_idx] == source[in_idx] && in_idx - anchor < 0x10f) {
                        in_idx++;
                        pat_idx++;
                    }
                    if ((cnt = in_idx - anchor) > 2) {
                        // The stored offset drops the implicit 3; counts 3 to 15 fit the command
                        // nibble, e.g. 5 bytes 100 back emit 0x51 0x06, while 16 to 271 use
                        // command 2 with cnt - 16 in a third byte.
                        gap -= 3;
                        if (cnt <= 0xf) {
                            if (destinationBytesLeft < 2) {
                                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                            }                                  
                            destinationBytesLeft -= 2;
                            destination[out_idx++] = (byte) ((cnt << 4) + (gap & 0xf));
                            destination[out_idx++] = (byte) (gap >>> 4);
                        } else {
                            if (destinationBytesLeft < 3) {
                                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
                            }                                  
                            destinationBytesLeft -= 3;                            
                            destination[out_idx++] = (byte) (0x20 + (gap & 0xf));
                            destination[out_idx++] = (byte) (gap >>> 4);
                            destination[out_idx++] = (byte) (cnt - 0x10);
                        }
                        ctrl_bits = (char) ((ctrl_bits << 1) | 1);
                        continue;
                    }
                }
            }
            // With no run or match of three, the anchor byte goes out as a literal with a 0 bit
            // and the next pass starts one byte later.
            if (0 == destinationBytesLeft--) {
                return StatusCode.STATUS_CODE_BUFFER_OVERFLOW;
            }
            
            destination[out_idx++] = source[anchor++];
            in_idx = anchor;
            ctrl_bits <<= 1;
        }

        // Moves the last, possibly partial group so its first item sits at bit 15, e.g. three
        // items 101 become 0xA000.
        ctrl_bits = (char) (ctrl_bits << (16 - ctrl_cnt));
        MessageHandler.writeLittleEndianFromUShort(ctrl_bits, destination, ctrl_idx);

        compressedLength[0] = out_idx - destinationOffset;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

}
