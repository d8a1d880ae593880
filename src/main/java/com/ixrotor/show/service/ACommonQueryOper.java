package com.ixrotor.show.service;

/**
 * 快速报表模块通用查询接口类
 */
public abstract class ACommonQueryOper {

	/**
	 * 快速报表模块通用查询 保存
	 * @return
	 */
	public abstract String saveCommonQuery();
	/**
	 * 快速报表模块通用查询 读取
	 * @return
	 */
	public abstract String readCommonQuery();
	
}
