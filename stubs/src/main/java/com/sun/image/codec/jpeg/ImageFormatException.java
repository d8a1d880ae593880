/* Stand-in for the JPEG codec's format error (the old JDK codec is gone from current JDKs). */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ImageFormatException(String message) {
		super(message);
	}
}
