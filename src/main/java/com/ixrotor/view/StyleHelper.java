/*
 * Keeps a static map of style names to style file paths and copies every entry into StyleConfig
 * when initStyleConfig runs; adding an existing name replaces its path, and later additions need
 * another initStyleConfig call.
 */
package com.ixrotor.view;

import com.runqian.report4.util.StyleConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class StyleHelper {
	private static Map<String,String> styleMap = new HashMap<String,String>();
	
	public static void addStyle(String styleName, String stylePath){
		styleMap.put(styleName, stylePath);
	}
	
	public static void initStyleConfig(){
		Set<String> keySet = styleMap.keySet();
		Iterator<String> it = keySet.iterator();
		while( it.hasNext() ) {
			String key = it.next();
			StyleConfig.get().setStyleFile( key, styleMap.get(key) );
		}
	}
}
