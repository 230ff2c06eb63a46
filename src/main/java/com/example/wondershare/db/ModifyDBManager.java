/*
 * Changes table layout at run time through the shared IMDataBase. It can create and drop tables,
 * list a table's column names, and rebuild a table with an ALTER clause applied while keeping its
 * rows. All work goes through the static db that the constructor takes from
 * IMDataBase.getInstance.
 */
package com.example.wondershare.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库字段手动添加管理类
 * 
 * 代码示例：
 * ModifyDBManager.getInstance(getApplicationContext()).createTable("csk_test", "_id INTEGER PRIMARY KEY AUTOINCREMENT,name");
 * ModifyDBManager.getInstance(getApplicationContext()).dropTable("csk_test");
 * ModifyDBManager.getInstance(getApplicationContext()).modifyTableStructure("csk_test", "add password varchar2(128)");
 * 
 */
public class ModifyDBManager {
	private Context mContext = null;

	private static ModifyDBManager instance;
	IMDBHelper dbHelper;
	static IMDataBase db;

	public ModifyDBManager(Context context) {
		this.mContext = context;
		dbHelper = new IMDBHelper(this.mContext, DBString.DB_NAME, null,
				DBString.DB_VERSION);
		db = IMDataBase.getInstance(dbHelper);
	}
	
	public static ModifyDBManager getInstance(Context context) {
		if(instance == null)
			instance = new ModifyDBManager(context);
		return instance;
	}

	/**
	 * 创建表
	 * 
	 * @param tableName
	 *            表名字
	 * @param fields
	 *            表字段
	 */
	public void createTable(String tableName, String fields) {
		// Because of "if not exists", an existing table is left as it is even when its columns
		// differ from fields.
		String sql = "create table if not exists " + tableName + "(" + fields
				+ ")";
		db.execSQL(sql);
	}

	/**
	 * 删除表
	 * 
	 * @param tableName
	 *            表名字
	 */
	public void dropTable(String tableName) {
		String sql = "drop table if exists " + tableName;
		db.execSQL(sql);
	}

	/**
	 * 查询所有字段名称
	 * 
	 * @param tableName
	 *            表名字
	 */
	public List<String> getTableFieldNames(String tableName) {
		List<String> fieldList = null;
		String sql = "select * from " + tableName + " limit 0, 1";
		Cursor cursor = db.rawQuery(sql, null);
		// Returns null, not an empty list, when the table has no rows, since the names are read
		// only after moveToNext finds a row.
		if (cursor.moveToNext()) {
			fieldList = new ArrayList<String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				fieldList.add(cursor.getColumnName(i));
			}
		}
		return fieldList;
	}

	/**
	 * 修改表结构
	 * 
	 * @param tableName
	 *            更改或修改的表名字
	 * @param optSql
	 *            修改的sql语句
	 */
	public void modifyTableStructure(String tableName, String optSql) {
		// Runs as one transaction on the write handle, so a failure at any step rolls back the
		// rename and the table keeps its old form.
		db.db.beginTransaction();

		try {
			String sql = "alter table " + tableName + " rename to _temp_"
					+ tableName;
			db.db.execSQL(sql);

			// where 1=2 matches no rows, so this copies only the column list; CREATE TABLE AS does
			// not carry over the old table's keys, defaults or constraints.
			sql = "create table " + tableName + " as select * from _temp_"
					+ tableName + " where 1=2";
			db.db.execSQL(sql);

			sql = "alter table " + tableName + " " + optSql;
			db.db.execSQL(sql);

			String columns = "";
			sql = "select * from _temp_" + tableName + " limit 0, 1";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.getColumnCount() > 0) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					columns += cursor.getColumnName(i) + ",";
				}
			}
			// Column names are read from the cursor even when the old table has no rows; the
			// trailing comma is removed here.
			columns = columns.substring(0, columns.length() - 1);

			// Example: for csk_test(_id,name) and optSql "add password varchar2(128)", this
			// becomes insert into csk_test(_id,name) select _id,name from _temp_csk_test, so the
			// new password column is null in every copied row.
			sql = "insert into " + tableName + "(" + columns + ") select "
					+ columns + " from _temp_" + tableName;
			db.db.execSQL(sql);

			sql = "drop table _temp_" + tableName;
			db.execSQL(sql);

			db.db.setTransactionSuccessful();
		} finally {
			db.db.endTransaction();
		}
	}
}
