/* Stand-in for the old JDK JPEG encoder interface; JPEGCodec hands the work on to javax.imageio. */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

	void encode(BufferedImage image) throws IOException, ImageFormatException;
}
