/*
 * Holds an export progress code and message, starting from the unknown pair, and renders them as a
 * JSON object with keys "statu" and "message".
 */
package com.ixrotor.view;

import org.json.JSONException;
import org.json.JSONObject;

public class ExportStatu {
	public static final int EXPORT_STATU_UNKNOW = -1;
	public static final int EXPORT_STATU_START = 0;
	public static final int EXPORT_STATU_EXPORTING = 1;
	public static final int EXPORT_STATU_EXPORTED = 100;
	public static final String EXPORT_MESSAGE_UNKNOW = "未知";
	public static final String EXPORT_MESSAGE_START = "开始导出";
	public static final String EXPORT_MESSAGE_EXPORTIING = "正在导出";
	public static final String EXPORT_MESSAGE_EXPORTED = "完成导出";
	private int statu = -1;
	private String message = EXPORT_MESSAGE_UNKNOW;
	
	
	/**
	 * Code and message are stored as given, with no check that they form one of the constant
	 * pairs.
	 */
	public ExportStatu(int statu, String message){
		this.statu = statu;
		this.message = message;
	}
	
	/**
	 * A JSONException from put is printed, and the partly filled object is still returned.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		try {
			json.put("statu", statu);
			json.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	

	public int getStatu() {
		return statu;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


	
	
}
