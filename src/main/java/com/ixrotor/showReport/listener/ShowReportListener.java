package com.ixrotor.showReport.listener;

import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.ShowReport;

/**
 * ShowReport监听器。
 * <p>
 * 用来动态改软组件原始对象的属性。
 * 
 */
public abstract class ShowReportListener {
	/**
	 * 可用来初始化设置软组件，如设置数据集，参数等。
	 * @param isr 软组件对象
	 */
	public abstract IShowReport initShowReport(IShowReport isr);

	/**
	 * 如果加入了ShowReportListener监听器，则每次生成软组件时，首先会初始化软组件，然后缓存软组件，接着会运行这个方法，生
	 * 成好ShowReport对象返回给调用者，如果没有加入ShowReportListener监听器，则直接返回ShowReport对象。
	 * @param sr 软组件封装对象
	 * @return 返回最终的软组件对象
	 */
	public abstract ShowReport afterGetShowReport(ShowReport sr);
	
}
