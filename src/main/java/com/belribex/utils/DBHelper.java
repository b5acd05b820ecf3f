/*
 * Gives every DBHelper instance one static SQLite connection, built from a database name, a
 * version and table scripts loaded once from configuration. The nested SQLiteOpenHelper hands
 * creation and upgrade to DBUpgrader, which makes its own DBHelper and reaches the same static
 * connection. Each data method calls checkDbState first, so it reopens the connection on demand
 * before using it. Closing is a no-op because the connection is shared.
 */
package com.belribex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//待办清单数据库
/**
 * 数据库辅助类
 * 
 */
public class DBHelper {

	/**
	 * The same CREATE TABLE scripts serve both the first creation and each upgrade.
	 */
	static String tableSqls[] = null;
	static String[] updateSqls = { "" }; // 每个版本的更新sql
	/**
	 * A missing or non-numeric DATABASE_VERSION makes parseInt throw while this class is being
	 * initialized.
	 */
	public static int DATABASE_VERSION = 0;
	private static String DATABASE_NAME = "";

	/**
	 * Created lazily once by getDatabaseHelper and then reused; mDbHelper below holds the same
	 * reference once open has run.
	 */
	static DatabaseHelper databaseHelper = null;
	private static DatabaseHelper mDbHelper;
	/**
	 * The shared connection for all instances; it is set by open and also by onCreate/onUpgrade.
	 */
	private static SQLiteDatabase mDb;
	/**
	 * Each constructor call overwrites this, so open uses the context of whichever instance was
	 * built last.
	 */
	private static Context mCtx = null;

	static {
		DATABASE_NAME = PropertiesUtil.getValueByKey("DATABASE_NAME");
		DATABASE_VERSION = Integer.parseInt(PropertiesUtil.getValueByKey("DATABASE_VERSION"));
		tableSqls = SQLScriptUtils.getSQL();
	}

	/**
	 * 数据库操作辅助类
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		Context ctx; // 上下文环境

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.ctx = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Must be stored before initDB, because DBUpgrader's own DBHelper calls checkDbState,
			// which then finds this open connection instead of trying to open the database again
			// while it is still being created.
			mDb = db;
			initDB(db);
		}

		public void initDB(SQLiteDatabase db) {
			DBUpgrader dbUpgrader = new DBUpgrader(ctx);
			// The db argument is not passed on; DBUpgrader reaches the database only through the
			// static mDb.
			dbUpgrader.init(tableSqls);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			mDb = db;
			DBUpgrader dbUpgrader = new DBUpgrader(ctx);
			// The old and new version numbers are ignored. The same table scripts are reconciled
			// by creating missing tables and adding missing columns.
			dbUpgrader.update(tableSqls);
		}
		
		/**
		 * Returns the shared static handle whenever one is open, so every DBHelper instance works
		 * on one connection; a closed one is opened again.
		 */
		@Override
		public SQLiteDatabase getWritableDatabase(){
			SQLiteDatabase db = null;
			if (DBHelper.mDb != null && DBHelper.mDb.isOpen()) {
				db = mDb;
			} else {
				db = super.getWritableDatabase();
			}
			return db;
		}
	}

	public DBHelper(Context ctx) {
		DBHelper.mCtx = ctx;
	}

	public DBHelper open() throws SQLException {
		// Once the helper exists, the context passed here is ignored.
		mDbHelper = getDatabaseHelper(mCtx);
		try {
			// An exception from opening is printed and swallowed, so open still returns this while
			// mDb keeps its previous value.
			if (mDb == null || !mDb.isOpen())
				 {
				
				mDb = mDbHelper.getWritableDatabase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return this;
	}

	/**
	 * 获得数据库辅助类
	 * 
	 * @param context
	 * @return
	 */
	public static DatabaseHelper getDatabaseHelper(Context context) {
		if(databaseHelper == null)
			databaseHelper = new DatabaseHelper(context);
		return databaseHelper;
	}

	public void closeclose() {
		// 数据库连接为共享连接，此处不关闭
	}

	/**
	 * 插入新记录
	 * 
	 * @param tableName
	 * @param initialValues
	 * @return
	 */
	public long insert(String tableName, ContentValues initialValues) {
		// checkDbState opens the shared connection on demand, so callers do not have to call open
		// first.
		checkDbState();
		return mDb.insert(tableName, null, initialValues);
	}

	/**
	 * 删除记录
	 * 
	 * @param tableName
	 * @param deleteCondition
	 * @param deleteArgs
	 * @return
	 */
	public boolean delete(String tableName, String deleteCondition,
			String[] deleteArgs) {
		checkDbState();
		// Returns true only when at least one row matched and was deleted.
		return mDb.delete(tableName, deleteCondition, deleteArgs) > 0;
	}

	/**
	 * 更新记录
	 * 
	 * @return
	 */
	public boolean update(String tableName, ContentValues initialValues,
			String selection, String[] selectArgs) {
		checkDbState();
		int returnValue = mDb.update(tableName, initialValues, selection,
				selectArgs);
		return returnValue > 0;
	}

	/**
	 * 查询列表
	 * 
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @return
	 */
	public Cursor findList(String tableName, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		checkDbState();
		return mDb.query(tableName, columns, selection, selectionArgs,
				groupBy, having, orderBy);
	}

	/**
	 * 返回从该数据库中查询的值封装在一个光标一组列 table - 要编译查询的表的名字包含记录将被检索的数据 columns -
	 * 检索的列名的字符串数组，传递null，所有列都被退回 selection -
	 * 一个字符串格式化的WHERE子句选择列，传递null，所有行都返回 selectionArgs -
	 * 在selecton?'s按顺序排列应该被替换的值 groupBy - 一个字符串格式化的group by语句
	 * 传递null，分组将不会被应用orderBy - 如何行在游标，一个格式化字符串然后，描述该命令字符串
	 * 按降序排列，传递null，默认排序顺序，这可能是未排序的 limit - 一个字符串描述的限制分页的 distinct -
	 * 一个值为true如果您希望每一行的结果为不同，
	 * 
	 * @throws SQLException
	 *             如果查询出错则返回错误。
	 * @return Cursor 如果一行，否则返回一个光标为空.
	 */
	public Cursor findInfo(String tableName, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit, boolean distinct)
			throws SQLException {
		checkDbState();
		Cursor mCursor = mDb.query(distinct, tableName, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		if (mCursor != null) {
			// Puts the cursor on the first row so the caller can read it at once; on an empty
			// result moveToFirst returns false and the cursor has no current row.
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 执行查询语句
	 * 
	 * @param sql
	 * @param selectionArgs
	 * @return
	 * @throws SQLException
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs)
			throws SQLException {
		checkDbState();
		return mDb.rawQuery(sql, selectionArgs);
	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 */
	public void execSQL(String sql) {
		checkDbState();
		mDb.execSQL(sql);
	}

	/**
	 * 检查表是否存在
	 * 
	 * @param tableName
	 * @return
	 */
	public boolean isTableExist(String tableName) {
		boolean result = false;
		if (tableName == null)
			return false;
		// The table name is bound as a parameter after trimming, so the lookup is a case-sensitive
		// exact match against sqlite_master.
		String sql = "select count(1) as c from sqlite_master where type ='table' and name =? ";
		try {
			// Uses mDb without checkDbState, so the connection must already be open; any
			// exception, including one from a null connection, gives false.
			Cursor cursor = mDb.rawQuery(sql, new String[] { tableName.trim() });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public int getRecordCount(String tableName){
		checkDbState();
		int result = 0;
		if (tableName == null)
			return 0;
		// The table name is concatenated into the SQL text, not bound as a parameter.
		String sql ="select count(*) from "+tableName;
		try {
			Cursor cursor = mDb.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = count;
				}
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * 检查列是否存在
	 * 
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean isColumnExist(String tableName, String columnName) {
		boolean result = false;
		if (tableName == null)
			return false;
		// 检查
		String sql = "select count(1) as c from sqlite_master where type ='table' and name =?"
				+ " and sql like ?";
		try {
			Cursor cursor = mDb.rawQuery(sql, new String[] { tableName.trim(),
					"%" + columnName.trim() + "%" });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 初始化数据库
	 */
	public void initDB() {
		// Needs open() to have run first, because mDbHelper is only assigned there.
		mDbHelper.initDB(mDb);
	}

	private void checkDbState() {
		if (mDb == null || !mDb.isOpen()) {
			open();
		}
	}
	
	public int getNextKeyId(String tablename){
		int result = 0;
		// sqlite_sequence only has a row for an AUTOINCREMENT table that has received an insert;
		// with no row this returns 0, and a stored seq of 5 gives 6.
		String sql = "SELECT seq+1 FROM sqlite_sequence WHERE name=?";
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(tablename) });
		if(cursor.moveToNext()){
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}
}
