/*
 * Builds an in-memory report data set named hello with three columns (region, city, freight) and
 * fills it with 50 random rows, printing the context's parameter map first.
 */
package com.ixrotor.test;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public class CustomDataSet implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean reteieve) {
		//查看传入参数
		System.out.println(ctx.getParamMap(true));
		//创建一个名称为hello的数据集
		DataSet ds = new DataSet("hello");
		//数据集中加入三个字段
		ds.addCol("地区");
		ds.addCol("城市");
		ds.addCol("运货费");
		
		String[] areaArr = {"东北","西北","华北","华东","华南"};
		String[][] cityArr = {
			{"哈尔滨","沈阳","长春","牡丹江"},
			{"兰州","西宁"},
			{"北京","天津","郑州","石家庄"},
			{"上海","南京","苏州","杭州","无锡"},
			{"广东","广西","海南","深圳"},
		};
		for(int i=1;i<=50;i++){//插入50条随机数据
			ds.addRowData();//增加一行
			//第一列，即地区
			int areaIndex = (int)(Math.random()*5);
			// Row and column numbers are 1-based, so row i is the row just added by addRowData.
			ds.setData(i,1,areaArr[areaIndex]);
			//第二列，即城市
			int cityIndex = (int)(Math.random()*cityArr[areaIndex].length);
			// The city index is drawn within the chosen region's own array, because regions hold 2
			// to 5 cities; for example, areaIndex 1 allows only 0 or 1.
			ds.setData(i,2,cityArr[areaIndex][cityIndex]);
			//第三列，即运货费,0~100之间随机数
			ds.setData(i,3,(int)(Math.random()*100));
		}
		return ds;
	}
}
