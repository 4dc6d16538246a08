package dev.cloak.common.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the quad model embedded in 3D hat textures: the deflated JSON
 * {@code clMd} chunk and the optional {@code clPv} preview chunk.
 *
 * <p>Geometry is 20 floats per quad ({@code [x,y,z,u,v]} x4 corners) for a
 * {@link #tw}x{@link #th} texture sheet.
 */
public final class HatModelData {
	/** Hard cap on quads accepted from one embedded model. */
	public static final int MAX_QUADS = 960;
	/**
	 * Largest accepted tw and th.
	 */
	public static final int MAX_TEXTURE_SIDE = 256;

	/** Cap on the {@code clMd} chunk and its decompressed JSON (512 KB). */
	private static final int MAX_JSON_BYTES = 512 * 1024;
	/** Preview PNG cap (256 KB). */
	private static final int MAX_PREVIEW_BYTES = 256 * 1024;

	/**
	 * The eight-byte PNG file signature; anything else is rejected before chunk parsing.
	 */
	private static final byte[] PNG_SIG = {(byte)137, 80, 78, 71, 13, 10, 26, 10};

	private static final Gson GSON = new Gson();

	public final int tw;
	public final int th;
	/** Quads of {@code [x,y,z,u,v]} x4 corners. */
	public final float[][] quads;
	/** Raw {@code clPv} PNG bytes when the hat shipped a preview, else null. */
	public final byte[] previewPng;

	private HatModelData(int tw, int th, float[][] quads, byte[] previewPng) {
		this.tw = tw;
		this.th = th;
		this.quads = quads;
		this.previewPng = previewPng;
	}

	@SuppressWarnings("unused") // field names match the embedded JSON
	private static final class Json {
		int v;
		int tw;
		int th;
		float[][] quads;
	}

	/**
	 * Extract model (and preview) data from a skin PNG. Returns null for
	 * anything that is not a well-formed, in-bounds 3D hat model.
	 */
	public static HatModelData read(byte[] png) {
		byte[] model = chunk(png, "clMd", MAX_JSON_BYTES);
		if (model == null) return null;

		Json j;
		try {
			// inflate caps output at MAX_JSON_BYTES, so a small chunk cannot expand into an
			// unbounded string.
			j = GSON.fromJson(inflate(model), Json.class);
		} catch (JsonParseException | DataFormatException | IllegalStateException e) {
			return null;
		}

		// Only format version 1 is accepted; a null result covers empty JSON.
		if (j == null || j.v != 1) return null;
		if (j.quads == null || j.quads.length == 0 || j.quads.length > MAX_QUADS) return null;
		if (j.tw < 1 || j.th < 1 || j.tw > MAX_TEXTURE_SIDE || j.th > MAX_TEXTURE_SIDE) return null;

		// Reject non-finite values and positions outside the accepted bounds.
		for (float[] q : j.quads) {
			if (q == null || q.length != 20) return null;
			for (int i = 0; i < 20; i += 5) {
				float x = q[i], y = q[i + 1], z = q[i + 2], u = q[i + 3], v = q[i + 4];
				if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
					|| !Float.isFinite(u) || !Float.isFinite(v)) return null;
				// Bounds are asymmetric in y, allowing up to 32 above against 14 below.
				if (x < -24 || x > 24 || y < -14 || y > 32 || z < -24 || z > 24) return null;
			}
		}

		// The preview is optional, so a missing or oversized clPv chunk still yields a model with
		// a null preview.
		return new HatModelData(j.tw, j.th, j.quads, chunk(png, "clPv", MAX_PREVIEW_BYTES));
	}

	private static String inflate(byte[] data) throws DataFormatException {
		Inflater inf = new Inflater();
		try {
			inf.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// Zero output while wanting input means the stream ended early; without this check
				// the loop would spin forever.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					throw new DataFormatException("truncated");
				}
				out.write(buf, 0, n);
				// Checked per buffer, so the error fires within 8 KB past the cap.
				if (out.size() > MAX_JSON_BYTES) throw new DataFormatException("too large");
			}
			return out.toString(StandardCharsets.UTF_8);
		} finally {
			inf.end();
		}
	}

	/**
	 * Finds the first chunk of {@code type} before {@code IEND}, returning
	 * null if it is larger than {@code max}. Returns null (never throws) on
	 * a short, non-PNG, or malformed buffer.
	 */
	static byte[] chunk(byte[] png, String type, int max) {
		if (png == null || png.length < 8 || !Arrays.equals(Arrays.copyOf(png, 8), PNG_SIG)) return null;
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int o = 8;
		while (o + 12 <= png.length) {
			long len = ((png[o] & 0xFFL) << 24) | ((png[o + 1] & 0xFFL) << 16)
				| ((png[o + 2] & 0xFFL) << 8) | (png[o + 3] & 0xFFL);
			// The length is read unsigned into a long, so a huge value fails the bounds check
			// instead of wrapping negative.
			if (len < 0 || o + 12 + len > png.length) return null;

			boolean match = png[o + 4] == t[0] && png[o + 5] == t[1]
				&& png[o + 6] == t[2] && png[o + 7] == t[3];
			if (match) {
				// An oversized match returns null rather than searching for a later chunk of the
				// same type.
				return len > max ? null : Arrays.copyOfRange(png, o + 8, o + 8 + (int) len);
			}
			if (png[o + 4] == 'I' && png[o + 5] == 'E' && png[o + 6] == 'N' && png[o + 7] == 'D') {
				return null;
			}
			// Skips the length, type and CRC fields (12 bytes) plus the data.
			o += 12 + (int) len;
		}
		return null;
	}
}
