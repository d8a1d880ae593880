/* Stand-in for the reporting engine's data source settings held by a context: database type and charsets. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * dbCharset/clientCharset: the charsets of the database and of the pages; needTranContent: values
 * are turned between them; needTranSentence: the SQL text is turned into the database charset.
 */
public class DataSourceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private int dbType;
	private String dbCharset;
	private String clientCharset;
	private boolean needTranContent;
	private boolean needTranSentence;

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public void setNeedTranContent(boolean needTranContent) {
		this.needTranContent = needTranContent;
	}

	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	public void setNeedTranSentence(boolean needTranSentence) {
		this.needTranSentence = needTranSentence;
	}
}
