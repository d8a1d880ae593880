package com.ixrotor.flexdesigner;

/**
 * A style of the style library applied to report cells, held as text: font family and size, text
 * bold/italic/underline ("true"/"false") and alignment codes, and per border its style code and
 * width. The colours hold numbers: font and background in the engine's colour form, borders as
 * the RGB value.
 */
public class StyleInfo {

	private String styleName;
	private String fontFamily;
	private String fontSize;
	private String fontColor;
	private String textBold;
	private String textItalic;
	private String textUnderline;
	private String textHalign;
	private String textValign;
	private String backgroundColor;
	private String leftBorderStyle;
	private String leftBorderWidth;
	private String leftBorderColor;
	private String topBorderStyle;
	private String topBorderWidth;
	private String topBorderColor;
	private String rightBorderStyle;
	private String rightBorderWidth;
	private String rightBorderColor;
	private String bottomBorderStyle;
	private String bottomBorderWidth;
	private String bottomBorderColor;

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getTextBold() {
		return textBold;
	}

	public void setTextBold(String textBold) {
		this.textBold = textBold;
	}

	public String getTextItalic() {
		return textItalic;
	}

	public void setTextItalic(String textItalic) {
		this.textItalic = textItalic;
	}

	public String getTextUnderline() {
		return textUnderline;
	}

	public void setTextUnderline(String textUnderline) {
		this.textUnderline = textUnderline;
	}

	public String getTextHalign() {
		return textHalign;
	}

	public void setTextHalign(String textHalign) {
		this.textHalign = textHalign;
	}

	public String getTextValign() {
		return textValign;
	}

	public void setTextValign(String textValign) {
		this.textValign = textValign;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getLeftBorderStyle() {
		return leftBorderStyle;
	}

	public void setLeftBorderStyle(String leftBorderStyle) {
		this.leftBorderStyle = leftBorderStyle;
	}

	public String getLeftBorderWidth() {
		return leftBorderWidth;
	}

	public void setLeftBorderWidth(String leftBorderWidth) {
		this.leftBorderWidth = leftBorderWidth;
	}

	public String getLeftBorderColor() {
		return leftBorderColor;
	}

	public void setLeftBorderColor(String leftBorderColor) {
		this.leftBorderColor = leftBorderColor;
	}

	public String getTopBorderStyle() {
		return topBorderStyle;
	}

	public void setTopBorderStyle(String topBorderStyle) {
		this.topBorderStyle = topBorderStyle;
	}

	public String getTopBorderWidth() {
		return topBorderWidth;
	}

	public void setTopBorderWidth(String topBorderWidth) {
		this.topBorderWidth = topBorderWidth;
	}

	public String getTopBorderColor() {
		return topBorderColor;
	}

	public void setTopBorderColor(String topBorderColor) {
		this.topBorderColor = topBorderColor;
	}

	public String getRightBorderStyle() {
		return rightBorderStyle;
	}

	public void setRightBorderStyle(String rightBorderStyle) {
		this.rightBorderStyle = rightBorderStyle;
	}

	public String getRightBorderWidth() {
		return rightBorderWidth;
	}

	public void setRightBorderWidth(String rightBorderWidth) {
		this.rightBorderWidth = rightBorderWidth;
	}

	public String getRightBorderColor() {
		return rightBorderColor;
	}

	public void setRightBorderColor(String rightBorderColor) {
		this.rightBorderColor = rightBorderColor;
	}

	public String getBottomBorderStyle() {
		return bottomBorderStyle;
	}

	public void setBottomBorderStyle(String bottomBorderStyle) {
		this.bottomBorderStyle = bottomBorderStyle;
	}

	public String getBottomBorderWidth() {
		return bottomBorderWidth;
	}

	public void setBottomBorderWidth(String bottomBorderWidth) {
		this.bottomBorderWidth = bottomBorderWidth;
	}

	public String getBottomBorderColor() {
		return bottomBorderColor;
	}

	public void setBottomBorderColor(String bottomBorderColor) {
		this.bottomBorderColor = bottomBorderColor;
	}
}
