/*
 * After a report component is built, replaces each data set of its report definition with a
 * built-in, cached data set read from a text file named after that data set, in a debug folder
 * under the application's physical path. afterGetShowReport walks the data sets by index and calls
 * loadDataSetConfig, which hands parsing to fillDataSetConfig. That method turns each line into a
 * JSON row, uses splitColumn on the first line for names and types, and has toDatas flatten the
 * rows into a string grid. initShowReport returns the component unchanged.
 */
package com.ixrotor.showReport.test;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.listener.ShowReportListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class TestSRListener extends ShowReportListener{

	@Override
	public ShowReport afterGetShowReport(ShowReport showReport) {
		// 用调试目录下的文本文件替换报表中的各数据集
		String dataFilePath = PathUtils.getAppPhyPath() + "/mis2/custom/debug/debugtest/";
		String datasetName = "";
		ReportDefine report = (ReportDefine) showReport.getReport().getReportDefine();
		// A report without data set metadata is returned untouched, and no files are read.
		if(report.getDataSetMetaData() == null)return showReport;
		int datasetCount = report.getDataSetMetaData().getDataSetConfigCount();
		for(int i=0; i<datasetCount; i++){
			DataSetConfig dsc = report.getDataSetMetaData().getDataSetConfig(i);
			datasetName = dsc.getName();
			String dataSetFilePath = dataFilePath + datasetName + ".txt";
			// A missing or empty file gives an empty config, which still replaces the original
			// data set here.
			BuiltinDataSetConfig config = loadDataSetConfig(dataSetFilePath);
			// These settings are applied after loading, so they also hold for an empty config
			// built from a missing file.
			config.setDataSourceName("");
			config.setCacheData(true);
			config.setName(datasetName);
			report.getDataSetMetaData().setDataSetConfig(i, config);
		}
		return showReport;
	}
	
	private BuiltinDataSetConfig loadDataSetConfig(String dataSetFilePath){
		BuiltinDataSetConfig config = new BuiltinDataSetConfig();
		config = fillDataSetConfig(config, dataSetFilePath);
		return config;
	}
	
    // 每行各列以"&*&"分隔，列格式为"列名=类型=值"
    private BuiltinDataSetConfig fillDataSetConfig(BuiltinDataSetConfig config, String dataFilePath){
    	File dataFile = new File(dataFilePath);
    	if(dataFile.exists()){
    		BufferedReader br = null;
    		try {
	    		br = new BufferedReader(new FileReader(dataFile));
	    		String lineStr = null;
	    		int row = 0;
	    		String[] colNames = null;
	    		String[] types = null;
	    		JSONArray dataJson = new JSONArray();
	    		while((lineStr = br.readLine()) != null) {
	    			JSONArray rowDataArray = new JSONArray();
	    			// A blank line stops reading, and any lines after it are ignored.
	    			if("".equals(lineStr.trim()))break;
	    			String[] rowData = lineStr.split("&\\*&");
	    			// The first line gives the names and types and is also kept as the first data
	    			// row; for example, 'a=1=x&*&b=2=null' gives names [a,b], types [1,2] and the
	    			// row ["x",""].
	    			if(row == 0){
	    				colNames = splitColumn(rowData, 0);
	    				types = splitColumn(rowData, 1);
	    			}
	    			row ++;
	    			for(int col=0; col<rowData.length; col++){
	    				String value = "";
	    				// A cell that does not split into exactly three parts on '=' becomes an
	    				// empty string, so a value that itself contains '=' is stored as empty.
	    				if(rowData[col].split("=").length == 3){
	    					value = rowData[col].split("=")[2];
	    					value = value.equals("null") ? "" : value;
	    				}
	    				rowDataArray.put(value);
	    			}
	    			dataJson.put(rowDataArray);
	    		}
	    		// types stays null only when no non-blank line was read, and the unfilled config
	    		// is returned.
	    		if(types == null)return config;
	    		String[][] datas = toDatas(dataJson);
	    		byte[] type = new byte[types.length];
	    		for(int i=0; i<types.length; i++){
	    			// A non-numeric type makes Byte.parseByte throw NumberFormatException, which
	    			// the catch clauses below do not handle.
	    			type[i] = Byte.parseByte(types[i]);
	    		}
	    		config.setColNames(colNames);
	    		config.setColTypes(type);
	    		config.setValues(datas);
	    		return config;
            } catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			if(br != null){
    				try {
    					br.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
    	return config;
    }
    
    private String[][] toDatas(JSONArray dataJson) {
    	String[][] datas = null;
        try {
        	int row = dataJson.length();
        	// The array width comes from the longest row, and a row with fewer cells leaves nulls.
        	int col = 0;
        	for(int i=0; i<row; i++){
        		col = Math.max(col, dataJson.getJSONArray(i).length());
        	}
	        datas = new String[row][col];
	        for(int i=0; i<dataJson.length(); i++){
	        	JSONArray rowData = dataJson.getJSONArray(i);
	        	for(int j=0; j<rowData.length(); j++){
	        		datas[i][j] = rowData.getString(j);
	        	}
	        }
        } catch (JSONException e) {
	        e.printStackTrace();
        }
        return datas;
    }
    
    /**
     * Takes the part at the given index of each cell split on '='. On the first line, a cell with
     * no '=' makes index 1 throw ArrayIndexOutOfBoundsException.
     */
    private String[] splitColumn(String[] rowData, int index) {
    	String[] colNames = new String[rowData.length];
    	for(int i=0; i<rowData.length; i++){
    		colNames[i] = rowData[i].split("=")[index];
    	}
	    return colNames;
    }

	@Override
	public IShowReport initShowReport(IShowReport isr) {
		return isr;
	}
	
	/**
	 * Loads a data file and reads a report definition from fixed local paths, then prints the
	 * report's first data set config. The loaded config is never attached to that report.
	 */
	public static void main(String[] args)
	{
		TestSRListener listener = new TestSRListener();
		BuiltinDataSetConfig config1 = listener.loadDataSetConfig("D://aa.txt");
		config1.setName("test");
    	ReportDefine rd = null;
    	try {
    		rd = (ReportDefine) ReportUtils.read("D://aa.raq");
    	} catch (Exception e) {
    		e.printStackTrace();
    		return;
    	}
    	BuiltinDataSetConfig config = (BuiltinDataSetConfig) rd.getDataSetMetaData().getDataSetConfig(0);
    	System.out.println(config);
	}
}
