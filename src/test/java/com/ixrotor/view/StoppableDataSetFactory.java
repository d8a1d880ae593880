package com.ixrotor.view;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

/** A slow data set: it is being made until the test lets it go, so a calculation can be stopped. */
public class StoppableDataSetFactory implements IDataSetFactory {

	static final CountDownLatch STARTED = new CountDownLatch(1);
	static final CountDownLatch RELEASED = new CountDownLatch(1);

	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve) {
		STARTED.countDown();
		try {
			RELEASED.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		DataSet ds = new DataSet(dsc.getName());
		ds.addCol("N");
		return ds;
	}
}
