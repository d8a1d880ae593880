package com.ixrotor.show.service;

/**
 * 升级arg json配置文件接口
 *
 */
public interface IUpdateConfigDoc {
	/**
	 * 将所有字段变为选定字段（即勾选框为必须勾状态）
	 * 
	 * @throws Exception 程序异常
	 */
	void changeAllFieldsToSelectField() throws Exception;
}
