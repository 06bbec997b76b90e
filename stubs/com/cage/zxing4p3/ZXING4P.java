// Replacement for the ZXING4P Processing library (stubs/): QR codes made by the served ZXing core.
package com.cage.zxing4p3;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Draws ZXing's QR bit matrix into an RGB PImage, with set modules black and others white.
 */
public class ZXING4P {

	public void version() {
		PApplet.println("ZXING4P replacement, QR codes by ZXing core");
	}

	public PImage generateQRCode(String content, int width, int height) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
		PImage image = new PImage(matrix.getWidth(), matrix.getHeight(), PImage.RGB);
		for (int y = 0; y < image.height; y++) {
			for (int x = 0; x < image.width; x++) {
				image.pixels[y * image.width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		return image;
	}
}
