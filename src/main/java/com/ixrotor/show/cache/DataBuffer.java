/*
 * Gathers pushed rows' cells into one flat JSONArray, ignoring the first skip pushes and then
 * accepting rows until max rows of width cells are held.
 */
package com.ixrotor.show.cache;

import org.json.JSONArray;
import org.json.JSONException;

public class DataBuffer {

	private int width;
	private int skip;
	private int max;
	
	private JSONArray datas;

	public DataBuffer(int width, int skip, int max) {
		this.width = width;
		this.skip = skip;
		this.max = max;
		datas = new JSONArray();
	}
	
	public void push(JSONArray row){
		try {
			if(skip > 0)
				skip--;
			else if(datas.length() / width < max){
				for(int i = 0; i < row.length(); i++)
					datas.put(row.get(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean reachMax(){
		return datas.length() / width >= max;
	}
	
	public JSONArray getDatas() {
		return datas;
	}

}
