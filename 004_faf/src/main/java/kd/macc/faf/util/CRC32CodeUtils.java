/*
 * Computes the CRC-32 checksum of a byte array, or of a stream read in 512-byte chunks, and
 * returns the unsigned 32-bit value in a long.
 */
package kd.macc.faf.util;

import java.io.InputStream;
import java.util.zip.CRC32;

public class CRC32CodeUtils {

    public static final int BUFFER_SIZE = 512;

    public static long encode(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    public static long encode(InputStream data) {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = data.read(buffer, 0, BUFFER_SIZE);
            CRC32 crc32 = new CRC32();
            while (read > -1) {
                crc32.update(buffer, 0, read);
                read = data.read(buffer, 0, BUFFER_SIZE);
            }
            return crc32.getValue();
        } catch (Exception e) {
            // A read error gives -1, which no real CRC32 value can equal because those are never
            // negative. The stream is read to its end but not closed here.
            return -1L;
        }
    }

}
