/*
 * Describes one query filter condition as a mutable bean. Integer and string codes give the logic
 * joiner, the comparison operator, the display state of the condition and the input data type.
 * Public fields hold the defaults, and plain getters and setters read and write them.
 */
package com.ixrotor.commqry.model;

public class Filter {
	/*
	 * 条件连接方式
	 */
	public static int LOGIC_AND = 0;
	public static int LOGIC_OR = 1;
	
	/*
	 * 过滤器 比较符
	 */
	public static int COMPARE_EQUAL = 1; //等于
	public static int COMPARE_NOTEQUAL = 2; //不等于
	public static int COMPARE_GT = 3; //大于
	public static int COMPARE_GTE = 4; //大于等于
	public static int COMPARE_LT = 5; //小于
	public static int COMPARE_LTE = 6; //小于等于
	public static int COMPARE_NULL = 7; //为空
	public static int COMPARE_NOTNULL = 8; //不为空
	public static int COMPARE_LIKE = 9; //LIKE
	public static int COMPARE_NOTLIKE = 10; //NOT LIKE

	/**
	 * Range comparisons are codes 11 to 14; the code itself sets no bounds or inclusiveness, so
	 * whoever reads the code does that.
	 */
	public static int COMPARE_INSIDE = 11; //范围(不含)
	public static int COMPARE_INSIDECONTAIN = 12; // 范围(含包含)
	public static int COMPARE_OUTSIDE = 13; //范围(含不包含)
	public static int COMPARE_OUTSIDECONTAIN = 14; //范围(大小)
	
	public static int COMPARE_IN = 15; //IN
	public static int COMPARE_NOTIN = 16; //NOT IN;

	/*
	 * 条件状态
	 */
    public  static String CONDITION_NOUSE = "0";  //不使用
    public  static String CONDITION_USE = "1"; //在条件栏显示
    public  static String CONDITION_HIDDEN = "2"; //不显示
    
   
    
	/**
	 * Scalar data types use codes 1 to 12.
	 */
	public static final int DATATYPE_INT = 1; //Integer类型
    public static final int DATATYPE_LONG = 2; //Long类型
    public static final int DATATYPE_SHORT = 3; //Short类型
    public static final int DATATYPE_BIGINT = 4; //BigInteger类型
    public static final int DATATYPE_FLOAT = 5; //Float类型
    public static final int DATATYPE_DOUBLE = 6; //Double类型
    public static final int DATATYPE_BIGDECIMAL = 7; //BigDecimal类型
    public static final int DATATYPE_DATE = 8; //Date类型
    public static final int DATATYPE_TIME = 9; //Time类型
    public static final int DATATYPE_DATETIME = 10; //Datetime类型
    public static final int DATATYPE_STRING = 11; //String类型
    public static final int DATATYPE_BOOLEAN = 12; //boolean类型
	    
    /**
     * Array codes are the scalar code plus 50 for int through string, for example DATE 8 becomes
     * DATE_ARR 58. BigDecimal has no array code (57 is unused), and 62 is a byte array with no
     * matching scalar.
     */
    public static final int DATATYPE_INT_ARR = 51; //Integer数组类型
    public static final int DATATYPE_LONG_ARR = 52; //Long数组类型
    public static final int DATATYPE_SHORT_ARR = 53; //Short数组类型
    public static final int DATATYPE_BIGINT_ARR = 54; //BigInteger数组类型
    public static final int DATATYPE_FLOAT_ARR = 55; //Float数组类型
    public static final int DATATYPE_DOUBLE_ARR = 56; //Double数组类型
    public static final int DATATYPE_DATE_ARR = 58; //Date数组类型
    public static final int DATATYPE_TIME_ARR = 59; //Time数组类型
    public static final int DATATYPE_DATETIME_ARR = 60; //Datetime数组类型
    public static final int DATATYPE_STRING_ARR = 61; //String数组类型
    public static final int DATATYPE_BYTE_ARR = 62; //byte数组类型  
	
	
	public String name;//过滤器名称
	
	public String title;//过滤器标题
	
	/**
	 * Defaults to equality, so a new filter compares with "=" until it is set.
	 */
	public int compare = COMPARE_EQUAL; //过滤器比较符号：等于(=)、大于(>)、小于(<)....
	
	/**
	 * Defaults to integer input.
	 */
	public int dataType = DATATYPE_INT;  //过滤器输入数据类型：整型、文本型、日期型
	
	public String editor ; //过滤器录入插件：文本框(text)、文本域(text_area)、时间框(datetime)、日期框(date)、浮点框(float)、远程关联(select)、本地关联(other)
	
	public String editorConfig; //文本框：最大长度
							 //文本域：行数
							 //日期框：日期格式
							 //远程关联：远程URL;远程URL参数
							 //本地关联：下拉数据
							 
	public String condition = CONDITION_NOUSE; //条件状态：默认不使用(0)|使用(1)|使用但不显示(2)
	
	public String editorArg; //插件参数
	
	public String editorConfigArg; //插件配置参数
	
	/**
	 * Counts of opening and closing parentheses around this condition, used to group it with its
	 * neighbours; both start at zero.
	 */
	public int leftBrace = 0; //左括号个数

	public int rightBrace = 0; //右括号个数
	
	/**
	 * Joins this condition to the one before it; defaults to AND.
	 */
	public int logic = LOGIC_AND;//条件连接方式：逻辑或(||)、逻辑与(&&)
	
	/**
	 * -1 marks a filter that has no grid position yet.
	 */
	public int row = -1; //条件所在行：从0开始
	
	public int col = -1; //条件所在列：从0开始

	/**
	 * The accessors only read and write the fields, with no range checks, so any int can be stored
	 * as a compare, logic or data type code.
	 */
	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getCompare() {
		return compare;
	}

	public void setCompare(int compare) {
		this.compare = compare;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getEditor() {
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditorArg() {
		return editorArg;
	}

	public void setEditorArg(String editorArg) {
		this.editorArg = editorArg;
	}

	public String getEditorConfig() {
		return editorConfig;
	}

	public void setEditorConfig(String editorConfig) {
		this.editorConfig = editorConfig;
	}

	public String getEditorConfigArg() {
		return editorConfigArg;
	}

	public void setEditorConfigArg(String editorConfigArg) {
		this.editorConfigArg = editorConfigArg;
	}

	public int getLeftBrace() {
		return leftBrace;
	}

	public void setLeftBrace(int leftBrace) {
		this.leftBrace = leftBrace;
	}

	public int getLogic() {
		return logic;
	}

	/**
	 * Values other than LOGIC_AND and LOGIC_OR are stored as given.
	 */
	public void setLogic(int logic) {
		this.logic = logic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRightBrace() {
		return rightBrace;
	}

	public void setRightBrace(int rightBrace) {
		this.rightBrace = rightBrace;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
