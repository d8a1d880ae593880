package com.ixrotor.utils;

import com.runqian.report4.usermodel.INormalCell;

import java.util.Comparator;

/**
 * <p>Title: 跟据指定单元格内容对报表行进行排序的比较器</p>
 */
public class CellContentComparator {

	/**
	 * 按单元格内容升序排列
	 */
	public class ComparatorCellASC implements Comparator<Object> {
		/**
		 * This is an inner class, so an enclosing CellContentComparator instance is needed to
		 * create it. Both values compare as numbers only when each is a Number.
		 * Any other mix, including one number and one text, compares by pinyin of toString, with
		 * null treated as "".
		 */
		public int compare(Object o1, Object o2) {
			// Elements that are not INormalCell throw ClassCastException.
			INormalCell cell0 = (INormalCell) o1;
			INormalCell cell1 = (INormalCell) o2;

			/*
			 * 升序排列
			 * 检测是否全是数值型，如果是则按数值大小排序
			 * 否则按照拼音顺序排列
			 */
			Object cellValue0 = cell0.getValue();
			Object cellValue1 = cell1.getValue();

			if (cellValue0 instanceof Number) {
				if (cellValue1 instanceof Number) {
					int rtnValue = 0; //大小 返回值
					// Both numbers go through toString and Double.valueOf. For example, Integer 3
					// and Double 2.5 compare as 3.0 > 2.5.
					double temp1 = Double.valueOf(cellValue0.toString());
					double temp2 = Double.valueOf(cellValue1.toString());
					if (temp1 > temp2) {
						rtnValue = 1;
					} else if (temp1 == temp2) {
						rtnValue = 0;
					} else if(temp1 < temp2){
						rtnValue = -1;
					}
					// If either value is NaN, no branch matches and 0 is returned.
					return rtnValue;
				} else {
					String str1 = PingYinUtil.getPingYin(cellValue0 != null ? cellValue0
							.toString()
							: "");
					String str2 = PingYinUtil.getPingYin(cellValue1 != null ? cellValue1
							.toString()
							: "");
					return str1.compareTo(str2);
				}
			} else {
				String str1 = PingYinUtil.getPingYin(cellValue0 != null ? cellValue0
						.toString()
						: "");
				String str2 = PingYinUtil.getPingYin(cellValue1 != null ? cellValue1
						.toString()
						: "");
				return str1.compareTo(str2);
			}
		}
	}

	/**
	 * 按单元格内容降序排列
	 */
	/*
	 * 检测是否全是数值型，如果是则按数值大小排序
	 * 否则按照拼音顺序排列
	 */
	public class ComparatorCellDESC implements Comparator<Object> {
		/**
		 * This mirrors the ascending comparator with the result reversed. The numeric signs are
		 * swapped and the strings compare str2 to str1.
		 */
		public int compare(Object o1, Object o2) {
			INormalCell cell0 = (INormalCell) o1;
			INormalCell cell1 = (INormalCell) o2;

			Object cellValue0 = cell0.getValue();
			Object cellValue1 = cell1.getValue();

			if (cellValue0 instanceof Number) {
				if (cellValue1 instanceof Number) {
					int rtnValue = 0; //大小 返回值
					double temp1 = Double.valueOf(cellValue0.toString());
					double temp2 = Double.valueOf(cellValue1.toString());
					if (temp1 > temp2) {
						rtnValue = -1;
					} else if (temp1 == temp2) {
						rtnValue = 0;
					} else if(temp1 < temp2){
						rtnValue = 1;
					}
					return rtnValue;
				} else {
					String str1 = PingYinUtil.getPingYin(cellValue0 != null ? cellValue0
							.toString()
							: "");
					String str2 = PingYinUtil.getPingYin(cellValue1 != null ? cellValue1
							.toString()
							: "");
					return str2.compareTo(str1);
				}
			} else {
				String str1 = PingYinUtil.getPingYin(cellValue0 != null ? cellValue0
						.toString()
						: "");
				String str2 = PingYinUtil.getPingYin(cellValue1 != null ? cellValue1
						.toString()
						: "");
				return str2.compareTo(str1);
			}
		}
	}
}
