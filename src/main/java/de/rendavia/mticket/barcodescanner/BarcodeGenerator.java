/*
 * Turns raw ticket bytes into an Aztec code image. createAztecMatrix encodes the bytes into a
 * ZXing bit matrix, and getBarcodeBitmap paints that matrix pixel by pixel into an Android bitmap;
 * neither method keeps state between calls.
 */
package de.rendavia.mticket.barcodescanner;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;

import de.rendavia.mticket.common.LogCat;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeGenerator {

	/**
	 * Fills one ARGB pixel array row by row, set modules opaque black and clear ones opaque white,
	 * then copies it into the bitmap in a single setPixels call.
	 */
	public static Bitmap getBarcodeBitmap(byte[] barcodeData) {
		BitMatrix bitmapMatrix = BarcodeGenerator.createAztecMatrix(barcodeData);

		LogCat.v("BarcodeGeneratorAccessor", "getBarcodeBitmap");
		int width = bitmapMatrix.getWidth(), height = bitmapMatrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			// Row-major index: with width 800, pixel (5, 2) lands at 2 * 800 + 5 = 1605.
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = bitmapMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return bitmap;
	}


	private static BitMatrix createAztecMatrix(byte[] barcodeData) {
		LogCat.v("BarcodeGeneratorAccessor", "getAztecBitMatrix");

		AztecWriter writer = new AztecWriter();
		BitMatrix matrix = new BitMatrix(800, 800);
		try {

			// ISO-8859-1 maps each byte to exactly one char, so every byte value 0 to 255 reaches
			// the encoder unchanged.
			String aztecBarcodeData = new String(barcodeData, "ISO-8859-1");
			Map<EncodeHintType, ? super Object> hints = new HashMap<>();
			hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");

			hints.put(EncodeHintType.ERROR_CORRECTION, 10);
			hints.put(EncodeHintType.MARGIN, 0);
			matrix = writer.encode(aztecBarcodeData, BarcodeFormat.AZTEC, 800, 800, hints);
		} catch (UnsupportedEncodingException e) {
			// On this path the blank 800 by 800 matrix made above is returned, which renders all
			// white.
			LogCat.stackTrace("BarcodeGeneratorAccessor", e);
		}

		return matrix;
	}

}
