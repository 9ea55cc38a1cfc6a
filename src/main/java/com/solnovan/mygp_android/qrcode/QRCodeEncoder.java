package com.solnovan.mygp_android.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square barcode bitmap (black on white) with zxing. Only the plain text type
 * ("TEXT_TYPE") is known; the bundle carries data for other types and is not read for text.
 */
public class QRCodeEncoder {

	public static final String TEXT_TYPE = "TEXT_TYPE";

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String contents;
	private final BarcodeFormat format;
	private final int dimension;

	/**
	 * @param format a BarcodeFormat name, e.g. BarcodeFormat.QR_CODE.toString()
	 * @param dimension width and height of the bitmap in pixels
	 * @throws IllegalArgumentException for an unknown type or format
	 */
	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		if (!TEXT_TYPE.equals(type)) {
			throw new IllegalArgumentException("Unsupported content type: " + type);
		}
		this.contents = data;
		this.format = BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	/** The barcode of the text, dimension pixels square. */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null || contents.length() == 0) {
			throw new WriterException("Nothing to encode");
		}
		Map<EncodeHintType, Object> hints = null;
		if (!isLatin1(contents)) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}
		BitMatrix result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static boolean isLatin1(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0xFF) {
				return false;
			}
		}
		return true;
	}
}
