/*
 * Builds an INSERT statement by text from columns registered as either quoted strings or unquoted
 * numbers. Column names and values are appended in the same loop, so their positions always line
 * up. The order follows HashMap iteration, with every string column before every numeric one. For
 * example addString("content","it's") plus addDigital("status","") gives INSERT INTO
 * t(content,status) VALUES('it''s',0).
 */
package com.belribex.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * INSERT语句构建类
 * 
 * 
 */
public final class InsertSqlBuilder {
	/**
	 * Adding the same name twice keeps only the last value.
	 */
	Map<String,String> stringMap = new HashMap<String,String>();
	Map<String,String> digitalMap = new HashMap<String,String>();
	String table;
	String baseStr;//基础框架
	
	public InsertSqlBuilder(String table){
		this.table = table;
	}
	//添加字符型
	public void addString(String name,String value){
		// Empty or null values become an empty quoted string.
		if(StrUtils.isEmpty(value))
			stringMap.put(name, "");
		else
			// 单引号转义，避免破坏SQL语句
			stringMap.put(name, value.replace("'", "''"));
		
	}
	//添加数字型
	public void addDigital(String name,String value){
		// Empty or null values become 0; other values go into the SQL unquoted and unchanged.
		if(StrUtils.isEmpty(value))
			digitalMap.put(name, "0");
		else
			digitalMap.put(name, value);
		
	}
	public String getSQL(){
		String columnStr = "";
		String valueStr = "";
		
		Iterator<String> iterator =stringMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(columnStr.equals(""))
				columnStr = key;
			else
				columnStr = columnStr + ","+key;
			
			if(valueStr.equals(""))
				valueStr = "'" + stringMap.get(key)+ "'";
			else
				valueStr = valueStr + "," + "'" + stringMap.get(key) + "'";
		}
		Set<String> integerKeys = digitalMap.keySet();
		iterator = integerKeys.iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(columnStr.equals(""))
				columnStr = key;
			else
				columnStr = columnStr + ","+key;
			
			if(valueStr.equals(""))
				valueStr = "" + digitalMap.get(key);
			else
				valueStr = valueStr + "," + digitalMap.get(key);
		}
		
		// With no columns added, this yields empty parentheses for both lists.
		return  " INSERT INTO " + table +"(" +columnStr+")"+" VALUES"+"(" +valueStr+")";
	}
}
