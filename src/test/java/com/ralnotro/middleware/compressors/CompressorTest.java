/*
 * Checks the compressors made by CompressorFactory. Each of the null, RDC and zlib types must
 * restore its input exactly. The RDC and zlib decompressors must report a failure status for
 * truncated or corrupt input rather than succeed. Results come back as StatusCode values, and
 * output lengths are passed out through one-element int arrays.
 */
package com.ralnotro.middleware.compressors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;

public class CompressorTest {

    @Test
    public void eachCompressorRoundTrips() {
        // Five copies of one phrase give the RDC and zlib compressors repetition to shrink. Each
        // type gets a fresh compressor and a separate decompressor, so nothing can carry over from
        // the compress call.
        byte[] source = "Alex Sample Alex Sample Alex Sample Alex Sample Alex Sample".getBytes();
        for (CompressionType compressionType : new CompressionType[] {CompressionType.COMPRESSION_TYPE_NULL,
                CompressionType.COMPRESSION_TYPE_RDC, CompressionType.COMPRESSION_TYPE_ZLIB}) {
            ICompressor compressor = CompressorFactory.getInstance().create(compressionType);
            // The helper sizes the destination from the source length, so a compressor that cannot
            // shrink the input still has room to write.
            byte[] compressed = new byte[CompressorHelper.ACTIV_COMPRESS_GET_DESTINATION_BUFFER_LENGTH(source.length)];
            int[] compressedLength = new int[1];
            assertEquals(StatusCode.STATUS_CODE_SUCCESS,
                    compressor.compress(compressed, 0, compressed.length, source, 0, source.length, compressedLength));
            // The null type copies rather than shrinks, so only the other two types must come out
            // smaller than the source.
            if (compressionType != CompressionType.COMPRESSION_TYPE_NULL)
                assertTrue(compressionType.toString(), compressedLength[0] < source.length);

            ICompressor decompressor = CompressorFactory.getInstance().create(compressionType);
            // The target is exactly the source length, and copyOf trims it to the reported length
            // before the comparison.
            byte[] decompressed = new byte[source.length];
            int[] decompressedLength = new int[1];
            assertEquals(StatusCode.STATUS_CODE_SUCCESS,
                    decompressor.decompress(decompressed, 0, decompressed.length, compressed, 0, compressedLength[0], decompressedLength));
            assertArrayEquals(compressionType.toString(), source, Arrays.copyOf(decompressed, decompressedLength[0]));
        }
    }

    @Test
    public void rdcRefusesInputCutAfterALongCommand() {
        // a control word flagging a command, then a long run (1x) or long match (2x) cut short
        for (byte command : new byte[] {0x10, 0x20}) {
            byte[] truncated = {0, (byte)0x80, command};
            assertEquals(StatusCode.STATUS_CODE_INVALID_FORMAT, new RdcCompressor()
                    .decompress(new byte[64], 0, 64, truncated, 0, truncated.length, new int[1]));
        }
    }

    @Test
    public void zlibRefusesCorruptInput() {
        // Eight arbitrary bytes are not a valid zlib stream. Any status other than success passes,
        // since the exact code is not pinned.
        byte[] garbage = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] target = new byte[64];
        assertNotEquals(StatusCode.STATUS_CODE_SUCCESS, CompressorFactory.getInstance().create(CompressionType.COMPRESSION_TYPE_ZLIB)
                .decompress(target, 0, target.length, garbage, 0, garbage.length, new int[1]));
    }
}
