package com.ixrotor.ngr.data;

import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.SampleDataReader;

/**
 * Hands out the reader and the writer of the stored files.
 */
public class IOManagerUtils {

	public static IDataReader getReader() {
		return new SampleDataReader();
	}

	public static IDataWriter getWriter() {
		return new CustomerDataWriter();
	}
}
