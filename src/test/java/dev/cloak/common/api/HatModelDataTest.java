/*
 * Tests how HatModelData finds a chunk in PNG bytes and reads a hat model from a deflated JSON
 * chunk. The helpers build minimal PNG streams by hand. png writes the eight-byte signature, then
 * each chunk as a length, a type, the data and four zero bytes. deflate compresses a string with
 * zlib, and hat combines the two into an IHDR, a clMd chunk holding the model JSON, and an IEND.
 * The tests then pin down which streams, versions, sizes and quad values make read return null.
 */
package dev.cloak.common.api;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.*;

public class HatModelDataTest {
    /**
     * Twenty numbers in four groups of five; rejectsOutOfBounds swaps the start of the first group
     * for edge and out-of-range values.
     */
    public static final String QUAD = "[0,0,0,0,0, 1,0,0,1,0, 1,1,0,1,1, 0,1,0,0,1]";

    /** Chunks as type, data, type, data...; CRCs left zero. */
    static byte[] png(Object... chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        for (int i = 0; i < chunks.length; i += 2) {
            byte[] d = (byte[]) chunks[i + 1];
            // The length is written big-endian with the top byte left zero, which is enough for
            // data shorter than 2^24 bytes.
            out.writeBytes(new byte[] {0, (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
            out.writeBytes(((String) chunks[i]).getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(d);
            out.writeBytes(new byte[4]);
        }
        return out.toByteArray();
    }

    static byte[] deflate(String s) {
        Deflater d = new Deflater();
        d.setInput(s.getBytes(StandardCharsets.UTF_8));
        d.finish();
        // One deflate call into a 64 KiB buffer; copyOf trims the result to the byte count that
        // deflate returns.
        byte[] buf = new byte[1 << 16];
        byte[] out = Arrays.copyOf(buf, d.deflate(buf));
        d.end();
        return out;
    }

    public static byte[] hat(int v, int tw, int th, String quads) {
        String json = "{\"v\":" + v + ",\"tw\":" + tw + ",\"th\":" + th + ",\"quads\":[" + quads + "]}";
        return png("IHDR", new byte[13], "clMd", deflate(json), "IEND", new byte[0]);
    }

    @Test
    void chunkWalk() {
        byte[] abc = {1, 2, 3};
        byte[] ok = png("IHDR", new byte[13], "tEXt", new byte[5], "clMd", abc, "IEND", new byte[0]);
        // The third argument caps the data length: three bytes pass with a cap of 3 and give null
        // with a cap of 2.
        assertArrayEquals(abc, HatModelData.chunk(ok, "clMd", 3));
        assertNull(HatModelData.chunk(ok, "clMd", 2));
        assertNull(HatModelData.chunk(ok, "clPv", 99));
        // A chunk placed after IEND is not found.
        assertNull(HatModelData.chunk(png("IEND", new byte[0], "clMd", abc), "clMd", 99));
        // Cutting 14 bytes removes the 12-byte IEND chunk and two bytes of clMd's CRC, so clMd's
        // data is intact but its chunk is incomplete and null comes back.
        assertNull(HatModelData.chunk(Arrays.copyOf(ok, ok.length - 14), "clMd", 99));
        byte[] badSig = ok.clone();
        // A single changed signature byte makes the whole stream unreadable.
        badSig[1] = 'X';
        assertNull(HatModelData.chunk(badSig, "clMd", 99));
    }

    @Test
    void readsVersionOneWithOptionalPreview() {
        HatModelData m = HatModelData.read(hat(1, 64, 32, QUAD + "," + QUAD));
        assertEquals(64, m.tw);
        assertEquals(32, m.th);
        assertEquals(2, m.quads.length);
        assertNull(m.previewPng);
        byte[] preview = {9, 8, 7};
        String json = "{\"v\":1,\"tw\":8,\"th\":8,\"quads\":[" + QUAD + "]}";
        // The preview comes from a clPv chunk, and no IHDR is needed for read to succeed.
        assertArrayEquals(preview, HatModelData.read(png("clMd", deflate(json), "clPv", preview, "IEND", new byte[0])).previewPng);

        // Only version 1 is accepted.
        assertNull(HatModelData.read(hat(2, 64, 32, QUAD)));
        // A clMd chunk holding plain JSON, or half a deflate stream (next check), is rejected
        // rather than partly read.
        assertNull(HatModelData.read(png("clMd", json.getBytes(StandardCharsets.UTF_8))));
        byte[] full = deflate(json);
        assertNull(HatModelData.read(png("clMd", Arrays.copyOf(full, full.length / 2))));
        // Valid deflated JSON that is an array, not an object, gives null.
        assertNull(HatModelData.read(png("clMd", deflate("[1,2]"))));
    }

    @Test
    void rejectsOutOfBounds() {
        // With a 256 by 256 texture, the values 24, 32, -24 and -24, -14, 24 sit exactly on the
        // allowed edges and are accepted.
        assertNotNull(HatModelData.read(hat(1, 256, 256, QUAD.replace("[0,0,0", "[24,32,-24").replace("0,1,0,0,1]", "-24,-14,24,0,1]"))));
        // Each entry goes one step past an edge, is NaN, or drops a value so the quad has 19
        // numbers.
        for (String bad : new String[] {"[25,0,0", "[-25,0,0", "[0,33,0", "[0,-15,0", "[0,0,-25", "[NaN,0,0", "[0,0"}) {
            assertNull(HatModelData.read(hat(1, 64, 32, QUAD.replace("[0,0,0", bad))), bad);
        }
        // Texture sizes of 0 and 257 fail, while 256 passes above.
        assertNull(HatModelData.read(hat(1, 0, 32, QUAD)));
        assertNull(HatModelData.read(hat(1, 64, 257, QUAD)));
        assertNull(HatModelData.read(hat(1, 257, 32, QUAD)));
        // An empty quad list is rejected.
        assertNull(HatModelData.read(hat(1, 64, 32, "")));
        // MAX_QUADS + 1 quads fail and exactly MAX_QUADS pass.
        assertNull(HatModelData.read(hat(1, 64, 32, (QUAD + ",").repeat(HatModelData.MAX_QUADS) + QUAD)));
        assertNotNull(HatModelData.read(hat(1, 64, 32, (QUAD + ",").repeat(HatModelData.MAX_QUADS - 1) + QUAD)));
    }
}
