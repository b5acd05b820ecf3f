package com.belribex.taskkiller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.belribex.utils.DBHelper;

/**
 * Steps several tests take as a user would, and their look into the database.
 */
public class UserSteps {

	/** Adds a task for today through MantainActivity and returns its id. */
	public static String addTask(String content) {
		Intent add = new Intent(RuntimeEnvironment.getApplication(), MantainActivity.class);
		add.putExtra("OPERATE_TYPE", "ADD");
		add.putExtra("DATE", TasksAdapter.TODAY);
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, add).setup().get();
		((EditText) mantain.findViewById(R.id.edt_taskContent)).setText(content);
		shadowOf(mantain).clickMenuItem(MantainActivity.SAVE);
		Cursor c = query("SELECT id FROM tasks WHERE content=?", content);
		assertTrue(c.moveToNext());
		String id = c.getString(0);
		c.close();
		return id;
	}

	/** The task's content as stored. */
	public static String content(String id) {
		Cursor c = query("SELECT content FROM tasks WHERE id=?", id);
		assertTrue(c.moveToNext());
		String content = c.getString(0);
		c.close();
		return content;
	}

	public static Cursor query(String sql, String... args) {
		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		return dbHelper.rawQuery(sql, args.length == 0 ? null : args);
	}
}
