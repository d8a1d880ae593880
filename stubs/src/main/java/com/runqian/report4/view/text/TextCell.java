/* Stand-in for the reporting engine's text cell: the width of one character of plain text. */
package com.runqian.report4.view.text;

public class TextCell {

	/** Pixels per character: a column's width divided by this gives its width in characters. */
	public static final float PPC = 7f;
}
