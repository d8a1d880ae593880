/*
 * Keeps the report configuration document passed to its constructor for the IUpdateConfigDoc
 * upgrade operation.
 */
package com.ixrotor.show.service.fast;

import com.ixrotor.show.service.IUpdateConfigDoc;

import org.jdom.Document;

/**
 * 升级产品报表的arg json配置文件
 *
 */
public class ProductUpdateConfigDoc implements IUpdateConfigDoc {
	private Document doc;
	
	/**
	 * 构造函数
	 * 
	 * @param doc XML配置报表xml文档
	 */
	public ProductUpdateConfigDoc(Document doc) {
		this.doc = doc;
	}
	
	@Override
	public void changeAllFieldsToSelectField() throws Exception {
	}

}
