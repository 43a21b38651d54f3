/*
 * Static helpers that build an HTTP Basic header value and that flip, turn, crop and encode a
 * BufferedImage. Flip and rotation share one private step, which draws the image through an
 * AffineTransform into a new image of the given size.
 */
package com.velvifen.common;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Utils {

	/**
	 * The value of an HTTP Basic Authorization header.
	 */
	public static String credentials(String username, String password) {
		String pair = username + ":" + password;
		// For "a" and "b", the pair "a:b" encodes to "Basic YTpi".
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Mirrors the image left to right.
	 */
	public static BufferedImage flipImage(BufferedImage image) {
		AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);
		// The translate is applied first, so x becomes w - x and column 0 lands at the right edge.
		transform.translate(-image.getWidth(), 0);
		return transform(image, transform, image.getWidth(), image.getHeight());
	}

	/**
	 * Turns the image clockwise by the given number of quarter turns.
	 */
	public static BufferedImage rotateImage(BufferedImage image, int quadrants) {
		// Brings any count into the range 0 to 3: -1 gives 3 and 5 gives 1.
		int turns = ((quadrants % 4) + 4) % 4;
		if (turns == 0) {
			return image;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		AffineTransform transform = new AffineTransform();
		if (turns == 1) {
			// Each offset moves the rotated image back into positive coordinates; with one turn a
			// point (x, y) goes to (h - y, x), so the top-left corner ends top-right in an h by w
			// image.
			transform.translate(h, 0);
		} else if (turns == 2) {
			transform.translate(w, h);
		} else {
			transform.translate(0, w);
		}
		transform.quadrantRotate(turns);
		return turns == 2 ? transform(image, transform, w, h) : transform(image, transform, h, w);
	}

	/**
	 * Keeps the centred square of the image.
	 */
	public static BufferedImage cropImage(BufferedImage image) {
		int size = Math.min(image.getWidth(), image.getHeight());
		// A 1100 by 700 image keeps the 700 by 700 square that starts at x 200; getSubimage shares
		// its pixels with the original.
		return image.getSubimage((image.getWidth() - size) / 2, (image.getHeight() - size) / 2, size, size);
	}

	/**
	 * The image as JPEG bytes.
	 */
	public static byte[] bufferImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static BufferedImage transform(BufferedImage image, AffineTransform transform, int width, int height) {
		// A BufferedImage cannot be created with TYPE_CUSTOM, so such images are drawn into RGB;
		// nearest neighbour copies pixels without blending them.
		int type = image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType();
		BufferedImage result = new BufferedImage(width, height, type);
		new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, result);
		return result;
	}
}
