package com.ixrotor.javadbf;

/**
 * A field (column) of a dBASE III file: name, type (C, N, D or L), length and decimal count.
 */
public class DBFField {

	public static final byte FIELD_TYPE_C = (byte) 'C';
	public static final byte FIELD_TYPE_N = (byte) 'N';
	public static final byte FIELD_TYPE_D = (byte) 'D';
	public static final byte FIELD_TYPE_L = (byte) 'L';

	private final String name;
	private final byte dataType;
	private final int fieldLength;
	private final int decimalCount;

	public DBFField(String name, byte dataType, int fieldLength, int decimalCount) {
		this.name = name;
		this.dataType = dataType;
		this.fieldLength = fieldLength;
		this.decimalCount = decimalCount;
	}

	public String getName() {
		return name;
	}

	public byte getDataType() {
		return dataType;
	}

	public int getFieldLength() {
		return fieldLength;
	}

	public int getDecimalCount() {
		return decimalCount;
	}
}
