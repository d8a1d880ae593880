/*
 * Carries one parameter of a filter or sort condition: its name, value, the expression it affects,
 * the output name, a type byte and a single- or multi-value mode. All fields are plain properties
 * with no checks, and value is untyped.
 */
package com.ixrotor.show.data.structure;

/**
 * 过滤条件或者排序条件中的参数
 */
public class Param {
    private byte type = 0;
    private String name = null; // 参数名称
    private Object value = null; // 参数值
    private String exp = null; // 参数表达式(即参数影响的条件或者排序字段)
    private String outputName = null; // 过滤条件或者排序条件参数的名称，不包含参数前{}标志,_1或者_2后缀(仅在过滤条件，一个参数对应两个过滤条件时使用)

    // mode的值为0或者1 0代表单值，1代表多值
    private byte mode = 0;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        // Joins name, type, exp and value with commas, leaving out outputName and mode; a null
        // field prints as "null", as in "p,0,null,5".
        return name + "," + type + "," + exp + "," + value;
    }

}
