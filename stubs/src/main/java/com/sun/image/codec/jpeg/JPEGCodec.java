/* Stand-in for the old JDK JPEG codec factory: the encoder it makes writes through javax.imageio. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new ImageIOEncoder(out);
	}

	private static class ImageIOEncoder implements JPEGImageEncoder {

		private final OutputStream out;

		ImageIOEncoder(OutputStream out) {
			this.out = out;
		}

		/**
		 * Writes the image as JPEG; an alpha channel is dropped first, since JPEG has none.
		 */
		public void encode(BufferedImage image) throws IOException, ImageFormatException {
			BufferedImage rgb = image;
			if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
				rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
			}
			if (!ImageIO.write(rgb, "jpg", out)) {
				throw new ImageFormatException("no JPEG writer");
			}
			out.flush();
		}
	}
}
