/*
 * Shows the user's posters as a list built from the JSON string passed in the "json" extra.
 * MyPosterAdapter builds every row when it is constructed. The up arrow closes the screen and
 * other items go to the superclass.
 */
package com.belribex.taskkiller;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class MyPosterActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_poster);
        String json = getIntent().getStringExtra("json");
        ListView listView = (ListView) findViewById(R.id.lst_my_poster);
        // Every row view is built here in the constructor, before the adapter is attached.
        MyPosterAdapter adapter = new MyPosterAdapter(this, json, listView);
        listView.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_poster, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is reported as handled after finish; any other item returns whatever the superclass
        // returns.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // 默认情况下，返回键就为finish,无需处理，直接返回true
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
