/*
 * Turns a string into an Aztec symbol bitmap. encode reads the character set, error correction
 * percent and layer count from the hints. encodeBytes checks the format and has the zxing Encoder
 * build the symbol from the string's bytes in that charset. renderMatrix then scales the symbol by
 * a whole number and centers it in an output at least as large as requested.
 */
package app.aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

/**
 * 将字符串编码为Aztec码。
 */
public final class AztecWriter implements Writer {

  /**
   * 朝指定的图像编码一个Aztec码象bimatrix
   */
	private static BitMatrix encodeBytes(String contents,
			BarcodeFormat format, int width, int height, Charset charset,
			int eccPercent, int layers) {
		// Any other BarcodeFormat is rejected before any encoding work starts.
		if (format != BarcodeFormat.AZTEC) {
			throw new IllegalArgumentException(
					"Can only encode AZTEC, but got " + format);
		}
		return renderMatrix(Encoder.encode(contents.getBytes(charset), eccPercent, layers), width, height);
	}

	/**
	 * 设置AztecCode然后把它变成一个BitMatrix相关比率和边距。
	 */
	private static BitMatrix renderMatrix(AztecCode code, int width,
			int height) {
		BitMatrix matrix = code.getMatrix();
		if (matrix == null) {
			throw new IllegalStateException();
		}
		int originalWidth = matrix.getWidth();
		int originalHeight = matrix.getHeight();
		// The output is never smaller than the symbol itself. A requested width or height of 0
		// yields the symbol's own size along that axis, with scale 1 and no padding.
		int resizeReqestedWidth = Math.max(width, originalWidth);
		int resizeRequestedHeight = Math.max(height, originalHeight);

		// An integer scale keeps every module square and whole. Example: a 23x23 symbol asked for
		// 100x80 gets min(100/23, 80/23) = min(4, 3) = 3, so it is drawn 69x69.
		int scale = Math.min(resizeReqestedWidth / originalWidth,
				resizeRequestedHeight / originalHeight);

		// Leftover space is halved to center the symbol: (100 - 69) / 2 = 15 on the left and (80 -
		// 69) / 2 = 5 on top. Integer division puts an odd extra pixel on the right or bottom.
		int leftPadding = (resizeReqestedWidth - (originalWidth * scale)) / 2;
		int topPadding = (resizeRequestedHeight - (originalHeight * scale)) / 2;

		BitMatrix output = new BitMatrix(resizeReqestedWidth, resizeRequestedHeight);

		// Each dark module becomes a filled scale-by-scale square at its padded position. Light
		// modules are never written, so they stay unset in the new matrix.
		for (int inputY = 0, outputY = topPadding; inputY < originalHeight; inputY++, outputY += scale) {
			for (int inputX = 0, outputX = leftPadding; inputX < originalWidth; inputX++, outputX += scale) {
				if (matrix.get(inputX, inputY)) {
					output.setRegion(outputX, outputY, scale, scale);
				}
			}
		}

		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
		// These defaults apply when a hint is absent: ISO-8859-1 bytes, 33 percent error
		// correction, and 0 layers, which the zxing encoder takes as choosing the layer count
		// itself.
		Charset charset = StandardCharsets.ISO_8859_1;
		int eccPercent = 33;
		int layers = 0;
		if (hints != null) {

			if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
				charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
			}

			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				// Hint values are read through toString, so either an Integer or a numeric String
				// works. A non-numeric value makes parseInt throw NumberFormatException, and an
				// unknown charset name makes Charset.forName throw.
				eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}

			if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
				layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
			}
		}

		return encodeBytes(contents, format, width, height, charset, eccPercent, layers);
	}

}
