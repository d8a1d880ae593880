/*
 * Gathers short keys for data on a report cell, byte codes for area, cell type, fold state and row
 * visibility, CSS property names, camelCase cell style names with default border and diagonal
 * values, and page setting names. Loading the class also runs RAQTo16Color.getRAQColorNum for the
 * diagonal color default, so a failure there stops class initialization.
 */
package com.ixrotor.show.consts;

import com.ixrotor.show.utils.RAQTo16Color;

/**
 * Each final set from a literal is a compile-time constant that javac copies into calling classes,
 * so changing one needs those classes rebuilt; the diagonal color, set by a method call, is not.
 */
public class CellConsts {
	// 单元格上的XML ELEMENT 或一些标识数据
	// 单元格上展现的值
	public static final String VALUE = "v";
	// 所属区域:分为左上,右上,左下,右下四部分(0,1,2,3)
	public static final String AREA = "a";
	// 单元格标题(用于前台显示指标或维度展开的标题)
	public static final String TITLE = "tt";
	// 单元格的背景颜色
	public static final String BACEGROUND_COLOR = "bc";
	// 单元格的字体颜色
	public static final String COLOR = "c";
	// 单元格的类型,0代表标题单元格,1代表数据单元格
	public static final String TYPE = "t";
	// 单元格值的索引
	public static final String VALUE_INDEX = "vi";
	// 所属维度所在的级次
	public static final String DIM_LEVEL = "dl";
	// 维度展开状态
	public static final String STATE = "s";
	// 超链地址
	public static final String HREF = "h";
	// 超链打开窗口
	public static final String HREFTARGET = "ht";
	// 格式化后的显示值
	public static final String FORMAT_VALUE = "fv";
	// 该行在table中的顺序
	public static final String ROW_NO = "no";
	/**
	 * The sixteen cell keys in this class are all distinct strings; a new key has to stay distinct
	 * too.
	 */
	public static final String ROW_BEGIN = "rb";
	public static final String ROW_COUNT = "rc";

	// 区域常量
	public static final byte AREA_LEFT_HEAD = 0;
	/**
	 * The area codes follow the 0 to 3 order given in the AREA comment: left head, right head,
	 * left bottom, right bottom.
	 */
	public static final byte AREA_RIGHT_HEAD = 1;
	public static final byte AREA_LEFT_BOTTOM = 2;
	public static final byte AREA_RIGHT_BOTTOM = 3;

	public static final byte CELL_TYPE_TITLE = 0;
	public static final byte CELL_TYPE_DATA = 1;
	/**
	 * Subtotal and total extend the title and data codes listed in the TYPE comment, so a TYPE
	 * code here runs from 0 to 3.
	 */
	public static final byte CELL_TYPE_SUBTOTAL = 2;// 小计
	public static final byte CELL_TYPE_TOTAL = 3;// 总计

	/**
	 * Unfolded is 1 and folded is 0, listed in reverse order.
	 */
	public static final byte CELL_STATE_UNFOLDED = 1; // 展开状态
	public static final byte CELL_STATE_FOLDED = 0; // 折叠状态

	public static final byte ROW_SHOW_YES = 1; // 显示
	public static final byte ROW_SHOW_NO = 0; // 不显示

	public static final String ROW_SHOW = "rs";

	// css的style属性
	public static final String STYLE_FONT_FAMILY = "font-family";
	/**
	 * These STYLE_ values are literal CSS property names, so they must keep their hyphenated
	 * spelling.
	 */
	public static final String STYLE_FONT_SIZE = "font-size";
	//前景色（字体颜色）
	public static final String STYLE_COLOR = "color";
	//字体粗细
	public static final String STYLE_FONT_WEIGHT = "font-weight";
	//斜体
	public static final String STYLE_FONT_STYLE = "font-style";
	//下划线
	public static final String STYLE_TEXT_DECORATION = "text-decoration";
	//水平对齐
	public static final String STYLE_TEXT_ALIGN = "text-align";
	//垂直对齐
	public static final String STYLE_VERTICAL_ALIGN = "vertical-align";
	//缩进
	public static final String STYLE_PADDING_LEFT = "padding-left";
	public static final String STYLE_PADDING_RIGHT = "padding-right";
	//上下缩进
	public static final String STYLE_PADDING_TOP = "padding-top";
	public static final String STYLE_PADDING_BOTTOM = "padding-bottom";
	//背景色
	public static final String STYLE_BACKGROUND_COLOR = "background-color";
	//边框颜色
	public static final String STYLE_BORDER_COLOR = "border-color";

	// cellSet中cell的字符属性常量
	public static final String CELL_STYLE_BGCOLOR = "backgroundColor";
	/**
	 * The CELL_STYLE_ names are camelCase forms of the CSS names above, such as background-color
	 * becoming backgroundColor; color is the same in both.
	 */
	public static final String CELL_STYLE_COLOR = "color";
	public static final boolean CELL_STYLE_VISIBLE = true;
	public static final String CELL_STYLE_HALIGN = "textAlign";
	public static final String CELL_STYLE_VALIGN = "verticalAlign";
	public static final String CELL_STYLE_INDENT = "indent";
	public static final String CELL_STYLE_FONTNAME = "fontFamily";
	public static final String CELL_STYLE_FONTSIZE = "fontSize";
	public static final String CELL_STYLE_BOLD = "fontWeight";
	public static final String CELL_STYLE_ITALIC = "fontStyle";
	public static final boolean CELL_STYLE_UNDERLINE = false;

	// cell的边框属性常量
	public static final String CELL_STYLE_BDCOLOR = "borderColor";// 边界颜色
	/**
	 * The char literal 'S' is stored as its byte code, which fits because it is below 128; every
	 * side uses the same type and a width of 1.
	 */
	public static final byte CELL_STYLE_TBTYPE = 'S';// 上边界类型
	public static final float CELL_STYLE_TBWIDTH = 1; // 上边界宽度
	public static final byte CELL_STYLE_BBTYPE = 'S'; // 下边界类型
	public static final float CELL_STYLE_BBWIDTH = 1; // 下边界宽度
	public static final byte CELL_STYLE_LBTYPE = 'S'; // 左边界类型
	public static final float CELL_STYLE_LBWIDTH = 1; // 左边界宽度
	public static final byte CELL_STYLE_RBTYPE = 'S'; // 右边界类型
	public static final float CELL_STYLE_RBWIDTH = 1; // 右边界宽度

	// cell的其他参数
	public static final boolean CELL_STYLE_MODIFIED = false;
	// 斜线颜色默认值为黑色
	public static final int CELL_STYLE_DIAGONALCOLOR = RAQTo16Color.getRAQColorNum("#000000");
	/**
	 * Like the border types, the diagonal style is a char code held in a byte, with a width of 1.
	 */
	public static final byte CELL_STYLE_DIAGONALSTYLE = 'P';
	public static final short CELL_STYLE_DIAGONALWIDTH = 1;
	
	//页面属性
	public static final String PAGE_STYLE="style";
	public static final String PAGE_ROWNUM="rowNum";
	public static final String PAGE_PAPER="paper";
	public static final String PAGE_PAPERWIDTH="paperWidth";
	public static final String PAGE_PAPERHEIGHT="paperHeight";
	public static final String PAGE_ORIENTATION="orientation";
	public static final String PAGE_ZOOMMODEL="zoomModel";
	//界面展现参数
	public static final String PAGE_PT = "PT";	
	public static final String PAGE_PB = "PB";	
	public static final String PAGE_PL = "PL";
	public static final String PAGE_PR = "PR";

}
