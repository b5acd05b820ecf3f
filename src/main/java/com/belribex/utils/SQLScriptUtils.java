/*
 * Reads /assets/table.sql from the classpath as one SQL statement per non-empty line, and pulls
 * the table name out of a CREATE TABLE statement.
 */
package com.belribex.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SQLScriptUtils {
	public static String[] getSQL() {
		String[] sqls = null;
		ArrayList<String> list = new ArrayList<String>();
		try {

			InputStream in = PropertiesUtil.class
					.getResourceAsStream("/assets/table.sql");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String str = reader.readLine();
				if (str == null)
					break;
				if (StrUtils.isNotEmpty(str)) {
					list.add(str);
				}
			}
			in.close();
			reader.close();
			// Any exception, including a missing resource, leaves sqls null, so callers get null
			// instead of an array.
			sqls = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				sqls[i] = list.get(i);
			}
		} catch (Exception e1) {
			e1.printStackTrace();

		}
		return sqls;
	}

	public static String getTableName(String sql) {
		String tSql = sql.toUpperCase();
		// E.g. "create table task (id int)": start 7, end 18, substring(12, 18) trims to "task",
		// keeping the original case.
		int start = tSql.indexOf("TABLE");
		int end = tSql.indexOf("(");
		return sql.substring(start + 5, end).trim();
	}
}
