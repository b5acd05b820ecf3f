package com.belribex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.Cursor;

/**
 * A fresh install: DBHelper.open() creates every table and column of assets/table.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void freshDatabaseHasEveryTableAndColumnOfTableSql() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// DBHelper keeps one static connection; drop it so this test starts from no database
		for (String name : new String[] { "databaseHelper", "mDbHelper", "mDb" }) {
			Field field = DBHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ctx.deleteDatabase(PropertiesUtil.getValueByKey("DATABASE_NAME"));
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();

		List<String> tables = new ArrayList<String>();
		for (String sql : SQLScriptUtils.getSQL()) {
			String table = SQLScriptUtils.getTableName(sql);
			tables.add(table);
			assertTrue(table, dbHelper.isTableExist(table));
			Set<String> columns = new HashSet<String>();
			Cursor c = dbHelper.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (c.moveToNext()) {
				columns.add(c.getString(c.getColumnIndexOrThrow("name")));
			}
			c.close();
			for (String def : new DBUpgrader(ctx).getColumnStrArray(sql)) {
				String column = def.trim().split(" ")[0];
				assertTrue(table + "." + column, columns.contains(column));
			}
		}
		assertTrue(tables.containsAll(Arrays.asList("tasks", "category", "progress", "sub_task",
				"team", "mail", "mail_account")));
		// the backup reads each table's structure from its table.sql line
		for (String table : StrUtils.stringToArray(PropertiesUtil.getValueByKey("BACKUP_TABLES"), ",")) {
			assertTrue(table, tables.contains(table));
		}

		// SubTaskHelper takes new ids from sqlite_sequence
		dbHelper.execSQL("INSERT INTO sub_task(task_id,content,create_time,status) VALUES(1,'a','2024-01-01 00:00:00',0)");
		assertEquals(2, dbHelper.getNextKeyId("sub_task"));
		// a task inserted with content only is open, at 0% and has no parent
		dbHelper.execSQL("INSERT INTO tasks(content) VALUES('a')");
		Cursor c = dbHelper.rawQuery("SELECT status,percent,parent_id FROM tasks", null);
		assertTrue(c.moveToNext());
		assertEquals("0", c.getString(0));
		assertEquals("0", c.getString(1));
		assertEquals("-9999", c.getString(2));
		c.close();
		dbHelper.closeclose();
	}
}
