/*
 * Applies the configured CREATE TABLE scripts to the database through a fresh DBHelper, which
 * shares the static connection. init drops any existing table and recreates it. update creates
 * tables that are missing and, for tables that exist, adds each column not found in the stored
 * schema by its name and type. Table and column parts are taken from the script text by position.
 */
package com.belribex.utils;

import android.content.Context;

/**
 * 数据库更新类
 *
 */
public class DBUpgrader {
	Context ctx;

	public DBUpgrader(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Destroys existing data: each scripted table that already exists is dropped before its script
	 * runs.
	 */
	public void init(String[] createTableStrArray) {
		if (createTableStrArray == null)
			return;
		DBHelper dbHelper = new DBHelper(ctx);
		for (int i = 0; i < createTableStrArray.length; i++) {
			String sql = createTableStrArray[i];
			String tableName = getTableName(sql);
			// 存在该表则删除
			if (dbHelper.isTableExist(tableName)) {
				String dropSql = "drop table if exists " + tableName;
				dbHelper.execSQL(dropSql);
			}
			// 创建表
			dbHelper.execSQL(sql);
		}
		dbHelper.closeclose();
	}

	/**
	 * 更新数据库
	 * 
	 * @param createTableStrArray
	 */
	public void update(String[] createTableStrArray) {
		if (createTableStrArray == null)
			return;
		DBHelper dbHelper = new DBHelper(ctx);
		for (int i = 0; i < createTableStrArray.length; i++) {
			String sql = createTableStrArray[i];
			// 根据配置文件定义的sql来判断是否存要创建的表，不存在是创建，存在是跟新
			String tableName = getTableName(sql);
			if (dbHelper.isTableExist(tableName)) {
				// 存在该表，则先分析是否有更新内容，有则更新
				// 获取该表所有字段
				String[] cloumns = getColumnStrArray(sql);
				// Columns are only added, never removed or retyped, so a changed type for an
				// existing column is left as it is.
				for (int j = 0; j < cloumns.length; j++) {// 检查字段是否存在
					String columnName = getColumnName(cloumns[j]);
					String columnType = getColumnType(cloumns[j]);
					// 检测字段是否存在，不存在则拼接alter sql执行
					if (!dbHelper.isColumnExist(tableName, columnName)) {
						String alartSql = "alter table " + tableName
								+ " add " + columnName + " " + columnType;
						dbHelper.execSQL(alartSql);
					}
				}
			} else {
				// 不存在则创建
				dbHelper.execSQL(sql);
			}

		}
		dbHelper.closeclose();
	}


	private String getTableName(String sql) {
		// Upper-casing is used only to find the keyword; the name itself is cut from the original
		// text, so its case is kept. For example "create table tasks (id INTEGER)" gives "tasks".
		String tSql = sql.toUpperCase();
		int start = tSql.indexOf("TABLE");
		int end = tSql.indexOf("(");
		return sql.substring(start + 5, end).trim();
	}

	/**
	 * 获取字段数组
	 * 
	 * @param sql
	 * @return
	 */
	public String[] getColumnStrArray(String sql) {
		// Takes everything between the first "(" and the last ")" and splits it on commas, so a
		// comma inside a column definition would split that definition too.
		int start = sql.indexOf("(");
		int end = sql.lastIndexOf(")");
		String[] result = StrUtils.stringToArray(sql.substring(start + 1, end),
				",");
		return result;
	}

	/**
	 * 获取字段名
	 * 
	 * @param columnStr
	 * @return
	 */
	private String getColumnName(String columnStr) {
		String[] parts = StrUtils.stringToArray(columnStr.trim(), " ");
		return parts[0].trim();
	}

	/**
	 * 获取字段类型
	 * 
	 * @param columnStr
	 * @return
	 */
	private String getColumnType(String columnStr) {
		String[] parts = StrUtils.stringToArray(columnStr.trim(), " ");
		// Takes the second space-separated token, so a definition such as "id INTEGER PRIMARY KEY"
		// yields "INTEGER"; a definition with only a name has no second token.
		return parts[1].trim();
	}

}
