/*
 * Lists the stored categories and lets the user add new ones or rename those that are not default.
 * Every change goes through a Category object, and then a new CategoryAdapter is built and set on
 * the ListView, so the list is read again from storage. Tapping a row opens a rename dialog. The
 * add button takes the text field in the layout. Analytics page tracking is started in onResume
 * and ended in onPause, and the push agent is told the app started in onCreate.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.List;
import java.util.Map;

public class CategoryManagerActivity extends ActionBarActivity {

	ListView lv;
	/**
	 * Replaced with a new instance after each add or rename, so this field always points at the
	 * adapter the ListView currently shows.
	 */
	CategoryAdapter adapter;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_manager);
		lv = (ListView) this.findViewById(R.id.lstv_categories);
		adapter = new CategoryAdapter(this, lv);
		lv.setAdapter(adapter);
		// One Category instance, captured by the row click listener, is used both to check for
		// default categories and to rename.
		final Category category = new Category(this);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A new EditText is built for each tap and used as the body of that tap's dialog,
				// filled with the category's current name.
				final EditText edtCategory = new EditText(CategoryManagerActivity.this);
				List<Map<String, Object>> lst = CategoryManagerActivity.this.adapter
						.getAllCategories();
				// The row position indexes the adapter's list of maps; appending "" turns the
				// "category" value into a String, so a missing value becomes "null".
				final String cat = lst.get(position).get("category") + "";
				edtCategory.setText(cat);
				// Default categories open no dialog, so tapping them does nothing.
				if(!category.isDefaultCategory(cat)){
					
					new AlertDialog.Builder(CategoryManagerActivity.this)
							.setTitle("修改类别")
							.setView(edtCategory)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// An empty name shows a toast and closes the dialog
											// without renaming anything.
											if (StrUtils.isEmpty(edtCategory.getText()
													.toString())) {
												Toast.makeText(CategoryManagerActivity.this,
														"类别名称不可以不填写哦!", Toast.LENGTH_LONG)
														.show();
												dialog.dismiss();
											} else {
												// Renames from the old name captured at tap time to
												// the edited text, then rebuilds the adapter so the
												// list shows the new name.
												category.update(cat, 
														edtCategory.getText().toString());
												adapter = new CategoryAdapter(CategoryManagerActivity.this, lv);
												lv.setAdapter(adapter);
												edtCategory.setText("");
												dialog.dismiss();
											}

										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
							.show();
				
				}

			}
		});

		// This is the input field from the layout, not the dialog's EditText above; the add button
		// reads from it.
		final EditText edtCategory = (EditText) this.findViewById(R.id.edt_category_name);
		TextView imgButtonAdd = (TextView) this.findViewById(R.id.imgb_add_category);
		imgButtonAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adds the typed name, rebuilds the adapter so the new row appears, and clears the
				// field for the next entry.
				Category category = new Category(CategoryManagerActivity.this);
				category.add(edtCategory.getText().toString());
				adapter = new CategoryAdapter(CategoryManagerActivity.this, lv);
				lv.setAdapter(adapter);
				edtCategory.setText("");
			}
		});
		// Shows the Up arrow on API 11 and above; onOptionsItemSelected handles android.R.id.home
		// by finishing the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the options menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}else if(id == android.R.id.home){
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The local class name is the page name, so this start and the end in onPause pair up for
		// the same page.
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
