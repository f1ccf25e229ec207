/*
 * Reads the screen class names from a string array, turns each into a title, and shows the titles
 * in a list whose taps start the matching activity. The titles list is built in the same order as
 * the array, so a row's position is also its class's index.
 */
package com.mellazo.qsas.s3rawy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home and launcher: lists the playlist screens by title and opens the one tapped. The
 * screens name it as their parent in R.array.activity_000_classes, so Up returns here.
 */
public class HomeActivity extends AppCompatActivity {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager packageManager = getPackageManager();
        for (String className : screenClasses) {
            try {
                // The title is the label the package manager holds for the activity; a class it
                // does not know shows its class name instead, so every class still gets exactly
                // one row.
                titles.add(packageManager.getActivityInfo(new ComponentName(this, className), 0).loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                titles.add(className);
            }
        }

        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only because each row's position matches an index in screenClasses.
                startActivity(new Intent().setClassName(HomeActivity.this, screenClasses[position]));
            }
        });
    }
}
