/*
 * Shows the stored categories in a ListView, each row with a name and a delete button. refreshData
 * reads every category ordered by id and builds one row view per category up front; getCount,
 * getItem and getView all index that prebuilt array. Deleting asks for confirmation, calls
 * Category.delete, rebuilds the rows, then sets the same adapter on the list again so it redraws.
 * Default categories keep their delete button hidden.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Holds the maps from the last getCategories call, each with "id" and "category" keys, for
     * getAllCategories to return.
     */
    List<Map<String, Object>> categoryList = null;
    /**
     * One prebuilt row per category in id order; its length is the adapter's count.
     */
    View[] itemViews;
    Context ctx;
    ListView listView;

    public CategoryAdapter(Context ctx, ListView listView) {
        this.ctx = ctx;
        this.listView = listView;
        refreshData();
    }

    private void refreshData() {
        List<Map<String, Object>> categories = getCategories();
        // Sized to the query result, so an empty table yields no rows.
        itemViews = new View[categories.size()];
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i] = makeItemView(categories.get(i));
        }
    }

    @Override
    public int getCount() {
        return itemViews.length;
    }

    @Override
    public View getItem(int position) {
        return itemViews[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private View makeItemView(Map<String, Object> categoryItem) {
        LayoutInflater inflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.category_item, null);
        TextView txvCategory = (TextView) itemView.findViewById(R.id.txt_category_name);
        txvCategory.setText(categoryItem.get("category").toString());
        // Final copy of the name so the delete listener acts on this row's category.
        final String cName = categoryItem.get("category").toString();
        ImageView imgBtnDelete = (ImageView) itemView
                .findViewById(R.id.imgb_delete_category);

        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ctx).setTitle("删除类别")
                        .setMessage("删除该类别会导致统计数据不准确，要删除吗？")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Rows are rebuilt from the database after the delete, and setting
                                // the same adapter again makes the ListView rebind every row to
                                // the new itemViews array.
                                deleteCategory(cName);
                                refreshData();
                                listView.setAdapter(listView.getAdapter());
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space, so default and custom rows stay
        // aligned.
        imgBtnDelete.setVisibility(View.VISIBLE);
        boolean canBedelted = Category.canBeDeleted(cName);
        if (!canBedelted) {
            imgBtnDelete.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each position has its own prebuilt row; a recycled convertView shows another category.
        return itemViews[position];
    }

    private List<Map<String, Object>> getCategories() {
        List<Map<String, Object>> categroies = new ArrayList<Map<String, Object>>();
        DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        // Same id ordering as Category.getCategories, so both see categories in one order.
        Cursor returnCursor = dbHelper.rawQuery("SELECT id,category FROM category ORDER BY id", null);
        while (returnCursor.moveToNext()) {
            String id = returnCursor.getString(returnCursor.getColumnIndexOrThrow("id"));
            String category = returnCursor.getString(returnCursor.getColumnIndexOrThrow("category"));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("category", category);
            map.put("id", id);
            categroies.add(map);
        }
        returnCursor.close();
        dbHelper.closeclose();
        // Side effect: the cached list is replaced on every refresh, so getAllCategories reflects
        // the latest rows.
        categoryList = categroies;
        return categroies;
    }

    public List<Map<String, Object>> getAllCategories() {
        // Returns the cached list itself, not a copy; it is replaced, not changed, on the next
        // refresh.
        return categoryList;
    }

    private void deleteCategory(String name) {
        // Constructing a Category also runs its init check, which seeds the defaults again if the
        // table is empty.
        Category category = new Category(ctx);
        category.delete(name);
    }

}
