package com.ixrotor.javadbf;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a dBASE III file in steps: writeStart writes the header for a known record count,
 * addRecord buffers records, writeData writes the buffered records (it may be called once
 * per chunk). The end-of-data marker follows the last of the announced records.
 */
public class DBFWriter extends DBFBase {

	private static final int NAME_LENGTH = 10;

	private DBFField[] fields;
	private byte[][] fieldNames;
	private int recordLength;
	private int recordCount;
	private int writtenCount;
	private final List<byte[]> records = new ArrayList<byte[]>();

	public DBFWriter() {
		super();
	}

	/**
	 * Sets the fields. Names are cut to 10 bytes and made unique.
	 */
	public void setFields(DBFField[] fields) {
		this.fields = fields;
		this.fieldNames = new byte[fields.length][];
		this.recordLength = 1;
		Set<String> used = new HashSet<String>();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName() == null ? "" : fields[i].getName().trim().replaceAll("\\s+", "_");
			if (name.length() == 0) {
				name = "F" + (i + 1);
			}
			String candidate = cut(name, NAME_LENGTH);
			for (int k = 1; used.contains(candidate.toUpperCase()); k++) {
				String suffix = "_" + k;
				candidate = cut(name, NAME_LENGTH - suffix.length()) + suffix;
			}
			used.add(candidate.toUpperCase());
			fieldNames[i] = encode(candidate);
			recordLength += fields[i].getFieldLength();
		}
	}

	/**
	 * Writes the header: version, date, record count, header and record lengths,
	 * the field descriptors and the header terminator.
	 */
	public void writeStart(OutputStream os, int count) throws IOException {
		this.recordCount = count;
		this.writtenCount = 0;
		int headerLength = 32 + 32 * fields.length + 1;
		byte[] header = new byte[headerLength];
		Calendar now = Calendar.getInstance();
		header[0] = 0x03;
		header[1] = (byte) (now.get(Calendar.YEAR) - 1900);
		header[2] = (byte) (now.get(Calendar.MONTH) + 1);
		header[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
		putInt(header, 4, count);
		putShort(header, 8, headerLength);
		putShort(header, 10, recordLength);
		for (int i = 0; i < fields.length; i++) {
			int pos = 32 + 32 * i;
			System.arraycopy(fieldNames[i], 0, header, pos, fieldNames[i].length);
			header[pos + 11] = fields[i].getDataType();
			header[pos + 16] = (byte) fields[i].getFieldLength();
			header[pos + 17] = (byte) fields[i].getDecimalCount();
		}
		header[headerLength - 1] = 0x0D;
		os.write(header);
	}

	/**
	 * Converts one record to its bytes and keeps it until writeData.
	 */
	public void addRecord(Object[] values) throws DBFException {
		if (values.length != fields.length) {
			throw new DBFException("record has " + values.length + " values, expected " + fields.length);
		}
		byte[] record = new byte[recordLength];
		record[0] = ' ';
		int pos = 1;
		for (int i = 0; i < fields.length; i++) {
			byte[] data = format(fields[i], values[i]);
			System.arraycopy(data, 0, record, pos, data.length);
			pos += fields[i].getFieldLength();
		}
		records.add(record);
	}

	/**
	 * Writes the buffered records and forgets them.
	 */
	public void writeData(OutputStream os) throws DBFException {
		try {
			for (byte[] record : records) {
				os.write(record);
			}
			writtenCount += records.size();
			records.clear();
			if (writtenCount == recordCount) {
				os.write(END_OF_DATA);
			}
		} catch (IOException e) {
			DBFException ex = new DBFException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	// the field's bytes, padded to its length
	private byte[] format(DBFField field, Object value) throws DBFException {
		int length = field.getFieldLength();
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) ' ');
		switch (field.getDataType()) {
		case DBFField.FIELD_TYPE_N:
			if (value == null) {
				return data;
			}
			if (!(value instanceof Number)) {
				throw new DBFException("not a number: " + value);
			}
			String num = new BigDecimal(value.toString()).setScale(field.getDecimalCount(), RoundingMode.HALF_UP).toPlainString();
			if (num.length() > length) {
				throw new DBFException("number too long for field " + field.getName() + ": " + num);
			}
			byte[] numBytes = num.getBytes();
			System.arraycopy(numBytes, 0, data, length - numBytes.length, numBytes.length);
			return data;
		case DBFField.FIELD_TYPE_L:
			if (value == null) {
				data[0] = '?';
			} else if (value instanceof Boolean) {
				data[0] = ((Boolean) value).booleanValue() ? (byte) 'T' : (byte) 'F';
			} else {
				throw new DBFException("not a logical value: " + value);
			}
			return data;
		case DBFField.FIELD_TYPE_D:
			if (value == null) {
				return data;
			}
			String date;
			if (value instanceof Date) {
				date = new SimpleDateFormat("yyyyMMdd").format((Date) value);
			} else {
				// text such as 2024-01-31 or 2024-01-31 10:20:00.0
				date = value.toString().replaceAll("[^0-9]", "");
				if (date.length() < 8) {
					throw new DBFException("not a date: " + value);
				}
				date = date.substring(0, 8);
			}
			System.arraycopy(date.getBytes(), 0, data, 0, 8);
			return data;
		default:
			if (value == null) {
				return data;
			}
			byte[] text = encode(cut(value.toString(), length));
			System.arraycopy(text, 0, data, 0, text.length);
			return data;
		}
	}

	// the longest head of the text that takes at most max bytes in the file's charset
	private String cut(String text, int max) {
		// a character takes at least one byte
		int end = Math.min(text.length(), max);
		while (encode(text.substring(0, end)).length > max) {
			end--;
		}
		return text.substring(0, end);
	}

	private byte[] encode(String text) {
		return text.getBytes(Charset.forName(characterSetName));
	}

	private static void putInt(byte[] buf, int pos, int value) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
		buf[pos + 2] = (byte) (value >> 16);
		buf[pos + 3] = (byte) (value >> 24);
	}

	private static void putShort(byte[] buf, int pos, int value) {
		buf[pos] = (byte) value;
		buf[pos + 1] = (byte) (value >> 8);
	}
}
