package com.ixrotor.show.utils;

import com.ixrotor.csv.CSVUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

	public static String list2String(List<? extends Object> list)
	{
		String rlt = "";
		for(Object object : list)
		{
			rlt += object.toString() + ",";
		}
		if(rlt.endsWith(","))
		{
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}
		return rlt;
	}
	
	public static void printArray(Object[] data)
	{
		for(int i=0 ; i<data.length ; i++)
		{
			System.out.print(data[i] + "\t");
		}
		System.out.println();
	}

	public static void printArray2(Object[][] data)
	{
		System.out.println("--------------------------------");
		for(int i=0 ; i<data.length ; i++)
		{
			for(int j=0; j<data[i].length ; j++)
			{
				System.out.print(data[i][j] + "\t");
			}
			System.out.println();
		}
		System.out.println("--------------------------------");
	}
	
	public static void printArray(byte[] data)
	{
		System.out.println("--------------------------------");
		for(int i=0 ; i<data.length ; i++)
		{
			System.out.print(data[i] + "\t");
		}
		System.out.println("--------------------------------");
	}

	public static void printArray2(byte[][] data)
	{
		System.out.println("--------------------------------");
		for(int i=0 ; i<data.length ; i++)
		{
			for(int j=0; j<data[i].length ; j++)
			{
				System.out.print(data[i][j] + "\t");
			}
			System.out.println();
		}
		System.out.println("--------------------------------");
	}

	public static Object[][] concat(Object[][] data1, Object[][] data2)
	{
		if(data1 == null || data1.length == 0)
		{
			return data2;
		}
		if(data2 == null || data2.length == 0)
		{
			return data1;
		}
		Object[][] rlt = new Object[data1.length + data2.length][];
		System.arraycopy(data1, 0, rlt, 0, data1.length);
		System.arraycopy(data2, 0, rlt, data1.length, data2.length);
		return rlt;
	}

	/**
	 * imagine lhs/rhs:[1,3,4]/[1,2,5]
	 * if row0_0,..,row0_N completely equals row1_0,..,row1_N,return true
	 * if any row0_i not equals row1_i,return false
	 * !! be aware of the row data type!!
	 */ 
	public static boolean equals(Object[] lhs,Object[] rhs)
	{
		if(lhs==null || rhs==null)return false;
		if(lhs.length!=rhs.length)return false;
		for(int i=0;i<lhs.length;i++){
			if(lhs[i]==null && rhs[i]==null)
				continue;
			if(lhs[i]==null ^ rhs[i]==null)//exactly one null
				return false;
			if(!lhs[i].equals(rhs[i]))
				return false;
		}
		return true;
	}

	/**
	 * take a rectangular slice off of a two dimensional array 
	 * 2dArray[beginRow,rowCount][<all array>]
	 * @param data source array
	 * @param beginRow start index on the first dimension
	 * @param rowCount the total number of rows
	 * @return rectangular slice 
	 */
	public static Object[][] subArray(Object[][] data,int beginRow,int rowCount){
        Object[][] rlt=new Object[rowCount][];
        for(int i=0;i<rowCount;i++){
            rlt[i]=data[beginRow+i];
        }
        return rlt;		
	}

	/**
	 * remove adjacent equal rows, 
	 * if there are 3 adjacent equal rows, then leave 1 only.
	 * if turn to change the data in data[][] should consider createing new array
	 * otherwise this reference to X will mutate X
	 * this method will not change the arrangement or permutation of the rows
	 * which impacts the efficiency, about O(N^2).
	 * 仅相邻行禁止重复，如果出现 3个一样的行，仅保留一行。
	 * 这个方法不会改变相邻行的顺序，效率依赖于相邻相同行的数量。
	 */
	@Deprecated
	public static Object[][] distinct(Object[][] data)
	{
		if(data==null || data.length==0)return data;
		List<Object[]> temp=new ArrayList<Object[]>(Arrays.asList(data));
        for(int i=temp.size()-1;i>0;i--){
            if(ArrayUtils.equals(temp.get(i), temp.get(i-1)))
                temp.remove(i);
        }
		return temp.toArray(new Object[temp.size()][]);//ObjList to ObjArr[][];
	}

	
	public static Object[] subArray(Object[] data, int[] index){
		Object[] rlt = new Object[index.length];
		for(int i=0 ; i<index.length ; i++){
			rlt[i] = data[index[i]];
		}
		return rlt;
	}
	
	public static Object[] subArray(Object[] data, int begin, int length){
		Object[] rlt = new Object[length];
		for(int i=0 ; i<length ; i++)
		{
			rlt[i] = data[begin + i];
		}
		return rlt;
	}

	public static int indexOf(Object[][] rowData, Object[] rowValue){
		int rlt = -1;
		for(int i=0 ; i<rowData.length ; i++)
		{
			if(ArrayUtils.equals(rowData[i], rowValue))
			{
				return i;
			}
		}
		return rlt;
	}
	
	/**
	 *  
	 * @param data
	 * @param colBegin index column number of the start
	 * @param colCount the length of columns to cut
	 * @return new sub matrix, it uses new space to store new data
	 */
	public static Object[][] subColArray(Object[][] data,int colBegin,int colCount){
		Object[][] rlt=new Object[data.length][colCount];
        for(int i=0;i<rlt.length;i++){
    		System.arraycopy(data[i], colBegin, rlt[i], 0, colCount);
        }
		return rlt;
	}
	
	public static String toString(Object[] value, String seprator)
	{
		String rlt = "";
		for(int i=0 ; i<value.length ; i++)
		{
			rlt += value[i];
			if(i < value.length - 1)
			{
				rlt += seprator;
			}
		}
		return rlt;
	}
	
	
	public static String toCSVString(Object[] value)
	{
		String rlt = "";
		for(int i=0 ; i<value.length ; i++)
		{
			rlt += CSVUtils.format(value[i] == null ? "NULL" : value[i].toString());
			if(i < value.length-1)
			{
				rlt += ",";
			}
		}
		return rlt;
	}
	
}
