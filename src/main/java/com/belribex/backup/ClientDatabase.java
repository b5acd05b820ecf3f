/*
 * Turns the tables named in the BACKUP_TABLES property into XML or JSON text. Column names and
 * types are not read from SQLite; they are parsed from the CREATE statements that
 * SQLScriptUtils.getSQL returns. getTableStructure finds the statement whose table name matches,
 * getColumnStrArray cuts out its column list, and getColumnName and getColumnType split each
 * entry. getXml and getJson then select every row through DBHelper and write each listed column's
 * value, turning empty text into an empty string and empty numbers into 0.
 */
package com.belribex.backup;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import com.belribex.utils.Chinese;
import com.belribex.utils.DBHelper;
import com.belribex.utils.PropertiesUtil;
import com.belribex.utils.SQLScriptUtils;
import com.belribex.utils.StrUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.xmlpull.v1.XmlSerializer;

public class ClientDatabase { 
	Context ctx;
	
	public ClientDatabase(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 获取客户端所有需要备份的表名
	 */
	public String[] getTableNames(){
		// The property value is split on commas, so "tasks,notes" yields two names, and each name
		// is later concatenated straight into a SELECT statement.
		String[] tableNames = 
			StrUtils.stringToArray(PropertiesUtil.getValueByKey("BACKUP_TABLES"), ",");
		return tableNames;
	}

	/**
	 * Builds a quoted list such as 'a','b' from the table name of every create script; only the
	 * first entry has no leading comma, and no scripts yield an empty string.
	 */
	private String getCustomTableNames() {
		String tmpStr = "";
		String[] sqls = SQLScriptUtils.getSQL();
		for (int i=0; i < sqls.length; i++){
			if (i==0){
				tmpStr = "'" + SQLScriptUtils.getTableName(sqls[i]) + "'";
			}
			else {
				tmpStr += ",'" + SQLScriptUtils.getTableName(sqls[i]) + "'";
			}
		}
		return tmpStr;
	}

	/**
	 * 获取指定表结构
	 * @param tableName 表名
	 * @return 表结构二维数组
	 */
	public String[][] getTableStructure(String tableName){
		String[][] tableStructure;
		
		String[] sqls = SQLScriptUtils.getSQL();
		String sql = "";
		for (int i=0; i < sqls.length; i++){
			String name = SQLScriptUtils.getTableName(sqls[i]);
			// Both names are trimmed before comparing; if no script matches, sql stays empty and
			// getColumnStrArray fails on substring(0, -1).
			if (name.trim().equals(tableName.trim())){
				sql = sqls[i];
				break;
			}
		}
		
		String columnStr[] = getColumnStrArray(sql);
		tableStructure = new String[columnStr.length][2]; 
		for (int i = 0; i < columnStr.length; i++){
				String cName = getColumnName(columnStr[i]);
				String cType = getColumnType(columnStr[i]);
				tableStructure[i][0] = cName;
				tableStructure[i][1] = cType;
		}
		return tableStructure;
	}
	

	
	/**
	 * 获取字段类型字符串数组
	 * @param sql 创建表的SQL语句
	 */
	public String[] getColumnStrArray(String sql){
		// Takes the text between the first "(" and the last ")", so "CREATE TABLE t (id INTEGER,
		// name TEXT)" yields the entries "id INTEGER" and " name TEXT".
		int start = sql.indexOf("(");
		int end = sql.lastIndexOf(")");
		String columnStr = sql.substring(start+1, end);
		String[] rs = StrUtils.stringToArray(columnStr.trim(), ",");
		return rs;
	}
	
	/**
	 * 根据包含列名及类型的字符串数组
	 * 获取字段名
	 */
	private String getColumnName(String columnStr){
		String cName = StrUtils.stringToArray(columnStr.trim(), " ")[0].trim();
		return cName ;	
	}
	
	/**
	 * 根据包含列名及类型的字符串数组
	 * 获取字段类型
	 */
	private String getColumnType(String columnStr){
		// Each double space becomes one space before the split, so "name  TEXT" gives "TEXT" as
		// the second element.
		String cType = StrUtils.stringToArray(
				columnStr.trim().replaceAll("  ", " "), " ")[1].trim();
		return cType ;	
	}
	
	public boolean isNumber(String columnType){
		// Only an exact, case-insensitive INTEGER or REAL counts, so a type such as NUMERIC or INT
		// is neither number nor text here.
		return columnType.toUpperCase().equals("INTEGER") 
		|| columnType.toUpperCase().equals("REAL");
	}
	
	public boolean isText(String columnType){
		// Any type containing CHAR, such as VARCHAR(20), counts as text, as does TEXT itself.
		return columnType.trim().toUpperCase().equals("TEXT")
				|| columnType.trim().toUpperCase().indexOf("CHAR") >= 0;
	}
	
	/**
	 * 获取表的xml结构
	 * 本例中，在客户端使用。
	 * @param tableName 表名
	 * @return xml表结构的字符串
	 */
	public String getXml(String tableName){
		String[][] structrue = getTableStructure(tableName);
		
		String xml = "";
		XmlSerializer xmlSer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
        try
        {
        	xmlSer.setOutput(writer);
			xmlSer.startDocument("GBK", true);
			xmlSer.startTag(null, tableName);
			DBHelper dbHelper = new DBHelper(ctx);
			dbHelper.open();
        	String sql = "SELECT * FROM " + tableName;
        	Cursor returnCursor = dbHelper.rawQuery(sql, null);
        	while (returnCursor.moveToNext()) {
				xmlSer.startTag(null, "row");
            	for (int i=0; i<structrue.length; i++){
            		
					String cName = structrue[i][0];
					String cType = structrue[i][1];
					String content = returnCursor.getString(
							returnCursor.getColumnIndexOrThrow(cName));
					if (isText(cType)){
						if (StrUtils.isEmpty(content)) content = "";
					} else if (isNumber(cType)){
						if (StrUtils.isEmpty(content)) content = "0";
					}
					xmlSer.startTag(null, cName);
					// A failing cell is only logged, and its end tag below is still written, so
					// the tags stay balanced.
					try{
						xmlSer.text(Chinese.toChinese(content.trim()));
					}catch(Exception e){
						Log.i("写入数据错误:", content);
					}
		        	
					xmlSer.endTag(null, cName);
				}
				xmlSer.endTag(null, "row");
        	}
        	returnCursor.close();
        	dbHelper.closeclose();
			xmlSer.endTag(null, tableName);
			xmlSer.endDocument();
	        xml = writer.toString();
	        return xml;
        }catch(Exception ex){
         ex.printStackTrace();
        }
        return xml;
        
	}
	
	/**
	 * 获取表的json数据
	 * @return json数据
	 */
	public String getJson(String[] tableNames){
		
        // Maps each table name to a list of rows; each row is a list of maps holding CN (lowercase
        // column name), CT (lowercase type) and CV (value), e.g.
        // {"tasks":[[{"CN":"id","CT":"integer","CV":"1"}]]}. A HashMap does not keep the order of
        // tableNames.
        Map map=new HashMap();
        for (int pos = 0; pos < tableNames.length; pos++){
        	String tableName = tableNames[pos];
        	List list = new ArrayList();
			String[][] structrue = getTableStructure(tableName);
			// A separate DBHelper is opened and closed for each table.
			DBHelper dbHelper = new DBHelper(ctx);
			dbHelper.open();
	    	String sql = "SELECT * FROM " + tableName;
	    	Cursor returnCursor = dbHelper.rawQuery(sql, null);
        	
	    	while (returnCursor.moveToNext()) {
				ArrayList attList = new ArrayList();
            	for (int i=0; i<structrue.length; i++){
            		
					String cName = structrue[i][0];
					String cType = structrue[i][1];
					String content = returnCursor.getString(
							returnCursor.getColumnIndexOrThrow(cName));

					Map attMap = new HashMap();
					attMap.put("CN", cName.toLowerCase());
					attMap.put("CT", cType.toLowerCase());
					if (isText(cType)){
						if (StrUtils.isEmpty(content)) content = "";
						// Double quotes, tabs, line feeds and carriage returns are deleted from
						// text values rather than escaped, so ab"c is sent as abc.
						content = content.replaceAll("\"", "");
						content = content.replaceAll("[\\t\\n\\r]", "");
					} else if (isNumber(cType)){
						// Columns of any other type keep the cursor value exactly as returned.
						if (StrUtils.isEmpty(content)) content = "0";
					}
					attMap.put("CV", content);
		        	attList.add(attMap);
				}
				list.add(attList);
        	}
        	returnCursor.close();
        	dbHelper.closeclose();
        	
	        map.put(tableName, list);
        }
        JSONObject json = JSONObject.fromObject(map);  
        
        return json.toString();
	}
	
}
