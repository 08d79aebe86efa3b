/*
 * Packs each 16-bit sample as its high byte followed by its low byte, then deflates that byte
 * stream. uncompress inflates the stream and rebuilds the shorts the same way, so only this pair
 * reads what the other writes.
 */
package net.valrofen.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The voice clip codec: 16-bit samples, big-endian, deflated.
 */
public class CompressionUtils {

	public static byte[] compress(short[] samples) {
		byte[] raw = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// Example: sample -2 (0xFFFE) becomes 0xFF and then 0xFE.
			raw[2 * i] = (byte) (samples[i] >> 8);
			raw[2 * i + 1] = (byte) samples[i];
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2);
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		// Frees the native zlib memory at once rather than leaving it to the garbage collector.
		deflater.end();
		return out.toByteArray();
	}

	public static short[] uncompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// If inflate returns nothing while asking for more input, the data ended before
				// the deflate end marker; without this check the loop would spin forever.
				if (n == 0 && inflater.needsInput())
					throw new DataFormatException("Truncated voice clip");
				out.write(buf, 0, n);
			}
		} finally {
			inflater.end();
		}
		byte[] raw = out.toByteArray();
		// An odd inflated length drops its last byte.
		short[] samples = new short[raw.length / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) ((raw[2 * i] << 8) | (raw[2 * i + 1] & 0xFF));
		return samples;
	}
}
