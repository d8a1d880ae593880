/* Stand-in for the reporting engine's data set definition: the common part of every kind of data set of a report. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * The factory class (an IDataSetFactory) makes the data set from this config and a context; each
 * kind of config sets its own by default (SQLDataSetFactory for SQL, ProcDataSetFactory for a stored
 * procedure, BuiltinDataSetFactory for values held in the config), a custom config has the one set
 * on it.
 */
public class DataSetConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String dataSourceName;
	private String factoryClass;
	private String listenerClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Name of the data source the data set is read from; null or empty: the context's default.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getFactoryClass() {
		return factoryClass;
	}

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}

	/**
	 * Class name of a listener of the data set's creation. The stand-in keeps the name only: it
	 * calls no listener.
	 */
	public void setListenerClass(String listenerClass) {
		this.listenerClass = listenerClass;
	}
}
