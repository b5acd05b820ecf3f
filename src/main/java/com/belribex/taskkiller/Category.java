/*
 * Stores and edits task categories in the "category" table through DBHelper, with a helper opened
 * and closed inside each method. Three default names are seeded by init when the table is empty,
 * and init runs on every construction. Default names are protected: delete and update skip them,
 * and deleting any other category first moves its tasks to the first default's id. Names are
 * placed into SQL string literals through escapeSql, while ids and task ids are concatenated as
 * given, so they must be numeric text.
 */
package com.belribex.taskkiller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belribex.utils.DBHelper;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;

public class Category {

    /**
     * Index 0 is the fallback: getCategoryNameById returns it for an empty id, and delete moves
     * orphaned tasks to its id.
     */
    public static final String[] DEFAULT_CATEGORY = {"个人", "工作", "学习"};
    private Context ctx;
    String categoryName;

    public Category(Context ctx) {
        this.ctx = ctx;
        // Seeding happens only when the table has no rows, so constructing a Category for an
        // already filled table leaves it unchanged.
        init();
    }

    // Doubles single quotes so a name can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Turns it's into it''s; a null stays null, and the caller's concatenation then produces
        // the literal text 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    public String getCategoryIdByName(String categoryName) {
        String id = null;
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        Cursor returnCursor = dbHelper.findList("category", new String[]{"id",
                "category"}, "category = '" + escapeSql(categoryName) + "'", null, null, null, null);
        // Only the first matching row is read; the result stays null when the name has no row.
        while (returnCursor.moveToNext()) {
            id = returnCursor.getString(returnCursor.getColumnIndex("id"));
            break;
        }
        returnCursor.close();
        dbHelper.closeclose();
        return id;
    }

    public String getCategoryNameByTaskId(String taskId) {
        String category = null;
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        // Joins tasks to category on category_id; taskId is appended unquoted, so it must be
        // numeric text.
        String sql = "select category from tasks t,category c where t.category_id=c.id and t.id="
                + taskId;
        Cursor returnCursor = dbHelper.rawQuery(sql, null);
        while (returnCursor.moveToNext()) {
            category = returnCursor.getString(returnCursor.getColumnIndex("category"));
            break;
        }
        returnCursor.close();
        dbHelper.closeclose();
        return category;
    }

    public String getCategoryNameById(String categoryId) {
        // Returns "" when a non-empty id matches no row, and the first default name when the id is
        // empty.
        String name = "";
        if (StrUtils.isEmpty(categoryId)) {
            name = DEFAULT_CATEGORY[0];
        } else {
            DBHelper dbHelper = new DBHelper(ctx);
            dbHelper.open();
            Cursor returnCursor = dbHelper.findList("category", new String[]{"id",
                    "category"}, "id = " + categoryId, null, null, null, null);
            while (returnCursor.moveToNext()) {
                name = returnCursor.getString(returnCursor.getColumnIndex("category"));
                break;
            }
            returnCursor.close();
            dbHelper.closeclose();
        }
        return name;
    }

    public boolean add(String categoryName) {
        boolean isAdded = false;
        // Empty or already present names are not inserted; the return value tells the caller
        // whether a row was added.
        if (!StrUtils.isEmpty(categoryName) && !isExistCategory(categoryName)) {
            DBHelper dbHelper = new DBHelper(ctx);
            dbHelper.open();
            ContentValues values = new ContentValues();
            values.put("category", categoryName);
            dbHelper.insert("category", values);
            dbHelper.closeclose();
            isAdded = true;
        }
        return isAdded;
    }

    public void delete(String categoryName) {
        if (!isDefaultCategory(categoryName)) {
            // Both ids are looked up before the delete, because the name lookup finds nothing once
            // the row is gone.
            String id = getCategoryIdByName(categoryName);
            String defaultId = getCategoryIdByName(DEFAULT_CATEGORY[0]);
            DBHelper dbHelper = new DBHelper(ctx);
            dbHelper.open();
            dbHelper.delete("category", "category = '" + escapeSql(categoryName) + "'", null);
            // Tasks of the removed category move to the first default; if the name had no row, id
            // is null and the WHERE becomes "category_id=null", which matches no row in SQL.
            String sql = "update tasks set category_id=" + defaultId
                    + "  where category_id=" + id;
            dbHelper.execSQL(sql);
            dbHelper.closeclose();
        }
    }

    public void update(String oldCategoryName, String newCategoryName) {
        // Only the old name is checked; the new name is written as given, without the emptiness
        // and duplicate checks that add performs.
        if (!isDefaultCategory(oldCategoryName)) {
            DBHelper dbHelper = new DBHelper(ctx);
            dbHelper.open();
            String sql = "update category set category='" + escapeSql(newCategoryName)
                    + "'  where category='" + escapeSql(oldCategoryName) + "'";
            dbHelper.execSQL(sql);
            dbHelper.closeclose();
        }
    }

    public void init() {
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        // The count is read once; each add below opens its own DBHelper and inserts the three
        // defaults in array order.
        int count = dbHelper.getRecordCount("category");
        if (count == 0) {
            for (int i = 0; i < DEFAULT_CATEGORY.length; i++) {
                add(DEFAULT_CATEGORY[i]);
            }
        }
        dbHelper.closeclose();
    }

    public boolean isExistCategory(String categoryName) {
        boolean result = false;
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        Cursor returnCursor = dbHelper.findList("category", new String[]{"category"},
                "category = '" + escapeSql(categoryName) + "'", null, null, null, null);
        // Any matching row, even several, makes this true.
        if (returnCursor.getCount() > 0) {
            result = true;
        }
        returnCursor.close();
        dbHelper.closeclose();
        return result;
    }

    public boolean isDefaultCategory(String categoryName) {
        boolean result = false;
        for (int i = 0; i < DEFAULT_CATEGORY.length; i++) {
            if (DEFAULT_CATEGORY[i].equals(categoryName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String[] getCategories() {
        ArrayList<String> list = new ArrayList<String>();
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        // Ordered by id ascending, so categories come back in id order with any seeded defaults
        // first.
        Cursor returnCursor = dbHelper.findList("category", new String[]{"id", "category"}, null, null, null, null, "id asc");

        String category = "";
        while (returnCursor.moveToNext()) {
            category = returnCursor
                    .getString(returnCursor.getColumnIndexOrThrow("category"));
            list.add(category);
        }

        returnCursor.close();
        dbHelper.closeclose();
        // Copies the list into an array sized to it; an empty table gives a zero-length array.
        String[] tmpArray = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            tmpArray[i] = list.get(i);
        }
        return tmpArray;
    }

    /**
     * Static inverse of isDefaultCategory, usable where no Context is at hand, as in
     * CategoryAdapter.
     */
    public static boolean canBeDeleted(String categoryName) {
        boolean result = false;
        for (int i = 0; i < DEFAULT_CATEGORY.length; i++) {
            if (DEFAULT_CATEGORY[i].equals(categoryName)) {
                result = true;
                break;
            }
        }
        return !result;
    }
}
