/*
 * Changes the case of a fixed set of SQL keywords. The text is split on single spaces, each token
 * is trimmed and lowercased for the lookup, and the tokens are joined again with spaces. Keywords
 * attached to other characters, such as "select*", are not matched.
 */
package com.ixrotor.show.utils;

import java.util.ArrayList;

/**
 * SQL语句中保留字的大小写转换
 */
public class SQLCaseUtils {
	private static ArrayList<String> keywords = new ArrayList<String>();
	static {
		keywords.add("select"); // 必须是全小写字母
		keywords.add("from");
		keywords.add("where");
		keywords.add("group");
		keywords.add("order");
		keywords.add("by");
		keywords.add("union");
	}
	
	/**
	 * 将保留字转成大写
	 * @param sql
	 * @return
	 */
	public static String toUpperCase(String sql){
		String[] words = sql.split(" ");
		for(int i = 0; i < words.length; i++){
			if(keywords.contains(words[i].trim().toLowerCase())){
				words[i] = words[i].toUpperCase();
			}
		}
		sql = joinWords(words);
		return sql;
	}
	
	/**
	 * 将保留字转成小写
	 * @param sql
	 * @return
	 */
	public static String toLowerCase(String sql){
		String[] words = sql.split(" ");
		for(int i = 0; i < words.length; i++){
			if(keywords.contains(words[i].trim().toLowerCase())){
				words[i] = words[i].toLowerCase();
			}
		}
		sql = joinWords(words);
		return sql;
	}
	
	/**
	 * Each word is followed by a space, so "select a" becomes "SELECT a ". The empty tokens from
	 * doubled spaces keep the original spacing, but trailing spaces dropped by split are replaced
	 * by this single one.
	 */
	private static String joinWords(String[] words){
		String sql = "";
		for(String word: words){
			sql += word + " ";
		}
		return sql;
	}
}
