/*
 * Builds Intel hex text from a byte array, with one data record per 16 bytes and a closing
 * end-of-file record, and writes it as ISO-8859-1.
 */
package app.milerex;

import java.io.File;
import java.nio.file.Files;

/** Writes bytes as an Intel hex file (16 bytes a record), for the loader tests. */
final class TestHex {
    static File write(File f, int start, byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            int n = Math.min(16, data.length - off), a = start + off, sum = n + (a >> 8 & 0xFF) + (a & 0xFF);
            s.append(String.format(":%02X%04X00", n, a & 0xFFFF));
            for (int i = 0; i < n; i++) {
                s.append(String.format("%02X", data[off + i] & 0xFF));
                sum += data[off + i] & 0xFF;
            }
            // The checksum is the low byte of minus the sum: one byte 0x01 at address 0 sums to 2,
            // giving FE.
            s.append(String.format("%02X\n", -sum & 0xFF));
        }
        Files.write(f.toPath(), s.append(":00000001FF\n").toString().getBytes("ISO-8859-1"));
        return f;
    }
}
